/*
 * Runs a dialog that creates an extension page for an existing business page inside an extension
 * app. When the dialog opens, it fills in a default name and number from custom parameters sent by
 * the caller. Any edit to the number is rewritten through autoIsvNumber. Confirm validates the
 * name and number, may check DCS, and then, in one transaction, creates and saves a blank model
 * and records the link between unit and form. Every outcome is sent to the parent as a map with
 * success and message keys, and then the dialog closes.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSFormCreatePluginProxy;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class BizExtAppExtPagePlugin extends AbstractFormPlugin implements ClickListener{

	private static final Log log = LogFactory.getLog(BizExtAppExtPagePlugin.class);

	/**
	 * Resource project for every localized tip and message below.
	 */
	private final static String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String EXTPAGENUMBER = "extpagenumber";
	/**
	 * Keys read from the map returned by metaDataUtil.save and also used in the map sent back to
	 * the parent.
	 */
	private static final String KEY_SUCCESS = "success";
	private static final String KEY_ERRORS = "errors";
	private static final String KEY_MESSAGE = "message";

	@Override
	public void registerListener(EventObject e) {
		// Only the confirm button is registered, so click only ever receives that key.
		this.addClickListeners(new String[]{"confirm"});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Object oriBizPageName = this.getView().getFormShowParameter().getCustomParam("oriBizPageName");
		String oriBizPageNumber = this.getView().getFormShowParameter().getCustomParam("oriBizPageNumber");
		// The default number comes from the original page number in two steps: autoExtendedNumber,
		// then autoFormNumber with the "_ext" suffix.
		String formDefaultNumber = AppUtils.autoExtendedNumber(oriBizPageNumber);
		formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber, "_ext");
		getModel().setValue("extpagename", oriBizPageName);
		getModel().setValue("extpagenumber", formDefaultNumber);
	}

	@Override
	public void click(EventObject evt) {
		// The key is lower-cased so it matches the "confirm" case whatever case the control key
		// uses.
		final String key = ((Control) evt.getSource()).getKey().toLowerCase();
		switch (key) {
		case "confirm":{
			confirm();
			}break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if (EXTPAGENUMBER.equals(propertyName)) {
			// Only the first change in the set is read, so a batch change normalizes just its
			// first new value.
			String sourceNum = (String) e.getChangeSet()[0].getNewValue();
			String extNum = DevportalUtil.autoIsvNumber(sourceNum);
			// Wrapping the write in beginInit/endInit keeps the rewritten number from firing
			// propertyChanged again and looping.
			getModel().beginInit();
		    getModel().setValue("extpagenumber", extNum);
		    getModel().endInit();
		}
	}

	private void confirm() {
		String extBizAppId = this.getView().getFormShowParameter().getCustomParam("extBizAppId");
		String oriBizunitId = this.getView().getFormShowParameter().getCustomParam("oriBizunitId");
		String oriFormId = this.getView().getFormShowParameter().getCustomParam("oriFormId");
		String modelType = this.getView().getFormShowParameter().getCustomParam("modelType");
		// Print models are rejected before any validation or save, and the dialog stays open.
		if ("PrintModel".equals(modelType)) {
			this.getView().showTipNotification(ResManager.loadKDString("套打类型不允许扩展。", "BizExtAppExtPagePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		saveFormAndBindForm(oriBizunitId, extBizAppId, oriFormId, modelType);
	}
	//创建空白单据并与单元绑定
	private void saveFormAndBindForm(String oriUnitId, String extBizAppId, String oriFormId, String modelType) {
		Map<String, String> name = (Map)getModel().getValue("extpagename");
		// Stops when the locale-string name check fails; that call is handed the view.
		if(!IDevLangMetadataDao.create().checkNameLocaleString(this.getView(),null,"name",LocaleString.fromMap(name))){
			return;
		}
		String extPageNumber = (String) getModel().getValue(EXTPAGENUMBER);
		ILocaleString extPageName = (ILocaleString)getModel().getValue("extpagename");
		// The number is normalized again here, so a value never passed through propertyChanged is
		// checked in its final form.
		extPageNumber = DevportalUtil.autoIsvNumber(extPageNumber);
		// Checks run in this order: empty, duplicate, characters, underscores, length, "_mob"
		// suffix. The first failure shows a tip and returns, leaving the dialog open. For example,
		// "my_form_" passes the character check but fails the underscore check.
		if (StringUtils.isEmpty(extPageNumber.trim()) || StringUtils.isBlank(extPageName)) {
			this.getView().showTipNotification(ResManager.loadKDString("名称或编码不能为空。", "BizExtAppExtPagePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		MetaDataUtil metaDataUtil = new MetaDataUtil();
		boolean numFlag = metaDataUtil.checkNumber(extPageNumber);
		// 判断编码是否重复
		if (numFlag) {
			this.getView().showTipNotification(ResManager.loadKDString("编码已存在，请重新输入。","BizExtAppExtPagePlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		String regex = "[a-z0-9A-Z_]+";
		if (!Pattern.matches(regex, extPageNumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("编码必须由字母、数字或下划线组成。", "BizExtAppExtPagePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		if ((extPageNumber.startsWith("_")) || (extPageNumber.endsWith("_"))) {
			this.getView().showTipNotification(ResManager.loadKDString("编码不能以下划线开头或结尾。", "BizExtAppExtPagePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		// Counts characters after normalization, so a normalized value of 26 characters fails even
		// if the user typed fewer.
		if(extPageNumber.length() > 25) {
			this.getView().showTipNotification(ResManager.loadKDString("编码长度不能超过25个字符。", "BizExtAppExtPagePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		if(extPageNumber.endsWith("_mob")){
			this.getView().showTipNotification(ResManager.loadKDString("表单标识不能用“_mob”做为后缀，避免与系统关键字冲突。", "BizExtAppExtPagePlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		// DCS handling needs both the old-devportal switch and DCS itself to be enabled. In that
		// mode, failing the check-in precheck aborts before anything is saved.
		boolean dcsMode = DCSApiHandleUtil.enableOldDevportalDcs() && DCSApiHandleUtil.checkDcsEnable();
		if(dcsMode) {
			boolean canCheckIn = DCSFormCreatePluginProxy.proxy(this).canCheckInDcsAndShowTips(extPageNumber,extBizAppId);
			if(!canCheckIn) { return; }
		}
		// Clears the model's changed flag before any of the close() calls below.
		getModel().setDataChanged(false);
        // The cloud id is read before the transaction and is used only in the success payload.
        String bizcloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(extBizAppId, false).getBizCloudID();
		Map<String,Object> map = new HashMap();
		map.put("bizappid", extBizAppId);
		map.put("bizunitid", oriUnitId);
		map.put("name", extPageName);
		map.put("id", extPageNumber);
		map.put("modelType", modelType);
		map.put("parentId", oriFormId);
		map.put("devType", "2");
		// The caller must pass "entityid"; if it is null, equals throws here, outside the try, and
		// no message is returned.
		String parentEntityId = getView().getFormShowParameter().getCustomParam("entityid");
		// Sets entityId only when the caller's entity differs from the form being extended.
		if (!parentEntityId.equals(oriFormId)&&!"PrintModel".equals(modelType)) {
			map.put("entityId", parentEntityId);
		}
		Map<String,Object> message = new HashMap(); 
		Map<String,Object> save = new HashMap();
		String formId;
		// The blank model save and the relation row share one required transaction. The catch
		// blocks mark it for rollback so neither persists on an exception.
		try (TXHandle tx = TX.required("mdl_BizExtAppExtPagePlugin_saveFormAndBindForm")){
			try {
				Map<String, Object> content = metaDataUtil.createBlankModel(map);
				save = metaDataUtil.save(content);
				// A save counts as failed only if the success key is present and false; a missing
				// key counts as success. The first ErrorInfo's text becomes the message when
				// errors exist, otherwise a generic failure text is used.
				if(save.get(KEY_SUCCESS)!=null&&!(Boolean) save.get(KEY_SUCCESS)) {
					message.put(KEY_SUCCESS, Boolean.FALSE);
					if(save.get(KEY_SUCCESS)!=null&&!(Boolean) save.get(KEY_SUCCESS) && save.get(KEY_ERRORS)!=null) { 
						message.put(KEY_MESSAGE,((ErrorInfo)((ArrayList) save.get(KEY_ERRORS)).get(0)).getError());		
					}else {
						message.put(KEY_MESSAGE, ResManager.loadKDString("创建失败。", "BizExtAppExtPagePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));	
					}
					this.getView().returnDataToParent(message);
					this.getView().close();
					return;
				}
				// The relation uses the id held in the created content map.
				formId = (String) content.get("id");	
				//创建单元和扩展单据关联关系
				DynamicObject newUnitrelform = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
				newUnitrelform.set("bizapp", extBizAppId);
				newUnitrelform.set("bizunit", oriUnitId);
				newUnitrelform.set("form", formId);
				MainEntityType unitrelformEntityType = EntityMetadataCache.getDataEntityType("bos_devportal_unitrelform");
				BusinessDataServiceHelper.save(unitrelformEntityType, new DynamicObject[]{newUnitrelform});
			}catch (NullPointerException nullPointerException) {
				   tx.markRollback();
				   log.error(nullPointerException);
				   message.put(KEY_SUCCESS, Boolean.FALSE);
				   message.put(KEY_MESSAGE, ResManager.loadKDString("创建失败。", "BizExtAppExtPagePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				   this.getView().returnDataToParent(message);
				   this.getView().close();
				   return;
		      }catch (Exception e) {
				tx.markRollback();
				log.error(e);
				message.put(KEY_SUCCESS, Boolean.FALSE);
				
				// save is replaced only after metaDataUtil.save returns. If createBlankModel
				// throws, save is still the empty map, so the generic text is used.
				if(save.get(KEY_SUCCESS)!=null&&!(Boolean) save.get(KEY_SUCCESS) && save.get(KEY_ERRORS)!=null) { 
					message.put(KEY_MESSAGE, ((ErrorInfo)((ArrayList) save.get(KEY_ERRORS)).get(0)).getError());
				}else{
					message.put(KEY_MESSAGE, ResManager.loadKDString("创建失败。", "BizExtAppExtPagePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				}
				
				this.getView().returnDataToParent(message);
				this.getView().close();
				return;
			}
		}
		// 成功
		JSONObject arg = new JSONObject();
		String bizAppID = extBizAppId;
		String bizUnitID = oriUnitId;
		arg.put("bizcloudid", bizcloudId);
		arg.put("bizappid", bizAppID);
		arg.put("bizunitid", bizUnitID);
		arg.put("bizpageid", formId);
	    message.put(KEY_SUCCESS, Boolean.TRUE);
	    message.put(KEY_MESSAGE, ResManager.loadKDString("创建成功。", "BizExtAppExtPagePlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]));
	    // On success, the parent receives the cloud, app, unit and new page ids under "data".
	    message.put("data", arg);
	    
		this.getView().returnDataToParent(message);
		// 关闭当前窗口
		this.getView().close();
		// DCS check-in of the new form happens only after the result is returned and the dialog is
		// closed.
		if(dcsMode){
			DCSFormCreatePluginProxy.proxy(this).checkInNewForm(formId,extPageNumber,extBizAppId);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only the "dcsNewFormPull" callback is forwarded to the DCS proxy; all other message-box
		// callbacks are ignored.
		if("dcsNewFormPull".equals(callBackId)) {
			DCSFormCreatePluginProxy.proxy(this).handlePullFormConfirmCallback(messageBoxClosedEvent);
		}
	}

}
