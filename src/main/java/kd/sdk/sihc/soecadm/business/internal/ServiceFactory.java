/*
 * SDK-side entry point that forwards each getService call unchanged to the application's own
 * service factory.
 */
package kd.sdk.sihc.soecadm.business.internal;

/**
 * 服务工厂（二开入口）：与应用内服务工厂共用同一服务实例
 */
public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> serviceClass) {
        return kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(serviceClass);
    }
}
