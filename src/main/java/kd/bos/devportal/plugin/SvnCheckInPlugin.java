/*
 * Fills the check-in dialog with every page and script id of the app named by the custom param
 * bizappid, read from the metadata database, and on OK builds the JSON text returned to the
 * opener. The user may edit both comma-separated lists before OK, so click reads them back from
 * the fields. Each kept page is then paired with its business unit.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * bos_devp_svncheckin: the annotation, whether the app's info goes in, and the app's pages and
 * scripts (ids, comma-separated; all of them at first). OK returns the JSON text the list reads.
 */
public class SvnCheckInPlugin extends AbstractSvnDialogPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // Pages are joined in fnumber order and scripts in fid order; an app with neither leaves
        // both fields as an empty string.
        getModel().setValue("pages", ids("select fid from t_meta_formdesign where fbizappid = ? order by fnumber"));
        getModel().setValue("scripts", ids("select fid from t_meta_pluginscript where fbizappid = ? order by fid"));
    }

    private String ids(String sql) {
        List<String> ids = new ArrayList<>();
        // bizappid is the only bound parameter; the callback collects fid from every row and
        // returns null because the list is filled as a side effect.
        DB.query(DBRoute.meta, sql, new Object[]{param("bizappid")}, rs -> {
            while (rs.next()) {
                ids.add(String.valueOf(rs.getObject("fid")));
            }
            return null;
        });
        return String.join(",", ids);
    }

    /**
     * Splits on commas, trims each id and drops blank ones, so " a, ,b" gives [a, b] and empty
     * text gives an empty list.
     */
    private static List<String> list(String text) {
        List<String> ids = new ArrayList<>();
        for (String s : text.split(",")) {
            if (!s.trim().isEmpty()) {
                ids.add(s.trim());
            }
        }
        return ids;
    }

    @Override
    public void click(EventObject e) {
        Map<String, String> units = new LinkedHashMap<>();
        // Maps each form id of the app to its unit id; when a form has several rows, the last one
        // read wins.
        DB.query(DBRoute.meta, "select fformid, fbizunitid from t_meta_bizunitrelform where fbizappid = ?", new Object[]{param("bizappid")}, rs -> {
            while (rs.next()) {
                units.put(String.valueOf(rs.getObject("fformid")), String.valueOf(rs.getObject("fbizunitid")));
            }
            return null;
        });
        List<String> pages = list(text("pages"));
        // Keeps only the units of pages still in the dialog's list: pages [p1] with units {p1:u1,
        // p2:u2} leaves {p1:u1}.
        units.keySet().retainAll(pages);
        JSONObject result = new JSONObject(new LinkedHashMap<>());
        result.put("annotation", text("annotation"));
        // True unless the value is exactly Boolean.FALSE, so a null value counts as checked.
        result.put("checkinappflag", !Boolean.FALSE.equals(getModel().getValue("checkinappflag")));
        // pageids, scriptids and pageUnits are nested as JSON strings inside the result rather
        // than as arrays or objects.
        result.put("pageids", JSON.toJSONString(pages));
        result.put("scriptids", JSON.toJSONString(list(text("scripts"))));
        result.put("pageUnits", JSON.toJSONString(units));
        done(result.toJSONString());
    }
}
