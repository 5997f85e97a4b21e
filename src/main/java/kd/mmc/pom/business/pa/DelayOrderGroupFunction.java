/*
 * Group reducer that passes each row of a group through and appends eight computed columns after
 * the source columns, in the order set up by the constructor. Each row is handled on its own.
 * Kitting and component rates come from can/need quantity pairs, and the completion rate comes
 * from completed/base quantity. Day counts are measured from a today value fixed when the function
 * is built. DelayRiskLevelThreshold.levelOf picks the risk level from days-to-complete, completion
 * rate and status. When riskRange is not empty, rows whose level is outside it are dropped before
 * any output is built.
 */
package kd.mmc.pom.business.pa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.pom.common.utils.PomDateUtil;

/**
 * 按工单汇总延期风险：每行追加齐套率、完工率、距完工天数、紧急程度、开工延期天数、状态、风险等级与组件齐套率，
 * 风险范围非空时只保留范围内的分录
 */
public class DelayOrderGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private static final String APP = "mmc-pom-mservice";
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final RowMeta srcMeta;
    private final RowMeta resultMeta;
    private final DelayRiskLevelThreshold threshold;
    private final Set<String> riskRange;
    /** 本次计算的今天（零点） */
    private final Date today = PomDateUtil.getToday();

    public DelayOrderGroupFunction(RowMeta srcMeta, DelayRiskLevelThreshold threshold, Set<String> riskRange) {
        this.srcMeta = srcMeta;
        this.threshold = threshold;
        this.riskRange = riskRange;
        Field[] src = srcMeta.getFields();
        // The result layout is the source fields followed by eight new ones. reduce writes them at
        // offsets n to n+7, so the field list here and the writes there must change together.
        Field[] fields = new Field[src.length + 8];
        System.arraycopy(src, 0, fields, 0, src.length);
        fields[src.length] = new Field("kittingrate", DataType.BigDecimalType);
        fields[src.length + 1] = new Field("completionrate", DataType.BigDecimalType);
        fields[src.length + 2] = new Field("daystocomplete", DataType.IntegerType);
        fields[src.length + 3] = new Field("urgencydesc", DataType.StringType);
        fields[src.length + 4] = new Field("startdelaydays", DataType.IntegerType);
        fields[src.length + 5] = new Field("statuslabel", DataType.StringType);
        fields[src.length + 6] = new Field("risklevel", DataType.StringType);
        fields[src.length + 7] = new Field("compkittingrate", DataType.BigDecimalType);
        this.resultMeta = new RowMeta(fields);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    @Override
    public void reduce(Iterable<RowX> values, Collector collector) {
        int n = srcMeta.getFields().length;
        for (RowX row : values) {
            BigDecimal kittingRate = rate(row, "cankittingqty", "needkittingqty");
            BigDecimal baseQty = (BigDecimal) get(row, "baseqty");
            BigDecimal completed = (BigDecimal) get(row, "completedqty");
            // Completed × 100 / base, rounded half-up to two decimals; for example, 37 of 120
            // gives 30.83. A null or non-positive base gives null, and a missing completed
            // quantity counts as 0.
            BigDecimal completionRate = baseQty == null || baseQty.signum() <= 0 ? null
                    : (completed == null ? BigDecimal.ZERO : completed).multiply(HUNDRED).divide(baseQty, 2, RoundingMode.HALF_UP);
            Date planEnd = (Date) get(row, "planendtime");
            // The sign matters later: urgencyDesc shows a value below 0 as overdue and 0 as due
            // today, and levelOf returns normal for null.
            Integer daysToComplete = planEnd == null ? null : (int) PomDateUtil.daysBetween(today, planEnd);
            Integer startDelayDays = startDelayDays((Date) get(row, "planbegintime"), (Date) get(row, "startworktime"));
            String taskStatus = (String) get(row, "taskstatus");
            String riskLevel = threshold.levelOf(daysToComplete, kittingRate, completionRate, taskStatus);
            // An empty riskRange keeps every row. For example, a range of {urgent} keeps only rows
            // whose level is urgent.
            if (!riskRange.isEmpty() && !riskRange.contains(riskLevel)) {
                continue;
            }
            // A new, wider row is filled by index, because the output carries eight more columns
            // than the input row.
            RowX out = new RowX(n + 8);
            for (int i = 0; i < n; i++) {
                out.set(i, row.get(i));
            }
            out.set(n, kittingRate);
            out.set(n + 1, completionRate);
            out.set(n + 2, daysToComplete);
            out.set(n + 3, urgencyDesc(daysToComplete));
            out.set(n + 4, startDelayDays);
            out.set(n + 5, statusLabel(taskStatus, startDelayDays));
            out.set(n + 6, riskLevel);
            // The component kitting rate uses the same rate formula, applied to cancpsqty over
            // needcpsqty.
            out.set(n + 7, rate(row, "cancpsqty", "needcpsqty"));
            collector.collect(out);
        }
    }

    /**
     * Looks the index up by name on every access, so reduce does not depend on the position of the
     * source fields.
     */
    private Object get(RowX row, String field) {
        return row.get(srcMeta.getFieldIndex(field));
    }

    /** can × 100 / need，need 不大于 0 时为 null */
    private BigDecimal rate(RowX row, String canField, String needField) {
        BigDecimal can = (BigDecimal) get(row, canField);
        BigDecimal need = (BigDecimal) get(row, needField);
        if (need == null || need.signum() <= 0) {
            return null;
        }
        // For example, can 45 and need 60 give 75.00; a null can counts as 0.
        return (can == null ? BigDecimal.ZERO : can).multiply(HUNDRED).divide(need, 2, RoundingMode.HALF_UP);
    }

    /** 已开工：实际开工晚于计划的天数；未开工：计划开工已过去的天数 */
    private Integer startDelayDays(Date planBegin, Date startWork) {
        if (planBegin == null) {
            return null;
        }
        if (startWork != null) {
            // Clamped at 0, so starting ahead of plan never gives a negative delay.
            return (int) Math.max(0, PomDateUtil.daysBetween(planBegin, startWork));
        }
        // Because today is midnight, a planned start at any time earlier today is not before it
        // and gives 0.
        return planBegin.before(today) ? (int) PomDateUtil.daysBetween(planBegin, today) : 0;
    }

    private static String urgencyDesc(Integer days) {
        // A missing plan end gives an empty label rather than null.
        if (days == null) {
            return "";
        }
        if (days < 0) {
            // Negated so the overdue text shows a positive count; for example, -3 shows 3 days.
            return String.format(ResManager.loadKDString("已逾期%1$s天", "DelayOrderGroupFunction_0", APP), -days);
        }
        if (days == 0) {
            return ResManager.loadKDString("今日到期", "DelayOrderGroupFunction_1", APP);
        }
        return String.format(ResManager.loadKDString("剩余%1$s天", "DelayOrderGroupFunction_2", APP), days);
    }

    private static String statusLabel(String taskStatus, Integer startDelayDays) {
        // Only status A uses the start delay: a not-started row with a positive delay gets the
        // delayed-not-started label.
        if ("A".equals(taskStatus)) {
            return startDelayDays != null && startDelayDays > 0
                    ? ResManager.loadKDString("延期未开工", "DelayOrderGroupFunction_3", APP)
                    : ResManager.loadKDString("未开工", "DelayOrderGroupFunction_4", APP);
        }
        if ("B".equals(taskStatus)) {
            return ResManager.loadKDString("在制中", "DelayOrderGroupFunction_5", APP);
        }
        if ("C".equals(taskStatus)) {
            return ResManager.loadKDString("已完工", "DelayOrderGroupFunction_6", APP);
        }
        // Any status outside A to D, null included, gives an empty label.
        return "D".equals(taskStatus) ? ResManager.loadKDString("部分完工", "DelayOrderGroupFunction_7", APP) : "";
    }
}
