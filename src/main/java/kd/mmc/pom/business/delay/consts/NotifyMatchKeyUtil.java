package kd.mmc.pom.business.delay.consts;

/**
 * 延期通知匹配 key：通知记录与明细行按 原因编码|分录ID|备料分录ID|工序分录ID 匹配
 */
public final class NotifyMatchKeyUtil {

    private static final String SEP = "|";

    private NotifyMatchKeyUtil() {
        // 工具类不允许实例化
    }

    /**
     * 明细行的匹配 key
     * @param causeCode 原因编码
     * @param entryId 工单分录ID
     * @param stockEntryId 备料分录ID，可为空
     * @param processPlanEntryId 工序计划分录ID，可为空
     */
    public static String build(String causeCode, Long entryId, Long stockEntryId, Long processPlanEntryId) {
        return key(causeCode, entryId, stockEntryId, processPlanEntryId);
    }

    /**
     * 通知记录（mpdm_ag_notify）的匹配 key
     * @param uniquetype 原因编码
     * @param uniqueid 工单分录ID
     * @param uniquesubAid 备料分录ID，可为空
     * @param uniquesubBid 工序计划分录ID，可为空
     */
    public static String buildFromNotify(String uniquetype, Long uniqueid, Long uniquesubAid, Long uniquesubBid) {
        return key(uniquetype, uniqueid, uniquesubAid, uniquesubBid);
    }

    private static String key(String type, Long entryId, Long stockEntryId, Long processPlanEntryId) {
        return type + SEP + text(entryId) + SEP + text(stockEntryId) + SEP + text(processPlanEntryId);
    }

    private static String text(Long id) {
        return id == null ? "" : id.toString();
    }
}
