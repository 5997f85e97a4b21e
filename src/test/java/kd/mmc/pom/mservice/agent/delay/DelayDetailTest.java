/*
 * Checks the delay detail service, which lists the causes of delayed order entries in May 2024 as
 * one row per entry and cause, and groups them by entry in queryReasonByEntry. Entry 2001 has data
 * in kitting, shortage, operation, change, stock and notice tables, and entry 2002 has a waste
 * report. The may, rows and row helpers build the May window and pick rows by cause code.
 * Parameter errors surface as KDBizException codes, while a denied user gets a success false map.
 */
package kd.mmc.pom.mservice.agent.delay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.mmc.pom.mservice.ServiceTestSupport;

class DelayDetailTest extends ServiceTestSupport {

    private static final String SERVICE = "IDelayDetailService";

    @BeforeEach
    void setUp() {
        // Entry 2001 (operation-managed) finished 5 days late with every process cause; 2002 is open
        // since May with a finished-product defect; 2003 finished early.
        data("INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (6000, 'P-001', 'Product'), (6001, 'M-001', 'Part');",
                "INSERT INTO t_mpdm_transactype (fid, fisprocedure) VALUES (1, TRUE), (2, FALSE);",
                "INSERT INTO t_mpdm_workcentre (fid, fnumber, fname) VALUES (900, 'WCA', 'WC-A');",
                "INSERT INTO t_mpdm_operation (fid, fnumber, fname) VALUES (11, 'OP10', 'Cut');",
                "INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus, forg, ftransactiontype) VALUES"
                        + " (1001, 'MO-001', 'C', 100, 1), (1002, 'MO-002', 'C', 100, 2);",
                "INSERT INTO t_pom_mftorderentry (fentryid, fid, ftaskstatus, fmaterielmasterid, fworkcenter, fplanbegintime,"
                        + " ftransmittime, fplanendtime, fbaseqty, fquainwaqty) VALUES"
                        + " (2001, 1001, 'C', 6000, 900, '2024-05-01 08:00', '2024-05-02 00:00', '2024-05-10 17:00', 60, 45),"
                        + " (2002, 1002, 'B', NULL, 900, NULL, NULL, '2024-05-12 00:00', 10, 0),"
                        + " (2003, 1002, 'C', NULL, 900, NULL, NULL, '2024-05-12 00:00', 10, 10);",
                "INSERT INTO t_pom_mftorderentry_e (fentryid, fstartworktime, fendworktime) VALUES"
                        + " (2001, '2024-05-01 00:00', '2024-05-15 12:00'), (2003, NULL, '2024-05-11 00:00');",
                "INSERT INTO t_sfc_manftech (fid, fbillstatus, fmftentryseq) VALUES (71, 'C', 2001);",
                "INSERT INTO t_sfc_manftech_oprentryentity (fentryid, fid, foprno, foproperation, foprdescription, foprworkcenter,"
                        + " foprplanbegintime, foprplanfinishtime, factualstarttime, factualcompletiontime, foprtotaljunkbaseqty) VALUES"
                        + " (3001, 71, '0010', 11, 'd', 900, '2024-05-01 08:00', '2024-05-01 16:00', '2024-05-01 08:00',"
                        + " '2024-05-01 18:00', 2);",
                "INSERT INTO t_pom_mftstock (fid, forderentryid) VALUES (81, 2001);",
                "INSERT INTO t_pom_mftstock_stockentry (fentryid, fid, fmaterialid, fmanftechentryid) VALUES (4001, 81, 6001, 3001);",
                "INSERT INTO t_pom_xmftorder (fid, fbillstatus) VALUES (91, 'C');",
                "INSERT INTO t_pom_xmftorder_treeentryentity (fentryid, fid, fsrcbillentryid) VALUES (911, 91, 2001);",
                "INSERT INTO t_sfc_xmanftech (fid, fbillstatus) VALUES (92, 'C');",
                "INSERT INTO t_sfc_xmanftech_oprentryentity (fentryid, fid, foprorderentryid, foprentryid) VALUES (921, 92, 2001, 3001);",
                "INSERT INTO t_pom_mftorderreport (fid, fbillstatus) VALUES (51, 'C');",
                "INSERT INTO t_pom_mftorderreport_sumentry (fentryid, fid, fmftentryid, fworkwasteqty) VALUES (511, 51, '2002', 3);",
                "INSERT INTO t_im_mdc_mftmanuinbill (fid, fbillstatus) VALUES (41, 'C');",
                "INSERT INTO t_im_mdc_mftmanuinbill_billentry (fentryid, fid, fmanuentryid, fbaseqty) VALUES (411, 41, 2001, 30),"
                        + " (412, 41, 2001, 15);",
                "INSERT INTO t_mrp_caculate_log (fid, fnumber) VALUES (5001, 'PLAN-001');",
                "INSERT INTO t_mpdm_kittinganalysis (fid, fplanopnumber) VALUES (61, 5001);",
                "INSERT INTO t_mpdm_kittinganalysis_entryentity (fentryid, fid, forderid, forderentryid, fkittingstatus) VALUES"
                        + " (611, 61, 1001, 2001, 'C');",
                "INSERT INTO t_mrp_cps_result (fid, flogid, fbillentryid, fmaterial, frequireqty, fsupplyqty) VALUES"
                        + " (1, 5001, 2001, 6001, 10, 5), (2, 5001, 2001, 6000, 1, 0);",
                "INSERT INTO t_mpdm_ag_notify (fid, fmsgtype, funiqueid, funiquetype, funiquesub_aid, funiquesub_bid, freceiverid)"
                        + " VALUES (1, 'delay', 2001, 'EQUIPMENT_PROCESS_LONG', NULL, 3001, 1),"
                        + " (2, 'delay', 2001, 'MATERIAL_SHORTAGE', 4001, NULL, 2);",
                "INSERT INTO t_mpdm_ag_bizdata (fid, fmsgtype, funiquetype, funiqueid, fbizdata_tag) VALUES"
                        + " (1, 'singledelay', 'reasonentry', 2001, '7001###7002');",
                "INSERT INTO t_mpdm_ag_category (fid, fnumber, fname) VALUES (7001, 'C1', 'Design');");
    }

    /**
     * May window; extra pairs override or extend it, as the slash-formatted startDate in
     * parameterErrorsAndDenial shows.
     */
    private static Map<String, Object> may(Object... extra) {
        return with(params("startDate", "2024-05-01", "endDate", "2024-05-31"), extra);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> result) {
        // Rows sit under data.datainfo; data also carries otherexceptionreasonlist beside them.
        return (List<Map<String, Object>>) ((Map<String, Object>) result.get("data")).get("datainfo");
    }

    private static Map<String, Object> row(List<Map<String, Object>> rows, String code) {
        // orElseThrow fails the test when no row has the code; if several rows share it, the first
        // one wins.
        return rows.stream().filter(r -> code.equals(r.get("causeCategoryCode"))).findFirst().orElseThrow();
    }

    @Test
    void queryPagedGivesOneRowPerCause() {
        Map<String, Object> r = call(SERVICE, "queryPaged", may("offset", 0, "limit", 10));
        // count and total are strings and count delayed entries, not rows. 2001 and 2002 give 2
        // although there are seven rows; 2003 ended on 05-11, before its plan end, and is absent.
        assertEquals(Map.of("offset", 0, "limit", 10, "has_more", false, "count", "2", "total", "2"), r.get("pagination"));
        List<Map<String, Object>> rows = rows(r);
        List<String> causes = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            causes.add(row.get("entryId") + ":" + row.get("causeCategoryCode"));
        }
        // Entry 2002's single row comes first, but the order of 2001's six rows is not fixed,
        // hence the set comparison.
        assertEquals("2002:PROCESS_PLAN_FINISHED_DEFECT", causes.get(0));
        assertEquals(new TreeSet<>(List.of("2001:MATERIAL_SHORTAGE", "2001:EQUIPMENT_PROCESS_LONG", "2001:PROCESS_PLAN_ORDER_LATE",
                "2001:PROCESS_PLAN_CHANGE", "2001:PROCESS_PLAN_PROCESS_CHANGE", "2001:PROCESS_PLAN_DEFECT",
                "2002:PROCESS_PLAN_FINISHED_DEFECT")), new TreeSet<>(causes));
        // 3 is the fworkwasteqty of the report line for entry '2002', returned as a string.
        assertEquals("3", row(rows, "PROCESS_PLAN_FINISHED_DEFECT").get("workWasteQty"));
        Map<String, Object> longRow = row(rows, "EQUIPMENT_PROCESS_LONG");
        // processSeq is foprno of operation 3001, and the person is the name for receiver 1 on the
        // EQUIPMENT_PROCESS_LONG notice.
        assertEquals("0010", longRow.get("processSeq"));
        assertEquals("张三", longRow.get("responsiblePerson"));
        assertEquals("75.00%", longRow.get("completionRate"));
        // M-001 reaches this row through stock entry 4001, whose fmanftechentryid 3001 is the
        // operation named in change record 921.
        assertEquals("M-001", row(rows, "PROCESS_PLAN_PROCESS_CHANGE").get("shortageMaterialCode"));
        // The bizdata tag 7001###7002 comes back split into Long ids.
        assertEquals(List.of(7001L, 7002L), longRow.get("otherexceptionreason"));
        List<?> reasons = (List<?>) ((Map<?, ?>) r.get("data")).get("otherexceptionreasonlist");
        // The list entry holds the id as a string, plus the code and name from t_mpdm_ag_category;
        // 7002 has no category row.
        assertEquals(Map.of("id", "7001", "code", "C1", "name", "Design"), reasons.get(0));
    }

    @Test
    void materialShortageRowCarriesItsStockEntryAndItsNotice() {
        Map<String, Object> material = row(rows(call(SERVICE, "queryPaged", may())), "MATERIAL_SHORTAGE");
        assertEquals("M-001", material.get("shortageMaterialCode"));
        // stockEntryId is funiquesub_aid 4001 of the MATERIAL_SHORTAGE notice, and the person is
        // that notice's receiver 2.
        assertEquals("4001", material.get("stockEntryId"));
        assertEquals("李四", material.get("responsiblePerson"));
    }

    @Test
    void causeFilterAndPaging() {
        // with_total 0 makes total read -1 instead of a count.
        Map<String, Object> changed = call(SERVICE, "queryPaged", may("causeCategory", "PROCESS_PLAN_CHANGE", "with_total", 0));
        assertEquals(1, rows(changed).size());
        assertEquals("-1", ((Map<?, ?>) changed.get("pagination")).get("total"));
        // An offset given as a one-element list is accepted. Paging is by entry: offset 1 skips
        // 2002 and leaves 2001 with all its rows. has_more is false because 2001 is the last
        // entry.
        Map<String, Object> second = call(SERVICE, "queryPaged", may("offset", List.of(1), "limit", 1));
        assertEquals("1", ((Map<?, ?>) second.get("pagination")).get("count"));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) second.get("pagination")).get("has_more"));
        assertTrue(rows(second).stream().allMatch(row -> "2001".equals(row.get("entryId"))));
    }

    @Test
    void queryReasonByEntryKeysTheDelayedEntries() {
        // Only delayed entries become keys, and as strings: 2003 is absent, and 2001 maps to its
        // six causes.
        Map<String, List<Map<String, Object>>> byEntry = call(SERVICE, "queryReasonByEntry",
                params("orderId", List.of(1001L, 1002L), "entryId", List.of(2001L, 2002L, 2003L)));
        assertEquals(new TreeSet<>(List.of("2001", "2002")), new TreeSet<>(byEntry.keySet()));
        assertEquals(6, byEntry.get("2001").size());
        // With no ids at all, the result is an empty map.
        assertTrue(this.<Map<?, ?>>call(SERVICE, "queryReasonByEntry", params()).isEmpty());
    }

    @Test
    void parameterErrorsAndDenial() {
        // A missing startDate raises mmc_pom.100001.
        assertEquals("mmc_pom.100001", assertThrows(KDBizException.class,
                () -> call(SERVICE, "queryPaged", params("endDate", "2024-05-31"))).getErrorCode().getCode());
        // A slash date raises mmc_pom.100002; this service throws its parameter errors rather than
        // returning them as maps.
        assertEquals("mmc_pom.100002", assertThrows(KDBizException.class,
                () -> call(SERVICE, "queryPaged", may("startDate", "2024/05/01"))).getErrorCode().getCode());
        asUser(2);
        // After asUser(2), denial comes back as a map with success false instead of being thrown.
        assertEquals(Boolean.FALSE, this.<Map<String, Object>>call(SERVICE, "queryPaged", may()).get("success"));
    }
}
