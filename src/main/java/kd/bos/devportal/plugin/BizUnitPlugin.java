/*
 * Edits one function group (an app function packet) of a business app. After the form is created,
 * it either seeds a new group with the app, an optional parent and a next sequence number, or
 * loads an existing group's values into the model. The parent field's button opens a modal picker,
 * and its callback writes the chosen parent back and recalculates the sequence. Clicking save runs
 * the whole save inside beforeClick: it validates the fields, checks that the number is unique,
 * updates or appends the packet in the app metadata, saves and logs, returns the group id to the
 * parent view and closes. In DCS mode it then checks in the app's deploy files. The page cache key
 * thisunitid is written in edit mode at creation and read again when saving, so creation must come
 * first.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Registered as the click listener for both the parent field's button and the save button; the
 * parent button is handled in click, the save button in beforeClick.
 */
public class BizUnitPlugin extends AbstractBasePlugIn implements ClickListener {
    /**
     * Used only by writeLog, to record metadata log failures.
     */
    private static Log logger = LogFactory.getLog(BizUnitPlugin.class);
    /**
     * Serves as both the control key of the text field with a button and the model field that
     * holds the parent's display name; the parent's id is kept separately in parentunitid.
     */
    private static final String PARENTUNIT = "parentunit";
    private static final String BTN_SAVE = "btnsave";
    private static final String BIZAPP = "bizapp";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String KEY_NUMBER = "number";
    private static final String NAME = "name";

    /**
     * Model field for the parent group id; the same literal also names the custom parameter read
     * when a new group is created.
     */
    private static final String PARENTUNITID = "parentunitid";
    /**
     * Used both as a custom parameter name passed in by the caller and as the page cache key that
     * the save path and checkNumberDup read.
     */
    private static final String THISUNITID = "thisunitid";
    private static final String DESCRIPTION = "description";
    private static final String ISLEAF = "isleaf";
    private static final String BIZAPPID = "bizappid";

    @Override
    public void registerListener(EventObject e) {
        // The button listener routes clicks on the parent field's button to click(), which opens
        // the picker.
        TextEdit edt = this.getView().getControl(PARENTUNIT);
        edt.addButtonClickListener(this);

        // The save button needs the listener so that beforeClick receives its clicks; all saving
        // work happens there.
        Button btn = this.getView().getControl(BTN_SAVE);
        btn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The key is lowercased before matching the lowercase constants; the save button falls
        // into default because click has nothing to do for it.
        switch(c.getKey().toLowerCase()) {
            case PARENTUNIT:
                openParentUnit();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control c = (Control) evt.getSource();
        if(BTN_SAVE.equalsIgnoreCase(c.getKey())) {
            //要求检查必填项目
            Map<String, String> nameMap = (Map<String, String>) this.getModel().getValue("name");
            // When the name check fails, the save stops here without a required-field message; evt
            // is handed to the checker, and this method does not cancel it on this path.
            if(!IDevLangMetadataDao.create().checkNameLocaleString(this.getView(), evt, "name", LocaleString.fromMap(nameMap))){
                return;
            }
            Map<String, String> descMap = (Map<String, String>) this.getModel().getValue("description");
            // The description is validated under the key "desc", not under its model field name.
            if(!IDevLangMetadataDao.create().checkNameLocaleString(this.getView(), evt, "desc", LocaleString.fromMap(descMap))) {
                return;
            }

            // 对必填项检查是否为空，根据必填项的字段名获取
            String[][] requiredFields = {
                { "seq", ResManager.loadKDString("序号", "BizUnitPlugin_0", BOS_DEVPORTAL_PLUGIN) },
                    { KEY_NUMBER, ResManager.loadKDString("编码", "BizUnitPlugin_1", BOS_DEVPORTAL_PLUGIN) },
                    { "name", ResManager.loadKDString("名称", "BizUnitPlugin_2", BOS_DEVPORTAL_PLUGIN) },
                    { BIZAPP, ResManager.loadKDString("业务应用", "BizUnitPlugin_3", BOS_DEVPORTAL_PLUGIN) }
            };
            // Messages for all missing fields are collected and shown together; for example, a
            // blank seq and a blank app give two messages joined in one notification.
            StringBuilder errorMsg = new StringBuilder();
            for (int i = 0; i < requiredFields.length; i++) {
                // The name is a multilingual map, and only the entry for the request's current
                // language counts: a name filled only in another language is reported as missing.
                if ("name".equals(requiredFields[i][0])) {
                    String localeId = RequestContext.get().getLang().toString();
                    boolean isEmpty = true;
                    Map<String, String> map = (Map<String, String>)this.getModel().getValue(requiredFields[i][0]);
                    if (map.get(localeId) != null && !map.get(localeId).isEmpty()){
                        isEmpty = false;
                    }
                    if (isEmpty) {
                        String msg = String.format(ResManager.loadKDString("%s不能为空。", "BizUnitPlugin_4", BOS_DEVPORTAL_PLUGIN), requiredFields[i][1]);
                        errorMsg.append(msg);
                    }
                } else if (BIZAPP.equals(requiredFields[i][0])) {
                    // The app is a reference field, so its emptiness is tested through its "_id"
                    // value rather than the object itself.
                    if(StringUtils.isBlank(this.getModel().getValue(requiredFields[i][0] + "_id"))) {
                        String msg = String.format(ResManager.loadKDString("%s不能为空。", "BizUnitPlugin_4", BOS_DEVPORTAL_PLUGIN), requiredFields[i][1]);
                        errorMsg.append(msg);
                    }
                } else {
                    if (StringUtils.isBlank(this.getModel().getValue(requiredFields[i][0]))) {
                        String msg = String.format(ResManager.loadKDString("%s不能为空。", "BizUnitPlugin_4", BOS_DEVPORTAL_PLUGIN), requiredFields[i][1]);
                        errorMsg.append(msg);
                    }
                }
            }
            // Any collected message cancels the click, so nothing below runs.
            if(!("").equals(errorMsg.toString())){
                this.getView().showTipNotification(errorMsg.toString());
                evt.setCancel(true);
                return;
            }

            // 对编码进行校验
            String num = (String)this.getModel().getValue(KEY_NUMBER);
            // Pattern.matches must match the whole string, so "ab-c" fails while "ab_c" and "_ab"
            // pass; leading and trailing underscores are rejected by the next check.
            String regex = "[a-z0-9A-Z_]+";
            Boolean flag = Pattern.matches(regex,num);
            if (!flag) {
                this.getView().showTipNotification(ResManager.loadKDString("编码必须由字母、数字或下划线组成。", "BizUnitPlugin_6", BOS_DEVPORTAL_PLUGIN), 5000);
                evt.setCancel(true);
                return;
            }
            if (num.startsWith("_") || num.endsWith("_")) {
                this.getView().showTipNotification(ResManager.loadKDString("编码不能以下划线开头或结尾。", "BizUnitPlugin_7", BOS_DEVPORTAL_PLUGIN), 5000);
                evt.setCancel(true);
                return;
            }
            // 查询编码是否重复
            String bizAppId = (String)this.getModel().getValue(BIZAPP + "_id");
            // Reloads the app metadata by id (not from the cache used at creation); this same
            // object is changed and saved below.
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
            String appType = metadata.getDevType();
            // For dev type "2", the number must be unique both in this app and in the app returned
            // by getParentId; otherwise only this app is checked.
            if("2".equals(appType)) {
                // 判断新增的应用与父应用的编码是否重复
                String appParentId = metadata.getParentId();
                if(!checkNumberDup(bizAppId) || !checkNumberDup(appParentId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("编码已存在，请重新输入。", "BizUnitPlugin_8", BOS_DEVPORTAL_PLUGIN));
                    evt.setCancel(true);
                    return;
                }
            } else if(!checkNumberDup(bizAppId)) {
                this.getView().showTipNotification(ResManager.loadKDString("编码已存在，请重新输入。", "BizUnitPlugin_8", BOS_DEVPORTAL_PLUGIN));
                evt.setCancel(true);
                return;
            }

            // With no parent chosen, the parent id becomes a single space, and that value is what
            // is written into the packet below.
            if(StringUtils.isBlank(this.getModel().getValue(PARENTUNIT))) {
                this.getModel().setValue(PARENTUNITID, " ");
            }

            /*
             * 适配 DCS 的设计期检出
             */
            String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
            // DCS handling applies only when the form that opened this dialog is DCS-supported and
            // DCS is enabled.
            boolean dcsMode = DCSApiHandleUtil.isDcsSupportedForm(parentFormId) && DCSApiHandleUtil.checkDcsEnable();
            // 如果 dcsMode 下未登录则弹框登录
            if(dcsMode) {
                Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this);
                // With no login info the method returns without cancelling the event or saving
                // anything, so the user must click save again after logging in.
                if (loginInfo == null) {
                    return;
                }
            }

            // The packet list belongs to the metadata object and is changed in place, so the
            // changes are persisted by AppMetaServiceHelper.save(metadata).
            List<AppFunctionPacketElement> functionPackets = metadata.getAppFunctionPackets();
            IDataModel model = this.getModel();
            DynamicObject appFuncObj = model.getDataEntity();
            FormShowParameter formShowParam = this.getView().getFormShowParameter();
            String bizUnitId = "";
            // In edit mode the packet with the cached id is overwritten from the model; if no
            // packet matches, the metadata is still saved unchanged. The seq is narrowed to a
            // short.
            if (formShowParam.getStatus().equals(OperationStatus.EDIT)) {
                bizUnitId = this.getPageCache().get(THISUNITID);
                for (AppFunctionPacketElement functionPacket : functionPackets) {
                    if (bizUnitId.equals(functionPacket.getId())) {
                        Integer seq = (Integer) model.getValue("seq");
                        functionPacket.setSeq(seq.shortValue());
                        functionPacket.setName(LocaleString.fromMap(appFuncObj.getLocaleString(NAME)));
                        functionPacket.setNumber((String)model.getValue(KEY_NUMBER));
                        functionPacket.setDescription(LocaleString.fromMap(appFuncObj.getLocaleString(DESCRIPTION)));
                        functionPacket.setLeaf(model.getValue(ISLEAF).toString());
                        functionPacket.setParentId((String)model.getValue(PARENTUNITID));
                        functionPacket.setParentName((String)model.getValue(PARENTUNIT));
                        break;
                    }
                }
            }
            else if (formShowParam.getStatus().equals(OperationStatus.ADDNEW)) {
                // In add mode a new packet gets a fresh Uuid16 id, is filled from the model and is
                // appended; in any other status no packet changes and bizUnitId stays "".
                AppFunctionPacketElement functionPacket = AppMetaServiceHelper.CreateBlankAppFunctionPacketElement();
                bizUnitId = Uuid16.create().toString();
                functionPacket.setId(bizUnitId);
                Integer seq = (Integer) model.getValue("seq");
                functionPacket.setSeq(seq.shortValue());
                functionPacket.setName(LocaleString.fromMap(appFuncObj.getLocaleString(NAME)));
                functionPacket.setNumber((String)model.getValue(KEY_NUMBER));
                functionPacket.setDescription(LocaleString.fromMap(appFuncObj.getLocaleString(DESCRIPTION)));
                functionPacket.setLeaf(model.getValue(ISLEAF).toString());
                functionPacket.setParentId((String)model.getValue(PARENTUNITID));
                functionPacket.setParentName((String)model.getValue(PARENTUNIT));
                functionPackets.add(functionPacket);
            }
            // writeLog swallows its own errors, so a logging failure cannot undo a save that has
            // already happened.
            AppMetaServiceHelper.save(metadata);
            writeLog(bizAppId);

            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "BizUnitPlugin_9", BOS_DEVPORTAL_PLUGIN);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存功能分组", "BizUnitPlugin_10", BOS_DEVPORTAL_PLUGIN);
            AppUtils.addOpLog("bos_devportal_bizunit", "save", "bos_devportal_bizunit", "1", opName, opDesc);
            // The parent view receives the saved group's id under "selectedUnit".
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("selectedUnit", bizUnitId);
            this.getView().returnDataToParent(jsonObject);
            // The model is marked unchanged just before closing, since its values have already
            // been saved into the metadata.
            this.getModel().setDataChanged(false);
            this.getView().close();
            
            // The check-in runs after the dialog has closed. It is skipped when the app has no
            // bizapp id, sends the app's deploy files minus those the Git rules ignore, and uses
            // "" as the cloud number when the cloud record is not found. A failed check-in only
            // shows the returned message.
            if(dcsMode) {
                String bizappId = metadata.getBizappId();
                String appNumber = metadata.getNumber();
                if(StringUtils.isBlank(bizappId)){
                    return;
                }
                List<DeployFile> appDeployFile = MetadataDao.getAppDeployFile(bizappId);
                String bizCloudID = metadata.getBizCloudID();
                DynamicObject bizCloud = BusinessDataServiceHelper.loadSingle(bizCloudID, "bos_devportal_bizcloud", "number");
                String bizCloudNumber = bizCloud == null ? "" : bizCloud.getString(KEY_NUMBER);
                appDeployFile = appDeployFile.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
                Map<String, Object> checkInMessage = DCSApiHandleUtil.checkIn(SerializationUtils.toJsonString(appDeployFile), appNumber, "app", bizCloudNumber, null, "auto");
                if (!((Boolean) checkInMessage.get("success"))) {
                    this.getView().showTipNotification((String) checkInMessage.get("message"));
                }
            }
        }
    }

    /**
     * Passes the app id and this group's id to the picker. The same random id serves as the
     * picker's page id and as its "pageId" parameter. The callback action id must match the one
     * tested in closedCallBack.
     */
    private void openParentUnit() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_parentunit");

        String bizAppId = this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(THISUNITID, this.getView().getFormShowParameter().getCustomParam(THISUNITID));

        String pageId = UUID.randomUUID().toString();
        parameter.setPageId(pageId);
        parameter.setCustomParam("pageId", pageId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setCloseCallBack(new CloseCallBack(this, "chooseParentUnit"));
        this.getView().showForm(parameter);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        // Return data is null when the picker closes without a choice, and then the form is left
        // unchanged.
        if ("chooseParentUnit".equals(e.getActionId())) {
            Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
            if (ret != null) {
                String parentUnitId = ret.get("id").toString();
                this.getModel().setValue(PARENTUNIT, ret.get(NAME));
                this.getModel().setValue(PARENTUNITID, parentUnitId);

                IDataModel model = this.getView().getModel();

                String bizAppId = this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
                // Choosing a parent resets the sequence to the max returned with the false flag
                // plus one, the same flag used at creation when a parent is present; if that max
                // is 4, seq becomes "5".
                int seq = DevportalUtil.getMaxUnitSeq(bizAppId,false) + 1;
                model.setValue("seq", String.valueOf(seq));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String bizAppId = formShowParameter.getCustomParam(BIZAPPID);

        // When the app does not belong to the current developer, the form still opens, but the
        // save button is hidden.
        if(!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            // 如果功能分组不属于开发者，则隐藏保存按钮
            this.getView().setVisible(Boolean.FALSE, BTN_SAVE);
        }

        IDataModel model = this.getModel();
        if( OperationStatus.ADDNEW.equals(formShowParameter.getStatus())) {
            // Without an app id the tip is shown and the model stays empty; a later save would
            // then be blocked by the required app check.
            if(bizAppId == null || ("").equals(bizAppId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先新增业务应用，在业务应用下新增业务单元。", "BizUnitPlugin_11", BOS_DEVPORTAL_PLUGIN));
                return;
            }
            // The app id and its dev type are cached for this page, and the app field is preset
            // from the custom parameter.
            this.getPageCache().put(BIZAPPID, bizAppId);
            model.setValue(BIZAPP, bizAppId);
            String parentUnitId = formShowParameter.getCustomParam("parentunitid");
            String parentUnitName = formShowParameter.getCustomParam("parentunitname");
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            String appType = metadata.getDevType();

            this.getPageCache().put("appType", appType);

            // Both the parent id and name must be present to preset a parent; otherwise the group
            // is treated as top level and the sequence is based on the max with the true flag.
            if(StringUtils.isNotBlank(parentUnitId) && StringUtils.isNotBlank(parentUnitName)) {
               //父单元存在
               model.setValue(PARENTUNIT, parentUnitName);
               model.setValue(PARENTUNITID, parentUnitId);
               int seq = DevportalUtil.getMaxUnitSeq(bizAppId,false) + 1;
               model.setValue("seq", String.valueOf(seq));
            } else {
                // 父单元为空
                int seq = DevportalUtil.getMaxUnitSeq(bizAppId,true)+1;
                model.setValue("seq", String.valueOf(seq));
            }

        } else if(OperationStatus.EDIT.equals(formShowParameter.getStatus())) {
            // Caching this id is what lets beforeClick find the packet to update and lets
            // checkNumberDup exclude the group itself.
            String bizUnitId = this.getView().getFormShowParameter().getCustomParam(THISUNITID);
            this.getPageCache().put(THISUNITID, bizUnitId);

            AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
            int seq = unitObject.getSeq();
            Object bizUnitName = unitObject.getName();
            String bizUnitNumber = unitObject.getNumber();
            LocaleString description = unitObject.getDescription();
            String isleaf = unitObject.getLeaf();
            String parentId = unitObject.getParentId();

            // The parent's name is shown in the current locale. A top-level group gets a single
            // space in the parent field, which is then hidden so no parent can be picked.
            if(StringUtils.isNotBlank(parentId)){
                AppFunctionPacketElement parentUnit = AppMetaServiceHelper.getFunctionPacketById(parentId, bizAppId, false);
                String parentName = parentUnit.getName().getLocaleValue();
                this.getModel().setValue(PARENTUNIT, parentName);
            } else {
                this.getModel().setValue(PARENTUNIT, " ");
                this.getView().setVisible(Boolean.FALSE, PARENTUNIT);
            }

            // Copies the stored packet into the model so the save path can write the same fields
            // back; the parent id is restored unchanged, including a blank one.
            this.getModel().setValue("seq", seq);
            this.getModel().setValue(NAME, bizUnitName);
            this.getModel().setValue(KEY_NUMBER, bizUnitNumber);
            this.getModel().setValue( DESCRIPTION, description);
            this.getModel().setValue(BIZAPP, bizAppId);
            this.getModel().setValue(ISLEAF, isleaf);
            this.getModel().setValue(PARENTUNITID, parentId);
        }
    }

    /**
     * 检查功能分组编码是否重复
     * @return true-不重复 false—重复
     */
    private boolean checkNumberDup(String bizAppId) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String number = (String) this.getModel().getValue(KEY_NUMBER);
        if (OperationStatus.ADDNEW.equals(parameter.getStatus())) {
            AppFunctionPacketElement functionPacketByNumber = AppMetaServiceHelper.getFunctionPacketByNumber(number, bizAppId, false);
            if (functionPacketByNumber != null) {
                return false;
            }
        } else if (OperationStatus.EDIT.equals(parameter.getStatus())) {
            String id = this.getPageCache().get(THISUNITID);
            AppFunctionPacketElement functionPacketByNumber = AppMetaServiceHelper.getFunctionPacketByNumber(number, bizAppId, false);
            if (functionPacketByNumber != null && !id.equals(functionPacketByNumber.getId())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Records an app-function-save entry against the app under a newly generated global id; any
     * exception is logged at info level and not rethrown.
     */
    private static void writeLog(String appId)
    {
      try
      {
        long logId = DB.genGlobalLongId();
        MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
        logService.addAppMetaLog(appId, MetaLogType.AppFunctionSave.getValue(), logId, MetaType.App.getValue());
      }
      catch (Exception e)
      {
        logger.info(e.getMessage());
      }
    }
}
