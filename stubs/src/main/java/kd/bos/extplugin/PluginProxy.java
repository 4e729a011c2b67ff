/*
 * Stands in for the host platform: the proxy of an extension point. The extension plug-ins registered
 * for an interface are the classes named in the setting "extplugin.<interface class name>"
 * (comma-separated; none by default). callReplace runs each of them, or the default plug-in when none
 * is registered, and gives their answers.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (String name : System.getProperty("extplugin." + type.getName(), "").split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            try {
                proxy.plugins.add(type.cast(Class.forName(name.trim()).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension plug-in " + name + " of " + extPointName, e);
            }
        }
        if (proxy.plugins.isEmpty() && defaultPlugin != null) {
            proxy.plugins.add(defaultPlugin);
        }
        return proxy;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}
