/*
 * Stands in for the host platform: app parameters, rows of t_bas_appparam (fappid, forgid, fviewtype,
 * fkey, fvalue) in the one database.
 */
package kd.bos.servicehelper.parameter;

import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.stub.Database;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    private static String viewType(AppParam param) {
        return param.getViewType() == null ? "" : param.getViewType();
    }

    public static ParamOperationResult saveAppParameter(AppParam param, Map<String, Object> params) {
        if (param == null || param.getAppId() == null) {
            return new ParamOperationResult(false, "appId is empty");
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Database.execute("delete from t_bas_appparam where fappid = ? and forgid = ? and fviewtype = ? and fkey = ?",
                    param.getAppId(), param.getOrgId(), viewType(param), e.getKey());
            Database.execute("insert into t_bas_appparam (fappid, forgid, fviewtype, fkey, fvalue) values (?,?,?,?,?)",
                    param.getAppId(), param.getOrgId(), viewType(param), e.getKey(), e.getValue() == null ? null : e.getValue().toString());
        }
        return new ParamOperationResult(true, null);
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        List<Map<String, Object>> rows = Database.rows(
                "select fvalue from t_bas_appparam where fappid = ? and forgid = ? and fviewtype = ? and fkey = ?",
                param.getAppId(), param.getOrgId(), viewType(param), key);
        return rows.isEmpty() ? null : rows.get(0).get("fvalue");
    }
}
