/*
 * Tests the single-order detail service on order MO-1, whose four entries cover every status case
 * listed in the setUp comment. Dates are set relative to CURRENT_DATE, so the expected day counts
 * hold on any run date. The assertions fix each entry's status label and colour, quantities, delay
 * days and label, and current operation text. They also fix the reason fields and the responses
 * for an unknown order and a denied user.
 */
package kd.mmc.pom.mservice.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mmc.pom.mservice.ServiceTestSupport;

class MftOrderDetailTest extends ServiceTestSupport {

    private static final String SERVICE = "IMftOrderDetailService";

    @BeforeEach
    void setUp() {
        // T is today. Entry 1 finished two days late, 2 is in work on its second operation, 3 has not
        // started (its one operation is planned), 4 is open past its plan end.
        data("INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (900, 'P-1', 'Pump');",
                "INSERT INTO t_mpdm_operation (fid, fnumber, fname) VALUES (21, 'OP-G', 'Grind');",
                "INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus, forg) VALUES (1, 'MO-1', 'C', 100);",
                "INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, ftaskstatus, fmaterielmasterid, fplanbegintime, fplanendtime,"
                        + " fbaseqty, fquainwaqty, fscrinwaqty) VALUES"
                        + " (11, 1, 1, 'C', 900, CURRENT_DATE - 9, CURRENT_DATE - 5, 10, 9, 1),"
                        + " (12, 1, 2, 'B', 900, CURRENT_DATE - 3, CURRENT_DATE + 5, 20, 5, 0),"
                        + " (13, 1, 3, 'A', 900, CURRENT_DATE + 2, CURRENT_DATE + 9, 5, 0, 0),"
                        + " (14, 1, 4, 'D', 900, CURRENT_DATE - 9, CURRENT_DATE - 2, 8, 2, 0);",
                "INSERT INTO t_pom_mftorderentry_e (fentryid, fendworktime) VALUES (11, CURRENT_DATE - 3);",
                "INSERT INTO t_sfc_manftech (fid, fbillstatus, forg, fmanufactureorderid, fmftentryseq) VALUES (71, 'C', 100, '1', 11),"
                        + " (72, 'C', 100, '1', 12), (73, 'C', 100, '1', 13);",
                "INSERT INTO t_sfc_manftech_oprentryentity (fentryid, fid, fseq, foprno, foprdescription, foprstatus, foprplanbegintime,"
                        + " foprplanfinishtime, factualstarttime, factualcompletiontime) VALUES"
                        + " (711, 71, 1, '10', 'Cut', 'F', CURRENT_DATE - 9, CURRENT_DATE - 6, CURRENT_DATE - 9, CURRENT_DATE - 6),"
                        + " (721, 72, 1, '10', 'Cut', 'F', CURRENT_DATE - 3, CURRENT_DATE - 1, CURRENT_DATE - 3, CURRENT_DATE - 1),"
                        + " (722, 72, 2, '20', 'Weld', 'E', CURRENT_DATE - 1, CURRENT_DATE + 5, CURRENT_DATE - 1, NULL),"
                        + " (723, 72, 3, '30', NULL, 'E', CURRENT_DATE - 1, CURRENT_DATE + 5, CURRENT_DATE - 1, NULL),"
                        + " (731, 73, 1, '10', 'Paint', 'B', CURRENT_DATE + 2, CURRENT_DATE + 9, NULL, NULL);",
                "UPDATE t_sfc_manftech_oprentryentity SET foproperation = 21 WHERE fentryid = 723;",
                "INSERT INTO t_mpdm_ag_bizdata (fid, fmsgtype, funiquetype, funiqueid, fbizdata_tag) VALUES"
                        + " (1, 'singledelay', 'reasonentry', 11, '71###72');",
                "INSERT INTO t_mpdm_ag_category (fid, fnumber, fname) VALUES (71, 'R1', 'Design');");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entries(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("entries");
    }

    @Test
    void queryDescribesEveryEntryOfTheOrder() {
        Map<String, Object> r = call(SERVICE, "query", params("orderNo", "MO-1"));
        assertEquals(4, r.get("entryCount"));
        assertEquals("Pump", ((Map<?, ?>) r.get("orderInfo")).get("productName"));
        List<String> statuses = new ArrayList<>();
        for (Map<String, Object> e : entries(r)) {
            statuses.add(e.get("status") + "/" + e.get("statusColor"));
        }
        assertEquals(List.of("完工延期/red", "在制中/blue", "未开工/gray", "在制延期/red"), statuses);
        Map<String, Object> first = entries(r).get(0);
        // Entry 11 was planned to end at T-5 and ended at T-3, which matches 2 delay days.
        assertEquals(2, first.get("delayDays"));
        // Completed 10 matches 9 + 1 from fquainwaqty and fscrinwaqty. Every quantity comes back
        // as a string.
        assertEquals(Map.of("planned", "10", "completed", "10", "inProgress", "0", "qualified", "0", "scrapped", "0",
                "reworked", "0", "repaired", "0"), first.get("quantities"));
        assertEquals("延期完工2天", ((Map<?, ?>) first.get("timeline")).get("finishDelayLabel"));
    }

    @Test
    void currentProcessIsTheStartedOperation() {
        List<Map<String, Object>> entries = entries(call(SERVICE, "query", params("orderNo", "MO-1")));
        // Entry 11's operations are all at status F. Entry 12 has two at E, joined with 、 in
        // sequence order. Entry 13 has only one operation, at B.
        assertEquals("全部完工", entries.get(0).get("currentProcess"));
        assertEquals("Weld、Grind", entries.get(1).get("currentProcess"));
        assertEquals("未开工", entries.get(2).get("currentProcess"));
    }

    @Test
    void reasonFieldsComeFromTheDelayDetailsAndTheRecordedData() {
        Map<String, Object> first = entries(call(SERVICE, "query", params("orderNo", "MO-1"))).get(0);
        List<?> reasons = (List<?>) first.get("exceptionreason");
        assertEquals("OTHER_UNKNOWN", ((Map<?, ?>) reasons.get(0)).get("causeCategoryCode"));
        // The raw tag comes back unchanged. The types map is keyed by Long, so 71L finds Design
        // and 71 would not.
        assertEquals("71###72", first.get("otherexceptionreason"));
        Map<?, ?> types = (Map<?, ?>) first.get("otherexceptionreasontypes");
        assertEquals("Design", ((Map<?, ?>) types.get(71L)).get("name"));
        // An entry with no reason record gets an empty string, not null.
        assertEquals("", entries(call(SERVICE, "query", params("orderNo", "MO-1"))).get(1).get("otherexceptionreason"));
    }

    @Test
    void unknownOrderAndDenial() {
        // An unknown order number gives a map holding only the error message.
        assertEquals(Map.of("error", "未找到工单编号为MO-9的生产工单"), call(SERVICE, "query", params("orderNo", "MO-9")));
        // User 2 has none of the grants and gets success false.
        asUser(2);
        assertEquals(Boolean.FALSE, this.<Map<String, Object>>call(SERVICE, "query", params("orderNo", "MO-1")).get("success"));
    }
}
