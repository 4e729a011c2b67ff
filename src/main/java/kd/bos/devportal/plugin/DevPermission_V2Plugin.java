/*
 * Grants development-portal permissions (authorized applications and business clouds) to a set of
 * user accounts, which are stored as bos_app_isolation rows. When the dialog opens from a list
 * with selected rows, afterCreateNewData fills the account field with the distinct users of those
 * rows. It also caches a map from user id to row pk in the page cache, and save reads that map to
 * decide which users get their existing row updated and which are sent to the portal service as
 * new grants. beforeF7Select narrows the app and cloud pickers for users who fail the permission
 * check, and beforeDoOperation validates the save. afterDoOperation writes the data, clears cached
 * permissions and reports each account that failed.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.api.DevPortalServiceResult;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.devportal.enums.AssignPermMode;
import kd.bos.devportal.enums.AuthorizeType;
import kd.bos.devportal.service.result.DevPortalResultCodeEnum;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.DevPortalServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 开发门户 权限分配（Devportal Permission Assign）
 */
public class DevPermission_V2Plugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Logger for save failures; each entry records the assign mode and the row pks being updated.
     */
    private static final Log log = LogFactory.getLog(DevPermission_V2Plugin.class);

    /**
     * Entity number of the permission rows, used for loading them and for looking up the
     * isolationapp, isolationcloud and account properties.
     */
    private static final String BOS_APP_ISOLATION = "bos_app_isolation";

    private static final String ISOLATIONAPP = "isolationapp";

    private static final String ISOLATIONCLOUD = "isolationcloud";

    /**
     * Boolean field that shows whether the current user passes PermissionVerify; it is set on new
     * data and locked after binding.
     */
    private static final String ADMIN = "admin";

    /**
     * Resource project name passed to every ResManager.loadKDString call in this plugin.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * One verifier whose hasPermission result drives the admin flag, the picker filtering and the
     * save permission check.
     */
    public PermissionVerify verify = new PermissionVerify();

    private static final String SAVE = "save";

    /**
     * Page-cache key of the JSON map from a user id string to the pk of that user's existing
     * bos_app_isolation row; written in afterCreateNewData and read in save.
     */
    private static final String USERIDPKIDMAPKEY = "userIdPkIdMapKey";

    /**
     * Values of the assignpermmode field: "1" merges the selected ids into the existing ones and
     * "2" replaces them. The update path in save treats any value other than "1" as cover, while
     * the insert path maps only "2" to COVER and everything else to APPEND.
     */
    private static final String APPEND = "1";

    private static final String COVER = "2";

    @Override
    public void initialize() {
        // Registers this plugin as the F7 listener of both picker fields so that beforeF7Select
        // runs for them; both controls must be BasedataEdit.
        super.initialize();
        BasedataEdit isolationAppEdit = getView().getControl(ISOLATIONAPP);
        isolationAppEdit.addBeforeF7SelectListener(this);

        BasedataEdit isolationCloud = getView().getControl(ISOLATIONCLOUD);
        isolationCloud.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 管理员标识不可编辑
        getView().setEnable(false, ADMIN);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The admin flag only displays the verifier result, since afterBindData disables the
        // field.
        if (verify.hasPermission()) {
            getModel().setValue(ADMIN, true);
        } else {
            getModel().setValue(ADMIN, false);
        }

        // The opener supplies selectedRowPkIds; when it is null the account list starts empty and
        // no cache entry is written, so every chosen user later takes the insert path in save.
        List<Object> selectedRowPkIds = getView().getFormShowParameter().getCustomParam("selectedRowPkIds");
        if (selectedRowPkIds != null) {
            Map<Object, DynamicObject> selectRows = BusinessDataServiceHelper
                    .loadFromCache(selectedRowPkIds.toArray(), BOS_APP_ISOLATION);
            // Rows are keyed by pk, and rows that have no account are skipped below.
            if (!CollectionUtils.isEmpty(selectRows)) {
                DynamicObjectCollection userAccount = (DynamicObjectCollection) getModel().getValue("account");
                Map<String, Object> userIdAndRowPkMap = new HashMap<>();
                for (Map.Entry<Object, DynamicObject> entry : selectRows.entrySet()) {
                    DynamicObject row = entry.getValue();
                    Object rowPkId = entry.getKey();
                    DynamicObject rowUser = (DynamicObject) row.get("account");
                    // Keys are the user pk as a String, which survives the JSON round trip and
                    // matches the String lookup in save. Only the first row met for a user is
                    // kept: if rows 101 and 102 both belong to user 7, the map holds "7" with
                    // whichever row was iterated first, and user 7 is added to the account field
                    // once.
                    if (rowUser != null && !userIdAndRowPkMap.containsKey(String.valueOf(rowUser.getPkValue()))) {
                        // 应用下的行可能存在相同用户的数据,需要去重
                        userIdAndRowPkMap.put(String.valueOf(rowUser.getPkValue()), rowPkId);
                        DynamicObject user = userAccount.addNew();
                        user.set("fbasedataid", rowUser);
                    }
                }
                // Written only when at least one row was loaded; otherwise save falls back to an
                // empty map.
                getPageCache().put(USERIDPKIDMAPKEY, SerializationUtils.toJsonString(userIdAndRowPkMap));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        // The cast assumes the picker opens a list. hideNoCode is set for every user,
        // administrators included, before the early return.
        ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
        parameter.setCustomParam("hideNoCode", "true");
        // Users who pass the verifier get unfiltered lists.
        if (verify.hasPermission()) {
            return;
        }

        Object source = evt.getSource();
        // Only multi-select edits get a filter; any other control type leaves the list unfiltered.
        if (!(source instanceof MulBasedataEdit)) {
            return;
        }

        MulBasedataEdit edit = (MulBasedataEdit) source;
        String fieldKey = edit.getFieldKey();

        // Restricts the list to the ids that DevportalVerify returns for the current user, so this
        // user can pick only those apps or clouds.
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

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Checks run in this order: self-assignment is rejected first, then the required fields
        // are checked, then the permission check runs, which is skipped entirely when
        // DevportalVerify.isApart is true.
        if (SAVE.equals(operateKey)) {
            DynamicObjectCollection userAccountCollection = (DynamicObjectCollection) getModel().getValue("account");
            if (userAccountCollection != null) {
                for (DynamicObject userAccountObj : userAccountCollection) {
                    DynamicObject account = (DynamicObject) userAccountObj.get("fbasedataid");
                    if (account != null) {
                        Long accountId = (Long) account.get("id");
                        long userId = RequestContext.get().getCurrUserId();
                        // Any entry holding the current user's own id cancels the whole save, even
                        // if the other accounts are valid; a null id is ignored.
                        if (accountId != null && accountId.longValue() == userId) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("不能给自己分配权限", "DevPermission_V2Plugin_1", BOS_DEVPORTAL_PLUGIN));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
            //校验分配权限时必填字段赋值
            if (!checkFieldData()) {
                args.setCancel(true);
                return;
            }
            // 如果打开开发治理的隔离开关,取消校验分配权限
            if (DevportalVerify.isApart()) {
                return;
            }
            // 校验分配权限
            boolean permission = verify.hasPermission();
            if (!permission) {
                getView().showTipNotification(
                        ResManager.loadKDString("没有操作权限，请联系管理员", "DevPermission_V2Plugin_0", BOS_DEVPORTAL_PLUGIN));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The permission rows are written here for the same operation key that beforeDoOperation
        // checks.
        if (SAVE.equals(args.getOperateKey())) {
            save();
        }
    }

    /**
     * success starts true and any failure on either path sets it to false. Writes that did succeed
     * are not undone, so a partial failure leaves some accounts granted and lists the others.
     */
    private void save() {
        boolean success = true;
        DynamicObjectCollection userAccountCollection = (DynamicObjectCollection) getModel().getValue("account");
        List<Long> modifyUserIds = new ArrayList<>(8);
        String userIdAndRowPkMapStr = getPageCache().get(USERIDPKIDMAPKEY);
        // Stays empty when the dialog was not opened with selected rows, so every account then
        // goes to the insert path.
        Map<Object, Object> userIdAndRowPkMap = Collections.emptyMap();
        if (userIdAndRowPkMapStr != null) {
            // JSON deserialization returns a raw Map whose keys are Strings, matching the String
            // userId used for the lookup below.
            userIdAndRowPkMap = SerializationUtils.fromJsonString(userIdAndRowPkMapStr, Map.class);
        }

        MainEntityType bosAppIsolationEntityType = EntityMetadataCache.getDataEntityType(BOS_APP_ISOLATION);
        MulBasedataProp isolationAppProp = (MulBasedataProp) bosAppIsolationEntityType.getProperty("isolationapp");
        MulBasedataProp isolationCloudProp = (MulBasedataProp) bosAppIsolationEntityType.getProperty("isolationcloud");
        BasedataProp accountProp = (BasedataProp) bosAppIsolationEntityType.getProperty("account");

        if (userAccountCollection != null) {
            List<Object> updateDataPks = new ArrayList<>(8);
            List<Object> insertDataRowUserIds = new ArrayList<>(8);
            for (DynamicObject userAccountObj : userAccountCollection) {
                DynamicObject account = (DynamicObject) userAccountObj.get("fbasedataid");
                if (account != null) {
                    String userId = String.valueOf(account.getPkValue());
                    // Every account, whether updated or inserted, is collected so that its cached
                    // permission can be cleared after the writes, whatever their outcome.
                    modifyUserIds.add(Long.parseLong(userId));
                    Object rowPk = userIdAndRowPkMap.get(userId);
                    // Example: with the cache {"7":101} and accounts 7 and 9, row 101 goes to
                    // updateDataPks and user 9 goes to insertDataRowUserIds.
                    if (rowPk != null) {
                        updateDataPks.add(rowPk);
                    } else {
                        insertDataRowUserIds.add(account.getPkValue());
                    }
                }
            }

            // 授权的应用
            DynamicObjectCollection selectedIsolationApp = (DynamicObjectCollection) getModel().getValue(ISOLATIONAPP);
            // Converts the selected multi-basedata entries into plain pk lists, which are reused
            // both for merging into rows and for the service call.
            List<Object> selectedIsolationAppIds = isolationAppProp.getRefBasedataPkValues(selectedIsolationApp);

            // 授权的业务云
            DynamicObjectCollection selectIsolationClouds = (DynamicObjectCollection) getModel().getValue(ISOLATIONCLOUD);
            List<Object> selectIsolationCloudIds = isolationCloudProp.getRefBasedataPkValues(selectIsolationClouds);

            String assignPermMode = (String) getModel().getValue("assignpermmode");

            List<String> errorAccountNames = new ArrayList<>(8);

            // Bundles the selections and the entity type for getUpdateDatas.
            ParamItems paramItems = new ParamItems(selectedIsolationAppIds, selectIsolationCloudIds, bosAppIsolationEntityType);

            // 对于行数据中已经存在的用户应该更新数据
            if (!updateDataPks.isEmpty()) {
                List<DynamicObject> appendDatas = new ArrayList<>(8);
                List<DynamicObject> coverDatas = new ArrayList<>(8);
                // In append mode getUpdateDatas already merges the selected ids into each row; in
                // cover mode it only collects the rows for the branch below.
                getUpdateDatas(paramItems, updateDataPks, appendDatas, coverDatas);

                // Append saves all the updated rows in a single call; if it throws, every row in
                // that batch is reported as failed.
                if (APPEND.equals(assignPermMode)) {
                    try {
                        SaveServiceHelper.save(appendDatas.toArray(new DynamicObject[0]));
                    } catch (Exception e) {
                        log.error("分配权限出现异常，assignPermMode：{}，待更新数据：{}", assignPermMode, updateDataPks, e);
                        success = false;
                        appendErrorAccount(appendDatas, errorAccountNames);
                    }
                } else {
                    // With isolation off, cover rewrites every bos_app_isolation row owned by the
                    // affected accounts, not just the cached rows. The rows are queried by
                    // account, reloaded, and then replace the contents of coverDatas.
                    if (!DevportalVerify.isApart()) {
                        // 覆盖模式，对于需要覆盖的数据进行注入

                        // 参与覆盖的用户
                        Set<Object> accountIds = new HashSet<>(coverDatas.size());
                        for (DynamicObject coverData : coverDatas) {
                            DynamicObject account = coverData.getDynamicObject("account");
                            if (account != null) {
                                accountIds.add(account.getPkValue());
                            }
                        }
                        // 需要覆盖的应用
                        Map<Object, DynamicObject> needCoverApps = BusinessDataServiceHelper.loadFromCache(selectedIsolationAppIds.toArray(), isolationAppProp.getBaseEntityId());
                        // 需要覆盖的云
                        Map<Object, DynamicObject> needCoverClouds = BusinessDataServiceHelper.loadFromCache(selectIsolationCloudIds.toArray(), isolationCloudProp.getBaseEntityId());
                        QFilter qFilter = new QFilter("account", "in", accountIds);
                        // The cached query is used only to collect pks; the rows are then reloaded
                        // through load with the entity type before they are edited.
                        Map<Object, DynamicObject> theAccountDatas = BusinessDataServiceHelper.loadFromCache(BOS_APP_ISOLATION, new QFilter[]{qFilter});
                        if (theAccountDatas != null) {
                            List<Object> coverDataIds = new ArrayList<>(theAccountDatas.size());
                            for (Map.Entry<Object, DynamicObject> entry : theAccountDatas.entrySet()) {
                                coverDataIds.add(entry.getValue().getPkValue());
                            }
                            DynamicObject[] dbDatas = BusinessDataServiceHelper.load(coverDataIds.toArray(), bosAppIsolationEntityType);
                            // If the reload returns nothing, coverDatas keeps the rows from
                            // getUpdateDatas, which are then saved unchanged.
                            if (dbDatas != null && dbDatas.length != 0) {
                                coverDatas.clear();
                                for (DynamicObject dbData : dbDatas) {
                                    coverMulBaseDataForTargetDBData(needCoverApps, isolationAppProp, dbData);
                                    coverMulBaseDataForTargetDBData(needCoverClouds, isolationCloudProp, dbData);
                                    coverDatas.add(dbData);
                                }
                            }
                        }
                    } else {

                        // 需要覆盖的应用
                        Map<Object, DynamicObject> needCoverApps = BusinessDataServiceHelper.loadFromCache(selectedIsolationAppIds.toArray(), isolationAppProp.getBaseEntityId());
                        // 需要覆盖的云
                        Map<Object, DynamicObject> needCoverClouds = BusinessDataServiceHelper.loadFromCache(selectIsolationCloudIds.toArray(), isolationCloudProp.getBaseEntityId());

                        // With isolation on, only the rows cached for the chosen users are
                        // overwritten.
                        for (DynamicObject coverData : coverDatas) {
                            coverMulBaseDataForTargetDBData(needCoverApps, isolationAppProp, coverData);
                            coverMulBaseDataForTargetDBData(needCoverClouds, isolationCloudProp, coverData);
                        }
                    }

                    // The cover save runs in its own new transaction. On failure markRollback
                    // undoes only this batch, and every row in it is listed as failed.
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            SaveServiceHelper.save(coverDatas.toArray(new DynamicObject[0]));
                        } catch (Exception e) {
                            tx.markRollback();
                            log.error("分配权限出现异常，assignPermMode：{}，待更新数据：{}", assignPermMode, updateDataPks, e);
                            success = false;
                            appendErrorAccount(coverDatas, errorAccountNames);
                        }
                    }
                }
            }

            // Users without an existing row are granted through the portal service. "2" maps to
            // COVER, and any other value, including null, maps to APPEND.
            if (!insertDataRowUserIds.isEmpty()) {
                DevPortalServiceResult devPortalServiceResult;
                AssignPermMode assignPermModeEnum = null;
                if (COVER.equals(assignPermMode)) {
                    assignPermModeEnum = AssignPermMode.COVER;
                } else {
                    assignPermModeEnum = AssignPermMode.APPEND;
                }
                devPortalServiceResult = DevPortalServiceHelp.authorizeDevPortalPermission(insertDataRowUserIds,
                        AuthorizeType.authorizeAppAndCloud, assignPermModeEnum, selectedIsolationAppIds, selectIsolationCloudIds);
                if (!devPortalServiceResult.getSuccess()) {
                    success = false;
                    // An ERROR code is expected to carry a list of the failed account ids, which
                    // are loaded as the account entity to get display names. Any other failure
                    // adds the service message itself to the list.
                    if (DevPortalResultCodeEnum.ERROR.getCode().equals(devPortalServiceResult.getCode())) {
                        List<Object> errorAccountIds = (List<Object>) devPortalServiceResult.getData();
                        if (errorAccountIds != null && !errorAccountIds.isEmpty()) {
                            DynamicObject[] insertDataUser = BusinessDataServiceHelper.load(errorAccountIds.toArray(),
                                    accountProp.getDynamicComplexPropertyType());
                            if (insertDataUser != null && insertDataUser.length > 0) {
                                for (DynamicObject dynamicObject : insertDataUser) {
                                    errorAccountNames.add(accountProp.getDisplayValue(dynamicObject));
                                }
                            }
                        }
                    } else {
                        errorAccountNames.add(devPortalServiceResult.getMessage());
                    }
                }
            }

            // Runs after both paths whether they succeeded or not, so the cached permissions of
            // every chosen user are dropped.
            clearUserPermission(modifyUserIds);
            // On success the parent list refreshes and keeps its selection, and the dialog closes;
            // the cast assumes the parent is a list view.
            if (success) {
                getView().getParentView().showSuccessNotification(
                        ResManager.loadKDString("保存成功", "DevPermission_V2Plugin_3", BOS_DEVPORTAL_PLUGIN));
                ((IListView) getView().getParentView()).refreshWithSelected();
                getView().sendFormAction(getView().getParentView());
                getView().close();
            } else {
                // Example: failures for accounts A and B give the message with "A,B" in place of
                // %s.
                String accountStr = String.join(",", errorAccountNames);
                String msg = String.format(
                        ResManager.loadKDString("以下账号分配权限异常：%s", "DevPermission_V2Plugin_5", BOS_DEVPORTAL_PLUGIN),
                        accountStr);
                getView().showMessage(
                        ResManager.loadKDString("分配权限异常", "DevPermission_V2Plugin_6", BOS_DEVPORTAL_PLUGIN), msg,
                        MessageTypes.Default);
            }

        }
    }

    /**
     * Returns without doing anything when the dev_governance_mode parameter is null. Otherwise the
     * value is cast to String and passed with each user id to DevportalCache.clearPermission.
     */
    private void clearUserPermission(List<Long> modifyUserIds) {
        Object devMode = DevportalVerify.getParameter("dev_governance_mode");
        if (devMode == null) {
            return;
        }
        String mode = (String) devMode;
        for (Long userId : modifyUserIds) {
            DevportalCache.clearPermission(userId, mode);
        }
    }


    /**
     * Adds the display name of each row's account to accountNames; rows without an account are
     * skipped, and a null list adds nothing.
     */
    private void appendErrorAccount(List<DynamicObject> datas, List<String> accountNames) {
        if (datas != null) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BOS_APP_ISOLATION);
            BasedataProp accountProp = (BasedataProp) dataEntityType.getProperty("account");
            for (DynamicObject data : datas) {
                DynamicObject account = data.getDynamicObject("account");
                if (account != null) {
                    accountNames.add(accountProp.getDisplayValue(account));
                }
            }
        }
    }

    /**
     * Loads the rows in updateDataPks and sorts them by assignpermmode. In append mode each row
     * gets the selected app and cloud ids merged in and goes to appendDatas; otherwise the row
     * goes unchanged to coverDatas. Both output lists are filled in place.
     */
    private void getUpdateDatas(ParamItems paramItems, List<Object> updateDataPks, List<DynamicObject> appendDatas,
                                List<DynamicObject> coverDatas) {
        DynamicObject[] dbDataArray = BusinessDataServiceHelper.load(updateDataPks.toArray(), paramItems.bosAppIsolationEntityType);
        MulBasedataProp isolationAppProp = (MulBasedataProp) paramItems.bosAppIsolationEntityType.getProperty("isolationapp");
        MulBasedataProp isolationCloudProp = (MulBasedataProp) paramItems.bosAppIsolationEntityType.getProperty("isolationcloud");
        if (dbDataArray != null) {
            for (DynamicObject dbData : dbDataArray) {
                // The mode is read from the model again for each row and is the same value that
                // save read.
                String assignPermMode = (String) getModel().getValue("assignpermmode");
                if (APPEND.equals(assignPermMode)) {
                    appendMulBaseDataForTargetDBData(paramItems.selectedIsolationAppIds, isolationAppProp, dbData);
                    appendMulBaseDataForTargetDBData(paramItems.selectedIsolationCloudIds, isolationCloudProp, dbData);
                    appendDatas.add(dbData);
                } else {
                    coverDatas.add(dbData);
                }
            }
        }
    }

    /**
     * Adds only ids that the row does not already hold, so repeated appends create no duplicates.
     * Example: a row holding apps [A,B] with the selection [B,C] loads only C and ends as [A,B,C];
     * only ids present in the loaded map are added.
     */
    private void appendMulBaseDataForTargetDBData(List<Object> selectedIsolationDataIds, MulBasedataProp mulBasedataProp,
                                                  DynamicObject dbData) {
        DynamicObjectCollection dbMulBaseDataCollection = dbData.getDynamicObjectCollection(mulBasedataProp);
        List<Object> dbMulBaseDataIds = mulBasedataProp.getRefBasedataPkValues(dbMulBaseDataCollection);

        List<Object> needAppendDataIds = new ArrayList<>(8);
        for (Object selectedIsolationDataId : selectedIsolationDataIds) {
            if (!dbMulBaseDataIds.contains(selectedIsolationDataId)) {
                needAppendDataIds.add(selectedIsolationDataId);
            }
        }
        Map<Object, DynamicObject> needAppendDatas = BusinessDataServiceHelper.loadFromCache(needAppendDataIds.toArray(),
                mulBasedataProp.getBaseEntityId());
        if (needAppendDatas != null) {
            for (Map.Entry<Object, DynamicObject> needAppendData : needAppendDatas.entrySet()) {
                // Each new collection entry gets both the base data object and its id.
                DynamicObject appendData = new DynamicObject(mulBasedataProp.getDynamicCollectionItemPropertyType());
                appendData.set("fbasedataid", needAppendData.getValue());
                appendData.set("fbasedataid_id", needAppendData.getKey());
                dbMulBaseDataCollection.add(appendData);
            }
        }
    }

    /**
     * Clears the row's collection first, so afterwards it holds exactly the entries of
     * needCoverDatas, and a null map leaves it empty. Example: a row holding [A,B] with the cover
     * map {C} ends as [C].
     */
    private void coverMulBaseDataForTargetDBData(Map<Object, DynamicObject> needCoverDatas, MulBasedataProp mulBasedataProp,
                                                  DynamicObject dbData) {
        DynamicObjectCollection mulBasedataCollection = dbData.getDynamicObjectCollection(mulBasedataProp);
        // 清除原始数据，覆盖
        mulBasedataCollection.clear();
        if (needCoverDatas != null) {
            for (Map.Entry<Object, DynamicObject> coverData : needCoverDatas.entrySet()) {
                DynamicObject data = new DynamicObject(mulBasedataProp.getDynamicCollectionItemPropertyType());
                data.set("fbasedataid", coverData.getValue());
                data.set("fbasedataid_id", coverData.getKey());
                mulBasedataCollection.add(data);
            }
        }
    }

    /**
     * 分配权限校验两个字段必须填一个
     *
     * @return 至少填写一项时为 true
     */
    private boolean checkFieldData() {
        DynamicObjectCollection isolationApp = (DynamicObjectCollection) getModel().getValue(ISOLATIONAPP);
        DynamicObjectCollection isolationCloud = (DynamicObjectCollection) getModel().getValue(ISOLATIONCLOUD);
        // Passes when at least one of the two pickers has an entry; when both are null or empty it
        // shows the tip and the caller cancels the save.
        if ((isolationApp != null && !isolationApp.isEmpty()) || (isolationCloud != null && !isolationCloud.isEmpty())) {
            return true;
        } else {
            getView().showTipNotification(ResManager.loadKDString("“授权业务云”和“授权应用”至少填写一项", "DevPermission_V2Plugin_4", BOS_DEVPORTAL_PLUGIN));
            return false;
        }
    }

    /**
     * Carries the selected app ids, the cloud ids and the isolation entity type into
     * getUpdateDatas; the fields are package-private and set only by the constructor.
     */
    static class ParamItems {
        List<Object> selectedIsolationAppIds;
        List<Object> selectedIsolationCloudIds;
        MainEntityType bosAppIsolationEntityType;

        public ParamItems(List<Object> selectedIsolationAppIds, List<Object> selectedIsolationCloudIds, MainEntityType bosAppIsolationEntityType) {

            this.selectedIsolationAppIds = selectedIsolationAppIds;
            this.selectedIsolationCloudIds = selectedIsolationCloudIds;
            this.bosAppIsolationEntityType = bosAppIsolationEntityType;
        }
    }

}
