/*
 * Read-only value for one entry in a delay-risk notice, built only through fromMap from a map with
 * lower-case keys. IDs are parsed with DelayRiskMonitorHelper.toLong, so both numbers and numeric
 * text are accepted, and anything else becomes null. Every display field is stored as text,
 * including rates and the plan end time. DelayRiskMonitorHelper.sendNotices then formats these
 * values without further type handling.
 */
package kd.mmc.pom.business.pa;

import java.util.Map;

/**
 * 延期风险通知中的一个工单分录（来自延期风险工单查询结果或确认数据）
 */
public class DelayNoticeOrder {

    private Long orderId;
    private Long entryId;
    private String billNo;
    private String productNumber;
    private String productName;
    private String planEndTime;
    private String riskLevel;
    private String urgencyDesc;
    private String kittingRate;
    private String completionRate;

    /**
     * @param map 工单分录数据（orderid、entryid、billno、productnumber、productname、planendtime、risklevel、urgencydesc、
     *            kittingrate、completionrate）
     * @return map 为空或没有工单/分录ID时返回 null
     */
    public static DelayNoticeOrder fromMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        Long orderId = DelayRiskMonitorHelper.toLong(map.get("orderid"));
        Long entryId = DelayRiskMonitorHelper.toLong(map.get("entryid"));
        // An object is built when at least one ID parses. A map that has only entryid still yields
        // an order, and its orderId is null.
        if (orderId == null && entryId == null) {
            return null;
        }
        DelayNoticeOrder order = new DelayNoticeOrder();
        order.orderId = orderId;
        order.entryId = entryId;
        order.billNo = text(map.get("billno"));
        order.productNumber = text(map.get("productnumber"));
        order.productName = text(map.get("productname"));
        order.planEndTime = text(map.get("planendtime"));
        order.riskLevel = text(map.get("risklevel"));
        order.urgencyDesc = text(map.get("urgencydesc"));
        order.kittingRate = text(map.get("kittingrate"));
        order.completionRate = text(map.get("completionrate"));
        return order;
    }

    /**
     * Uses toString, so a Date or BigDecimal keeps its default text form; for example, BigDecimal
     * 85.50 becomes "85.50".
     */
    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    public Long getOrderId() {
        return orderId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public String getPlanEndTime() {
        return planEndTime;
    }

    public String getRiskLevel() {
        return riskLevel;
    }

    public String getUrgencyDesc() {
        return urgencyDesc;
    }

    public String getKittingRate() {
        return kittingRate;
    }

    public String getCompletionRate() {
        return completionRate;
    }
}
