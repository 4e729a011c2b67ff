package kd.bos.devportal.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.business.hosting.ResultMessage;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.extplugin.IDevPortalUtilExtPlugin;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.devportal.AppElement;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Shared helpers of the developer portal's plug-ins. Only the members the plug-ins call.
 */
public class DevportalUtil {

    /** The message shown to a developer who lacks the permission for an action. */
    public static String getNoPermissionTip() {
        return ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4", "bos-devportal-plugin");
    }

    /** Exports a stored script: its code as <script number>.ts, handed to the browser to download. */
    public static void exportScriptCallBack(String scriptId, IFormView view) {
        DynamicObject script = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
        String code = script.getString("txt_scriptcontext");
        byte[] bytes = (code == null ? "" : code).getBytes(StandardCharsets.UTF_8);
        try {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(script.getString("txt_scriptnumber") + ".ts", new ByteArrayInputStream(bytes), 5000);
            view.openUrl(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** How many rows of the entity have the field equal to the app id (e.g. the apps extending it), as text. */
    public static String getSysExtendedCount(String appId, String entity, String field) {
        return String.valueOf(QueryServiceHelper.query(entity, "id",
                new QFilter[]{new QFilter(field, "=", appId)}).size());
    }

    /** The clouds as the app page lists them: {id, number, name}, in cloud order. */
    public static JSONArray getCloudsInfo(IFormView view) {
        return items("bos_devportal_bizcloud", "id,number,name", null);
    }

    /** The apps of a cloud as the app page lists them: {id, number, name, description}, in app order. */
    public static JSONArray getAppsInfoByCloudId(String cloudId, IFormView view) {
        return items("bos_devportal_bizapp", "id,number,name,description",
                new QFilter[]{new QFilter("bizcloud", "=", cloudId)});
    }

    /** The cloud's name in the current language; null for an unknown cloud. */
    public static String getBizCloudNameById(String cloudId) {
        DynamicObject cloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name",
                new QFilter[]{new QFilter("id", "=", cloudId)});
        return cloud == null ? null : cloud.getString("name");
    }

    private static JSONArray items(String entity, String fields, QFilter[] filters) {
        JSONArray items = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, filters, "sequence,number")) {
            JSONObject item = new JSONObject(new LinkedHashMap<>());
            for (String f : fields.split(",")) {
                item.put(f, row.get(f));
            }
            items.add(item);
        }
        return items;
    }

    // ---- the cloud, app and group editors

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BIZAPP = "bos_devportal_bizapp";

    /** The largest sequence among the apps of a cloud; 0 when it has none. */
    public static int getMaxSeq(String bizCloudId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(BIZAPP, "sequence",
                new QFilter[]{new QFilter("bizcloud", "=", bizCloudId)}, "sequence desc", 1);
        return rows.isEmpty() ? 0 : rows.get(0).getInt("sequence");
    }

    /** The largest sequence among an app's function groups: the top-level ones (true) or the others (false); 0 when none. */
    public static int getMaxUnitSeq(String bizAppId, boolean topLevel) {
        AppMetadata meta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        int max = 0;
        if (meta != null) {
            for (AppFunctionPacketElement p : meta.getAppFunctionPackets()) {
                if (StringUtils.isBlank(p.getParentId()) == topLevel) {
                    max = Math.max(max, p.getSeq());
                }
            }
        }
        return max;
    }

    /** Whether the current account's ISV is one of the platform vendor's own ISVs. */
    public static boolean acctIsvIsKingdee() {
        return ISVService.hasKingdeeRule(ISVService.getISVInfo().getId());
    }

    /** Whether an app type is an extension ("2"); "0" is a standalone app. */
    public static boolean isExtendApp(String type) {
        return "2".equals(type);
    }

    /** Whether the current developer may change a record owned by the ISV given (it is the current ISV). */
    public static boolean checkIsvPermission(String isv) {
        String current = ISVService.getISVInfo().getId();
        return StringUtils.isNotBlank(isv) && isv.equalsIgnoreCase(current);
    }

    /** The number with the ISV's prefix, through the numbering extension point. */
    public static String autoIsvNumber(String number, String isv) {
        IDevPortalUtilExtPlugin plugin = new DefaultDevPortalUtilExtPlugin();
        return plugin.autoISVNumber(number, isv);
    }

    /** The number with the current developer's prefix. */
    public static String autoIsvNumber(String number) {
        return autoIsvNumber(number, ISVService.getISVInfo().getId());
    }

    /** The database instances apps may live in (entity bos_dbinstance): [{number, name}], by number. */
    public static JSONArray getDbInstanceList() {
        JSONArray list = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("bos_dbinstance", "number,name", null, "number")) {
            JSONObject item = new JSONObject();
            item.put("number", row.getString("number"));
            item.put("name", row.getString("name"));
            list.add(item);
        }
        return list;
    }

    /** The database instance of a route (number compared without case): {number, name}, empty when none. */
    public static JSONObject getDbInstanceInfo(String dbRoute) {
        if (dbRoute != null) {
            for (Object o : getDbInstanceList()) {
                JSONObject item = (JSONObject) o;
                if (dbRoute.equalsIgnoreCase(item.getString("number"))) {
                    return item;
                }
            }
        }
        return new JSONObject();
    }

    /** The db routes an app of the cloud may take: the database instances, and the cloud's own route for the vendor's ISVs. */
    public static List<ComboItem> getDBRouteComboItems(String cloudNumber) {
        List<ComboItem> items = new ArrayList<>();
        if (StringUtils.isNotBlank(cloudNumber) && acctIsvIsKingdee()) {
            String route = cloudNumber.toLowerCase();
            items.add(new ComboItem(new LocaleString(route), route));
        }
        for (Object o : getDbInstanceList()) {
            String number = ((JSONObject) o).getString("number");
            if (items.stream().noneMatch(i -> i.getValue().equals(number))) {
                items.add(new ComboItem(new LocaleString(number), number));
            }
        }
        return items;
    }

    /** The organization functions an app may be limited to (entity bos_org_biz), by number. */
    public static List<ComboItem> getOrgFuncComboItems() {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz", "number,name", null, "number")) {
            items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("number")));
        }
        return items;
    }

    /** An app's metadata version: the stored one, else the base version "1.5.0". */
    public static String getAppVerion(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne(BIZAPP, "version",
                new QFilter[]{new QFilter("number", "=", appNumber)});
        String version = app == null ? null : app.getString("version");
        return StringUtils.isBlank(version) ? "1.5.0" : version;
    }

    private static Map<String, Object> result(String message) {
        Map<String, Object> result = new HashMap<>();
        if (message != null) {
            result.put(ResultMessage.RESULT.toString(), message);
        }
        return result;
    }

    /** Checks an app's number before saving: present and held by no other app. The message is under RESULT. */
    public static Map<String, Object> checkNumberDup(DynamicObject app, OperationStatus status) {
        String number = app.getString("number");
        if (StringUtils.isBlank(number)) {
            return result(ResManager.loadKDString("请填写应用编码。", "DevportalUtil_11", BOS_DEVPORTAL_PLUGIN));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "=", number));
        Object id = app.getPkValue();
        if (OperationStatus.EDIT.equals(status) && id != null) {
            filters.add(new QFilter("id", "!=", id));
        }
        if (QueryServiceHelper.exists(BIZAPP, filters.toArray(new QFilter[0]))) {
            return result(String.format(ResManager.loadKDString("应用编码“%s”已存在，请修改。", "DevportalUtil_1",
                    BOS_DEVPORTAL_PLUGIN), number));
        }
        return result(null);
    }

    /**
     * Saves the app on the page: its metadata (name, cloud, lineage, home page) and its row with
     * every field of the app entity. A new app gets its id here. False, with the error shown, when
     * the save fails.
     */
    public static boolean saveAppInfo(IDataModel model, IFormView view) {
        DynamicObject data = model.getDataEntity();
        try {
            String id = data.getString("id");
            if (StringUtils.isBlank(id)) {
                id = DB.genStringId("t_meta_bizapp");
                data.set("id", id);
            }
            AppMetadata meta = AppMetaServiceHelper.loadAppMetadataById(id, false);
            if (meta == null) {
                meta = new AppMetadata();
                meta.setId(id);
            }
            meta.setNumber(data.getString("number"));
            meta.setName(LocaleString.fromMap(data.getLocaleString("name")));
            Object cloudId = data.get("bizcloud_id");
            meta.setBizCloudID(cloudId == null ? null : cloudId.toString());
            meta.setDevType(data.getString("type"));
            meta.setIsv(data.getString("isv"));
            meta.setParentId(data.getString("parentid"));
            meta.setMasterId(data.getString("masterid"));
            meta.setInheritPath(data.getString("inheritpath"));
            AppElement element = meta.getAppElement();
            element.setSimpleNumber(data.getString("simplenumber"));
            element.setDescription(LocaleString.fromMap(data.getLocaleString("description")));
            element.setDeployStatus(data.getString("deploystatus"));
            element.setVisible(data.getBoolean("visible") ? "1" : "0");
            element.setMainFormID(data.getString("mainformid"));
            element.setOpenType(data.getString("openttype"));
            element.setHomeURL(data.getString("homeurl"));
            AppMetaServiceHelper.save(meta);
            DynamicObject row = BusinessDataServiceHelper.loadSingle(id, BIZAPP);
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                if (!"id".equals(p.getName()) && data.getDataEntityType().getProperties().containsKey(p.getName())) {
                    row.set(p.getName(), data.get(p.getName()));
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{row});
            return true;
        } catch (RuntimeException e) {
            view.showErrorNotification(e.getMessage());
            return false;
        }
    }

    /** The id of the standard app home page, the template every app's home page inherits from. */
    private static final String APP_HOME_TEMPLATE = "ccd20bac000001ac";

    /**
     * Creates a new app's home page: a function group "home" of the app and in it the form
     * "<app number>_home" inheriting from the standard app home page; the form's id goes to the
     * page's mainformid. The message of a failure is under RESULT.
     */
    public static JSONObject saveMetaOfPage(IFormView view, DynamicObject app,
            FormShowParameter showParameter) {
        JSONObject answer = new JSONObject();
        String appId = app.getString("id");
        AppMetadata meta = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        if (meta == null) {
            answer.put(ResultMessage.RESULT.toString(),
                    ResManager.loadKDString("应用不存在，请先保存应用。", "DevportalUtil_2", BOS_DEVPORTAL_PLUGIN));
            return answer;
        }
        String formNumber = meta.getNumber().toLowerCase() + "_home";
        if (QueryServiceHelper.exists("bos_formmeta",
                new QFilter[]{new QFilter("number", "=", formNumber)})) {
            answer.put(ResultMessage.RESULT.toString(), String.format(
                    ResManager.loadKDString("首页表单编码“%s”已存在。", "DevportalUtil_3", BOS_DEVPORTAL_PLUGIN), formNumber));
            return answer;
        }
        AppFunctionPacketElement group = AppMetaServiceHelper.getFunctionPacketByNumber("home",
                appId, false);
        if (group == null) {
            group = AppMetaServiceHelper.CreateBlankAppFunctionPacketElement();
            group.setId(Uuid16.create().toString());
            group.setNumber("home");
            group.setName(new LocaleString(
                    ResManager.loadKDString("首页", "DevportalUtil_12", BOS_DEVPORTAL_PLUGIN)));
            group.setSeq((short) (getMaxUnitSeq(appId, true) + 1));
            group.setLeaf("true");
            group.setParentId(" ");
            meta.getAppFunctionPackets().add(group);
            AppMetaServiceHelper.save(meta);
        }
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        String formId = DB.genStringId("t_meta_formdesign");
        LocaleString appName = meta.getName() == null ? new LocaleString() : meta.getName();
        LocaleString formName = new LocaleString();
        appName.forEach((lang, name) -> formName.put(lang, name + ResManager.loadKDString("首页", "DevportalUtil_12",
                BOS_DEVPORTAL_PLUGIN)));
        form.set("id", formId);
        form.set("number", formNumber);
        form.set("name", formName);
        form.set("bizappid", appId);
        form.set("modeltype", "BaseFormModel");
        form.set("isv", meta.getIsv());
        form.set("masterid", formId);
        form.set("parentid", APP_HOME_TEMPLATE);
        form.set("inheritpath", APP_HOME_TEMPLATE);
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
        rel.set("bizapp", appId);
        rel.set("bizunit", group.getId());
        rel.set("form", formId);
        SaveServiceHelper.save(new DynamicObject[]{form, rel});
        view.getModel().beginInit();
        view.getModel().setValue("mainformid", formId);
        view.getModel().setValue("mainformname", formName.getLocaleValue());
        view.getModel().endInit();
        answer.put("formid", formId);
        return answer;
    }

    /**
     * Makes the page's main form the app's home page (with the page's open type). The message of a
     * failure is under RESULT.
     */
    public static JSONObject configAppHome(IFormView view, DynamicObject app,
            FormShowParameter showParameter) {
        JSONObject answer = new JSONObject();
        String formId = app.getString("mainformid");
        AppMetadata meta = AppMetaServiceHelper.loadAppMetadataById(app.getString("id"), false);
        if (meta == null || StringUtils.isBlank(formId)
                || !QueryServiceHelper.exists("bos_formmeta", formId)) {
            answer.put(ResultMessage.RESULT.toString(),
                    ResManager.loadKDString("应用首页不存在，请重新配置。", "DevportalUtil_5", BOS_DEVPORTAL_PLUGIN));
            return answer;
        }
        meta.getAppElement().setMainFormID(formId);
        meta.getAppElement().setOpenType(app.getString("openttype"));
        meta.getAppElement().setHomeURL(null);
        AppMetaServiceHelper.save(meta);
        answer.put("formid", formId);
        return answer;
    }

    /**
     * The ids a menu of the app may name as its parent to stand at the top level: the app's own id,
     * then the ids of the apps it extends (its inheritpath, nearest last as stored).
     */
    public static JSONArray getBizAppIds(String bizAppId) {
        JSONArray ids = new JSONArray();
        if (StringUtils.isBlank(bizAppId)) {
            return ids;
        }
        ids.add(bizAppId);
        DynamicObject app = QueryServiceHelper.queryOne(BIZAPP, "inheritpath",
                new QFilter[]{new QFilter("id", "=", bizAppId)});
        String path = app == null ? null : app.getString("inheritpath");
        if (path != null) {
            for (String id : path.split(",")) {
                if (!id.trim().isEmpty() && !ids.contains(id.trim())) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    // ---- the app list (BizAppListPlugin)

    /** The cloud the app list opens on: the first cloud listed, "" when there is none. */
    public static String getDefalutCloudId(JSONArray clouds) {
        return clouds == null || clouds.isEmpty() ? "" : clouds.getJSONObject(0).getString("id");
    }

    /**
     * Whether the user opens the page for the first time (the page then shows its guide); the first
     * opening is remembered, so the next one is not a first.
     */
    public static Boolean isFirstLogin(Long userId, String formId) {
        String sql = "select fuserid from t_devp_firstlogin where fuserid = ? and fformid = ?";
        boolean seen = DB.query(DBRoute.meta, sql, new Object[]{userId, formId}, rs -> rs.next());
        if (seen) {
            return Boolean.FALSE;
        }
        DB.execute(DBRoute.meta, "insert into t_devp_firstlogin (fuserid, fformid) values (?, ?)", new Object[]{userId, formId});
        return Boolean.TRUE;
    }

    /** Whether developer permissions are checked (the development platform's parameter dev_permission). */
    public static boolean isVerifyPermission() {
        return Boolean.TRUE.equals(DevportalVerify.getParameter("dev_permission"));
    }

    /**
     * The filters of an app list with, when developer permissions are checked, the condition that the
     * current user holds the app or its cloud.
     */
    public static QFilter[] getPermissionListFilter(QFilter[] filters) {
        if (!isVerifyPermission()) {
            return filters;
        }
        long userId = RequestContext.get().getCurrUserId();
        QFilter held = new QFilter("id", "in", DevportalVerify.getAppByUser(userId))
                .or(new QFilter("bizcloud", "in", DevportalVerify.getCloudByUser(userId)));
        QFilter[] all = Arrays.copyOf(filters == null ? new QFilter[0] : filters,
                filters == null ? 1 : filters.length + 1);
        all[all.length - 1] = held;
        return all;
    }

    /** Whether the apps' code is managed with Git (the development platform's parameter codemanagetype "git"), else with SVN. */
    public static boolean isGitManageType() {
        return "git".equals(DevportalVerify.getParameter("codemanagetype"));
    }

    /** How many rows of the entity made by the current developer have the field equal to the app id (its extensions), as text. */
    public static String getParallelExtCountByIsv(String bizAppId, String entity, String field) {
        return String.valueOf(QueryServiceHelper.query(entity, "id", new QFilter[]{
                new QFilter(field, "=", bizAppId),
                new QFilter("isv", "=", ISVService.getISVInfo().getId())}).size());
    }

    /** The user who made the app; null when unknown. */
    public static Long getUserByAppId(String bizAppId) {
        return creator("bos_devportal_bizapp", bizAppId);
    }

    /** The user who made the business cloud; null when unknown. */
    public static Long getUserByCloudId(String bizCloudId) {
        return creator("bos_devportal_bizcloud", bizCloudId);
    }

    private static Long creator(String entity, String id) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "creator",
                new QFilter[]{new QFilter("id", "=", id)});
        Object user = row == null ? null : row.get("creator");
        return user == null ? null : Long.valueOf(user.toString());
    }

    /**
     * Asks before an app is deleted: an app of another developer is refused; otherwise the delete
     * dialog opens, and its close (JSON text with a non-blank "delapp" to go ahead) reaches the
     * plug-in's "deleteAllAPPCallBack".
     */
    public static void deleteAppConfirm(String bizAppId, String bizAppNumber, String bizAppName, String jSessionId,
            IFormView view, AbstractFormPlugin plugin) {
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            view.showTipNotification(getNoPermissionTip());
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_deleteapp");
        parameter.setCaption(String.format(ResManager.loadKDString("删除应用“%s”", "DevportalUtil_6",
                "bos-devportal-plugin"), bizAppName));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("bizappnumber", bizAppNumber);
        parameter.setCustomParam("bizappname", bizAppName);
        parameter.setCustomParam("svnmsg", jSessionId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "deleteAllAPPCallBack"));
        view.showForm(parameter);
    }

    /** Deletes an app with its pages (and their group places), scripts, favourites and metadata (groups, menus). */
    public static void deleteAppSource(String bizAppId, String bizAppNum, String pageId, String index, String bizcloudid,
            IFormView view) {
        QFilter[] ofApp = {new QFilter("bizappid", "=", bizAppId)};
        DeleteServiceHelper.delete("bos_formmeta", ofApp);
        DeleteServiceHelper.delete("ide_pluginscript", ofApp);
        QFilter[] refApp = {new QFilter("bizapp", "=", bizAppId)};
        DeleteServiceHelper.delete("bos_devportal_unitrelform", refApp);
        DeleteServiceHelper.delete("bos_devportal_shortcut", refApp);
        AppMetaServiceHelper.delete(bizAppId);
        AppUtils.addOpLog("bos_devportal_bizapp", "delete", "bos_devportal_bizapp", "1",
                new MultiLangEnumBridge("删除", "DevportalUtil_7", "bos-devportal-plugin"),
                new MultiLangEnumBridge("删除业务应用%s", "DevportalUtil_8", "bos-devportal-plugin"), bizAppNum);
    }

    /**
     * Opens an app's development tab (the page list, or the extension manager of an extension app) with
     * the page id given; on the portal frame (the page's parent) when onPortal is true and there is one.
     */
    public static void OpenAppTab(String appPageID, String bizAppId, String bizAppName, String bizFormNumber, String bizCloudId,
            IFormView view, Boolean onPortal) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(bizFormNumber.toLowerCase(Locale.ROOT));
        parameter.setPageId(appPageID);
        parameter.setCaption(bizAppName);
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        parameter.getOpenStyle().setTargetKey("tabap");
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("bizcloudid", bizCloudId);
        IFormView portal = Boolean.TRUE.equals(onPortal) && view.getParentView() != null ? view.getParentView() : view;
        portal.showForm(parameter);
        if (portal != view) {
            view.sendFormAction(portal);
        }
    }

    /** Opens the designer of a page (a bos_formmeta row), coming from the page given. */
    public static void gotoPageDesinger(IFormView view, String bizPageId, String fromFormId) {
        DynamicObject page = QueryServiceHelper.queryOne("bos_formmeta", "number,bizappid",
                new QFilter[]{new QFilter("id", "=", bizPageId)});
        if (page == null) {
            view.showTipNotification(ResManager.loadKDString("页面不存在。", "DevportalUtil_9", "bos-devportal-plugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_formdesigner");
        parameter.setCaption(page.getString("number"));
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setCustomParam("id", bizPageId);
        parameter.setCustomParam("number", page.getString("number"));
        parameter.setCustomParam("bizappid", page.getString("bizappid"));
        parameter.setCustomParam("from", fromFormId);
        view.showForm(parameter);
    }

    // ---- new pages (the page wizard, layout and extension pages, page import)

    /** Creates a blank or print page, or one from a template (parentId), in the group of the app; see PageBuilder. */
    public static Map<String, Object> buildNewPage(Map<String, Object> map, String bizAppId, String bizUnitId,
            IFormView view, boolean isPrintTemplate) {
        return PageBuilder.buildNewPage(map, bizAppId, bizUnitId, view, isPrintTemplate);
    }

    /** Copies a mobile template page as a new page of the app in the group; see PageBuilder. */
    public static Map<String, Object> copyMobleForm(String templateFormId, String bizAppId, String bizUnitId, String number,
            LocaleString formName) {
        return PageBuilder.copyMobleForm(templateFormId, bizAppId, bizUnitId, number, formName);
    }

    private static boolean formNumberTaken(String number) {
        return QueryServiceHelper.exists("bos_formmeta",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * A page number no form holds yet: the number ending with the suffix (added when missing), else
     * the suffix followed by 2, 3, ... ("dev_bill_layout", "dev_bill_layout2").
     */
    public static String autoFormNumber(String number, String suffix) {
        String base = number == null ? "" : number;
        if (StringUtils.isNotBlank(suffix) && !base.endsWith(suffix)) {
            base = base + suffix;
        }
        String candidate = base;
        for (int i = 2; formNumberTaken(candidate); i++) {
            candidate = base + i;
        }
        return candidate;
    }

    /** A page name no form carries yet in the current language: the name, else the name followed by 2, 3, ... */
    public static String autoFormName(String name) {
        String candidate = name;
        for (int i = 2; formNameTaken(candidate); i++) {
            candidate = name + i;
        }
        return candidate;
    }

    private static boolean formNameTaken(String name) {
        return QueryServiceHelper.exists("bos_formmeta",
                new QFilter[]{new QFilter("name", "=", name)});
    }

    /**
     * Before a page is imported: null when every page of its inherit path (form ids, each after a
     * "/" or ","), the pages it inherits from or extends, exists here; else the message naming the
     * first that does not.
     */
    public static String checkPageIsExist(String inheritPath, String pageNumber) {
        if (StringUtils.isBlank(inheritPath)) {
            return null;
        }
        for (String id : inheritPath.split("[/,]")) {
            String parentId = id.trim();
            if (!parentId.isEmpty() && !QueryServiceHelper.exists("bos_formmeta", parentId)) {
                return String.format(ResManager.loadKDString("页面“%1$s”继承或扩展的页面（%2$s）在当前环境中不存在，请先导入该页面。",
                        "DevportalUtil_10", BOS_DEVPORTAL_PLUGIN), pageNumber, parentId);
            }
        }
        return null;
    }

    /** The apps of a business cloud: [{id, number, name}], in app order; empty for none. */
    public static JSONArray getAppsInCloud(String bizCloudId) {
        if (StringUtils.isBlank(bizCloudId)) {
            return new JSONArray();
        }
        return items(BIZAPP, "id,number,name", new QFilter[]{new QFilter("bizcloud", "=", bizCloudId)});
    }
}
