/* Stands in for the host platform: a bar chart; bindData shows the axes and series the code gave it. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class BarChart extends Control {
    private String xAxis;
    private String yAxis;
    private List<String> yCategories = new ArrayList<>();
    private final List<BarSeries> series = new ArrayList<>();

    public void createXAxis(String name) {
        xAxis = name;
    }

    public void createYAxis(String name, String[] categories) {
        yAxis = name;
        yCategories = categories == null ? new ArrayList<>() : Arrays.asList(categories);
    }

    public BarSeries createSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public void bindData(Object context) {
        Map<String, Object> chart = new LinkedHashMap<>();
        chart.put("xAxis", xAxis);
        chart.put("yAxis", yAxis);
        chart.put("categories", yCategories);
        List<Map<String, Object>> list = new ArrayList<>();
        for (BarSeries s : series) {
            list.add(s.describe());
        }
        chart.put("series", list);
        record("chart", chart);
    }
}
