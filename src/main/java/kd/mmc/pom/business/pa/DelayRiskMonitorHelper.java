package kd.mmc.pom.business.pa;

/**
 * 延期完工风险监控工具类
 */
public final class DelayRiskMonitorHelper {

    private DelayRiskMonitorHelper() {
        // 工具类不允许实例化
    }

    /**
     * 转为 Long
     * @param value 数字或数字文本
     * @return 无法转换时返回 null
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
