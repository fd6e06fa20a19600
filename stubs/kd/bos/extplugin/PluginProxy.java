// Stand-in for the platform's extension-point proxy: none is registered here, so the default runs.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** The results of the registered extensions, or of the default when none is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> out = new ArrayList<>();
        out.add(call.apply(defaultPlugin));
        return out;
    }
}
