/*
 * Checks the progress analysis service's nine figures against fixed June 2024 data, both in the
 * default by-order mode and with operation-based intents. analyze supplies the June window and org
 * 100, and each test adds or overrides pairs; each figure is checked with assertNumber against its
 * decimal text. Later tests cover the org, work-centre and workshop filters, an empty result whose
 * rates are null, and the three error returns, which all come back as maps.
 */
package kd.mmc.pom.mservice.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mmc.pom.mservice.ServiceTestSupport;

class MftOrderProgressAnalysisTest extends ServiceTestSupport {

    private static final String SERVICE = "IMftOrderProgressAnalysisService";

    @BeforeEach
    void setUp() {
        // Order 1001 under org 100 holds entries 2001-2004, and order 1002 under org 200 holds
        // 2005. Entries 2001-2003 have actual times and inbound lines. Entry 2001 also has a
        // rework report and operation header 3001, whose operations 3101 and 3102 are both in
        // workshop 701.
        data("INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus, forg) VALUES (1001, 'MO1', 'C', 100), (1002, 'MO2', 'C', 200);",
                "INSERT INTO t_pom_mftorderentry (fentryid, fid, ftaskstatus, fplanbegintime, fplanendtime, fbaseqty, fquainwaqty,"
                        + " funquainwaqty, fscrinwaqty, finwarmin, fpickingpairs, fworkcenter, fproducedept) VALUES"
                        + " (2001, 1001, 'C', '2024-06-01 08:00', '2024-06-10 17:00', 100, 80, 10, 10, 100, 5, 501, 601),"
                        + " (2002, 1001, 'D', '2024-06-05 08:00', '2024-06-15 17:00', 50, 20, 0, 0, 50, 3, 501, 601),"
                        + " (2003, 1001, 'C', '2024-06-10 08:00', '2024-06-20 17:00', 40, 40, 0, 0, 40, 2, 502, 601),"
                        + " (2004, 1001, 'A', '2024-06-01 08:00', '2024-07-15 17:00', 10, 0, 0, 0, 10, 1, 501, 601),"
                        + " (2005, 1002, 'B', '2024-06-01 08:00', '2024-06-20 17:00', 20, 0, 0, 0, 20, 0, 503, 602);",
                "INSERT INTO t_pom_mftorderentry_e (fentryid, fstartworktime, fendworktime) VALUES"
                        + " (2001, '2024-06-01 07:00', '2024-06-12 10:00'), (2002, '2024-06-06 09:00', '2024-06-25 10:00'),"
                        + " (2003, '2024-06-10 08:00', '2024-06-19 12:00');",
                "INSERT INTO t_im_mdc_mftmanuinbill (fid, fbillstatus, fbiztime) VALUES (4001, 'C', '2024-06-10 20:00'),"
                        + " (4002, 'C', '2024-06-14 00:00'), (4003, 'C', '2024-06-19 00:00');",
                "INSERT INTO t_im_mdc_mftmanuinbill_billentry (fentryid, fid, fmanuentryid, fmanubillid, fbaseqty) VALUES"
                        + " (4101, 4001, 2001, 1001, 90), (4201, 4002, 2002, 1001, 20), (4301, 4003, 2003, 1001, 40);",
                "INSERT INTO t_pom_mftorderreport (fid, fbillstatus) VALUES (5001, 'C');",
                "INSERT INTO t_pom_mftorderreport_sumentry (fentryid, fid, fmftentryid, freworkbsqty) VALUES (5101, 5001, '2001', 6);",
                "INSERT INTO t_sfc_manftech (fid, fbillstatus, forg, fproductionworkshop, fmanufactureorderid, fmftentryseq)"
                        + " VALUES (3001, 'C', 100, 601, '1001', 2001);",
                "INSERT INTO t_sfc_manftech_oprentryentity (fentryid, fid, foprqty, foprtotalreportbaseqty, foprtotalreworkbaseqty,"
                        + " foprtotalqualifiedbaseqty, factualstarttime, foprplanbegintime, factualcompletiontime, foprplanfinishtime,"
                        + " foprworkcenter, foprworkshop) VALUES"
                        + " (3101, 3001, 100, 90, 2, 85, '2024-06-01 07:00', '2024-06-01 08:00', '2024-06-09 00:00', '2024-06-10 17:00', 501, 701),"
                        + " (3102, 3001, 50, 30, 0, 30, '2024-06-11 00:00', '2024-06-10 00:00', '2024-06-21 00:00', '2024-06-20 00:00', 502, 701);");
    }

    /**
     * June window and org 100 by default; extra pairs override them, as orgId does in
     * filtersNarrowTheOrders.
     */
    private static Map<String, Object> analyze(Object... extra) {
        return call(SERVICE, "analyze",
                with(params("dateFrom", "2024-06-01", "dateTo", "2024-06-30", "orgId", List.of(100)), extra));
    }


    @Test
    void analyzeComputesTheNineFiguresByOrder() {
        Map<String, Object> r = analyze();
        // 190 is 100 + 50 + 40 from entries 2001-2003; entry 2004 is not part of the figure.
        assertNumber("190", r.get("plannedQty"));
        // 160 adds the qualified, unqualified and scrap inbound fields of those entries: (80 + 10
        // + 10) + 20 + 40, which leaves 190 - 160 = 30 in progress.
        assertNumber("160", r.get("completedQty"));
        assertNumber("30", r.get("wipQty"));
        // 2001 and 2003 start on time, while 2002 starts a day and an hour late: 2 of 3. For
        // finishing, only 2003 ends before its plan end: 1 of 3.
        assertNumber("66.67", r.get("onTimeStartRate"));
        assertNumber("33.33", r.get("onTimeFinishRate"));
        // Rework 6 comes from the report line for entry '2001', and 6 / 190 gives 3.16%.
        assertNumber("6", r.get("reworkQty"));
        assertNumber("3.16", r.get("reworkRate"));
        // Picking is 5 + 3 + 2; yield is 140 qualified of 190, or 73.68%.
        assertNumber("10", r.get("pickingQty"));
        assertNumber("73.68", r.get("yieldRate"));
    }

    @Test
    void onTimeFinishByQuantityCountsInboundLinesUpToThePlanEnd() {
        // Inbound lines dated by their entry's plan end count: 20 for 2002 and 40 for 2003. 2001's
        // 90 arrived at 20:00, after a 17:00 plan end. That gives 60 / 190 = 31.58%.
        assertNumber("31.58", analyze("intentOnTimeFinish", "byQuantity").get("onTimeFinishRate"));
    }

    @Test
    void processModeReadsTheOperationsOfTheWorkshop() {
        Map<String, Object> r = analyze("intentReworkRate", "byProcess", "intentOnTimeFinish", "byProcess",
                "workshopId", List.of(701));
        // 150 is foprqty 100 + 50 of operations 3101 and 3102, and 120 is their reported 90 + 30,
        // leaving 30.
        assertNumber("150", r.get("plannedQty"));
        assertNumber("120", r.get("completedQty"));
        assertNumber("30", r.get("wipQty"));
        // 3101 starts an hour early and 3102 a day late: 1 of 2. 3101 finishes before its plan and
        // 3102 after it; 75.00 matches 90 of 120 reported units.
        assertNumber("50.00", r.get("onTimeStartRate"));
        assertNumber("75.00", r.get("onTimeFinishRate"));
        // Rework 2 comes from the operations, picking 5 is entry 2001's, and yield is 85 + 30
        // qualified of 150, or 76.67%.
        assertNumber("2", r.get("reworkQty"));
        assertNumber("5", r.get("pickingQty"));
        assertNumber("76.67", r.get("yieldRate"));
    }

    @Test
    void filtersNarrowTheOrders() {
        // Adding org 200 brings in entry 2005: 190 + 20.
        assertNumber("210", analyze("orgId", List.of(100, 200)).get("plannedQty"));
        // Work centre 501 keeps 2001 and 2002: 100 + 50.
        assertNumber("150", analyze("workCenterId", List.of(501)).get("plannedQty"));
        // reworkRateCalc leaves the planned quantity unchanged.
        assertNumber("190", analyze("reworkRateCalc", "BYWORKORDER").get("plannedQty"));
        Map<String, Object> none = analyze("workshopId", List.of(999));
        assertNumber("0", none.get("plannedQty"));
        // When nothing matches, the rates come back null, since there is no quantity to divide by.
        assertNull(none.get("reworkRate"));
        assertNull(none.get("onTimeStartRate"));
    }

    @Test
    void errorsAreReturnedAsMaps() {
        // dateTo is missing; the error text starts with query exception: followed by the cause.
        Map<String, Object> p = params("dateFrom", "2024-06-01");
        Map<String, Object> missing = call(SERVICE, "analyze", p);
        assertTrue(((String) missing.get("error")).startsWith("查询异常："));
        assertEquals(Map.of("error", "日期格式错误，请使用yyyy-MM-dd格式"), analyze("dateFrom", "2024/06/01"));
        asUser(2);
        Map<String, Object> denied = analyze();
        assertEquals(Boolean.FALSE, denied.get("success"));
        // The denial map holds exactly two entries, success false being one.
        assertEquals(2, denied.size());
    }
}
