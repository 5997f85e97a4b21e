/*
 * Stand-in for the platform's service dispatcher: finds the registry of an app by cloud and app
 * (class kd.<cloud>.<app>.mservice.ServiceFactory, method getService(name)) and calls the service
 * method by name. An exception thrown by the service reaches the caller unchanged.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... paras) {
        Object service;
        try {
            Class<?> factory = Class.forName("kd." + cloudId + "." + appId + ".mservice.ServiceFactory");
            service = factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service registry for " + cloudId + "/" + appId, e);
        }
        if (service == null) {
            throw new IllegalArgumentException("no service " + serviceName + " in " + cloudId + "/" + appId);
        }
        Object[] args = paras == null ? new Object[0] : paras;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause.getMessage(), cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " on service " + serviceName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
