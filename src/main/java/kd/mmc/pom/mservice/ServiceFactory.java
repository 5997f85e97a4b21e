/*
 * Maps each service interface name to the fully qualified name of its implementation. Every
 * getService call creates a new instance by reflection, so nothing is cached. The map is filled
 * once in the static initializer and is only read afterwards.
 */
package kd.mmc.pom.mservice;

import java.util.HashMap;
import java.util.Map;

/**
 * 生产工单微服务注册表：服务名 -> 实现类
 */
public final class ServiceFactory {

    /**
     * Values must name classes that have an accessible no-argument constructor.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("IMftOrderProgressAnalysisService", "kd.mmc.pom.mservice.agent.MftOrderProgressAnalysisImpl");
        SERVICE_MAP.put("IManufReworkRateService", "kd.mmc.pom.mservice.agent.ManufReworkRateImpl");
        SERVICE_MAP.put("IMftOrderGanttAnalysisService", "kd.mmc.pom.mservice.agent.MftOrderGanttAnalysisImpl");
        SERVICE_MAP.put("IRootCauseAnalysisService", "kd.mmc.pom.mservice.agent.delay.RootCauseAnalysisImpl");
        SERVICE_MAP.put("IDelayAnalysisBizService", "kd.mmc.pom.mservice.agent.delay.DelayAnalysisBizImpl");
        SERVICE_MAP.put("IDelayDetailService", "kd.mmc.pom.mservice.agent.delay.DelayDetailImpl");
        SERVICE_MAP.put("IMftOrderDetailService", "kd.mmc.pom.mservice.agent.MftOrderDetailImpl");
        SERVICE_MAP.put("IDelayMftOrderQueryService", "kd.mmc.pom.mservice.pa.DelayMftOrderQueryImpl");
        SERVICE_MAP.put("IDelayRiskMonitorScheduleService", "kd.mmc.pom.mservice.pa.DelayRiskMonitorScheduleImpl");
        SERVICE_MAP.put("IDelayOrderConfirmTimeService", "kd.mmc.pom.mservice.pa.DelayOrderConfirmTimeServiceImpl");
    }

    private ServiceFactory() {
    }

    /**
     * 按服务名创建服务实例
     * @param serviceName 服务名
     * @return 服务实例，未注册时为 null
     */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            return null;
        }
        try {
            // A missing class or constructor, or a failing constructor, surfaces as
            // IllegalStateException carrying the class name. An unregistered service name returns
            // null instead.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
