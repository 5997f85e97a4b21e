/*
 * Stand-in for the platform's permission service: a user holds a permission item on an entity
 * only when a grant row (t_perm_userperm) says so.
 */
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.db.Database;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean hasSpecificPerm(long userId, String entityNum, String permItemId) {
        return Database.query("SELECT 1 FROM t_perm_userperm WHERE fuserid = ? AND fentitynum = ? AND fpermitemid = ?",
                List.of(userId, entityNum, String.valueOf(permItemId)), null).iterator().hasNext();
    }
}
