// Stand-in for the HR base layer's extension-point proxy: calls each plug-in registered for the point.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final List<T> plugins;

    public HRPluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** One result per registered plug-in, in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> out = new ArrayList<>();
        for (T plugin : plugins) {
            out.add(call.apply(plugin));
        }
        return out;
    }
}
