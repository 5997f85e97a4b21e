/*
 * Stand-in for the sibling module's data-permission helper: the current user sees the orgs
 * granted to them in t_perm_dataperm, as the filter "org in (...)".
 */
package kd.bd.mpdm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.Database;
import kd.bos.orm.query.QFilter;

public final class AgentDataPermHelper {

    private AgentDataPermHelper() {
    }

    /** The current user's data-permission filters on an entity. */
    public static List<QFilter> getPermFilters(String entityNumber) {
        List<Long> orgIds = new ArrayList<>();
        for (Row row : Database.query("SELECT forgid FROM t_perm_dataperm WHERE fuserid = ?",
                List.of(RequestContext.get().getCurrUserId()), null)) {
            orgIds.add(row.getLong(0));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        return filters;
    }

    /** The given filters followed by the current user's data-permission filters. */
    public static QFilter[] appendPermFilters(QFilter[] filters, String entityNumber) {
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.addAll(getPermFilters(entityNumber));
        return all.toArray(new QFilter[0]);
    }
}
