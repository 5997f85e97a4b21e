/*
 * Reads loosely typed service parameters out of a Map<String, Object> as strings, ints, ID sets or
 * ID lists, and rounds percentages to BigDecimal. Every reader follows one convention: a null map,
 * a missing key or an unparsable value yields null, an empty result or the caller's default
 * instead of throwing. getIntParam delegates to parseInt, so both accept Number instances as well
 * as trimmed numeric strings.
 */
package kd.mmc.pom.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 服务参数读取与数值工具
 */
public final class ParamUtils {

    private ParamUtils() {
        // 工具类不允许实例化
    }

    /**
     * 读取字符串参数
     * @return 参数不存在或为 null 时返回 null，否则 toString()
     */
    public static String getStringParam(Map<String, Object> params, String key) {
        if (params == null) {
            return null;
        }
        Object val = params.get(key);
        return val == null ? null : val.toString();
    }

    /**
     * 读取 ID 集合参数（List 中的数字或数字字符串，无法转换的元素跳过）
     * @return 参数不存在、不是 List 或没有可用元素时返回 null
     */
    public static Set<Long> getLongSetParam(Map<String, Object> params, String key) {
        // A value that is not a List, even a single number, counts as absent and gives null.
        if (params == null || !(params.get(key) instanceof List)) {
            return null;
        }
        // The LinkedHashSet keeps first-seen order and drops repeats, so [1, "2", "x", 1] gives
        // {1, 2}.
        Set<Long> ids = new LinkedHashSet<>();
        for (Object item : (List<?>) params.get(key)) {
            if (item instanceof Number) {
                ids.add(((Number) item).longValue());
            } else if (item != null) {
                try {
                    ids.add(Long.parseLong(item.toString().trim()));
                } catch (NumberFormatException e) {
                    // 无法转换的元素跳过
                }
            }
        }
        return ids.isEmpty() ? null : ids;
    }

    /**
     * 百分比：count * 100 / total，按 scale 位四舍五入
     * @return total 不大于 0 时返回 0（scale 位小数）
     */
    public static BigDecimal calcPercent(int count, int total, int scale) {
        if (total <= 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        // Multiplying before dividing keeps precision. With count 1, total 3 and scale 2, this
        // gives 100 / 3 rounded half-up to 33.33.
        return BigDecimal.valueOf(count).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(total), scale, RoundingMode.HALF_UP);
    }

    /**
     * 读取整数参数
     * @return 参数不存在或无法转换时返回 def
     */
    public static int getIntParam(Map<String, Object> params, String key, int def) {
        return params == null ? def : parseInt(params.get(key), def);
    }

    /**
     * 按分隔符拆分 ID 列表，跳过空白与非数字部分
     * @return 不为 null
     */
    public static List<Long> parseIdList(String text, String separator) {
        List<Long> ids = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return ids;
        }
        // Pattern.quote makes the separator literal, so "." or "|" are not read as regex. For
        // example, "1, ,x,3" with "," gives [1, 3]. Repeats are kept, unlike in getLongSetParam.
        for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
            try {
                ids.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException e) {
                // 非数字部分跳过
            }
        }
        return ids;
    }

    /**
     * 转为整数
     * @return 无法转换时返回 def
     */
    public static int parseInt(Object value, int def) {
        if (value instanceof Number) {
            // intValue truncates, so the number 2.7 gives 2, but the string "2.7" fails
            // Integer.parseInt and returns def.
            return ((Number) value).intValue();
        }
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * 百分数或数值转为 double（去掉末尾的 %）
     * @return 无法转换时返回 0
     */
    public static double parsePercentDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return 0.0;
        }
        String s = value.toString().trim();
        // Only one trailing % is stripped, so "12.5 %" gives 12.5, the percent figure, not 0.125.
        if (s.endsWith("%")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * ID 集合转字符串数组
     */
    public static String[] longSetToStringArray(Set<Long> ids) {
        // ids must not be null, and the array follows the set's iteration order.
        String[] arr = new String[ids.size()];
        int i = 0;
        for (Long id : ids) {
            arr[i++] = String.valueOf(id);
        }
        return arr;
    }
}
