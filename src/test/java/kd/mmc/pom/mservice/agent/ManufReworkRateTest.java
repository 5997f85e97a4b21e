/*
 * Tests the rework-rate service through the dispatcher against one fixture: order MO-001 in org
 * 100, whose two entries share department, work centre and material. The fixture also holds
 * inbound bills, an order report, one routing operation and a process report. The assertions cover
 * grouped paging, chart aggregation, per-entry operation detail, the byOrder and byProcess modes,
 * the byQuantity on-time option, and the empty and denied cases. Each test starts from a freshly
 * reset database.
 */
package kd.mmc.pom.mservice.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mmc.pom.mservice.ServiceTestSupport;

class ManufReworkRateTest extends ServiceTestSupport {

    private static final String SERVICE = "IManufReworkRateService";

    @BeforeEach
    void setUp() {
        // Entry 501 started an hour before its plan and was received in two lots: 60 on 03-08 and
        // 20 on 03-12, against a 03-10 plan end. Entry 502 started two hours late and has no
        // output. The routing's single operation belongs to entry 501 and reports 95 done, 90
        // qualified and 2 reworked out of 100.
        data("INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (300, 'D1', 'Dept One'), (301, 'D2', 'Dept Two'),"
                        + " (800, 'WS1', 'Shop One');",
                "INSERT INTO t_mpdm_workcentre (fid, fnumber, fname) VALUES (700, 'WC1', 'WC One');",
                "INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (900, 'M1', 'Mat One');",
                "INSERT INTO t_mpdm_operation (fid, fnumber, fname) VALUES (11, 'OP10', 'Cut');",
                "INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus, forg) VALUES (1, 'MO-001', 'C', 100);",
                "INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, ftaskstatus, fplanbegintime, fplanendtime, fbaseqty,"
                        + " fquainwaqty, funquainwaqty, fscrinwaqty, fqualifiedqty, fscrapqty, freworkqty, frepairqty,"
                        + " fworkcenter, fproducedept, fmaterielmasterid, funit, fbaseunit) VALUES"
                        + " (501, 1, 1, 'C', '2024-03-01 08:00', '2024-03-10 18:00', 100, 80, 5, 2, 80, 2, 3, 1, 700, 300, 900, 1, 1),"
                        + " (502, 1, 2, 'B', '2024-03-02 08:00', '2024-03-20 18:00', 50, 0, 0, 0, 0, 0, 0, 0, 700, 300, 900, 1, 1);",
                "INSERT INTO t_pom_mftorderentry_e (fentryid, fstartworktime, fendworktime) VALUES"
                        + " (501, '2024-03-01 07:00', '2024-03-09 12:00'), (502, '2024-03-02 10:00', NULL);",
                "INSERT INTO t_im_mdc_mftmanuinbill (fid, fbillstatus, fbiztime) VALUES (41, 'C', '2024-03-08'), (42, 'C', '2024-03-12');",
                "INSERT INTO t_im_mdc_mftmanuinbill_billentry (fentryid, fid, fmanuentryid, fbaseqty) VALUES (411, 41, 501, 60), (421, 42, 501, 20);",
                "INSERT INTO t_pom_mftorderreport (fid, fbillstatus, freportdate) VALUES (51, 'C', '2024-03-05');",
                "INSERT INTO t_pom_mftorderreport_sumentry (fentryid, fid, fmftentryid, fqualifybsqty, fscrappedbsqty, freworkbsqty,"
                        + " frepairbsqty) VALUES (511, 51, '501', 70, 2, 5, 1);",
                "INSERT INTO t_sfc_manftech (fid, fbillstatus, forg, fplanfinishtime, fproductionworkshop, fmaterial, fmftentryseq,"
                        + " fmanufactureorderid) VALUES (10, 'C', 100, '2024-03-15', 300, 900, 501, '1');",
                "INSERT INTO t_sfc_manftech_oprentryentity (fentryid, fid, fseq, foprno, foproperation, foprdescription, foprworkcenter,"
                        + " foprworkshop, foprstatus, foprqty, foprtotalqualifiedbaseqty, foprtotalreportbaseqty, foprtotaljunkbaseqty,"
                        + " foprtotalreworkbaseqty, foprrepairedbaseqty, foprplanbegintime, factualstarttime, foprplanfinishtime,"
                        + " factualcompletiontime) VALUES (101, 10, 1, '10', 11, 'Cutting', 700, 800, 'B', 100, 90, 95, 3, 2, 0,"
                        + " '2024-03-01 08:00', '2024-03-01 08:00', '2024-03-09 18:00', '2024-03-09 17:00');",
                "INSERT INTO t_sfc_processreportbill (fid, fbillstatus, freportdate) VALUES (61, 'C', '2024-03-06');",
                "INSERT INTO t_sfc_processreportbill_sumentry (fentryid, fid, fmanufactureid, foprno, fcompletbaseqty, fqualifybaseqty,"
                        + " fjunkbaseqty, fcheckreworkbaseqty, frepairbaseqty) VALUES (611, 61, '501', '10', 95, 90, 3, 2, 0);");
    }

    /**
     * This is the March 2024 window used by every test. Extra pairs are put over it, so passing
     * dateFrom or dateTo replaces the defaults.
     */
    private static Map<String, Object> march(Object... extra) {
        return with(params("dateFrom", "2024-03-01", "dateTo", "2024-03-31"), extra);
    }


    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> page(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("data");
    }

    @Test
    void queryPagedGroupsOrderEntries() {
        // Both entries share every grouping field, so the page holds one group.
        Map<String, Object> r = call(SERVICE, "queryPaged", march("calcMode", "byOrder", "pageNo", 1, "pageSize", 20));
        assertEquals(1, r.get("total"));
        Map<String, Object> g = page(r).get(0);
        assertEquals("一厂", g.get("org"));
        assertEquals("Dept One", g.get("dept"));
        assertEquals("Mat One", g.get("material"));
        // The expected values match the fixture. Plan 150 = 100 + 50, completed 80 comes from
        // entry 501, WIP 70 = 150 - 80, and rework 5 comes from the order report. That gives yield
        // 80 / 150 = 53.33% and rework rate 5 / 150 = 3.33%.
        assertNumber("150", g.get("planQty"));
        assertNumber("80", g.get("completedQty"));
        assertNumber("70", g.get("wipQty"));
        assertNumber("5", g.get("reworkQty"));
        assertEquals("53.33%", g.get("yieldRate"));
        assertEquals("3.33%", g.get("reworkRate"));
        // Entry 501 started at 07:00 against an 08:00 plan, and entry 502 at 10:00 against 08:00.
        // One of two on time matches 50.00%.
        assertEquals("50.00%", g.get("onTimeStartRate"));
        assertEquals("66.67%", g.get("onTimeFinishRate"));
        assertEquals(List.of(501L, 502L), g.get("entryIds"));
        Map<String, Object> byQty = page(call(SERVICE, "queryPaged",
                march("calcMode", "byOrder", "intentOnTimeFinish", "byQuantity"))).get(0);
        // 40.00% matches the 60 received on 03-08, before the 03-10 plan end, over the planned
        // 150.
        assertEquals("40.00%", byQty.get("onTimeFinishRate"));
    }

    @Test
    void queryPagedByProcessCarriesTheReportQuantities() {
        Map<String, Object> g = page(call(SERVICE, "queryPaged", march("calcMode", "byProcess"))).get(0);
        assertEquals("Shop One", g.get("workshop"));
        assertEquals("10", g.get("oprSeq"));
        assertEquals("OP10", g.get("oprCode"));
        // By process, the figures follow the operation and its report: 95 completed, WIP 100 - 95
        // = 5, 90 qualified and 2 reworked. The rework rate is 2 / 95 = 2.105%, rounded to 2.11%.
        assertNumber("95", g.get("completedQty"));
        assertNumber("5", g.get("wipQty"));
        assertNumber("90", g.get("qualifiedQty"));
        assertNumber("2", g.get("reworkQty"));
        assertEquals("2.11%", g.get("reworkRate"));
        Map<String, Object> byQty = page(call(SERVICE, "queryPaged",
                march("calcMode", "byProcess", "intentOnTimeFinish", "byQuantity"))).get(0);
        assertEquals("60.00%", byQty.get("onTimeFinishRate"));
    }

    @Test
    void queryPagedGroupsByTheDimensionsAndPages() {
        // data resets the database, so only these rows exist here: two entries in different
        // departments.
        data("INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (300, 'D1', 'Dept One'), (301, 'D2', 'Dept Two');",
                "INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus, forg) VALUES (1, 'MO-001', 'C', 100);",
                "INSERT INTO t_pom_mftorderentry (fentryid, fid, fplanendtime, fbaseqty, fproducedept) VALUES"
                        + " (501, 1, '2024-03-10', 100, 300), (502, 1, '2024-03-11', 50, 301);");
        // Omitting calcMode gives the same two groups as byOrder.
        assertEquals(2, this.<Map<String, Object>>call(SERVICE, "queryPaged", march("calcMode", "byOrder")).get("total"));
        assertEquals(2, this.<Map<String, Object>>call(SERVICE, "queryPaged", march()).get("total"));
        // Grouping by org alone merges both departments into one group of 100 + 50 = 150.
        Map<String, Object> byOrg = call(SERVICE, "queryPaged", march("calcMode", "byOrder", "groupDimensions", List.of("org")));
        assertEquals(1, byOrg.get("total"));
        assertNumber("150", page(byOrg).get(0).get("planQty"));
        // With page size 1, page 2 holds the second group, while total still counts both groups.
        Map<String, Object> second = call(SERVICE, "queryPaged", march("calcMode", "byOrder", "pageNo", 2, "pageSize", 1));
        assertEquals(2, second.get("total"));
        assertEquals("Dept Two", page(second).get(0).get("dept"));
    }

    @Test
    void queryChartAggregationSumsEveryGroup() {
        List<Map<String, Object>> byOrder = call(SERVICE, "queryChartAggregation", march("calcMode", "byOrder"));
        assertEquals(1, byOrder.size());
        // Here the figures match the entry's own fields rather than the report. Completed is 80 +
        // 5 + 2 = 87 from fquainwaqty, funquainwaqty and fscrinwaqty, WIP is 150 - 87 = 63, and
        // rework is freworkqty 3 / 150 = 2.00%.
        assertNumber("87", byOrder.get(0).get("completedQty"));
        assertNumber("63", byOrder.get(0).get("wipQty"));
        assertEquals("2.00%", byOrder.get(0).get("reworkRate"));
        Map<String, Object> byProcess = this.<List<Map<String, Object>>>call(SERVICE, "queryChartAggregation",
                march("calcMode", "byProcess")).get(0);
        assertNumber("95", byProcess.get("completedQty"));
        assertEquals("WC One", byProcess.get("workCenter"));
        // These match 90 / 100 = 90.00% and 2 / 95 = 2.11%, the same rates as the paged byProcess
        // view.
        assertEquals("90.00%", byProcess.get("yieldRate"));
        assertEquals("2.11%", byProcess.get("reworkRate"));
        assertEquals("40.00%", this.<List<Map<String, Object>>>call(SERVICE, "queryChartAggregation",
                march("calcMode", "byOrder", "intentOnTimeFinish", "byQuantity")).get(0).get("onTimeFinishRate"));
        assertEquals("60.00%", this.<List<Map<String, Object>>>call(SERVICE, "queryChartAggregation",
                march("calcMode", "byProcess", "intentOnTimeFinish", "byQuantity")).get(0).get("onTimeFinishRate"));
    }

    @Test
    void queryEntryDetailExpandsEntriesIntoOperations() {
        List<Map<String, Object>> rows = call(SERVICE, "queryEntryDetail", march("entryIds", List.of(501)));
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        assertNumber("10", row.get("oprSeq"));
        assertEquals("OP10", row.get("oprCode"));
        // 80 of 100 done leaves 20 unfinished. Yield is 80 / 100 and rework is the report's 5 over
        // 100.
        assertNumber("80", row.get("completedQty"));
        assertNumber("20", row.get("unfinishedQty"));
        assertEquals("80.00%", row.get("yieldRate"));
        assertEquals("5.00%", row.get("reworkRate"));
        // The operation started exactly at its 08:00 plan and finished at 17:00, before its 18:00
        // plan.
        assertEquals("100.00%", row.get("onTimeStartRate"));
        assertEquals("100.00%", row.get("onTimeFinishRate"));
        Map<String, Object> process = this.<List<Map<String, Object>>>call(SERVICE, "queryEntryDetail",
                march("entryIds", List.of(501), "calcMode", "byProcess")).get(0);
        // In byProcess mode the completed quantity becomes the operation's 95.
        assertNumber("95", process.get("completedQty"));
        assertEquals("M1", process.get("productCode"));
    }

    @Test
    void missingDatesEmptyFiltersAndDenial() {
        // Without dateTo the call returns an empty page rather than failing. An empty workCenterId
        // list gives an empty chart; it is not ignored.
        Map<String, Object> empty = call(SERVICE, "queryPaged", params("dateFrom", "2024-03-01"));
        assertEquals(0, empty.get("total"));
        assertEquals(0, ((List<?>) call(SERVICE, "queryChartAggregation", march("workCenterId", List.of()))).size());
        assertTrue(((List<?>) call(SERVICE, "queryEntryDetail", params("dateFrom", "2024-03-01"))).isEmpty());
        // User 2 holds no grants. queryPaged reports success false, and the list-returning chart
        // call puts the denial in its first element.
        asUser(2);
        assertEquals(Boolean.FALSE, this.<Map<String, Object>>call(SERVICE, "queryPaged", march()).get("success"));
        List<Map<String, Object>> denied = call(SERVICE, "queryChartAggregation", march());
        assertEquals(Boolean.FALSE, denied.get(0).get("success"));
    }
}
