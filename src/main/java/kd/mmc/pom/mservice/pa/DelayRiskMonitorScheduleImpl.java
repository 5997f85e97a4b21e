/*
 * Publishes a recurring scheduler plan for one monitoring configuration, and does no monitoring
 * itself. It first checks that the current user holds the permission item on pom_ppanalysisagent,
 * then validates the params map. It then looks up an existing sch_schedule row whose number is the
 * config id and a sch_job row whose number is "pom_delay_notice_job_" plus that id. When both
 * exist, the job is reused and the plan is updated in place, including its enable flag. Otherwise
 * a job and then a plan are created through JobDispatcherProxy; the job comes first because the
 * plan must carry its id. The caller gets a map holding success plus either error or planId and
 * jobId.
 */
package kd.mmc.pom.mservice.pa;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pom.business.pa.DelayRiskMonitorHelper;
import kd.mmc.pom.mservice.api.IDelayRiskMonitorScheduleService;

/**
 * 生产延期监控-调度计划创建服务
 * 
 * 职责：
 * 1. 根据智能体监控配置的频率，创建/更新 BOS 调度计划（sch_schedule）
 * 2. 通过 JobDispatcherProxy 管理调度作业（sch_job）
 * 3. 仅做调度发布，不负责监控逻辑
 * 
 */
public class DelayRiskMonitorScheduleImpl implements IDelayRiskMonitorScheduleService {

    private static final Log logger = LogFactory.getLog(DelayRiskMonitorScheduleImpl.class);

    /**
     * 调度作业配置
     */
    private static final String APP_ID = "pom";
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class, so all
     * message keys resolve against it.
     */
    private static final String APPNUMBER = "mmc-pom-mservice";

    /**
     * 任务定义ID
     */
    private static final String TASK_DEFINE_ID = "5WTNRZOZ+R6/";
    /**
     * Scheduler task class set, together with TASK_DEFINE_ID, on every newly created job; existing
     * jobs are not rebuilt with these values.
     */
    private static final String TASK_CLASS_NAME = "kd.mmc.pom.mservice.pa.DelayNoticeTask";

    /**
     * Keys read from the caller's params map; PARAM_AGENT_CONFIG_ID is also reused as the key
     * inside the job's own params.
     */
    private static final String PARAM_USER_ID = "userId";
    private static final String PARAM_AGENT_CONFIG_ID = "agentConfigId";
    private static final String PARAM_FREQUENCY = "frequency";
    private static final String PARAM_PERIOD = "period";
    private static final String PARAM_WEEKDAYS = "weekdays";
    private static final String PARAM_MONTH_DAYS = "monthDays";
    private static final String PARAM_EXECUTE_TIME = "executeTime";
    private static final String PARAM_ENABLED = "enabled";

    /**
     * 创建/更新 BOS 调度计划
     * <p>根据智能体监控配置的频率创建调度计划，并通过 JobDispatcherProxy 管理调度作业，仅做调度发布，不负责监控逻辑</p>
     */
    @Override
    public Map<String, Object> createSchedulePlan(Map<String, Object> params) {
        // 从pom_ppanalysisagent实体中判断当前用户是否拥有设置延期风险自动监控的权限
        String entityNum = "pom_ppanalysisagent";
        // Null when no perm_permitem row has this number, which makes hasOperationPermission deny
        // the request.
        String permItemId = getPermItemId("delay-auto-monitor");
        // Permission is checked for the request's current user, not for the userId in params,
        // which only feeds the plan name.
        long currentUserId = RequestContext.get().getCurrUserId();
        boolean hasOperationPermission = hasOperationPermission(currentUserId, entityNum, permItemId);
        if (!hasOperationPermission) {
            // The permission check runs before validation, so even a null params map returns this
            // message rather than the empty-params one.
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", ResManager.loadKDString(
                    "无“生产管理”应用下的“生产进度分析智能体”“设置延期风险自动监控”权限，请联系管理员。",
                    "PpAnalysisAgentPerm_4", APPNUMBER));
            return result;
        }

        Map<String, Object> result = new HashMap<>(8);

        String validateError = validateParams(params);
        if (validateError != null) {
            result.put("success", false);
            result.put("error", validateError);
            logger.info("createSchedulePlan==>参数校验失败: {}", validateError);
            return result;
        }

        // validateParams has already rejected a null agentConfigId, but userId may still be null
        // here.
        Long userId = DelayRiskMonitorHelper.toLong(params.get(PARAM_USER_ID));
        Long agentConfigId = DelayRiskMonitorHelper.toLong(params.get(PARAM_AGENT_CONFIG_ID));
        String frequency = (String) params.get(PARAM_FREQUENCY);
        Object executeTimeObj = params.get(PARAM_EXECUTE_TIME);
        // A missing executeTime reaches DelayRiskMonitorHelper.parseExecuteTime as an empty
        // string.
        String executeTime = executeTimeObj == null ? "" : executeTimeObj.toString();
        boolean enabled = parseEnabled(params.get(PARAM_ENABLED));

        String existPlanId = getExistPlanId(agentConfigId);
        String existJobId = getExistJobId(agentConfigId);
        // A found plan is updated and a found job reused; only the one that is missing is created.
        boolean isPlanExist = StringUtils.isNotEmpty(existPlanId);

        // 自动监控未启用且不存在调度计划时，无需创建
        if (!enabled && !isPlanExist) {
            // The result carries only success=true, with no planId or jobId, so callers must not
            // expect them here.
            result.put("success", true);
            logger.info("createSchedulePlan==>自动监控未启用且不存在调度计划，无需创建: agentConfigId={}", agentConfigId);
            return result;
        }

        String userNameById = getUserNameById(userId);
        // Falls back to the current user's name when userId is null or the user has no name.
        String userName = StringUtils.isNotEmpty(userNameById)
                ? userNameById
                : DelayRiskMonitorHelper.getCurrentUserName();

        JobDispatcherProxy proxy = new JobDispatcherProxy();
        String jobId;
        if (StringUtils.isNotEmpty(existJobId)) {
            // The existing job is reused as is; its name, run-by user and params are not
            // refreshed.
            jobId = existJobId;
        } else {
            JobInfo jobInfo = buildJobInfo(agentConfigId);
            // createJob returns the new job's id, which the plan built next must reference.
            jobId = proxy.createJob(jobInfo);
        }
        PlanInfo planInfo = buildPlanInfo(jobId, agentConfigId, userName, frequency,
                params.get(PARAM_PERIOD), params.get(PARAM_WEEKDAYS),
                params.get(PARAM_MONTH_DAYS), executeTime);
        String planId;
        if (isPlanExist) {
            planInfo.setId(existPlanId);
            // Only updates set enable explicitly, which is how a plan gets disabled; the create
            // path is reached only when enabled is true.
            planInfo.setEnable(enabled);
            // The update also rewrites number, name, start and end time and the repeat settings
            // from the current params.
            planId = proxy.updatePlan(planInfo);
        } else {
            planId = proxy.createPlan(planInfo);
        }
        result.put("success", true);
        result.put("planId", planId);
        result.put("jobId", jobId);
        logger.info("createSchedulePlan，isPlanExist==>{}调度计划成功: planId={}, agentConfigId={}, enabled={}",
                isPlanExist, planId, agentConfigId, enabled);
        return result;
    }

    /**
     * 校验创建调度计划的基础参数
     */
    private String validateParams(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return ResManager.loadKDString("调度参数为空", "DelayRiskMonitorScheduleImpl_2", APPNUMBER);
        }
        Long agentConfigId = DelayRiskMonitorHelper.toLong(params.get(PARAM_AGENT_CONFIG_ID));
        // Only checks that DelayRiskMonitorHelper.toLong produced a value; userId is not required.
        if (agentConfigId == null) {
            return String.format(ResManager.loadKDString(
                    "%1$s 为空，请检查监控配置是否已保存", "DelayRiskMonitorScheduleImpl_3", APPNUMBER),
                    PARAM_AGENT_CONFIG_ID);
        }
        Object frequencyObj = params.get(PARAM_FREQUENCY);
        String frequency = frequencyObj == null ? "" : frequencyObj.toString();
        // Case-sensitive exact match, so "Day" fails; a missing frequency becomes "" and appears
        // blank in the message.
        if (!"day".equals(frequency) && !"week".equals(frequency) && !"month".equals(frequency)) {
            return String.format(ResManager.loadKDString("监控频率无效: %1$s", "DelayRiskMonitorScheduleImpl_4", APPNUMBER), frequency);
        }
        return null;
    }

    /**
     * 解析动态参数enabled为Boolean，无法识别时默认为true
     */
    private boolean parseEnabled(Object enabledObj) {
        // A missing flag counts as enabled, so omitting the key keeps monitoring on.
        if (enabledObj == null) {
            return true;
        }
        // Example: " FALSE " trims to "FALSE" and returns false, while "0" or "no" are logged and
        // treated as true.
        String enabledStr = enabledObj.toString().trim();
        if ("true".equalsIgnoreCase(enabledStr)) {
            return true;
        }
        if ("false".equalsIgnoreCase(enabledStr)) {
            return false;
        }
        logger.info("parseEnabled==>enabled is invalid: {}, default true", enabledStr);
        return true;
    }

    /**
     * 查询监控配置已存在的调度计划ID
     * <p>通过 agentConfigId（监控配置ID）在 sch_schedule 实体中查询
     * 查询时通过 Number = agentConfigId 定位调度计划
     */
    private String getExistPlanId(Long agentConfigId) {
        if (agentConfigId == null) {
            return null;
        }
        // 使用 Number 字段，存储的是 String.valueOf(agentConfigId)
        QFilter numberFilter = new QFilter("number", "=", String.valueOf(agentConfigId));
        String result = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "DelayRiskMonitorScheduleImpl.queryExistPlan",
                "sch_schedule",
                "id",
                new QFilter[]{numberFilter},
                null)) {
            // If several rows match, the id of the last row read wins.
            for (Row row : ds) {
                result = row.getString("id");
            }
        }
        return result;
    }

    /**
     * 查询监控配置已存在的调度作业ID
     * <p>通过 agentConfigId 在 sch_job 实体中查询
     * Number 字段存储 "pom_delay_notice_job_" + agentConfigId，用于定位调度作业
     */
    private String getExistJobId(Long agentConfigId) {
        if (agentConfigId == null) {
            return null;
        }
        // Must match the number set in buildJobInfo, which is how an existing job is found again.
        String jobNumber = "pom_delay_notice_job_" + agentConfigId;
        QFilter numberFilter = new QFilter("number", "=", jobNumber);
        String result = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "DelayRiskMonitorScheduleImpl.queryExistJob",
                "sch_job",
                "id",
                new QFilter[]{numberFilter},
                null)) {
            for (Row row : ds) {
                result = row.getString("id");
            }
        }
        return result;
    }

    /**
     * 根据用户ID获取用户名称
     */
    private String getUserNameById(Long userId) {
        String userName = null;
        if (userId != null) {
            // Loads only the name field of the user.
            DynamicObject user = UserServiceHelper.getUserInfoByID(userId, "name");
            userName = user == null ? null : user.getString("name");
        }
        return userName;
    }

    /**
     * 构建调度作业信息
     */
    private JobInfo buildJobInfo(Long agentConfigId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(APP_ID);
        jobInfo.setJobType(JobType.BIZ);
        String jobName = String.format(
                ResManager.loadKDString("延期工单监控作业_%1$s", "DelayRiskMonitorScheduleImpl_0", APPNUMBER),
                agentConfigId);
        jobInfo.setName(jobName);
        jobInfo.setNumber("pom_delay_notice_job_" + agentConfigId);
        jobInfo.setTaskDefineId(TASK_DEFINE_ID);
        jobInfo.setTaskClassname(TASK_CLASS_NAME);
        // Disallows overlapping runs of the same job.
        jobInfo.setRunConcurrently(false);
        // The run-by user is whoever creates the job, and it is kept on later updates because the
        // job is reused.
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());

        Map<String, Object> params = new HashMap<>(4);
        // The job's params hold only the config id; frequency and timing live solely on the plan.
        params.put(PARAM_AGENT_CONFIG_ID, agentConfigId);
        jobInfo.setParams(params);

        return jobInfo;
    }

    /**
     * 构建调度计划信息
     */
    private PlanInfo buildPlanInfo(String jobId, Long agentConfigId, String userName,
            String frequency, Object periodObj, Object weekdaysObj,
            Object monthDaysObj, String executeTime) {
        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(jobId);
        // This number is the key getExistPlanId uses to find the plan again.
        planInfo.setNumber(String.valueOf(agentConfigId));
        String planName = String.format(
                ResManager.loadKDString("%1$s_延期工单监控", "DelayRiskMonitorScheduleImpl_1", APPNUMBER),
                userName);
        planInfo.setName(planName);
        // Start time comes from executeTime; the end time comes from the helper, independent of
        // the params.
        planInfo.setStartTime(DelayRiskMonitorHelper.parseExecuteTime(executeTime));
        planInfo.setEndTime(DelayRiskMonitorHelper.buildEndTime());

        if ("day".equals(frequency)) {
            planInfo.setRepeatMode(RepeatModeEnum.ByDays);
            Integer period = DelayRiskMonitorHelper.toInt(periodObj);
            // A period that is missing, zero or negative falls back to 1. For example, "3" runs
            // every 3 days, while 0 runs daily.
            planInfo.setPeriod(period == null || period <= 0 ? 1 : period);
        } else if ("week".equals(frequency)) {
            planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
            // Weekly plans always repeat every week, on the weekdays listed in the weekdays
            // expression.
            planInfo.setPeriod(1);
            // Yields "" when weekdays are missing or of an unsupported type.
            planInfo.setWeekdaysExp(joinIntList(weekdaysObj));
        } else if ("month".equals(frequency)) {
            // No branch matches other values, but validateParams only lets day, week or month
            // reach here.
            planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
            planInfo.setPeriod(1);
            // Days of the month, joined the same way as the weekdays.
            planInfo.setDaysExp(joinIntList(monthDaysObj));
        }

        return planInfo;
    }

    /**
     * 将整数列表或逗号分隔字符串转为逗号分隔字符串
     */
    private String joinIntList(Object value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (value instanceof String) {
            // Example: "1, 3 ,5" splits and trims to "1,3,5"; entries for which toInt returns null
            // are skipped without leaving extra commas.
            String[] arr = ((String) value).split(",");
            for (String item : arr) {
                Integer val = DelayRiskMonitorHelper.toInt(item.trim());
                if (val != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(val);
                }
            }
        } else if (value instanceof List) {
            // Example: a list [2, 4] gives "2,4"; any other type, such as an array, falls through
            // and yields "".
            @SuppressWarnings("rawtypes")
            List list = (List) value;
            for (Object item : list) {
                Integer val = DelayRiskMonitorHelper.toInt(item);
                if (val != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(val);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Resolves a permission item number to its id by loading the single matching perm_permitem
     * row.
     */
    private String getPermItemId(String permNumber) {
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id",
                new QFilter[] { new QFilter("number", "=", permNumber) });
        if (permItem == null) {
            return null;
        }
        return permItem.getString("id");
    }

    /**
     * A missing permission item always denies, so a permission item absent from perm_permitem
     * blocks every user.
     */
    private boolean hasOperationPermission(long userId, String entityNum, String permItemId) {
        if (permItemId == null) {
            return false;
        }
        // 判断用户是否拥有指定实体的指定权限项
        return PermissionServiceHelper.hasSpecificPerm(userId, entityNum, permItemId);
    }
}
