/*
 * Stand-in for the platform's user service over t_bos_user.
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user with the given id; null when there is none. */
    public static DynamicObject getUserInfoByID(Long userId, String selectProperties) {
        return userId == null ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
    }
}
