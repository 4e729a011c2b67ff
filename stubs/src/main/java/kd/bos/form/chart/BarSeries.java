/* Stands in for the host platform: one series of a bar chart. */
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class BarSeries {
    private final String name;
    private String color;
    private String barWidth;
    private Number[] data = new Number[0];

    BarSeries(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    public void setData(Number[] data) {
        this.data = data == null ? new Number[0] : data;
    }

    Map<String, Object> describe() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("color", color);
        m.put("barWidth", barWidth);
        m.put("data", Arrays.asList(data));
        return m;
    }
}
