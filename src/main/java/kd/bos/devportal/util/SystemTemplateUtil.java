/*
 * Keeps two fixed sets of system template form numbers, one for bill templates and one for
 * base-data templates, filled once in the static block. The class answers exact membership
 * questions on these sets and can return a merged copy of both.
 */
package kd.bos.devportal.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

class SystemTemplateUtil {

	private static final String BOS_BILLTPL = "bos_billtpl";
	private static final String BOS_BILLORGTPL = "bos_billorgtpl";
	private static final String BOS_BASETPL = "bos_basetpl";
	private static final String BOS_BASEORGTPL = "bos_baseorgtpl";
	private static final String BOS_BASETREETPL = "bos_basetreetpl";
	private static final String BOS_BASETREEORGTPL = "bos_basetreeorgtpl";
	private static final String BOS_BASEGROUPTPL = "bos_basegrouptpl";
	private static final String BOS_BASEGROUPORGTPL = "bos_basegrouporgtpl";
	private static final String BOS_BASEORGRELTPL = "bos_baseorgreltpl";
	

	/**
	 * Both sets are static and mutable, but the shown code changes them only in the static
	 * initializer.
	 */
	private static Set<String> billTemplateList = new HashSet<String>(2);

	private static Set<String> baseTemplateList = new HashSet<String>(7);

	static {
		// 单据模板
		billTemplateList.add(BOS_BILLTPL);
		billTemplateList.add(BOS_BILLORGTPL);

		// 基础资料类模板标识
		baseTemplateList.add(BOS_BASETPL);
		baseTemplateList.add(BOS_BASEORGTPL);
		baseTemplateList.add(BOS_BASETREETPL);
		baseTemplateList.add(BOS_BASETREEORGTPL);
		baseTemplateList.add(BOS_BASEGROUPTPL);
		baseTemplateList.add(BOS_BASEGROUPORGTPL);
		baseTemplateList.add(BOS_BASEORGRELTPL);
	}

	/**
	 * Null or blank input returns false; otherwise the test is an exact, case-sensitive set
	 * lookup.
	 */
	protected static boolean isBillTemplate(String number) {
		if (StringUtils.isBlank(number)) {
			return Boolean.FALSE;
		}
		return billTemplateList.contains(number);
	}

	protected static boolean isBaseTemplate(String number) {
		if (StringUtils.isBlank(number)) {
			return Boolean.FALSE;
		}
		return baseTemplateList.contains(number);
	}
	
	/**
	 * Builds a new set on every call, so a caller that changes the result leaves the static sets
	 * untouched.
	 */
	protected static Set<String> getSystemTemplate(){
		Set<String> templateList = new HashSet<>(10);
		templateList.addAll(billTemplateList);
		templateList.addAll(baseTemplateList);
		return templateList;
	}
	
}
