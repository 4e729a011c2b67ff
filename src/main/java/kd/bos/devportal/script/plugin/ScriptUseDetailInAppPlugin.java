/*
 * Builds a bar chart of how many scripts of each type belong to one business application. When new
 * form data is created, afterCreateNewData takes the application id, getScriptDetails runs a
 * grouped count query on the metadata database, and getScriptTypeByIndex turns each numeric type
 * into a localized label. The resulting label-to-count map is split into parallel label and value
 * arrays that feed the chart's y axis and its single series.
 */
package kd.bos.devportal.script.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ScriptUseDetailInAppPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The id comes from whoever opened this form, under the custom parameter bizappid, and is
        // the only filter applied to the query.
        String bizAppId = this.getView().getFormShowParameter().getCustomParam("bizappid");
        JSONObject datas = getScriptDetails(bizAppId);
        String[] yAxisTitles = new String[datas.keySet().size()];
        Integer[] yAxisValues = new Integer[datas.keySet().size()];
        Set<String> keySet = datas.keySet();
        int i = 0;
        // Labels and counts are filled in the same pass over the key set, so index i of both
        // arrays always pairs a type label with its own count.
        for (Iterator<String> it = keySet.iterator(); it.hasNext(); i++) {
            String key = it.next();
            yAxisTitles[i] = key;
            yAxisValues[i] = datas.getInteger(key);
        }
        BarChart barChart = this.getControl("barchartap");
        barChart.createXAxis(ResManager.loadKDString("x轴", "ScriptUseDetailInAppPlugin_0", "bos-devportal-plugin"));
        // Type labels go on the y axis as categories while the series supplies the counts, so each
        // type gets one bar.
        barChart.createYAxis(ResManager.loadKDString("y轴", "ScriptUseDetailInAppPlugin_1", "bos-devportal-plugin"), yAxisTitles);
        BarSeries series = barChart.createSeries(ResManager.loadKDString("数据", "ScriptUseDetailInAppPlugin_2", "bos-devportal-plugin"));
        series.setColor("#5c95ff");
        series.setBarWidth("10");
        series.setData(yAxisValues);
        barChart.bindData(null);
    }

    private JSONObject getScriptDetails(String bizAppId) {
        JSONObject scriptDetails = new JSONObject();
        String sql = "SELECT fscripttype, COUNT('fscripttype') as scriptnum from t_meta_pluginscript WHERE FBIZAPPID=? GROUP BY FSCRIPTTYPE";
        // The application id is bound to the single placeholder and the query runs on the metadata
        // route; each result row is one script type with its count.
        DataSet ds = DB.queryDataSet("SMC.ScriptUseDetailPlugin.createNewData", DBRoute.meta, sql, new Object[] { bizAppId });
        Throwable e = null;
        try {
            Iterator<Row> rows = ds.iterator();
            Row row;
            while (rows.hasNext()) {
                row = rows.next();
                // Example: a row with fscripttype 3 and scriptnum 5 becomes an entry keyed by the
                // label for type 3, with value 5.
                int scripttype = row.getInteger("fscripttype").intValue();
                int scriptNum = row.getInteger("scriptnum").intValue();
                if (scriptNum > 0)
                    scriptDetails.put(getScriptTypeByIndex(scripttype), Integer.valueOf(scriptNum));
            }
        } catch (Throwable throwable) {
            e = throwable;
            throw throwable;
        } finally {
            if (ds != null)
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable throwable) {
                        e.addSuppressed(throwable);
                    }
                } else {
                    ds.close();
                }
        }
        return scriptDetails;
    }

    /**
     * Maps the stored numeric script type, 1 through 11, to a localized display label; any other
     * value yields an empty string.
     */
    private String getScriptTypeByIndex(int index) {
        switch (index) {
            case 1:
                return ResManager.loadKDString("表单插件", "ScriptUseDetailInAppPlugin_3", "bos-devportal-plugin");
            case 2:
                return ResManager.loadKDString("单据插件", "ScriptUseDetailInAppPlugin_4", "bos-devportal-plugin");
            case 3:
                return ResManager.loadKDString("列表插件", "ScriptUseDetailInAppPlugin_5", "bos-devportal-plugin");
            case 4:
                return ResManager.loadKDString("操作插件", "ScriptUseDetailInAppPlugin_6", "bos-devportal-plugin");
            case 5:
                return ResManager.loadKDString("单元测试插件", "ScriptUseDetailInAppPlugin_7", "bos-devportal-plugin");
            case 6:
                return ResManager.loadKDString("工具类插件", "ScriptUseDetailInAppPlugin_8", "bos-devportal-plugin");
            case 7:
                return ResManager.loadKDString("流程插件", "ScriptUseDetailInAppPlugin_9", "bos-devportal-plugin");
            case 8:
                return ResManager.loadKDString("webapi插件", "ScriptUseDetailInAppPlugin_10", "bos-devportal-plugin");
            case 9:
                return ResManager.loadKDString("移动端插件", "ScriptUseDetailInAppPlugin_11", "bos-devportal-plugin");
            case 10:
                return ResManager.loadKDString("单据转化插件", "ScriptUseDetailInAppPlugin_12", "bos-devportal-plugin");
            case 11:
                return ResManager.loadKDString("单据反写插件", "ScriptUseDetailInAppPlugin_13", "bos-devportal-plugin");
        }
        return "";
    }
}
