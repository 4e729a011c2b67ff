/*
 * Shows a dialog for creating a layout form from a parent page: it pre-fills a name and number,
 * checks the user's input, then builds and saves the layout metadata. The number is normalised
 * through DevportalUtil.autoIsvNumber both when it is edited and again in confirm before
 * validation, so the checks and the saved id always use the adjusted value. confirm checks
 * permission, name, number and DCS state, picks a blank or original layout model, and saves it
 * together with its bizunit link inside one transaction. The parent receives a success/message map
 * either way, and the DCS check-in runs only after a successful save.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSFormCreatePluginProxy;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.LayoutPageType;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 新建布局表单
 *
 */
public class BizPageLayoutPlugin extends AbstractFormPlugin {
	private static final Log log = LogFactory.getLog(BizPageLayoutPlugin.class);

	private static final String KEY_LAYOUTNUMBER = "layoutnumber";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String DEVICETYPE="devicetype";
    private static final String PAGETYPE="pagetype";
    private static final String KEY_SUCCESS = "success";
	private static final String KEY_MESSAGE = "message";

	@Override
	public void registerListener(EventObject e) {
		// Only btnok gets a listener; closing the dialog any other way returns nothing to the
		// parent.
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void click(EventObject evt) {
		// The key is lowercased before the comparison, so a button key in any letter case still
		// reaches confirm.
		String key = ((Control) (evt.getSource())).getKey().toLowerCase();
		if ("btnok".equals(key)) {
			confirm();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Both custom params come from the form that opened this dialog; a missing pagename is
		// formatted as "null" and a missing pagenumber becomes "null_layout".
		String parentName = this.getView().getFormShowParameter().getCustomParam("pagename");
		String parentNumber = this.getView().getFormShowParameter().getCustomParam("pagenumber");

		String formDefaultName = String.format(ResManager.loadKDString("%s_布局", "BizPageLayoutPlugin_0", BOS_DEVPORTAL_PLUGIN), parentName);
		// For example, pagenumber "abc_order" gives "abc_order_layout" before the two
		// DevportalUtil adjustments.
		String formDefaultNumber = parentNumber + "_layout";
		formDefaultNumber = DevportalUtil.autoIsvNumber(formDefaultNumber);
		formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber, "_layout");
		formDefaultName = DevportalUtil.autoFormName(formDefaultName);
		this.getView().getModel().setValue("layoutname", formDefaultName);
		this.getView().getModel().setValue(KEY_LAYOUTNUMBER, formDefaultNumber);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if (KEY_LAYOUTNUMBER.equals(propertyName)) {
			// Only the first change in the set is read; the normalised number is then written back
			// to the same field.
			String sourceNum = (String) (e.getChangeSet()[0].getNewValue());
			sourceNum = DevportalUtil.autoIsvNumber(sourceNum);
			// beginInit/endInit wrap the write-back, so it is done as initialisation rather than
			// as another edit that would call this handler again.
			this.getModel().beginInit();
			this.getModel().setValue(KEY_LAYOUTNUMBER, sourceNum);
			this.getModel().endInit();
		}else if (DEVICETYPE.equals(propertyName)){
			String deviceName = this.getModel().getValue(DEVICETYPE).toString();
			// A mobile device forces pagetype to "Empty" and locks it; switching back to another
			// device unlocks it but keeps "Empty" until the user changes it.
			if ("Mobile".equals(deviceName)){
				this.getModel().setValue(PAGETYPE,"Empty");
				this.getView().setEnable(Boolean.FALSE,new String[]{PAGETYPE});
			}else{
				this.getView().setEnable(Boolean.TRUE,new String[]{PAGETYPE});
			}
		}
	}

	private void confirm() {
		Map<String, Object> map = new HashMap<>();
		Map<String, Object> message = new HashMap<>();
		Map<String, Object> save = new HashMap<>();
		// These model values and custom params are dereferenced with toString and no null check,
		// so the dialog must be opened with bizappid, bizunitid, modeltype and entityid set.
		String deviceName = this.getModel().getValue(DEVICETYPE).toString();
		String layoutnumber = this.getModel().getValue(KEY_LAYOUTNUMBER).toString();
		layoutnumber = DevportalUtil.autoIsvNumber(layoutnumber);
		ILocaleString layoutname = (ILocaleString) this.getModel().getValue("layoutname");
		String pageType = this.getModel().getValue(PAGETYPE).toString();
		String bizAppId = this.getView().getFormShowParameter().getCustomParam("bizappid").toString();
		String bizUnitId = this.getView().getFormShowParameter().getCustomParam("bizunitid").toString();
		String modelType = this.getView().getFormShowParameter().getCustomParam("modeltype").toString();
		String entityId = this.getView().getFormShowParameter().getCustomParam("entityid").toString();
		//校验应用是否属于当前开发者
		if(!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)){
			this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
			return;
		}
		String errorMsg = validateNameAndNumber(layoutnumber, layoutname);
		if (StringUtils.isNotBlank(errorMsg)) {
			this.getView().showTipNotification(errorMsg);
			return;
		}
		// DCS handling needs both switches on; when it is on and check-in is refused,
		// canCheckInDcsAndShowTips has already told the user and nothing is created.
		boolean dcsMode = DCSApiHandleUtil.enableOldDevportalDcs() && DCSApiHandleUtil.checkDcsEnable();
		if (dcsMode) {
			boolean canCheckIn = DCSFormCreatePluginProxy.proxy(this).canCheckInDcsAndShowTips(layoutnumber, bizAppId);
			if (!canCheckIn) {
				return;
			}
		}
        // On mobile, model types ending in BillFormModel or BaseFormModel both become
        // MobileBillFormModel, and every other type becomes MobileFormModel.
        if ("Mobile".equals(deviceName)){
            if (modelType.endsWith("BillFormModel")){
                modelType="MobileBillFormModel";
            }else if (modelType.endsWith("BaseFormModel")){
                modelType="MobileBillFormModel";
            }else{
                modelType="MobileFormModel";
            }
        }
		map.put("entityId", entityId);
		map.put("modelType", modelType);
		map.put("id", layoutnumber);
		map.put("name", layoutname);
		map.put("islayout", Boolean.TRUE);
		map.put("bizappid", bizAppId);
		map.put("bizunitid", bizUnitId);
		map.put("isRuntime", Boolean.TRUE);
		// The metadata save, the removal of old bizunit links and the new link are one
		// transaction; any exception in the inner block marks it for rollback.
		try(TXHandle tx = TX.required("mdl_BizPageLayoutPlugin_confirm")){
			try {
				MetaDataUtil metaDataUtil = new MetaDataUtil();
				// An Inherit or blank pagetype copies the original layout; any other value, such
				// as "Empty", creates a blank model.
				Map<String, Object> content = !LayoutPageType.Inherit.toString().equals(pageType)
						&& !StringUtils.isBlank(pageType)
						? metaDataUtil.createBlankModel(map)
						: metaDataUtil.createOriginalLayout(map);
				save = metaDataUtil.save(content);
				// A missing success flag counts as success; only an explicit false is turned into
				// an exception so the catch block rolls back.
				if (save.get(KEY_SUCCESS) != null && !(boolean) save.get(KEY_SUCCESS)) {
					throw new Exception();
				}
				String formId = (String) content.get("id");
				// Existing links for this form and bizunit are deleted first, so creating the same
				// form again leaves exactly one link row.
				QFilter q1 = new QFilter("form", "=", formId);
				QFilter q2 = new QFilter("bizunit", "=", bizUnitId);
				QFilter[] filters = { q1, q2 };
				DeleteServiceHelper.delete("bos_devportal_unitrelform", filters);
				DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
				// 关联表单的使用单元关系
				dObject.set("bizapp", bizAppId);
				dObject.set("bizunit", bizUnitId);
				dObject.set("form", formId);
				SaveServiceHelper.save(new DynamicObject[] { dObject });
				//  save to repository
				saveMetadataToRepository(bizAppId, formId);
				map.put("formId", formId);
			} catch (Exception e) {
				tx.markRollback();
				log.error(e);
				message.put(KEY_SUCCESS, Boolean.FALSE);
				// When save reported errors, the first ErrorInfo text goes to the parent; if the
				// failure happened before save ran, save is still the empty map and the generic
				// failure text is used.
				if (save.get("success") != null && !(boolean) save.get("success") && save.get("errors") != null) {
					message.put(KEY_MESSAGE, ((ErrorInfo) ((ArrayList<?>) save.get("errors")).get(0)).getError());
				} else {
					message.put(KEY_MESSAGE, ResManager.loadKDString("创建失败。", "BizPageLayoutPlugin_1", BOS_DEVPORTAL_PLUGIN));
				}
				this.getView().returnDataToParent(message);
				this.getView().close();
				return;
			}
		}
		// These success steps run only when the try block finished, because every failure path
		// returns from inside the catch.
		message.put(KEY_SUCCESS, Boolean.TRUE);
		message.put(KEY_MESSAGE, ResManager.loadKDString("创建成功。", "BizPageLayoutPlugin_2", BOS_DEVPORTAL_PLUGIN));
		this.getView().returnDataToParent(message);
		this.getView().close();

		// Check-in runs after the dialog has closed and outside the transaction, using the formId
		// stored in map by the try block.
		if (dcsMode) {
			DCSFormCreatePluginProxy.proxy(this).checkInNewForm((String) map.get("formId"), layoutnumber, bizAppId);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only the "dcsNewFormPull" message box is handled here; its result is passed back to the
		// DCS proxy.
		if ("dcsNewFormPull".equals(callBackId)) {
			DCSFormCreatePluginProxy.proxy(this).handlePullFormConfirmCallback(messageBoxClosedEvent);
		}
	}

	private String validateNameAndNumber(String number, ILocaleString name) {
		StringBuilder buffer = new StringBuilder();
		// The pattern has to match the whole number, so one character outside letters, digits and
		// underscore fails it.
		String regex = "[a-z0-9A-Z_]+";
		// 校验编码
		if (StringUtils.isEmpty(number.trim())) {
			buffer.append(ResManager.loadKDString("请填写字段编码。",
					"BizPageLayoutPlugin_3", BOS_DEVPORTAL_PLUGIN)).append("\r\n");
		} else if(number.endsWith("_devportal")) {
			buffer.append(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以“_devportal”结尾。", "BizPageLayoutPlugin_4",
					BOS_DEVPORTAL_PLUGIN)).append("\r\n");
		}else if (!Pattern.matches(regex, number)) {
            buffer.append(ResManager.loadKDString("编码必须由字母、数字或下划线组成。", "BizPageLayoutPlugin_5",
                    BOS_DEVPORTAL_PLUGIN)).append("\r\n");
        } else if (number.startsWith("_") || number.endsWith("_")) {
			buffer.append(ResManager.loadKDString("编码不能以下划线开头或结尾。", "BizPageLayoutPlugin_6",
					BOS_DEVPORTAL_PLUGIN)).append("\r\n");
		} else if (number.length() > 25) {
			buffer.append(ResManager.loadKDString("编码长度不能超过25个字符。", "BizPageLayoutPlugin_7",
					BOS_DEVPORTAL_PLUGIN)).append("\r\n");
		}else if (number.endsWith("_mob")) {
			buffer.append(ResManager.loadKDString("表单标识不能用“_mob”做为后缀，避免与系统关键字冲突。",
					"BizPageLayoutPlugin_10", BOS_DEVPORTAL_PLUGIN)).append("\r\n");
		}
		// 校验名称
		if(StringUtils.isBlank(name)) {
			buffer.append(ResManager.loadKDString("请填写名称。", "BizPageLayoutPlugin_8", BOS_DEVPORTAL_PLUGIN))
					.append("\r\n");
		}
		MetaDataUtil metaDataUtil = new MetaDataUtil();
		// The existence check also runs for an empty or invalid number; each message found is
		// added to the returned text.
		if (metaDataUtil.checkNumber(number)) {
			buffer.append(ResManager.loadKDString("编码已存在，请重新输入。", "BizPageLayoutPlugin_9", BOS_DEVPORTAL_PLUGIN))
					.append("\r\n");
		}
		return buffer.toString();
	}

	private void saveMetadataToRepository(String bizAppId, String id) {
		try {
			GitSaveMetadata saveMetadata = new GitSaveMetadata();
			// The git session id comes from the opening form's custom params; any exception from
			// the repository save is logged at info level and swallowed.
			String gitSessionId = this.getView().getFormShowParameter().getCustomParam("sessionId");
			saveMetadata.saveMetadataToRepository(gitSessionId, bizAppId, id, "page");
		} catch (Exception e) {
			log.info("git save metadata error", e);
		}
	}

}
