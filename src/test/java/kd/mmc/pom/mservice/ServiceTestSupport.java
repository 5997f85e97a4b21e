package kd.mmc.pom.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.Database;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Test support: a fresh database with the users and grants of every test, and calls through the
 * dispatcher as the platform makes them. User 1 holds every grant and sees orgs 100 and 200;
 * user 2 holds none.
 */
public abstract class ServiceTestSupport {

    private static final String USERS = String.join("\n",
            "INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (1, 'u1', '张三'), (2, 'u2', '李四');",
            "INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (100, 'O1', '一厂'), (200, 'O2', '二厂');",
            "INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('PI_PROG', 'production-report-production'),"
                    + " ('PI_DELAY', 'delay-exception-locate'), ('PI_ORDER', 'production-report-order'),"
                    + " ('PI_MONITOR', 'delay-auto-monitor'), ('PI_QUERY', 'delay-complete-monitor-query'),"
                    + " ('PI_NOTIFY', 'delay-complete-monitor-notify');",
            "INSERT INTO t_perm_userperm (fuserid, fentitynum, fpermitemid) VALUES (1, 'pom_ppanalysisagent', 'PI_PROG'),"
                    + " (1, 'pom_ppanalysisagent', 'PI_DELAY'), (1, 'pom_ppanalysisagent', 'PI_ORDER'),"
                    + " (1, 'pom_ppanalysisagent', 'PI_MONITOR'), (1, 'pom_ppanalysisagent', 'PI_QUERY'),"
                    + " (1, 'pom_ppanalysisagent', 'PI_NOTIFY');",
            "INSERT INTO t_perm_dataperm (fuserid, forgid) VALUES (1, 100), (1, 200), (2, 100);");

    /** A fresh database holding the users, grants and the given statements. */
    protected static void data(String... statements) {
        Database.reset(USERS + "\n" + String.join("\n", statements));
        RequestContext.get().setCurrUserId(1L);
    }

    protected static void asUser(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T call(String service, String method, Object... args) {
        return (T) DispatchServiceHelper.invokeBizService("mmc", "pom", service, method, args);
    }

    /** The number equals the expected one, whatever its scale. */
    protected static void assertNumber(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " != " + actual);
    }

    /** A parameter map from alternating keys and values. */
    protected static Map<String, Object> params(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** The base parameters with the alternating keys and values put over them. */
    protected static Map<String, Object> with(Map<String, Object> base, Object... kv) {
        base.putAll(params(kv));
        return base;
    }
}
