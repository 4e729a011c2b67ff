package kd.bos.devportal.common.util;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.Constant;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Shared helpers of the developer portal's plug-ins. Only the members the plug-ins call.
 */
public class AppUtils {

    /**
     * Writes one operation-log row (entity bos_log_operation): the business object, operation key,
     * form and flag as given, the operation's name and description in the current language (the
     * description formatted with args when there are any), the current user and the time.
     */
    public static void addOpLog(String bizObjId, String opKey, String formId, String flag,
            MultiLangEnumBridge opName,
            MultiLangEnumBridge opDescription, String... args) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("bizobjid", bizObjId);
        log.set("opkey", opKey);
        log.set("formid", formId);
        log.set("flag", flag);
        log.set("opname", opName == null ? null : opName.loadKDString());
        String desc = opDescription == null ? null : opDescription.loadKDString();
        log.set("opdescription", desc != null && args != null && args.length > 0 ? String.format(desc, (Object[]) args) : desc);
        log.set("userid", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * The cloud tree of the app tree list: root "rootNode" with one child per cloud (all clouds when
     * cloudIds is null); see SubSysTreeBuilder.
     */
    public static TreeNode getCloudSubsysTree(String[] cloudIds, String industryId) {
        return new SubSysTreeBuilder(cloudIds == null ? null : Arrays.asList(cloudIds), null, industryId).build();
    }

    /**
     * A file path the code is about to open, refused when it climbs out of its folder through a
     * ".." segment.
     */
    public static String checkFilePath(String path) {
        if (path != null) {
            for (String seg : path.replace('\\', '/').split("/")) {
                if ("..".equals(seg)) {
                    throw new IllegalArgumentException("illegal file path: " + path);
                }
            }
        }
        return path;
    }

    /** The current developer: the ISV id of the tenant. */
    public static String getDeveloperInfo() {
        return ISVService.getISVInfo().getId();
    }

    /** The number of an extension of an app: the app's number with the current developer's prefix. */
    public static String autoExtendedNumber(String parentNumber) {
        return DevportalUtil.autoIsvNumber(parentNumber);
    }

    /**
     * A number no app holds yet: the number itself, else the number with the suffix, then with the
     * suffix and 2, 3, ... ("gl_ext", "gl_ext2").
     */
    public static String autoAppNumber(String bizCloudId, String number, String suffix) {
        if (!appNumberTaken(number)) {
            return number;
        }
        String candidate = number + suffix;
        for (int i = 2; appNumberTaken(candidate); i++) {
            candidate = number + suffix + i;
        }
        return candidate;
    }

    private static boolean appNumberTaken(String number) {
        return QueryServiceHelper.exists("bos_devportal_bizapp",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /** Whether the app belongs to the current developer (its ISV is the current one). */
    public static boolean checkResourceBelongsToCurDeveloper(String bizAppId) {
        if (StringUtils.isBlank(bizAppId)) {
            return false;
        }
        DynamicObject app = isvRow("bos_devportal_bizapp", bizAppId);
        return app != null && DevportalUtil.checkIsvPermission(app.getString("isv"));
    }

    /** Whether the current user holds the permission item on the page (form) given. */
    public static boolean checkPagePermission(String pageNumber, String permissionItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                0L, "83bfebc800003dac", pageNumber, permissionItemId) == 1;
    }

    /** Whether the business cloud belongs to the current developer (its ISV is the current one). */
    public static boolean checkCloudResourceBelongsToCurDeveloper(String bizCloudId) {
        if (StringUtils.isBlank(bizCloudId)) {
            return false;
        }
        DynamicObject cloud = isvRow("bos_devportal_bizcloud", bizCloudId);
        return cloud != null && DevportalUtil.checkIsvPermission(cloud.getString("isv"));
    }

    /** The ISV of an app; null for no such app. */
    public static String getIsvByAppId(String bizAppId) {
        DynamicObject app = isvRow("bos_devportal_bizapp", bizAppId);
        return app == null ? null : app.getString("isv");
    }

    /** The ISV row of an app or cloud by its id; null for no such row. */
    private static DynamicObject isvRow(String entity, String id) {
        return QueryServiceHelper.queryOne(entity, "isv", new QFilter[]{new QFilter("id", "=", id)});
    }

    /** The session attribute under which a remembered SVN login ({username, password}) of a repository path is kept. */
    public static String getSessionKey(String svnPath, String uuid) {
        return "svnlogin_" + uuid + "_" + svnPath;
    }

    /** The SVN path set for the app in its SVN management (its svnmanage record of type svn); null when none is set. */
    public static String getSVNPathByAppId(String appId) {
        DynamicObject setting = QueryServiceHelper.queryOne("svnmanage", "svnpath",
                new QFilter[]{new QFilter("bizappid", "=", appId),
                        new QFilter("managetype", "=", "svn")});
        return setting == null ? null : setting.getString("svnpath");
    }

    /** Deletes a file, or a folder with everything in it; true when it is gone. */
    public static boolean deleteKd(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteKd(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /** Writes one operation-log row of the business object: the operation's name and description as given. */
    public static void addLog(String id, String opName, String opDescription) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("bizobjid", id);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("flag", "1");
        log.set("userid", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** Whether an ISV is one of the platform vendor's own ISVs. */
    public static boolean isKingdeeIsv(String isv) {
        return Constant.ISV_KINGDEE.equals(isv) || Constant.ISV_KDXK.equals(isv);
    }
}
