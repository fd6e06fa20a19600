/*
 * Keeps one lazily created instance per requested class in a concurrent map, building it by
 * reflection through its no-argument constructor on the first request.
 */
package kd.sihc.soecadm.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务工厂：每个请求的服务类只创建一个实例并缓存
 */
public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        // computeIfAbsent runs newInstance at most once per class even under concurrent calls, so
        // every later call gets the same cached object.
        return (T) SERVICES.computeIfAbsent(serviceClass, ServiceFactory::newInstance);
    }

    private static Object newInstance(Class<?> serviceClass) {
        try {
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A class without an accessible no-argument constructor fails here, and nothing is
            // cached for it.
            throw new IllegalStateException("service not creatable: " + serviceClass.getName(), e);
        }
    }
}
