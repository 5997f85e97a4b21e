/*
 * Normalizes option values from a parameter map so that callers can use either the newer keys or
 * the older alias keys. Each resolver reads its preferred key first and then falls back to an
 * alias, mapping "byWorkOrder" to "byOrder" where needed. Every lookup goes through one
 * null-tolerant getter that turns whatever value is stored into a string.
 */
package kd.mmc.pom.mservice.agent;

import java.util.Map;

/**
 * 参数兼容性处理工具类
 */
final class AgentParamHelper {

    private AgentParamHelper() {
        // 工具类不允许实例化
    }

    /**
     * 解析计算口径配置
     * 优先级：calcMode -> reworkRateCalc 映射
     * @param params 参数Map
     * @return 标准化的计算口径标识
     */
    static String resolveCalcMode(Map<String, Object> params) {
        // 优先使用 calcMode
        String calcMode = getStringParam(params, "calcMode");
        // An empty string counts as unset, so the alias key is consulted instead.
        if (calcMode != null && !calcMode.isEmpty()) {
            return calcMode;
        }

        // 兼容映射 reworkRateCalc
        String reworkRateCalc = getStringParam(params, "reworkRateCalc");
        // equalsIgnoreCase on a null alias returns false, so a missing alias falls through. For
        // example, reworkRateCalc "BYWORKORDER" yields "byOrder".
        if ("byProcess".equalsIgnoreCase(reworkRateCalc)) {
            return "byProcess";
        } else if ("byWorkOrder".equalsIgnoreCase(reworkRateCalc)) {
            return "byOrder";
        }

        // Reaching here returns calcMode unchanged, which is null or the empty string rather than
        // a default.
        return calcMode;
    }

    /**
     * 解析准时完成口径配置
     * 优先级：intentOnTimeFinish -> onTimeFinishCalc
     * @param params 参数Map
     * @return 准时完成口径
     */
    static String resolveIntentOnTimeFinish(Map<String, Object> params) {
        String intent = getStringParam(params, "intentOnTimeFinish");
        if (intent != null && !intent.isEmpty()) {
            return intent;
        }

        String onTimeFinishCalc = getStringParam(params, "onTimeFinishCalc");
        if (onTimeFinishCalc != null && !onTimeFinishCalc.isEmpty()) {
            return onTimeFinishCalc;
        }

        return null;
    }

    /**
     * 解析返工率口径配置
     * 优先级：intentReworkRate -> reworkRateCalc
     * @param params 参数Map
     * @return 返工率口径
     */
    static String resolveIntentReworkRate(Map<String, Object> params) {
        String intent = getStringParam(params, "intentReworkRate");
        if (intent != null && !intent.isEmpty()) {
            return intent;
        }

        String reworkRateCalc = getStringParam(params, "reworkRateCalc");
        // Any alias value other than the two recognised ones, such as "byDay", yields null here.
        if ("byProcess".equalsIgnoreCase(reworkRateCalc)) {
            return "byProcess";
        } else if ("byWorkOrder".equalsIgnoreCase(reworkRateCalc)) {
            return "byOrder";
        }

        return null;
    }

    /**
     * 安全获取字符串参数
     */
    private static String getStringParam(Map<String, Object> params, String key) {
        // A null map, an absent key and a key mapped to null all give null.
        if (params == null || !params.containsKey(key)) {
            return null;
        }
        Object val = params.get(key);
        return val != null ? val.toString() : null;
    }
}
