/*
 * Creates new designer forms (blank, print, query model or layout) from a request map and links
 * each new form to a business app and unit. Each build method first checks that the current
 * developer owns the app, except for print templates, and then checks the number and name with
 * validateNameAndNumber. Inside one transaction it then builds the model content through
 * MetaDataUtil, saves it, and writes a bos_devportal_unitrelform row that ties the new form id to
 * bizAppId and bizUnitId. Results come back as a map with success, message, formid and formname
 * keys, or with only isvcheckresult=false when a check stops the call. An operation log entry is
 * added only after a successful build, while copyMobleForm runs the same checks and hands the copy
 * itself to MetadataServiceHelper.
 */
package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class PageBuilder {
	private static final Log log = LogFactory.getLog(PageBuilder.class);
	/**
	 * Result key set to FALSE only when the ownership or number/name checks fail before anything
	 * is built; such a map carries no success key.
	 */
	private static final String ISVCHECKRESULT = "isvcheckresult";
	/**
	 * Transaction name shared by the TX.required blocks of all three build methods.
	 */
	private static final String MDL_DEVPORTALUTIL_BUILDNEWPAGE = "mdl_DevportalUtil_buildNewPage";
	private static final String SUCCESS = "success";
	private static final String ERRORS = "errors";
	private static final String MESSAGE = "message";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String BOS_FORMMETA = "bos_formmeta";
	private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
	private static final String BIZAPP = "bizapp";
	private static final String BIZUNIT = "bizunit";
	private static final String FORMID = "formid";
	private static final String FORMNAME = "formname";
	/**
	 * Substring searched for in exception messages; when found, the raw message is wrapped in a
	 * localized hint that names the form number.
	 */
	private static final String DUPLICATEENTRY = "Duplicate entry";
	
	/**
	 * The map must hold "id" (the form number, read through toString) and "name" as an
	 * ILocaleString; a print template is built with createPrintModel and skips the ownership
	 * check.
	 */
	public static Map<String, Object> buildNewPage(Map<String, Object> map, String bizAppId, String bizUnitId,
			IFormView view, boolean isPrintTemplate) {
		Map<String, Object> message = new HashMap<String, Object>();
		if (!validateIsv(view, bizAppId, message, isPrintTemplate)) {
			return message;
		}

		// A missing "id" throws NullPointerException here, outside the try, so it reaches the
		// caller instead of becoming a failure message.
		String number = map.get("id").toString();
		ILocaleString name = (ILocaleString) map.get("name");
		StringBuilder errorMsg = validateNameAndNumber(number, name, isPrintTemplate);
		if (StringUtils.isNotBlank(errorMsg.toString())) {
			view.showTipNotification(errorMsg.toString());
			message.put(ISVCHECKRESULT, Boolean.FALSE);
			return message;
		}
		
		// The metadata save and the relation-row save run in this one transaction, so markRollback
		// in either catch discards both of them together.
		try (TXHandle tx = TX.required(MDL_DEVPORTALUTIL_BUILDNEWPAGE)) {
			try {
				MetaDataUtil metaDataUtil = new MetaDataUtil();
				Map<String, Object> content = new HashMap<String, Object>();
				if(isPrintTemplate){
					content = metaDataUtil.createPrintModel(map);
				}else{
					content = metaDataUtil.createBlankModel(map);
				}
				Map<String, Object> save = metaDataUtil.save(content);
				// A failure is reported only when success is present and false and errors is
				// present, and only the first ErrorInfo text is shown; a result with no success
				// key takes the success path.
				if (save.get(SUCCESS) != null && !(Boolean) save.get(SUCCESS) && save.get(ERRORS) != null) {
					message.put(SUCCESS, Boolean.FALSE);
					message.put(MESSAGE, ((ArrayList<ErrorInfo>) save.get(ERRORS)).get(0).getError());
					return message;
				} else {
					// The form id is read from the built content map, not from the save result.
					String formId = (String) content.get("id");
					DynamicObject dObject = BusinessDataServiceHelper
							.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
					dObject.set(BIZAPP, bizAppId);
					dObject.set(BIZUNIT, bizUnitId);
					dObject.set("form", formId);
					SaveServiceHelper.save(new DynamicObject[] { dObject });
					message.put(FORMID, formId);
					message.put(FORMNAME, name);
					message.put(SUCCESS, Boolean.TRUE);
					message.put(MESSAGE,
							ResManager.loadKDString("创建成功。", "PageBuilder_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				}
			} catch (NullPointerException exception) {
				log.error(exception);
				tx.markRollback();
				message.put(SUCCESS, Boolean.FALSE);
				// Null pointer failures get a fixed localized message that points to the log call
				// chain instead of the exception text.
				String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8",BOS_DEVPORTAL_PLUGIN, new Object[0]);
				if (msg.contains(DUPLICATEENTRY)) {
					msg = String.format(ResManager.loadKDString("表单编码“%1$s”的运行期表中存在垃圾元数据，请先手动清除，详情：%2$s。",
							"PageBuilder_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), number, msg);
				}
				message.put(MESSAGE, msg);
	  	} catch (Exception ex) {
				log.error(ex);
				tx.markRollback();
				message.put(SUCCESS, Boolean.FALSE);
				// getMessage may be null, which leaves a null message value; a "Duplicate entry
				// ..." text becomes the localized hint, with %1$s as the number and %2$s as the
				// original text.
				String msg = ex.getMessage();
				if (msg != null && msg.contains(DUPLICATEENTRY)) {
					msg = String.format(ResManager.loadKDString("表单编码“%1$s”的运行期表中存在垃圾元数据，请先手动清除，详情：%2$s。",
							"PageBuilder_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), number, msg);
				}
				message.put(MESSAGE, msg);
			}
		}

		// Every path that reaches here has set success, because the save-failure branch returned
		// early; the operation log is written only when success is TRUE.
		if (!message.isEmpty() && (Boolean) message.get(SUCCESS)) {
			MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "PageBuilder_0", BOS_DEVPORTAL_PLUGIN);
			MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存空白表单", "PageBuilder_1", BOS_DEVPORTAL_PLUGIN);
			AppUtils.addOpLog(BOS_FORMMETA, "save", BOS_FORMMETA, "1", opName, opDesc, new String[0]);
		}

		return message;
	}

	/**
	 * Query models always use createBlankModel, and are validated with the non-print rules, so
	 * numbers are limited to 25 characters.
	 */
	public static Map<String, Object> buildNewQueryModel(Map<String, Object> map, String bizAppId, String bizUnitId,
			IFormView view) {
		Map<String, Object> message = new HashMap<String, Object>();
		if (!validateIsv(view, bizAppId, message, false)) {
			return message;
		}
		String number = map.get("id").toString();
		ILocaleString name = (ILocaleString) map.get("name");
		StringBuilder errorMsg = validateNameAndNumber(number, name, false);
		if (StringUtils.isNotBlank(errorMsg.toString())) {
			view.showTipNotification(errorMsg.toString());
			message.put(ISVCHECKRESULT, Boolean.FALSE);
			return message;
		}

		try (TXHandle tx = TX.required(MDL_DEVPORTALUTIL_BUILDNEWPAGE)) {
			try {
				MetaDataUtil metaDataUtil = new MetaDataUtil();
				Map<String, Object> content = new HashMap<String, Object>();
				content = metaDataUtil.createBlankModel(map);
				Map<String, Object> save = metaDataUtil.save(content);
				if (save.get(SUCCESS) != null && !(Boolean) save.get(SUCCESS) && save.get(ERRORS) != null) {
					message.put(SUCCESS, Boolean.FALSE);
					message.put(MESSAGE, ((ArrayList<ErrorInfo>) save.get(ERRORS)).get(0).getError());
					return message;
				} else {
					String formId = (String) content.get("id");
					DynamicObject dObject = BusinessDataServiceHelper
							.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
					dObject.set(BIZAPP, bizAppId);
					dObject.set(BIZUNIT, bizUnitId);
					dObject.set("form", formId);
					SaveServiceHelper.save(new DynamicObject[] { dObject });
					message.put(FORMID, formId);
					message.put(FORMNAME, name);
					message.put(SUCCESS, Boolean.TRUE);
					message.put(MESSAGE,
							ResManager.loadKDString("创建成功。", "PageBuilder_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				}
			} catch (NullPointerException exception) {
				log.error(exception);
				tx.markRollback();
				message.put(SUCCESS, Boolean.FALSE);
				String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8",BOS_DEVPORTAL_PLUGIN, new Object[0]);
				if (msg.contains(DUPLICATEENTRY)) {
					msg = String.format(ResManager.loadKDString("表单编码“%1$s”的运行期表中存在垃圾元数据，请先手动清除，详情：%2$s。",
							"PageBuilder_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), number, msg);
				}
				message.put(MESSAGE, msg);
	  	} catch (Exception ex) {
				log.error(ex);
				tx.markRollback();
				message.put(SUCCESS, Boolean.FALSE);
				String msg = ex.getMessage();
				if (msg != null && msg.contains(DUPLICATEENTRY)) {
					msg = String.format(ResManager.loadKDString("表单编码“%1$s”的运行期表中存在垃圾元数据，请先手动清除，详情：%2$s。",
							"PageBuilder_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), number, msg);
				}
				message.put(MESSAGE, msg);
			}
		}

		if (!message.isEmpty() && (Boolean) message.get(SUCCESS)) {
			MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "PageBuilder_0", BOS_DEVPORTAL_PLUGIN);
			MultiLangEnumBridge opDesc = new MultiLangEnumBridge("创建成功", "PageBuilder_3", BOS_DEVPORTAL_PLUGIN);
			AppUtils.addOpLog(BOS_FORMMETA, "save", BOS_FORMMETA, "1", opName, opDesc, new String[0]);
		}

		return message;
	}

	/**
	 * The layout variant casts "id" straight to String, so a non-String id throws
	 * ClassCastException before the transaction starts.
	 */
	public static Map<String, Object> buildNewLayout(Map<String, Object> map, String bizAppId, String bizUnitId,
			IFormView view,  boolean isPrintTemplate) {
		Map<String, Object> message = new HashMap<String, Object>();
		if (!validateIsv(view, bizAppId, message, isPrintTemplate)) {
			return message;
		}
		String number = (String) map.get("id");
		ILocaleString name = (ILocaleString) map.get("name");
		StringBuilder errorMsg = validateNameAndNumber(number, name, isPrintTemplate);
		if (StringUtils.isNotBlank(errorMsg.toString())) {
			view.showTipNotification(errorMsg.toString());
			message.put(ISVCHECKRESULT, Boolean.FALSE);
			return message;
		}
		
		try (TXHandle tx = TX.required(MDL_DEVPORTALUTIL_BUILDNEWPAGE)) {
			try {
				MetaDataUtil metaDataUtil = new MetaDataUtil();
				Map<String, Object> content = new HashMap<String, Object>();
				if(isPrintTemplate){
					content = metaDataUtil.createPrintModel(map);
				}else{
					Object pageType=map.get("pagetype");
					// Print templates take priority; otherwise a missing or blank pagetype, or one
					// equal to LayoutPageType.Inherit.toString(), builds an original layout, and
					// any other value builds a blank model.
					if(LayoutPageType.Inherit.toString().equals(pageType)||StringUtils.isBlank(pageType)){
						content=metaDataUtil.createOriginalLayout(map);
					}else{
						content = metaDataUtil.createBlankModel(map);
					}
				}
				Map<String, Object> save = metaDataUtil.save(content);
				if (save.get(SUCCESS) != null && !(Boolean) save.get(SUCCESS) && save.get(ERRORS) != null) {
					message.put(SUCCESS, Boolean.FALSE);
					message.put(MESSAGE, ((ArrayList<ErrorInfo>) save.get(ERRORS)).get(0).getError());
					return message;
				} else {
					
					String formId = (String) content.get("id");
					DynamicObject dObject = BusinessDataServiceHelper
							.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
					dObject.set(BIZAPP, bizAppId);
					dObject.set(BIZUNIT, bizUnitId);
					dObject.set("form", formId);
					SaveServiceHelper.save(new DynamicObject[] { dObject });
					message.put(FORMID, formId);
					message.put(FORMNAME, name);
					message.put(SUCCESS, Boolean.TRUE);
					message.put(MESSAGE,
							ResManager.loadKDString("创建成功。", "PageBuilder_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				}
			}catch (NullPointerException exception) {
				log.error(exception);
				tx.markRollback();
				message.put(SUCCESS, Boolean.FALSE);
				String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8",BOS_DEVPORTAL_PLUGIN, new Object[0]);
				if (msg.contains(DUPLICATEENTRY)) {
					msg = String.format(ResManager.loadKDString("表单编码“%1$s”的运行期表中存在垃圾元数据，请先手动清除，详情：%2$s。",
							"PageBuilder_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), number, msg);
				}
				message.put(MESSAGE, msg);
	  	} catch (Exception ex) {
				log.error(ex);
				tx.markRollback();
				message.put(SUCCESS, Boolean.FALSE);
				String msg = ex.getMessage();
				if (msg != null && msg.contains(DUPLICATEENTRY)) {
					msg = String.format(ResManager.loadKDString("表单编码“%1$s”的运行期表中存在垃圾元数据，请先手动清除，详情：%2$s。",
							"PageBuilder_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), number, msg);
				}
				message.put(MESSAGE, msg);
			}
		}

		if (!message.isEmpty() && (Boolean) message.get(SUCCESS)) {
			MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "PageBuilder_0", BOS_DEVPORTAL_PLUGIN);
			MultiLangEnumBridge opDesc = new MultiLangEnumBridge("创建成功", "PageBuilder_3", BOS_DEVPORTAL_PLUGIN);
			AppUtils.addOpLog(BOS_FORMMETA, "save", BOS_FORMMETA, "1", opName, opDesc, new String[0]);
		}

		return message;
	}
	
	/**
	 * 复制出移动表单
	 */
	public static Map<String, Object> copyMobleForm(String templateFormId, String bizAppId, String bizUnitId, String number, LocaleString formName){
		Map<String, Object> message = new HashMap<String, Object>();
		// 开发商权限验证
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)){
			message.put("checkresult", ResManager.loadKDString("当前开发商没有该资源权限。", "PageBuilder_7", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return message;
		}
		// 表单编码和相关名称验证
		StringBuilder errorMsg = validateNameAndNumber(number, formName, false);
		if (StringUtils.isNotBlank(errorMsg.toString())) {
			message.put("checkresult", errorMsg.toString());
			return message;
		}
		message = MetadataServiceHelper.copyMobleFormMetadata(templateFormId, bizAppId, bizUnitId, number, formName);
		return message;
	}

	
	/**
	 * 校验 ISV与创建页面类型
	 * 
	 * @param isPrintTemplate 创建打印模板判断
	 * @return boolean
	 */
	private static boolean validateIsv(IFormView view, String bizAppId, Map<String, Object> message, boolean isPrintTemplate) {
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)&&!isPrintTemplate) {
			view.showTipNotification(
					ResManager.loadKDString("当前开发商没有该资源权限。", "PageBuilder_7", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			message.put(ISVCHECKRESULT, Boolean.FALSE);
			return false;
		}
		return true;
	}

	/**
	 * 创建模板编码与名称校验
	 * @param isPrintTemplate 打印模板校验规则不一样
	 * @return StringBuilder
	 */
	public static StringBuilder validateNameAndNumber(String number, ILocaleString name,boolean isPrintTemplate) {
		MetaDataUtil metaDataUtil = new MetaDataUtil();
		StringBuilder buffer = new StringBuilder();
		// Pattern.matches needs the whole number to match, so "ab_1" passes and "Ab-1" fails.
		String regex = "[a-z0-9_]+";
		//首先保障number存在且不能以_devportal结尾，主要是为了区分svn脚本文件命名
		if (StringUtils.isBlank(number)) {
			buffer.append(ResManager.loadKDString("编码不能为空。", "PageBuilder_9", BOS_DEVPORTAL_PLUGIN, new Object[0])).append("\r\n");
		}else if(number.endsWith("_devportal")){
			buffer.append(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以“_devportal”结尾。", "PageBuilder_10", BOS_DEVPORTAL_PLUGIN, new Object[0])).append("\r\n");
		}else if (!Pattern.matches(regex, number)) {
			buffer.append(ResManager.loadKDString("编码必须由小写字母、数字或下划线组成。", "PageBuilder_11", BOS_DEVPORTAL_PLUGIN, new Object[0]))
					.append("\r\n");
		} else if (number.startsWith("_") || number.endsWith("_")) {
			buffer.append(ResManager.loadKDString("编码不能以下划线开头或结尾。", "PageBuilder_12", BOS_DEVPORTAL_PLUGIN, new Object[0]))
					.append("\r\n");
		} else {
			// A 30-character number fails for non-print forms but passes for print templates,
			// which fail only above 36 characters.
			if (number.length() > (isPrintTemplate ? 36 : 25)) {
				if(isPrintTemplate){
					if(number.length() > 36){
						buffer.append(ResManager.loadKDString("编码长度不能超过36个字符。", "PageBuilder_13", BOS_DEVPORTAL_PLUGIN, new Object[0]))
							.append("\r\n");
					}
				}else{
					buffer.append(ResManager.loadKDString("编码长度不能超过25个字符。", "PageBuilder_14", BOS_DEVPORTAL_PLUGIN, new Object[0]))
						.append("\r\n");
				}
			} else {
				// A true result from checkNumber means the number is already taken.
				if (metaDataUtil.checkNumber(number)) {
					buffer.append(ResManager.loadKDString("您输入的编码已存在，请重新输入。", "PageBuilder_15", BOS_DEVPORTAL_PLUGIN, new Object[0]))
							.append("\r\n");
				} else if (number.endsWith("_mob")) {
					buffer.append(ResManager.loadKDString("表单标识不能用“_mob”做为后缀，避免与系统关键字冲突。", "PageBuilder_17", BOS_DEVPORTAL_PLUGIN, new Object[0]))
							.append("\r\n");
				}
			}
		}
		//保障名称存在
		if (name == null || StringUtils.isBlank(name.toString())) {
			buffer.append(ResManager.loadKDString("名称不能为空。", "PageBuilder_16", BOS_DEVPORTAL_PLUGIN, new Object[0])).append("\r\n");
		}
		return buffer;
	}
}
