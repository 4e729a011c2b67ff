package kd.bos.devportal.common.util;

/**
 * Shared helpers of the developer portal's plug-ins. Only the members the plug-ins call.
 */
public class AppUtils {

    /**
     * The cloud tree of the app tree list: root "rootNode" with one child per cloud (all clouds when
     * cloudIds is null); see SubSysTreeBuilder.
     */
    public static kd.bos.entity.tree.TreeNode getCloudSubsysTree(String[] cloudIds, String industryId) {
        return new SubSysTreeBuilder(cloudIds == null ? null : java.util.Arrays.asList(cloudIds), null, industryId).build();
    }

    /**
     * Writes one operation-log row (entity bos_log_operation): the business object, operation key,
     * form and flag as given, the operation's name and description in the current language (the
     * description formatted with args when there are any), the current user and the time.
     */
    public static void addOpLog(String bizObjId, String opKey, String formId, String flag,
            kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge opName,
            kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge opDescription, String... args) {
        kd.bos.dataentity.entity.DynamicObject log = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("bizobjid", bizObjId);
        log.set("opkey", opKey);
        log.set("formid", formId);
        log.set("flag", flag);
        log.set("opname", opName == null ? null : opName.loadKDString());
        String desc = opDescription == null ? null : opDescription.loadKDString();
        log.set("opdescription", desc != null && args != null && args.length > 0 ? String.format(desc, (Object[]) args) : desc);
        log.set("userid", kd.bos.context.RequestContext.get().getCurrUserId());
        log.set("optime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{log});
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
}
