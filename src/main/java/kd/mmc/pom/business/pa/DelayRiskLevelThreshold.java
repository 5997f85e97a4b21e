/*
 * Immutable set of three day limits that maps days-to-complete to one of four risk level strings.
 * fromParams is the only way to build one, and it falls back to defaults per key. levelOf first
 * applies the completion and null-day checks, then tests the limits from tightest to loosest and
 * returns the first level that matches. The class is Serializable, matching its use as a field of
 * DelayOrderGroupFunction.
 */
package kd.mmc.pom.business.pa;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import kd.mmc.pom.common.utils.ParamUtils;

/**
 * 延期风险等级阈值：按距计划完工的天数分为 紧急 / 高 / 中 / 正常
 */
public final class DelayRiskLevelThreshold implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String URGENT = "urgent";
    public static final String HIGH = "high";
    public static final String MEDIUM = "medium";
    public static final String NORMAL = "normal";

    private static final int DEFAULT_URGENT_DAYS = 1;
    private static final int DEFAULT_HIGH_DAYS = 3;
    private static final int DEFAULT_MEDIUM_DAYS = 7;

    /** 距完工天数不超过该值为紧急（含已逾期） */
    private final int urgentDays;
    /** 距完工天数不超过该值为高风险 */
    private final int highDays;
    /** 距完工天数不超过该值为中风险 */
    private final int mediumDays;

    private DelayRiskLevelThreshold(int urgentDays, int highDays, int mediumDays) {
        this.urgentDays = urgentDays;
        this.highDays = highDays;
        this.mediumDays = mediumDays;
    }

    /**
     * 从查询参数读取阈值（urgentDays、highDays、mediumDays），缺失或无效时用默认值 1 / 3 / 7
     */
    public static DelayRiskLevelThreshold fromParams(Map<String, Object> params) {
        // The three limits are not checked against each other. If urgentDays exceeds highDays, the
        // high level is never returned, because the urgent test runs first.
        return new DelayRiskLevelThreshold(ParamUtils.getIntParam(params, "urgentDays", DEFAULT_URGENT_DAYS),
                ParamUtils.getIntParam(params, "highDays", DEFAULT_HIGH_DAYS),
                ParamUtils.getIntParam(params, "mediumDays", DEFAULT_MEDIUM_DAYS));
    }

    /**
     * 风险等级：已完工或完工率达 100% 为正常；否则按距计划完工天数判定
     * @param daysToComplete 距计划完工天数（逾期为负数）
     * @param kittingRate 齐套率
     * @param completionRate 完工率（%）
     * @param taskStatus 任务状态
     * @return urgent、high、medium 或 normal
     */
    public String levelOf(Integer daysToComplete, BigDecimal kittingRate, BigDecimal completionRate, String taskStatus) {
        // A status of C, a completion rate of 100 or more, or an unknown plan end all return
        // normal before any day limit is tested.
        if ("C".equals(taskStatus) || completionRate != null && completionRate.compareTo(BigDecimal.valueOf(100)) >= 0
                || daysToComplete == null) {
            return NORMAL;
        }
        // With defaults 1/3/7: 1, 0 or -2 days give urgent, 3 gives high, 5 gives medium, and 8
        // gives normal.
        if (daysToComplete <= urgentDays) {
            return URGENT;
        }
        if (daysToComplete <= highDays) {
            return HIGH;
        }
        return daysToComplete <= mediumDays ? MEDIUM : NORMAL;
    }
}
