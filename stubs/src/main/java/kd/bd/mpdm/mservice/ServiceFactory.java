/*
 * Stand-in for the sibling module's registry of services (cloud bd, app mpdm).
 */
package kd.bd.mpdm.mservice;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        if ("IMpdmAgBizDataRecordService".equals(serviceName)) {
            return new MpdmAgBizDataRecordService();
        }
        return "IMpdmAgCategoryService".equals(serviceName) ? new MpdmAgCategoryService() : null;
    }
}
