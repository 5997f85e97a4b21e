/*
 * Checks two calls. The root-cause summary counts delayed entries by cause category and by work
 * centre. The dashboard detail adds overview figures and a day-range distribution to that summary.
 * Six entries over two orders give five delayed ones, whose causes span four categories, one of
 * them having no known cause. may supplies the May 2024 window, list and categories flatten the
 * nested result, and code captures the KDBizException codes raised for bad parameters.
 */
package kd.mmc.pom.mservice.agent.delay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.mmc.pom.mservice.ServiceTestSupport;

/** The root-cause summary and the delay dashboard that hands on to it. */
class DelayRootCauseTest extends ServiceTestSupport {

    @BeforeEach
    void setUp() {
        // E11 short of material and released late, E12 long and scrapped/reworked operation, E21 plan and
        // operation change, E22 finished-product defect, E23 no known cause; E13 finished early.
        data("INSERT INTO t_mpdm_transactype (fid, fnumber, fisprocedure) VALUES (1, 'TT1', TRUE), (2, 'TT2', FALSE);",
                "INSERT INTO t_mpdm_workcentre (fid, fnumber, fname, fworkshop) VALUES (300, 'A', 'WC-A', 701), (301, 'B', 'WC-B', 702);",
                "INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus, forg, ftransactiontype) VALUES"
                        + " (1, 'MO-001', 'C', 100, 1), (2, 'MO-002', 'C', 100, 2);",
                "INSERT INTO t_pom_mftorderentry (fentryid, fid, ftaskstatus, fplanbegintime, fplanendtime, ftransmittime, fworkcenter,"
                        + " fbaseqty) VALUES"
                        + " (11, 1, 'B', '2024-05-01 08:00', '2024-05-10 17:00', '2024-05-01 09:00', 300, 10),"
                        + " (12, 1, 'C', NULL, '2024-05-12 17:00', NULL, 300, 10),"
                        + " (13, 1, 'C', NULL, '2024-05-12 00:00', NULL, 300, 10),"
                        + " (21, 2, 'A', NULL, '2024-05-20 00:00', NULL, 301, 10),"
                        + " (22, 2, 'C', NULL, '2024-05-20 00:00', NULL, NULL, 10),"
                        + " (23, 2, 'D', NULL, '2024-05-22 00:00', NULL, 300, 10);",
                "INSERT INTO t_pom_mftorderentry_e (fentryid, fendworktime) VALUES (12, '2024-05-15 10:00'), (13, '2024-05-11 00:00'),"
                        + " (22, '2024-05-25 00:00');",
                "INSERT INTO t_mpdm_kittinganalysis (fid) VALUES (81);",
                "INSERT INTO t_mpdm_kittinganalysis_entryentity (fentryid, fid, forderid, forderentryid, fkittingstatus) VALUES (811, 81, 1, 11, 'C');",
                "INSERT INTO t_sfc_manftech (fid, fbillstatus, forg, fmftentryseq) VALUES (71, 'C', 100, 12);",
                "INSERT INTO t_sfc_manftech_oprentryentity (fentryid, fid, foprplanbegintime, foprplanfinishtime, factualstarttime,"
                        + " factualcompletiontime, foprtotaljunkbaseqty, foprtotalreworkbaseqty) VALUES"
                        + " (711, 71, '2024-05-10 08:00', '2024-05-10 16:00', '2024-05-10 08:00', '2024-05-10 20:00', 1, 2);",
                "INSERT INTO t_pom_xmftorder (fid, fbillstatus) VALUES (91, 'C');",
                "INSERT INTO t_pom_xmftorder_treeentryentity (fentryid, fid, fsrcbillentryid) VALUES (911, 91, 21);",
                "INSERT INTO t_sfc_xmanftech (fid, fbillstatus) VALUES (92, 'C');",
                "INSERT INTO t_sfc_xmanftech_oprentryentity (fentryid, fid, foprorderentryid) VALUES (921, 92, 21);",
                "INSERT INTO t_pom_mftorderreport (fid, fbillstatus) VALUES (51, 'C');",
                "INSERT INTO t_pom_mftorderreport_sumentry (fentryid, fid, fmftentryid, fworkwasteqty) VALUES (511, 51, '22', 3);");
    }

    /**
     * May 2024 window; extra pairs override or extend it.
     */
    private static Map<String, Object> may(Object... extra) {
        return with(params("startDate", "2024-05-01", "endDate", "2024-05-31"), extra);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        // Unchecked cast, used for both the category list and each children list.
        return (List<Map<String, Object>>) o;
    }

    /** "CODE count percent" of each category, and "CODE count" of each child with a count. */
    private static String categories(Map<String, Object> summary) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> cat : list(summary.get("categories"))) {
            sb.append(cat.get("categoryCode")).append(' ').append(cat.get("totalCount")).append(' ').append(cat.get("percent"));
            for (Map<String, Object> child : list(cat.get("children"))) {
                // Children with a zero count are left out of the string, and count must be an
                // Integer for this cast.
                if ((Integer) child.get("count") > 0) {
                    sb.append(" [").append(child.get("subCategoryCode")).append(' ').append(child.get("count")).append(']');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    @Test
    void querySummaryClassifiesEveryDelayedEntry() {
        Map<String, Object> summary = call("IRootCauseAnalysisService", "querySummary", may());
        // Entries 11, 12, 21, 22 and 23 are delayed; 13 ended on 05-11, before its 05-12 plan end.
        assertEquals(5, summary.get("totalDelayed"));
        // Percent is over the nine cause hits, not the five entries: 1 / 9 = 11.11 and 6 / 9 =
        // 66.67. The six PROCESS_PLAN hits come from 11 (late release), 21 (plan and operation
        // change), 12 (scrap and rework) and 22 (finished defect). 23 falls under OTHER_UNKNOWN.
        assertEquals("MATERIAL 1 11.11 [MATERIAL_SHORTAGE 1]\n"
                + "EQUIPMENT 1 11.11 [EQUIPMENT_PROCESS_LONG 1]\n"
                + "PROCESS_PLAN 6 66.67 [PROCESS_PLAN_ORDER_LATE 1] [PROCESS_PLAN_CHANGE 1] [PROCESS_PLAN_PROCESS_CHANGE 1]"
                + " [PROCESS_PLAN_DEFECT 1] [PROCESS_PLAN_REWORK 1] [PROCESS_PLAN_FINISHED_DEFECT 1]\n"
                + "OTHER 1 11.11 [OTHER_UNKNOWN 1]\n", categories(summary));
        // Work-centre percent is over the five delayed entries: WC-A holds 11, 12 and 23, so 3 / 5
        // = 60.00. WC-B holds 21, and 22 has no work centre. BigDecimal equals also compares
        // scale, so two decimals are required.
        List<Map<String, Object>> wc = list(summary.get("workCenterStats"));
        assertEquals(2, wc.size());
        assertEquals("WC-A", wc.get(0).get("workCenterName"));
        assertEquals(3, wc.get(0).get("count"));
        assertEquals(new BigDecimal("60.00"), wc.get(0).get("percent"));
    }

    @Test
    void querySummaryFiltersAndAliases() {
        // dateFrom and dateTo are accepted in place of startDate and endDate; order MO-002 keeps
        // entries 21, 22 and 23.
        Map<String, Object> byAlias = call("IRootCauseAnalysisService", "querySummary",
                params("dateFrom", "2024-05-01", "dateTo", "2024-05-31", "orderNo", "MO-002"));
        assertEquals(3, byAlias.get("totalDelayed"));
        // Workshop 702 matches work centre WC-B, so only entry 21 remains.
        Map<String, Object> shop = call("IRootCauseAnalysisService", "querySummary", may("workshopId", List.of(702)));
        assertEquals(1, shop.get("totalDelayed"));
        Map<String, Object> none = call("IRootCauseAnalysisService", "querySummary", may("workshopId", List.of(999)));
        assertEquals(0, none.get("totalDelayed"));
        // With no delayed entries, categories is an empty list.
        assertTrue(list(none.get("categories")).isEmpty());
    }

    @Test
    void queryDashboardDetailGivesOverviewDistributionAndRootCause() {
        Map<String, Object> r = call("IDelayAnalysisBizService", "queryDashboardDetail", may("completionCalcMode", "byOrder"));
        Map<String, Object> overview = (Map<String, Object>) r.get("overview");
        // The overview counts entries, six over two orders: five are delayed, and 5 / 6 = 83.33.
        assertEquals(6, overview.get("totalOrderCount"));
        assertEquals(5, overview.get("delayedOrderCount"));
        assertEquals(new BigDecimal("83.33"), ((Map<?, ?>) overview.get("metrics")).get("delayRate"));
        StringBuilder buckets = new StringBuilder();
        for (Map<String, Object> b : list(r.get("distribution"))) {
            buckets.append(b.get("range")).append('=').append(b.get("count")).append(' ');
        }
        // Entry 12 is about 2.7 days late and 22 five days late. The three delayed entries with no
        // end time land in 15+, and 8-14 stays zero.
        assertEquals("1-3 days=1 4-7 days=1 8-14 days=0 15+ days=3 ", buckets.toString());
        assertEquals(5, ((Map<?, ?>) r.get("rootCause")).get("totalDelayed"));
        String ai = (String) overview.get("aiSummary");
        // The summary opens with this period has 6 work orders, 5 delayed, delay rate 83.33%, and
        // contains the word severe.
        assertTrue(ai.startsWith("本期共 6 张工单，延期 5 张，延期率 83.33%"), ai);
        assertTrue(ai.contains("严重"), ai);
    }

    @Test
    void parameterErrorsRaiseTheirCodes() {
        // A missing endDate gives 100001 here but 100002 from querySummary. completionCalcMode is
        // case-sensitive, so ByOrder gives 100003, and a start after the end gives 300001.
        assertEquals("mmc_pom.100001", code(() -> call("IDelayAnalysisBizService", "queryDashboardDetail",
                params("startDate", "2024-05-01"))));
        assertEquals("mmc_pom.100003", code(() -> call("IDelayAnalysisBizService", "queryDashboardDetail",
                may("completionCalcMode", "ByOrder"))));
        assertEquals("mmc_pom.300001", code(() -> call("IDelayAnalysisBizService", "queryDashboardDetail",
                may("startDate", "2024-06-01"))));
        assertEquals("mmc_pom.100002", code(() -> call("IRootCauseAnalysisService", "querySummary",
                params("startDate", "2024-05-01"))));
        asUser(2);
        assertEquals(Boolean.FALSE, this.<Map<String, Object>>call("IDelayAnalysisBizService", "queryDashboardDetail", may())
                .get("success"));
        assertEquals(Boolean.FALSE, this.<Map<String, Object>>call("IRootCauseAnalysisService", "querySummary", may())
                .get("success"));
    }

    private static String code(Runnable call) {
        // Fails the test if nothing is thrown; otherwise returns the exception's error code.
        return assertThrows(KDBizException.class, call::run).getErrorCode().getCode();
    }
}
