/*
 * Static helpers for the delay-completion risk monitor. They load an agent config row, parse its
 * JSON, and turn it into query parameters, a risk-level filter, default receivers and a
 * notice-type list. They then send one message listing a batch of DelayNoticeOrder values. Config
 * values may be numbers, text, lists or maps, so reading goes through toLong, toInt and items,
 * which turn bad input into null or skip it. The class also finds the latest monitor receiver per
 * entry, reads the current user's name, and builds schedule start and end times.
 */
package kd.mmc.pom.business.pa;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MessageServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 延期完工风险监控工具类
 */
public final class DelayRiskMonitorHelper {

    private static final Log logger = LogFactory.getLog(DelayRiskMonitorHelper.class);
    private static final String APP = "mmc-pom-mservice";
    private static final ObjectMapper JSON = new ObjectMapper();
    /** 查询窗口：计划完工日期在 今天-pastDays ~ 今天+futureDays 之间，缺省各 30 天 */
    private static final int DEFAULT_WINDOW_DAYS = 30;
    /** 原样传给查询的过滤与阈值参数 */
    private static final String[] QUERY_KEYS = {"orgId", "workCenterId", "deptId", "workshopId", "urgentDays",
        "highDays", "mediumDays"};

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
            // Numbers are truncated toward zero; for example, 12.9 becomes 12.
            return ((Number) value).longValue();
        }
        // Text is trimmed, so " 42 " gives 42. Decimal text such as "12.5" does not parse and
        // gives null.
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

    /**
     * 转为 Integer
     * @return 无法转换时返回 null
     */
    public static Integer toInt(Object value) {
        Long v = toLong(value);
        // Narrowed with intValue, which keeps only the low 32 bits of values outside int range.
        return v == null ? null : v.intValue();
    }

    /**
     * 查询智能体配置
     * @param agentConfigId 配置ID
     * @return 含 fid、fconfig（JSON 文本）的配置行；不存在时返回 null
     */
    public static Map<String, Object> queryAgentConfig(Long agentConfigId) {
        // Reads by primary key through the scm route. Only the first row is used, and
        // try-with-resources closes the DataSet on both return paths.
        try (DataSet ds = DB.queryDataSet("DelayRiskMonitorHelper.queryAgentConfig", DBRoute.of("scm"),
                "SELECT fid, fconfig FROM t_mpdm_ag_config WHERE fid = ?", new Object[]{agentConfigId})) {
            Iterator<Row> it = ds.iterator();
            if (!it.hasNext()) {
                return null;
            }
            Row row = it.next();
            Map<String, Object> config = new HashMap<>(4);
            config.put("fid", row.getLong("fid"));
            config.put("fconfig", row.getString("fconfig"));
            return config;
        }
    }

    /**
     * 解析配置 JSON
     * @return 不为 null，JSON 无效时为空 Map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseConfig(String fconfig) {
        try {
            Map<String, Object> config = JSON.readValue(fconfig, Map.class);
            // A JSON literal null parses to null and is replaced by an empty map, so callers can
            // read keys without a null check.
            return config == null ? new HashMap<>(0) : config;
        } catch (Exception e) {
            logger.warn("parseConfig==>配置JSON无效: {}", e.getMessage());
            return new HashMap<>(0);
        }
    }

    /**
     * 由配置构建延期风险工单查询参数：日期窗口（pastDays、futureDays）、过滤条件与风险阈值
     * @return 可修改的参数 Map
     */
    public static Map<String, Object> buildQueryParams(Map<String, Object> config) {
        Map<String, Object> params = new HashMap<>(16);
        Integer pastDays = toInt(config.get("pastDays"));
        Integer futureDays = toInt(config.get("futureDays"));
        LocalDate today = LocalDate.now();
        // Bounds are ISO yyyy-MM-dd text from the server's local date. For example, pastDays 7 and
        // futureDays 0 give a window from seven days ago to today, and a missing value uses 30.
        params.put("dateFrom", today.minusDays(pastDays == null ? DEFAULT_WINDOW_DAYS : pastDays).toString());
        params.put("dateTo", today.plusDays(futureDays == null ? DEFAULT_WINDOW_DAYS : futureDays).toString());
        for (String key : QUERY_KEYS) {
            Object value = config.get(key);
            // Collections are copied into a new ArrayList, so changing params later leaves the
            // config's list untouched. Other non-null values are passed as they are, and null
            // values are left out.
            if (value instanceof Collection) {
                params.put(key, new ArrayList<>((Collection<?>) value));
            } else if (value != null) {
                params.put(key, value);
            }
        }
        return params;
    }

    /**
     * 需要通知的风险等级（配置 riskRange：数组或逗号分隔文本）
     * @return 不为 null，为空表示全部等级
     */
    public static Set<String> parseRange(Map<String, Object> config) {
        Set<String> range = new HashSet<>();
        // Levels are trimmed but not case-folded, and DelayOrderGroupFunction later matches them
        // by exact string against levelOf's results.
        for (Object item : items(config.get("riskRange"))) {
            String level = item.toString().trim();
            if (!level.isEmpty()) {
                range.add(level);
            }
        }
        return range;
    }

    /**
     * 默认通知人（配置 notifyUsers：用户ID数组或逗号分隔文本）
     * @return 按配置顺序，不为 null
     */
    public static Set<Long> parseNotifyUsers(Map<String, Object> config) {
        Set<Long> users = new LinkedHashSet<>();
        for (Object item : items(config.get("notifyUsers"))) {
            // Map items are read through their id key. Items that do not parse are dropped, and
            // duplicates collapse, keeping their first position.
            Long id = toLong(item instanceof Map ? ((Map<?, ?>) item).get("id") : item);
            if (id != null) {
                users.add(id);
            }
        }
        return users;
    }

    /**
     * 通知方式（配置 notifyTypes：数组或文本），以逗号拼接
     */
    public static String formatNotifyTypes(Object notifyTypes) {
        // For example, ["a", " ", "b "] becomes "a,b", and null gives an empty string.
        return items(notifyTypes).stream().map(item -> item.toString().trim()).filter(t -> !t.isEmpty())
                .collect(Collectors.joining(","));
    }

    /**
     * 向接收人发送一条消息，列出这批工单；空接收人与空工单跳过
     * @param orders 工单
     * @param receiverIds 接收人
     * @param noticeType 通知方式
     */
    public static void sendNotices(List<DelayNoticeOrder> orders, Set<Long> receiverIds, String noticeType) {
        // Nulls are removed first, so lists that hold only nulls count as empty and nothing is
        // sent.
        List<Long> receivers = receiverIds.stream().filter(id -> id != null).collect(Collectors.toList());
        List<DelayNoticeOrder> notices = orders.stream().filter(o -> o != null).collect(Collectors.toList());
        if (receivers.isEmpty() || notices.isEmpty()) {
            logger.info("sendNotices==>无接收人或无工单，不发送: receivers={}, orders={}", receiverIds, notices.size());
            return;
        }
        String title = String.format(ResManager.loadKDString("延期完工风险预警：%1$s个工单分录", "DelayRiskMonitorHelper_0", APP),
                notices.size());
        // The line template takes eight positional values, supplied below in the same order as its
        // placeholders.
        String line = ResManager.loadKDString("工单%1$s（%2$s %3$s）计划完工%4$s，风险等级%5$s，%6$s，齐套率%7$s，完工率%8$s",
                "DelayRiskMonitorHelper_1", APP);
        StringBuilder content = new StringBuilder();
        for (DelayNoticeOrder o : notices) {
            // Missing text becomes empty and a missing rate becomes "-". billNo is passed
            // unchanged, so String.format prints a null bill number as null.
            content.append(String.format(line, o.getBillNo(), nvl(o.getProductNumber()), nvl(o.getProductName()),
                    nvl(o.getPlanEndTime()), nvl(o.getRiskLevel()), nvl(o.getUrgencyDesc()), percent(o.getKittingRate()),
                    percent(o.getCompletionRate()))).append('\n');
        }
        // One message goes to all receivers; trim removes the newline after the last line.
        MessageServiceHelper.sendMessage(receivers, noticeType, title, content.toString().trim());
    }

    /**
     * 各分录最近一次监控确认的接收人（mpdm_ag_notify，msgtype=monitor，修改时间最新者）
     * @return 分录ID -> 接收人ID，不为 null
     */
    public static Map<Long, Long> queryNotifyReceiverMapByEntryIds(Set<Long> entryIds) {
        Map<Long, Long> receivers = new HashMap<>(16);
        if (entryIds == null || entryIds.isEmpty()) {
            return receivers;
        }
        Map<Long, Date> latest = new HashMap<>(16);
        QFilter[] filters = {new QFilter("msgtype", "=", "monitor"), new QFilter("billentryid", "in", entryIds)};
        try (DataSet ds = QueryServiceHelper.queryDataSet("DelayRiskMonitorHelper.receivers", "mpdm_ag_notify",
                "billentryid, receiverid, modifytime", filters, null)) {
            for (Row row : ds) {
                Long entryId = row.getLong("billentryid");
                Long receiverId = row.getLong("receiverid");
                Date time = row.getDate("modifytime");
                Date seen = latest.get(entryId);
                // Rows with a null receiver are skipped. The first receiver seen for an entry is
                // always stored. A later row replaces it only when its modifytime is non-null and
                // is after the stored time, or the stored time is null. For example, 10:00
                // followed by 09:00 keeps the 10:00 receiver.
                if (receiverId != null && (!receivers.containsKey(entryId) || time != null && (seen == null || time.after(seen)))) {
                    receivers.put(entryId, receiverId);
                    latest.put(entryId, time);
                }
            }
        }
        return receivers;
    }

    /**
     * 当前用户名称
     */
    public static String getCurrentUserName() {
        // Returns null when no user is found for the current request's user ID.
        DynamicObject user = UserServiceHelper.getUserInfoByID(RequestContext.get().getCurrUserId(), "name");
        return user == null ? null : user.getString("name");
    }

    /**
     * 执行时间：HH:mm、HH:mm:ss（今天该时刻）或 yyyy-MM-dd HH:mm[:ss]；为空或无法解析时为当前时间
     */
    public static Date parseExecuteTime(String executeTime) {
        String text = executeTime == null ? "" : executeTime.trim();
        // Longer patterns are tried first, so seconds are not lost to a shorter match. Non-lenient
        // parsing rejects out-of-range fields such as 25:00.
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "HH:mm:ss", "HH:mm"}) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            sdf.setLenient(false);
            try {
                Date parsed = sdf.parse(text);
                // Time-only patterns parse onto the epoch date, so hour, minute and second are
                // moved onto today. For example, "08:30" gives today at 08:30:00.000.
                if (pattern.startsWith("HH")) {
                    Calendar time = Calendar.getInstance();
                    time.setTime(parsed);
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                    cal.set(Calendar.SECOND, time.get(Calendar.SECOND));
                    cal.set(Calendar.MILLISECOND, 0);
                    return cal.getTime();
                }
                return parsed;
            } catch (ParseException e) {
                // 尝试下一种格式
            }
        }
        // Empty or unparseable text falls back to the current time.
        return new Date();
    }

    /**
     * 调度计划结束时间：2099-12-31 23:59:59
     */
    public static Date buildEndTime() {
        Calendar cal = Calendar.getInstance();
        // clear() resets every field, milliseconds included, so the result lands exactly on the
        // whole second in the default time zone.
        cal.clear();
        cal.set(2099, Calendar.DECEMBER, 31, 23, 59, 59);
        return cal.getTime();
    }

    /** 数组、集合或逗号分隔文本中的各项 */
    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        // Null items in a collection are skipped. Text is split on commas without trimming, so "a,
        // b" gives "a" and " b", and an empty string gives one empty item; callers trim and
        // filter.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item != null) {
                    items.add(item);
                }
            }
        } else if (value != null) {
            items.addAll(List.of((Object[]) value.toString().split(",")));
        }
        return items;
    }

    /** 百分数文本，缺失时为 "-" */
    private static String percent(String rate) {
        // Rates are already text, so nothing is rounded here; for example, "85.50" gives "85.50%".
        return rate == null || rate.isEmpty() ? "-" : rate + "%";
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }
}
