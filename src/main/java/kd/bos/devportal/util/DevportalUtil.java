package kd.bos.devportal.util;

/**
 * Shared helpers of the developer portal's plug-ins. Only the members the plug-ins call.
 */
public class DevportalUtil {

    /** The message shown to a developer who lacks the permission for an action. */
    public static String getNoPermissionTip() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4", "bos-devportal-plugin");
    }

    /** Exports a stored script: its code as <script number>.ts, handed to the browser to download. */
    public static void exportScriptCallBack(String scriptId, kd.bos.form.IFormView view) {
        kd.bos.dataentity.entity.DynamicObject script = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
        String code = script.getString("txt_scriptcontext");
        byte[] bytes = (code == null ? "" : code).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        try {
            String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(script.getString("txt_scriptnumber") + ".ts", new java.io.ByteArrayInputStream(bytes), 5000);
            view.openUrl(url);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** How many rows of the entity have the field equal to the app id (e.g. the apps extending it), as text. */
    public static String getSysExtendedCount(String appId, String entity, String field) {
        return String.valueOf(kd.bos.servicehelper.QueryServiceHelper.query(entity, "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter(field, "=", appId)}).size());
    }

    /** The clouds as the app page lists them: {id, number, name}, in cloud order. */
    public static com.alibaba.fastjson.JSONArray getCloudsInfo(kd.bos.form.IFormView view) {
        return items("bos_devportal_bizcloud", "id,number,name", null);
    }

    /** The apps of a cloud as the app page lists them: {id, number, name, description}, in app order. */
    public static com.alibaba.fastjson.JSONArray getAppsInfoByCloudId(String cloudId, kd.bos.form.IFormView view) {
        return items("bos_devportal_bizapp", "id,number,name,description",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("bizcloud", "=", cloudId)});
    }

    /** The cloud's name in the current language; null for an unknown cloud. */
    public static String getBizCloudNameById(String cloudId) {
        kd.bos.dataentity.entity.DynamicObject cloud = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", cloudId)});
        return cloud == null ? null : cloud.getString("name");
    }

    private static com.alibaba.fastjson.JSONArray items(String entity, String fields, kd.bos.orm.query.QFilter[] filters) {
        com.alibaba.fastjson.JSONArray items = new com.alibaba.fastjson.JSONArray();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entity, fields, filters, "sequence,number")) {
            com.alibaba.fastjson.JSONObject item = new com.alibaba.fastjson.JSONObject(new java.util.LinkedHashMap<>());
            for (String f : fields.split(",")) {
                item.put(f, row.get(f));
            }
            items.add(item);
        }
        return items;
    }
}
