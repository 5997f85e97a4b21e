package kd.mmc.pom.business.delay.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 延期分析结果读取工具
 */
public final class DelayParamUtils {

    private DelayParamUtils() {
        // 工具类不允许实例化
    }

    /**
     * @param o 任意对象
     * @return o 为 Map 时返回 o，否则 null
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> castMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    /**
     * @param o 任意对象
     * @return o 为 List 时返回其中的 Map 元素，否则 null
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> castMapList(Object o) {
        if (!(o instanceof List)) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object item : (List<?>) o) {
            if (item instanceof Map) {
                list.add((Map<String, Object>) item);
            }
        }
        return list;
    }
}
