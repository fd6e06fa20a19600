// Stand-in for the HR base layer's extension-point factory: no extension plug-ins are registered here,
// so a proxy holds only the default plug-in given, if any.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;

public final class HRPlugInProxyFactory {
    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<T> plugins = new ArrayList<>();
        if (defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        return new HRPluginProxy<>(plugins);
    }
}
