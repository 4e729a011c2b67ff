package kd.bos.devportal.common.extplugin;

import kd.bos.extplugin.PluginProxy;

/** The host's extension-point proxy, named after the interface. */
public class PluginProxyImpl implements IPluginProxyUtil {

    @Override
    public <T> PluginProxy<T> create(T defaultPlugin, Class<T> type) {
        return PluginProxy.create(defaultPlugin, type, type.getName());
    }
}
