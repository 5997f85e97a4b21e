package kd.mmc.pom.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 生产工单日期工具类
 */
public final class PomDateUtil {

    private PomDateUtil() {
        // 工具类不允许实例化
    }

    /**
     * 获取今天零点
     * @return 当前日期 00:00:00.000
     */
    public static Date getToday() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 计算两个日期之间相差的自然天数（均截断到零点）
     * @param from 起始日期
     * @param to 结束日期
     * @return to 晚于 from 时为正数，同一天为 0
     */
    public static long daysBetween(Date from, Date to) {
        return ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
