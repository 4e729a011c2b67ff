/*
 * Key names that are looked up in the plugin properties file, such as with
 * DevportalPluginProperty.get.
 */
package kd.bos.devportal.config;

public interface DevportalPluginPropertyKey {

	/**
	 * 回环地址（IPv4 IPv6）
	 */
	String LOOPBACK_ADDRESS = "loopback_address";

	/**
	 * 市场应用案例页面URL
	 */
	String KINGDEE_SPECIAL_DETAIL_URL = "kingdee_special_detail_url";

	/**
	 * 元数据导包工具指导页面URL
	 */
	String GUIDE_URL = "guide_url";
}
