/*
 * Stand-in for the MRP app's registry of services (cloud mmc, app mrp).
 */
package kd.mmc.mrp.mservice;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        return "CPSRptService".equals(serviceName) ? new CPSRptService() : null;
    }
}
