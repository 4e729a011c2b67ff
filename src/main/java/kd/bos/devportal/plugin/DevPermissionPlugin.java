/*
 * Form plugin for a developer permission record that grants a user access to business apps and
 * clouds. On a new record it presets the read-only admin flag from PermissionVerify. When the app
 * or cloud picker opens, users without that permission see only the entries DevportalVerify
 * returns for the current user. Saving is blocked when the grantee is the creator or the current
 * user, or when neither app nor cloud is chosen; outside the isApart mode it is also blocked when
 * the user lacks permission. A successful save writes an operation log, notifies and refreshes the
 * parent view, then closes this form.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class DevPermissionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String ISOLATIONAPP = "isolationapp";
    private static final String ISOLATIONCLOUD = "isolationcloud";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String ADMIN = "admin";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * Shared by the creation, picker and save handlers; hasPermission is called again in each
     * event rather than cached.
     */
    public PermissionVerify verify = new PermissionVerify();
    private static final String ADDNEW = "ADDNEW";
    private static final String EDIT = "EDIT";
    private static final String SAVE = "save";
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit basedataEdit = this.getView().getControl(ISOLATIONAPP);
        basedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit isolationCloud=this.getView().getControl(ISOLATIONCLOUD);
        isolationCloud.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 管理员字段禁用
        this.getView().setEnable(Boolean.FALSE, new String[] { ADMIN });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The admin flag records whether the creating user passed the permission check;
        // afterBindData locks the field so it cannot be edited by hand.
        if (verify.hasPermission()) {
            getModel().setValue(ADMIN, true);
        }else {
            getModel().setValue(ADMIN, false);
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
        // 引用为null的控件不看
        parameter.setCustomParam("hideNoCode","true");

        // admin 不看控制
        if (verify.hasPermission()) {
            return;
        }
        Object source = evt.getSource();
        // Filtering happens only when the source is a multi-select control; any other source opens
        // the list without a user-based filter.
        if (source instanceof MulBasedataEdit) {
            MulBasedataEdit edit = (MulBasedataEdit) source;
            String fieldKey = edit.getFieldKey();
            if (ISOLATIONAPP.equals(fieldKey)) {
                long userId = RequestContext.get().getCurrUserId();
                Set<String> apps = DevportalVerify.getAppByUser(userId);
                QFilter qFilter = new QFilter("id", "in", apps);
                parameter.getListFilterParameter().setFilter(qFilter);
            } else if (ISOLATIONCLOUD.equals(fieldKey)) {
                long userId = RequestContext.get().getCurrUserId();
                Set<String> clouds = DevportalVerify.getCloudByUser(userId);
                QFilter qFilter = new QFilter("id", "in", clouds);
                parameter.getListFilterParameter().setFilter(qFilter);
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (SAVE.equals(operateKey)) {
            DynamicObject account = (DynamicObject) this.getModel().getValue("account");
            DynamicObject creater = (DynamicObject) this.getModel().getValue("creater");
            if (account != null && creater != null) {
                Long accountId = (Long)account.get("id");// 被授权人id
                Long createrId = (Long)creater.get("id");// 授权人id
                long userId = RequestContext.get().getCurrUserId();// 当前登录人
                // The grantee is compared with both the creator and the logged-in user. For
                // example, grantee 100 with creator 100 is rejected, and grantee 100 with creator
                // 200 is still rejected if user 100 is saving. A null grantee id passes both
                // tests.
                if ((accountId != null && accountId.equals(createrId)) || (accountId != null && accountId.longValue() == userId)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("不能给自己分配权限", "DevPermissionPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // Cancelling here does not return, so the permission check below still runs and may
            // show a second tip on the same save.
            if(!checkFieldData()){
                args.setCancel(true);
            }
            // 私有云
            if (DevportalVerify.isApart()) {
                return;
            }

            // 权限校验
            boolean permission = verify.hasPermission();
            if (!permission) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("没有操作权限，请联系管理员", "DevPermissionPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (SAVE.equals(args.getOperateKey())) {
            // 操作日志
            OperationResult operationResult = args.getOperationResult();
            // A failed save skips logging and leaves the form open so the user can correct it.
            if (operationResult.isSuccess()) {
                writeLog();
                // 刷新父界面
                getView().getParentView()
                        .showSuccessNotification(ResManager.loadKDString("保存成功", "DevPermissionPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                // Sends the parent view's pending actions, so the success notification and refresh
                // reach the parent before this form closes.
                getView().sendFormAction(getView().getParentView());
                getView().close();
            }

        }
    }

    /**
     * The label pair is chosen from the status the form was opened with. ADDNEW gives the add
     * labels and EDIT gives the modify labels. Any other status leaves opName null, and nothing is
     * logged.
     */
    private void writeLog() {
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        String formId = parameter.getFormId();
        BillOperationStatus billStatus = parameter.getBillStatus();
        MultiLangEnumBridge opName = null;
        MultiLangEnumBridge opDescription = null;
        if (billStatus == BillOperationStatus.ADDNEW) {
            opName = new MultiLangEnumBridge("新增", "DevPermissionPlugin_5", BOS_DEVPORTAL_PLUGIN);
            opDescription = new MultiLangEnumBridge("新增应用权限", "DevPermissionPlugin_7", BOS_DEVPORTAL_PLUGIN);
        } else if (billStatus == BillOperationStatus.EDIT) {
            opName = new MultiLangEnumBridge("修改", "DevPermissionPlugin_6", BOS_DEVPORTAL_PLUGIN);
            opDescription = new MultiLangEnumBridge("修改应用权限", "DevPermissionPlugin_8", BOS_DEVPORTAL_PLUGIN);
        }

        if (opName == null) {
            return;
        }

        // formId is passed both as the form and as the logged object.
        AppUtils.addOpLog(formId, SAVE, formId, "1", opName, opDescription);
    }

    /**
     * Passes when at least one of the two collections is non-null and non-empty; two null or empty
     * collections show the tip and return false.
     */
    private boolean checkFieldData(){
        DynamicObjectCollection isolationApp = (DynamicObjectCollection) this.getModel().getValue("isolationapp");
        DynamicObjectCollection isolationCloud = (DynamicObjectCollection) getModel().getValue("isolationcloud");
        if ((isolationApp != null && !isolationApp.isEmpty()) || (isolationCloud != null && !isolationCloud.isEmpty())) {
            return true;
        }
        getView().showTipNotification(
                ResManager.loadKDString("“授权业务云”和“授权应用”至少填写一项", "DevPermissionPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        return false;
    }
}
