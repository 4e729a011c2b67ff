/*
 * Counts, in one SQL pass over the meta database's menu runtime table, how many rows have FDATA
 * text containing the quoted key billTypeId and how many contain billTypeIds. It reports both
 * counts, with fixed table, department and scene labels, as a single data map. Batch reporting is
 * not used.
 */
package kd.bos.devportal.plugin.datacollect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.portal.datalog.service.IDataCollectService;

/**
 * 业务应用菜单数据收集，收集菜单中的billTypeId和billTypeIds出现的次数
 **/
public class BizAppMenuDataCollectServiceImpl implements IDataCollectService {
    /**
     * 返回要收集的单据内容和业务主键
     **/
    @Override
    public Map<String, Object> collectData() {
        Map<String, Object> data = new HashMap<>(8);
        data.put("table_name", "t_meta_menuruntime");
        data.put("department", "kddm");
        data.put("business_scene", "menu_billtype");
        // Both counts start at 0, so the map still carries both keys if the query returns no map.
        data.put("billTypeId", 0);
        data.put("billTypeIds", 0);
        // The double quotes in each pattern keep the two counts apart: a row holding only
        // "billTypeIds" does not match '%"billTypeId"%', because the closing quote must follow Id
        // directly. A row containing both keys adds one to each sum.
        String sql = "SELECT SUM(CASE WHEN FDATA LIKE '%\"billTypeId\"%' THEN 1 ELSE 0 END) AS billTypeId\n"
            + ",SUM(CASE WHEN FDATA LIKE '%\"billTypeIds\"%' THEN 1 ELSE 0 END) AS billTypeIds\n"
            + "FROM T_META_MENURUNTIME";
        Map<String, Object> countMap = DB.query(DBRoute.meta, sql, new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws SQLException {
                Map<String, Object> map = new HashMap<>(16);
                // An aggregate without GROUP BY yields exactly one row, so the loop runs once. On
                // an empty table SUM is NULL, which getInt reads as 0.
                while (rs.next()) {
                    map.put("billTypeId", rs.getInt("billTypeId"));
                    map.put("billTypeIds", rs.getInt("billTypeIds"));
                }
                return map;
            }
        });
        if (countMap != null) {
            data.put("billTypeId", countMap.get("billTypeId"));
            data.put("billTypeIds", countMap.get("billTypeIds"));
        }
        return data;
    }

    /**
     * 不需要批量上报的场景，直接返回空就可以
     **/
    @Override
    public List<Map<String, Object>> collectBatchData() {
        return null;
    }
}
