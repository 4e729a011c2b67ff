/*
 * Reads plugin settings from one properties file through a single shared reader.
 */
package kd.bos.devportal.config;

import kd.bos.properties.AbstractPropertyReader;

public class DevportalPluginProperty extends AbstractPropertyReader {

	/**
	 * Eagerly created, so every call to get goes through this one reader and its overrides.
	 */
	private static final DevportalPluginProperty INSTANCE = new DevportalPluginProperty();

	@Override
	protected String getConfigFileName() {
		return "bos-devportal-plugin_config.properties";
	}

	@Override
	protected ClassLoader getClassLoader() {
		return DevportalPluginProperty.class.getClassLoader();
	}
	
	/**
	 * Delegates to the inherited getProperty, using the file name and class loader given above.
	 */
	public static String get(String key) {
		return INSTANCE.getProperty(key);
	}
}
