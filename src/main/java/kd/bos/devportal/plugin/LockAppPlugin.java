/*
 * Backs a confirmation dialog that either releases a page lock or records a new one, driven by
 * custom parameters from the form that opens it. The message label is filled when the data is
 * created. Clicking OK reads the flag parameter: true routes to confirm, which deletes the
 * existing lock, and false routes to cancelConfirm, which saves a new bos_app_locking record. Both
 * paths write an operation log, may show a result message, return SUCCESS to the parent and close
 * the dialog. The acting user name is taken from the request context only when the type parameter
 * is sys.
 */
package kd.bos.devportal.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.GitLockAppUtil;

/**
 * 锁定插件
 */
public class LockAppPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";

    private static final String MESSAGE = "message";

    private static final String NUMBER = "number";

    private static final String BOS_FORMMETA = "bos_formmeta";

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public void initialize() {
        super.initialize();
        // Registers both keys so that click receives their events, but click acts only on btnok; a
        // click on message falls to the default branch.
        this.addClickListeners(LockAppPlugin.BTNOK);
        this.addClickListeners(LockAppPlugin.MESSAGE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Label msg = this.getControl(LockAppPlugin.MESSAGE);
        // The label text comes straight from the caller's message parameter, so the opener must
        // supply it before this form is shown.
        msg.setText(parameter.getCustomParam(LockAppPlugin.MESSAGE));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Unboxing cast: if the flag parameter is missing, the null makes this cast throw
        // NullPointerException, so callers must always pass it.
        boolean flag = (boolean) parameter.getCustomParam("flag");
        String type = parameter.getCustomParam("type");
        // Stays null for any type other than sys, and that null is the value confirm compares
        // against and cancelConfirm stores as the account.
        String userName = null;
        if (StringUtils.equals("sys", type)) {
            userName = RequestContext.get().getUserName();
        }
        // The key is lowercased before matching, so BTNOK and btnok both reach the lowercase
        // constant.
        switch (c.getKey().toLowerCase()) {
            case LockAppPlugin.BTNOK:
                if (flag) {
                    confirm(userName);
                } else {
                    cancelConfirm(userName);
                }
                break;
            default:
                break;
        }
    }

    private void confirm(String userName) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String formNumber = parameter.getCustomParam(NUMBER);
        // lockInfo names whoever holds the current lock on formNumber. The lock is removed only
        // when that holder matches userName; otherwise the holder is named in the message.
        String lockInfo = DevVerifyServiceHelper.getLockInfo(formNumber);
        if (StringUtils.equals(lockInfo, userName)) {
            DevVerifyServiceHelper.deleteLock(formNumber);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("解锁页面", "BizPageListPlugin_82", LockAppPlugin.BOS_DEVPORTAL_PLUGIN);
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("解锁成功", "LockAppPlugin_0", LockAppPlugin.BOS_DEVPORTAL_PLUGIN);
            AppUtils.addOpLog(formNumber, "unlock", formNumber, "1", opName, opDescription);
            if (showMessage()) {
                this.getView().showMessage(ResManager.loadKDString("解锁成功", "LockAppPlugin_0", LockAppPlugin.BOS_DEVPORTAL_PLUGIN));
            }
        } else {
            this.getView().showMessage(String.format(ResManager.loadKDString("该页面已被“%s”锁定。", "GitPermissionUtil_1", LockAppPlugin.BOS_DEVPORTAL_PLUGIN), lockInfo));
        }
        // This runs on both branches, so the parent receives SUCCESS even when the lock belongs to
        // someone else and nothing was deleted.
        this.getView().returnDataToParent("SUCCESS");
        this.getView().close();
    }

    private void cancelConfirm(String userName) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String bizAppId = parameter.getCustomParam("bizAppId");
        String type = parameter.getCustomParam("type");
        String bizId = parameter.getCustomParam("bizId");
        // The form number and name come from the cached bos_formmeta record for bizId, not from
        // the number parameter that confirm uses.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizId, LockAppPlugin.BOS_FORMMETA);
        String formNumber = dynamicObject.getString("number");
        String formName = dynamicObject.getString("name");
        String bizUnitId = parameter.getCustomParam("bizUnitId");
        // The business unit name, app number and app name are resolved from the given ids, so the
        // lock record stores readable labels alongside the unit id.
        AppFunctionPacketElement packet = GitLockAppUtil.getFunctionById(bizAppId, bizUnitId);
        String bizUnitName = packet.getName().getLocaleValue();
        DynamicObject bizAppInfo = GitLockAppUtil.getAppInfo(bizAppId);
        DynamicObject appInfo = BusinessDataServiceHelper.newDynamicObject("bos_app_locking");
        appInfo.set("formnumber", formNumber);
        appInfo.set("formname", formName);
        appInfo.set("unitid", bizUnitId);
        appInfo.set("unitname", bizUnitName);
        appInfo.set("bizappnumber", bizAppInfo.getString("number"));
        appInfo.set("bizappname", bizAppInfo.getString("name"));
        appInfo.set("accounttype", type);
        appInfo.set("account", userName);
        appInfo.set("createtime", new Date());
        // A single new bos_app_locking row represents the lock and is saved as a one-element
        // array.
        DynamicObject[] lockAppInfo = {appInfo};
        SaveServiceHelper.save(lockAppInfo);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("锁定页面", "BizPageListPlugin_83", LockAppPlugin.BOS_DEVPORTAL_PLUGIN);
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("锁定成功", "LockAppPlugin_1", LockAppPlugin.BOS_DEVPORTAL_PLUGIN);
        AppUtils.addOpLog(formNumber, "lock", formNumber, "1", opName, opDescription);
        if (showMessage()) {
            this.getView().showMessage(ResManager.loadKDString("锁定成功", "LockAppPlugin_1", LockAppPlugin.BOS_DEVPORTAL_PLUGIN));
        }
        this.getView().returnDataToParent("SUCCESS");
        this.getView().close();
    }

    private boolean showMessage() {
        // Messages show by default. Only a notShowMessage value of "true" in any case suppresses
        // them, because Boolean.parseBoolean returns false for null and for every other string.
        return !Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("notShowMessage"));
    }
}
