/*
 * Checks the bar chart of an app's scripts by type. rows() seeds four scripts: s1 and s3 of type 1
 * and s2 of type 3 in app_gl, and s4 of type 4 in app_ap. chart() opens the chart form for one app
 * id and returns the bar chart's raw state. The tests pair its categories with the first series'
 * data by index.
 */
package kd.bos.devportal.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** The bar chart of an app's scripts by type. */
class ScriptUseDetailInAppTest {
    @BeforeEach
    void rows() {
        Host.reset();
        Database.clear();
        Database.execute("insert into t_meta_pluginscript (fid, fbizappid, fscripttype) values "
                + "('s1','app_gl',1), ('s2','app_gl',3), ('s3','app_gl',1), ('s4','app_ap',4)");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> chart(String appId) {
        FormView view = Host.openForm("bos_devp_scriptusechart", Map.of("bizappid", appId));
        return (Map<String, Object>) view.getControlState("barchartap", "chart");
    }

    @Test
    @SuppressWarnings("unchecked")
    void chartCountsTheAppsScriptsByType() {
        Map<String, Object> chart = chart("app_gl");
        List<String> types = (List<String>) chart.get("categories");
        List<Object> counts = (List<Object>) ((List<Map<String, Object>>) chart.get("series")).get(0).get("data");
        // Pairs each category label with the count at the same index in the series data.
        Map<String, Object> bars = new TreeMap<>();
        for (int i = 0; i < types.size(); i++) {
            bars.put(types.get(i), counts.get(i));
        }
        // app_gl's two type-1 scripts count as 2 under "表单插件" and its type-3 script counts as 1
        // under "列表插件"; app_ap's script adds no bar.
        assertEquals(Map.of("表单插件", 2, "列表插件", 1), bars);
    }

    @Test
    @SuppressWarnings("unchecked")
    void anAppWithNoScriptsShowsAnEmptyChart() {
        // An app with no scripts still gets one series, with empty data and no categories.
        Map<String, Object> chart = chart("app_none");
        assertEquals(List.of(), chart.get("categories"));
        assertEquals(List.of(), ((List<Map<String, Object>>) chart.get("series")).get(0).get("data"));
    }
}
