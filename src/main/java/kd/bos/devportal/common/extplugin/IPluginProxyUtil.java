package kd.bos.devportal.common.extplugin;

import kd.bos.extplugin.PluginProxy;

/** Makes the proxy that runs the extension plug-ins registered for an interface. */
public interface IPluginProxyUtil {

    <T> PluginProxy<T> create(T defaultPlugin, Class<T> type);
}
