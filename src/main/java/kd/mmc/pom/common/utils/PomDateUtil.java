package kd.mmc.pom.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
     * 解析 yyyy-MM-dd（严格校验）
     * @param text 日期文本
     * @return 当天零点；为空或格式不合法时返回 null
     */
    public static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setLenient(false);
        try {
            return sdf.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 格式化为 yyyy-MM-dd
     * @return date 为 null 时返回 null
     */
    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 获取当天最后一刻
     * @param date 日期
     * @return 同一天 23:59:59.999
     */
    public static Date getEndOfDay(Date date) {
        LocalDate day = toLocalDate(date);
        return new Date(day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1);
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
