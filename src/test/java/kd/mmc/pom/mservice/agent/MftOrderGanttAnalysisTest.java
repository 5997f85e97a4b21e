/*
 * Checks the Gantt analysis service's analyze call against five order entries dated relative to
 * today, so the day counts and colours hold on any run date. Tests go through analyze, which sets
 * a window 30 days either side of today and lets extra pairs override it. gantt and statuses then
 * turn the ganttData list into order:colour pairs. The assertions cover the summary cards, bar
 * order and delay texts, paging, the by-process and workshop paths through operation records, the
 * work-centre filter and the two error returns.
 */
package kd.mmc.pom.mservice.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mmc.pom.mservice.ServiceTestSupport;

class MftOrderGanttAnalysisTest extends ServiceTestSupport {

    private static final String SERVICE = "IMftOrderGanttAnalysisService";

    @BeforeEach
    void setUp() {
        // T is today: E11 is open past its plan end, E12 finished two days late, E21 is in work, E31 finished early.
        data("INSERT INTO t_mpdm_workcentre (fid, fnumber, fname) VALUES (501, 'WC-1', 'Line 1'), (502, 'WC-2', 'Line 2');",
                "INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus, forg) VALUES (1, 'MO-001', 'C', 100), (2, 'MO-002', 'C', 100),"
                        + " (3, 'MO-003', 'C', 100), (4, 'MO-004', 'A', 100);",
                "INSERT INTO t_pom_mftorderentry (fentryid, fid, ftaskstatus, fplanbegintime, fplanendtime, fbaseqty, fquainwaqty,"
                        + " fscrinwaqty, fworkcenter) VALUES"
                        + " (11, 1, 'A', CURRENT_DATE - 10, DATEADD('HOUR', 15, CURRENT_DATE - 3), 100, 0, 0, 501),"
                        + " (12, 1, 'C', CURRENT_DATE - 20, CURRENT_DATE - 12, 100, 80, 5, 502),"
                        + " (21, 2, 'B', CURRENT_DATE - 2, CURRENT_DATE + 4, 50, 20, 0, 501),"
                        + " (31, 3, 'C', CURRENT_DATE - 9, CURRENT_DATE - 5, 10, 10, 0, 501),"
                        + " (41, 4, 'A', CURRENT_DATE - 9, CURRENT_DATE - 5, 10, 0, 0, 501);",
                "INSERT INTO t_pom_mftorderentry_e (fentryid, fendworktime) VALUES (12, CURRENT_DATE - 10), (31, CURRENT_DATE - 6);",
                "INSERT INTO t_sfc_manftech (fid, fbillstatus, forg, fmanufactureorderid, fmftentryseq) VALUES"
                        + " (71, 'C', 100, '1', 12), (72, 'C', 100, '2', 21);",
                "INSERT INTO t_sfc_manftech_oprentryentity (fentryid, fid, foprno, foprplanfinishtime, foprworkshop) VALUES"
                        + " (711, 71, '10', CURRENT_DATE - 13, 701), (721, 72, '10', CURRENT_DATE + 3, 702);");
    }

    /**
     * Extra pairs override the defaults: badDateAndDenialReturnErrors passes a slash-formatted
     * dateFrom here and gets the date error back.
     */
    private static Map<String, Object> analyze(Object... extra) {
        return call(SERVICE, "analyze", with(params("dateFrom", LocalDate.now().minusDays(30).toString(),
                "dateTo", LocalDate.now().plusDays(30).toString()), extra));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> gantt(Map<String, Object> result) {
        // Unchecked cast; if ganttData were missing this would give null and the loop in statuses
        // would throw.
        return (List<Map<String, Object>>) result.get("ganttData");
    }

    private static String statuses(Map<String, Object> result) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> item : gantt(result)) {
            sb.append(item.get("orderNumber")).append(':').append(item.get("statusColor")).append(' ');
        }
        // trim drops the space after the last pair, and an empty list gives an empty string.
        return sb.toString().trim();
    }

    @Test
    void analyzeReturnsCardsAndBarsInStatusOrder() {
        Map<String, Object> r = analyze();
        // E41, under MO-004 whose bill status is A, is not among the four counted entries. E11 (3
        // days over) and E12 (2 days late) are delayed, so 2 of 4 gives 50.00% and (3 + 2) / 2
        // gives 2.5.
        assertEquals(Map.of("delayRate", "50.00%", "delayedOrders", 2, "avgDelayDays", 2.5), r.get("cards"));
        assertEquals(4, r.get("ganttTotal"));
        // The earliest plan begin among the counted entries is E12's T-20.
        assertEquals(LocalDate.now().minusDays(20).toString(), r.get("ganttDateMin"));
        // Open overdue bars (red) come first, then in-work (blue), then finished (green); E12 is
        // green even though it finished late.
        assertEquals("MO-001:red MO-002:blue MO-001:green MO-003:green", statuses(r));
    }

    @Test
    void delayRulesGiveDaysAndTexts() {
        List<Map<String, Object>> items = gantt(analyze());
        // E11's plan end is 15:00 on T-3, and the count is whole days, 3.
        assertEquals(3, items.get(0).get("delayDays"));
        // The text reads delayed 3 days; the next item, E21 due on T+4, reads 4 days to
        // completion.
        assertEquals("延期3天", items.get(0).get("dayCountDisplay"));
        assertEquals("距离完工4天", items.get(1).get("dayCountDisplay"));
        // E12 ended on T-10 against a plan end of T-12, so it is 2 days late and counts for the
        // cards.
        assertEquals(2, items.get(2).get("delayDays"));
        assertEquals("延期完工2天", items.get(2).get("dayCountDisplay"));
        assertEquals(Boolean.TRUE, items.get(2).get("isDelayedForCard"));
        // E31 ended on T-6, before its T-5 plan end, and reads finished on time.
        assertEquals("准时完工", items.get(3).get("dayCountDisplay"));
        assertEquals(Boolean.FALSE, items.get(3).get("isDelayedForCard"));
    }

    @Test
    void laterPagesFollowTheSameOrder() {
        // With a page size of 2, page 2 holds the last two bars of the order seen in the first
        // test.
        Map<String, Object> page2 = analyze("pageNo", 2, "pageSize", 2);
        assertEquals("MO-001:green MO-003:green", statuses(page2));
        // cards is returned empty on pages after the first.
        assertTrue(((Map<?, ?>) page2.get("cards")).isEmpty());
    }

    @Test
    void processModeAndWorkshopSelectEntriesThroughOperations() {
        // By process, only E12 and E21 are counted: the two entries named by fmftentryseq of
        // operation headers 71 and 72.
        Map<String, Object> process = analyze("calcMode", "byProcess");
        assertEquals(2, process.get("ganttTotal"));
        assertEquals("MO-002:blue MO-001:green", statuses(process));
        // Workshop 702 sits only on operation 721 of header 72, so E21 alone remains, even without
        // calcMode set.
        assertEquals("MO-002:blue", statuses(analyze("workshopId", List.of(702))));
    }

    @Test
    void workCentreFilterKeepsOnlyTheEntriesOfThatWorkCentre() {
        // Work centre 502 holds only E12, which finished late, hence 100.00%.
        Map<String, Object> r = analyze("workCenterId", List.of(502));
        assertEquals(1, r.get("ganttTotal"));
        assertEquals("MO-001:green", statuses(r));
        assertEquals("100.00%", ((Map<?, ?>) r.get("cards")).get("delayRate"));
    }

    @Test
    void badDateAndDenialReturnErrors() {
        // A bad date comes back as a one-entry map reading date format error, use yyyy-MM-dd, not
        // as an exception.
        assertEquals(Map.of("error", "日期格式错误，请使用yyyy-MM-dd格式"), analyze("dateFrom", "2024/06/01"));
        // As user 2, the call returns success false instead of data.
        asUser(2);
        assertEquals(Boolean.FALSE, analyze().get("success"));
    }
}
