/*
 * Stand-in for the platform's scheduler: jobs and plans are stored in t_sch_job and
 * t_sch_schedule (ids as text, job parameters as JSON). runJob does what the scheduler does when
 * a plan fires: it binds the run-by user's context and calls the task's execute.
 */
package kd.bos.schedule.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.Database;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobDispatcherProxy {

    private static final ObjectMapper JSON = new ObjectMapper();

    public String createJob(JobInfo job) {
        String id = String.valueOf(Database.nextId());
        Database.update("INSERT INTO t_sch_job (fid, fnumber, fname, fappid, fjobtype, ftaskdefineid, ftaskclassname,"
                + " frunconcurrently, frunbyuserid, fparams) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                Arrays.asList(id, job.getNumber(), job.getName(), job.getAppId(),
                        job.getJobType() == null ? null : job.getJobType().name(), job.getTaskDefineId(),
                        job.getTaskClassname(), job.isRunConcurrently(), job.getRunByUserId(), toJson(job.getParams())));
        return id;
    }

    public String createPlan(PlanInfo plan) {
        String id = String.valueOf(Database.nextId());
        Database.update("INSERT INTO t_sch_schedule (fid) VALUES (?)", List.of(id));
        plan.setId(id);
        return updatePlan(plan);
    }

    /** Replaces the stored fields of the plan with that id. */
    public String updatePlan(PlanInfo plan) {
        Database.update("UPDATE t_sch_schedule SET fnumber = ?, fname = ?, fjobid = ?, fstarttime = ?, fendtime = ?,"
                + " frepeatmode = ?, fperiod = ?, fweekdaysexp = ?, fdaysexp = ?, fenable = ? WHERE fid = ?",
                Arrays.asList(plan.getNumber(), plan.getName(), plan.getJobId(), plan.getStartTime(), plan.getEndTime(),
                        plan.getRepeatMode() == null ? null : plan.getRepeatMode().name(), plan.getPeriod(),
                        plan.getWeekdaysExp(), plan.getDaysExp(), plan.isEnable(), plan.getId()));
        return plan.getId();
    }

    /** Runs the stored job with this number as its run-by user; false when there is no such job. */
    @SuppressWarnings("unchecked")
    public static boolean runJob(String number) {
        Iterator<Row> it = Database.query("SELECT ftaskclassname, frunbyuserid, fparams FROM t_sch_job WHERE fnumber = ?"
                + " ORDER BY fid DESC", List.of(number), null).iterator();
        if (!it.hasNext()) {
            return false;
        }
        Row job = it.next();
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getString("ftaskclassname"))
                    .getDeclaredConstructor().newInstance();
            String params = job.getString("fparams");
            RequestContext context = RequestContext.get();
            context.setCurrUserId(job.getLong("frunbyuserid"));
            task.execute(context, params == null ? null : JSON.readValue(params, Map.class));
            return true;
        } catch (ReflectiveOperationException | JsonProcessingException e) {
            throw new KDException("cannot run job " + number + ": " + e.getMessage());
        }
    }

    private static String toJson(Map<String, Object> params) {
        try {
            return params == null ? null : JSON.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            throw new KDException(e.getMessage());
        }
    }
}
