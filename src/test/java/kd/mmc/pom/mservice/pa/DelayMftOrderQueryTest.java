/*
 * Checks the delay-risk query over order entries due around today. query returns one row per
 * entry, with a risk level, kitting and completion rates, notice details and component shortages;
 * queryRiskSummary counts the entries per level. Dates are relative to today, window sets 30 days
 * either side, and levels reduces rows to entryid:level pairs. The fixture has one order with four
 * entries, two kitting runs, shortage results, inbound lines and two notices on entry 11.
 */
package kd.mmc.pom.mservice.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mmc.pom.mservice.ServiceTestSupport;

class DelayMftOrderQueryTest extends ServiceTestSupport {

    private static final String SERVICE = "IDelayMftOrderQueryService";

    @BeforeEach
    void setUp() {
        // T is today. E11 is due in 2 days, E12 in 6, E13 was due yesterday, E14 in 20.
        data("INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (500, 'P-001', 'Product'), (501, 'M-001', 'Bolt'),"
                        + " (502, 'M-002', 'Nut');",
                "INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus, forg) VALUES (1, 'MO-001', 'C', 100);",
                "INSERT INTO t_pom_mftorderentry (fentryid, fid, ftaskstatus, fplanbegintime, fplanendtime, fbaseqty, fmaterielmasterid)"
                        + " VALUES (11, 1, 'B', CURRENT_DATE - 10, CURRENT_DATE + 2, 100, 500),"
                        + " (12, 1, 'A', CURRENT_DATE + 1, CURRENT_DATE + 6, 50, 500),"
                        + " (13, 1, 'B', CURRENT_DATE - 10, CURRENT_DATE - 1, 10, 500),"
                        + " (14, 1, 'A', CURRENT_DATE + 10, CURRENT_DATE + 20, 10, 500);",
                "INSERT INTO t_pom_mftorderentry_e (fentryid, fstartworktime) VALUES (11, CURRENT_DATE - 9);",
                "INSERT INTO t_mrp_caculate_log (fid, fnumber, fstartdate) VALUES (700, 'PO-001', CURRENT_DATE - 1),"
                        + " (701, 'PO-000', CURRENT_DATE - 30);",
                "INSERT INTO t_mpdm_kittinganalysis (fid, fplanopnumber) VALUES (81, 700), (80, 701);",
                "INSERT INTO t_mpdm_kittinganalysis_entryentity (fentryid, fid, forderid, forderentryid, fpriority, fcankittingqty,"
                        + " fneedkittingqty) VALUES (801, 80, 1, 11, 1, 10, 100), (811, 81, 1, 11, 1, 40, 100);",
                "INSERT INTO t_mrp_cps_result (fid, flogid, fbillentryid, fmaterial, frequireqty, fsupplyqty) VALUES"
                        + " (1, 700, 11, 501, 10, 3), (2, 700, 11, 501, 5, 2), (3, 700, 11, 502, 8, 8), (4, 700, 11, 500, 1, 1),"
                        + " (5, 700, 99, 501, 1, 1);",
                "INSERT INTO t_im_mdc_mftmanuinbill (fid, fbillstatus) VALUES (41, 'C');",
                "INSERT INTO t_im_mdc_mftmanuinbill_billentry (fentryid, fid, fmanuentryid, fmanubillid, fqualitystatus, fbaseqty)"
                        + " VALUES (411, 41, 11, 1, 'A', 20), (412, 41, 11, 1, 'A', 10), (413, 41, 11, 1, 'B', 99);",
                "INSERT INTO t_mpdm_ag_notify (fid, fbillid, fbillentryid, fmsgtype, fmodifytime, freceiverid) VALUES"
                        + " (1, 1, 11, 'monitor', DATEADD('HOUR', 10, CURRENT_DATE - 3), 1),"
                        + " (2, 1, 11, 'monitor', DATEADD('HOUR', 9, CURRENT_DATE - 2), 2);",
                "INSERT INTO t_sfc_manftech (fid, fbillstatus, forg, fmanufactureorderid) VALUES (71, 'C', 100, '1');",
                "INSERT INTO t_sfc_manftech_oprentryentity (fentryid, fid, foprworkshop) VALUES (711, 71, 800);");
    }

    /**
     * Extra pairs override or extend the 30-day window on either side of today.
     */
    private static Map<String, Object> window(Object... extra) {
        return with(params("dateFrom", LocalDate.now().minusDays(30).toString(),
                "dateTo", LocalDate.now().plusDays(30).toString()), extra);
    }

    private static String levels(List<Map<String, Object>> rows) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            out.add(row.get("entryid") + ":" + row.get("risklevel"));
        }
        return String.join(" ", out);
    }

    @Test
    void queryGivesRiskFieldsAndComponentsPerEntry() {
        List<Map<String, Object>> rows = call(SERVICE, "query", window());
        // E13, a day overdue, is urgent; E11 (due in 2 days) is high, E12 (in 6) medium and E14
        // (in 20) normal. The list order is the one the service returns, with E11 last.
        assertEquals("13:urgent 12:medium 14:normal 11:high", levels(rows));
        Map<String, Object> e11 = rows.get(3);
        // Kitting 40 comes from analysis 81 (40 of 100), whose plan run 700 started a day ago, not
        // from analysis 80 (10 of 100) of the older run 701.
        assertEquals("40", e11.get("kittingrate"));
        assertEquals("30", e11.get("completionrate"));
        assertEquals(2, e11.get("daystocomplete"));
        assertEquals("李四", e11.get("responsiblename"));
        // Of the two monitor notices on entry 11, the later one (T-2 at 09:00, receiver 2)
        // supplies both the name and the time.
        assertEquals(LocalDate.now().minusDays(2) + " 09:00:00", e11.get("lastconfirmtime"));
        // M-001's two result rows merge: need 10 + 5 = 15 and can 3 + 2 = 5, giving 33.33. M-002
        // is 8 of 8 and reads 100 with no decimals. Material 500, the entry's own product, and the
        // row for entry 99 are not shown.
        assertEquals(List.of(Map.of("materialnumber", "M-001", "cancpsqty", "5", "needcpsqty", "15", "kittingrate", "33.33"),
                Map.of("materialnumber", "M-002", "cancpsqty", "8", "needcpsqty", "8", "kittingrate", "100")), e11.get("components"));
        // E13's urgency text reads overdue by 1 day, and E13 has no component rows.
        assertEquals("已逾期1天", rows.get(0).get("urgencydesc"));
        assertEquals(List.of(), rows.get(0).get("components"));
    }

    @Test
    void riskRangeAndWorkshopNarrowTheEntries() {
        // riskRange keeps only the listed levels, in the same order as before.
        assertEquals("13:urgent 11:high", levels(call(SERVICE, "query", window("riskRange", List.of("urgent", "high")))));
        // Workshop 800 is on the operation of header 71, which names order 1, so all four entries
        // remain.
        assertEquals(4, this.<List<?>>call(SERVICE, "query", window("workshopId", List.of(800))).size());
        assertTrue(this.<List<?>>call(SERVICE, "query", window("workshopId", List.of(999))).isEmpty());
    }

    @Test
    void queryRiskSummaryCountsEntriesPerLevel() {
        // totalCount includes E14's normal level, which has no count of its own.
        assertEquals(Map.of("urgentCount", 1, "highCount", 1, "mediumCount", 1, "totalCount", 4),
                call(SERVICE, "queryRiskSummary", window()));
        // Without dateTo the summary is all zeros rather than an error, just as query returns an
        // empty list below.
        assertEquals(Map.of("urgentCount", 0, "highCount", 0, "mediumCount", 0, "totalCount", 0),
                call(SERVICE, "queryRiskSummary", params("dateFrom", "2024-05-01")));
    }

    @Test
    void missingDateAndDenial() {
        assertTrue(this.<List<?>>call(SERVICE, "query", params("dateFrom", "2024-05-01")).isEmpty());
        asUser(2);
        List<Map<String, Object>> denied = call(SERVICE, "query", window());
        // Denial comes back as a one-element list holding a success false map.
        assertEquals(1, denied.size());
        assertEquals(Boolean.FALSE, denied.get(0).get("success"));
    }
}
