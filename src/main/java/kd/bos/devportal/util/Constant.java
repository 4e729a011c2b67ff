/*
 * Holds shared string constants: entity numbers for the devportal app list, the ISV app list and
 * its development variant, the page list and the entity design form, plus two ISV numbers and two
 * short codes.
 */
package kd.bos.devportal.util;

public class Constant {
	
	/**
	 * 原有应用列表
	 */
	public static final String BIZAPPLIST="bos_devportal_bizapplist";
	/**
	 * 应用列表
	 */
	public static final String ISVAPPLIST="bos_devp_isvapplist";
	/**
	 * 应用列表开发
	 */
	public static final String ISVAPPLISTKAIFA="bos_devp_isvapplist_kaifa";
	
	/**
	 * 页面列表
	 */
	public static final String PAGELIST="bos_devportal_bizpagelist";
	
	/**
	 * 实体设计实体编码
	 */
	public static final String KDE = "bos_devportal_kde";
	
	/**
	 * isv金蝶
	 */
	public static final String ISV_KINGDEE = "kingdee";
	
	/**
	 * isv
	 */
	public static final String ISV_KDXK = "kdxk";
	
	public static final String EXT_TYPE = "2";
	
	public static final String SECD = "secd";
}
