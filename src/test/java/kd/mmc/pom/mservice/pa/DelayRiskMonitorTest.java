/*
 * Exercises the delay-risk monitor services against seeded tables, calling each service by
 * interface and method name through the inherited call helper and checking the results in the
 * database with plain SQL. setUp seeds one order with three entries, one existing notification row
 * and agent config 1001 before every test. The tests cover creating and then updating a schedule
 * plan, running the scheduled job, and batch-confirming receivers. They also check error results
 * and how a second user is refused.
 */
package kd.mmc.pom.mservice.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.Database;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.mmc.pom.mservice.ServiceTestSupport;

/** The monitor schedule, the task the scheduler runs, and the confirmation service. */
class DelayRiskMonitorTest extends ServiceTestSupport {

    /**
     * Config 1001 sends message notices to user 2 for urgent and high risk only, so entry 13
     * (normal) should appear in no test's messages.
     */
    @BeforeEach
    void setUp() {
        // Entry 11 is due tomorrow (urgent) and was confirmed to user 1; 12 is due in 2 days (high); 13 in 20 (normal).
        data("INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus, forg) VALUES (1, 'MO-1', 'C', 100);",
                "INSERT INTO t_pom_mftorderentry (fentryid, fid, ftaskstatus, fplanbegintime, fplanendtime, fbaseqty) VALUES"
                        + " (11, 1, 'B', CURRENT_DATE - 5, CURRENT_DATE + 1, 10), (12, 1, 'B', CURRENT_DATE - 5, CURRENT_DATE + 2, 10),"
                        + " (13, 1, 'A', CURRENT_DATE + 5, CURRENT_DATE + 20, 10);",
                "INSERT INTO t_mpdm_ag_notify (fid, fbillid, fbillentryid, fmsgtype, funiqueid, fmodifytime, freceiverid) VALUES"
                        + " (1, 1, 11, 'monitor', 11, CURRENT_DATE - 1, 1);",
                "INSERT INTO t_mpdm_ag_config (fid, fconfig) VALUES (1001, '{\"enabled\":true,\"notifyTypes\":[\"message\"],"
                        + "\"notifyUsers\":[2],\"riskRange\":[\"urgent\",\"high\"]}');");
    }

    /**
     * Pairs the alternating key/value arguments into params and returns the service's result map:
     * success, plus jobId and planId when it succeeds.
     */
    private static Map<String, Object> schedule(Object... kv) {
        return call("IDelayRiskMonitorScheduleService", "createSchedulePlan", params(kv));
    }

    /**
     * Each row becomes its values joined by "|", and String.valueOf turns SQL NULL into "null"; a
     * row with values 5 and NULL reads "5|null".
     */
    private static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        for (Row row : Database.query(sql, List.of(), null)) {
            List<String> values = new ArrayList<>();
            for (Object v : row.values()) {
                values.add(String.valueOf(v));
            }
            out.add(String.join("|", values));
        }
        return out;
    }

    @Test
    void createSchedulePlanCreatesThenUpdatesThePlan() {
        Map<String, Object> day = schedule("agentConfigId", 1001, "frequency", "day", "period", "2", "executeTime", "08:30");
        assertEquals(Boolean.TRUE, day.get("success"));
        // The job number is the fixed prefix plus the config id, the job runs as user 1, and its
        // params carry only agentConfigId.
        assertEquals(List.of(day.get("jobId") + "|kd.mmc.pom.mservice.pa.DelayNoticeTask|1|{\"agentConfigId\":1001}"),
                rows("SELECT fid, ftaskclassname, frunbyuserid, fparams FROM t_sch_job WHERE fnumber = 'pom_delay_notice_job_1001'"));
        // A "day" frequency with period "2" maps to ByDays with period 2 and no weekday
        // expression; with no enabled given, the plan is enabled.
        assertEquals(List.of("张三_延期工单监控|ByDays|2|null|true"),
                rows("SELECT fname, frepeatmode, fperiod, fweekdaysexp, fenable FROM t_sch_schedule WHERE fnumber = '1001'"));
        // A string id, spaced weekdays and " FALSE " must still parse: the plan is updated in
        // place, so it keeps both ids.
        Map<String, Object> week = schedule("agentConfigId", "1001", "frequency", "week", "weekdays", "1, 3 ,5", "enabled", " FALSE ");
        assertEquals(day.get("jobId"), week.get("jobId"));
        assertEquals(day.get("planId"), week.get("planId"));
        // The weekdays are trimmed to "1,3,5", and without a period the week plan stores 1.
        assertEquals(List.of("ByWeeks|1|1,3,5|false"),
                rows("SELECT frepeatmode, fperiod, fweekdaysexp, fenable FROM t_sch_schedule WHERE fnumber = '1001'"));
        // A disabled plan for a new config returns only success and leaves no schedule row.
        assertEquals(Map.of("success", true), schedule("agentConfigId", 1002, "frequency", "month", "monthDays", List.of(1, 15),
                "enabled", "false"));
        assertTrue(rows("SELECT fid FROM t_sch_schedule WHERE fnumber = '1002'").isEmpty());
    }

    @Test
    void theScheduledTaskNotifiesEachReceiverOfTheirOrders() {
        schedule("agentConfigId", 1001, "frequency", "day");
        // The messages are read right after runJob, so the test relies on the run having written
        // them by then.
        assertTrue(JobDispatcherProxy.runJob("pom_delay_notice_job_1001"));
        List<String> messages = rows("SELECT freceivers, ftype, fcontent FROM t_msg_message ORDER BY fid");
        // There is one message per receiver: entry 11 goes to its confirmed receiver, user 1, and
        // entry 12, which has no confirmation row, goes to config user 2.
        assertEquals(2, messages.size());
        String toOne = messages.stream().filter(m -> m.startsWith("1|")).findFirst().orElseThrow();
        String toTwo = messages.stream().filter(m -> m.startsWith("2|")).findFirst().orElseThrow();
        // Content must fit on one line, because a newline would break the single-line check.
        assertTrue(toOne.startsWith("1|message|工单MO-1") && toOne.contains("风险等级urgent") && !toOne.contains("\n"), toOne);
        assertTrue(toTwo.contains("风险等级high") && !toTwo.contains("\n"), toTwo);
    }

    @Test
    void batchCreateUpdatesExistingRowsAndInsertsNewOnes() {
        // Ids come as numbers in one item and as strings in the other; only the first item gives a
        // notifyTime.
        Map<String, Object> r = call("IDelayOrderConfirmTimeService", "batchCreate", params("dataList", List.of(
                params("orderid", 1, "entryid", 11, "billno", "MO-1", "receiveid", 2, "agentconfigid", 1001,
                        "notifyTime", "2026-01-02 03:04:05"),
                params("orderid", "1", "entryid", "12", "billno", "MO-1", "receiveid", 1))));
        assertEquals(Map.of("success", true, "totalCount", 2, "successCount", 2, "errorMsg", ""), r);
        // The CASE labels the seeded row (fid 1) "old". Entry 11 is updated in place from receiver
        // 1 to 2, and entry 12 is inserted with the same notify time.
        assertEquals(List.of("old|11|2|2026-01-02 03:04:05", "new|12|1|2026-01-02 03:04:05"),
                rows("SELECT CASE WHEN fid = 1 THEN 'old' ELSE 'new' END, fbillentryid, freceiverid,"
                        + " FORMATDATETIME(fmodifytime, 'yyyy-MM-dd HH:mm:ss') FROM t_mpdm_ag_notify ORDER BY fid"));
        // Each confirmed item also sends one message.
        assertEquals(2, rows("SELECT fid FROM t_msg_message").size());
        List<Map<String, Object>> orders = call("IDelayMftOrderQueryService", "query",
                params("dateFrom", "2000-01-01", "dateTo", "2099-01-01"));
        // Entry 11's responsible name follows its new receiver, user 2.
        assertEquals("李四", orders.stream().filter(o -> Long.valueOf(11).equals(o.get("entryid"))).findFirst()
                .orElseThrow().get("responsiblename"));
    }

    @Test
    void errorsAndDenials() {
        // Frequency is matched by case, so "Day" fails and the message repeats the value as given.
        assertEquals(Map.of("success", false, "error", "监控频率无效: Day"), schedule("agentConfigId", 1001, "frequency", "Day"));
        assertEquals(Map.of("success", false, "error", "agentConfigId 为空，请检查监控配置是否已保存"), schedule("frequency", "day"));
        assertEquals("dataList is empty", this.<Map<String, Object>>call("IDelayOrderConfirmTimeService", "batchCreate",
                params("dataList", List.of())).get("errorMsg"));
        // User 2 is refused by both services, even for an empty batch.
        asUser(2);
        assertEquals(Boolean.FALSE, schedule("agentConfigId", 1001, "frequency", "day").get("success"));
        assertEquals(Boolean.FALSE, this.<Map<String, Object>>call("IDelayOrderConfirmTimeService", "batchCreate",
                params("dataList", List.of())).get("success"));
    }
}
