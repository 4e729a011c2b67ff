/*
 * The app list's shared lookups. getDictionaries gives, for each app id, the app's name and
 * description in the current language (else the default text, else the text of any language), so
 * that a list shows them whatever language they were typed in.
 */
package kd.bos.devportal.plugin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppListPlugin {
    private AppListPlugin() {
    }

    /** app id -> {"name": ..., "description": ...}; an id with no app is left out. */
    public static Map<String, Map<String, Object>> getDictionaries(List<String> bizAppIds) {
        Map<String, Map<String, Object>> dictionaries = new LinkedHashMap<>();
        if (bizAppIds == null || bizAppIds.isEmpty()) {
            return dictionaries;
        }
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,name,description",
                new QFilter[]{new QFilter("id", "in", bizAppIds)});
        for (DynamicObject app : apps) {
            Map<String, Object> entry = new HashMap<>(2);
            entry.put("name", text(app.getLocaleString("name")));
            entry.put("description", text(app.getLocaleString("description")));
            dictionaries.put(app.getString("id"), entry);
        }
        return dictionaries;
    }

    /** The text in the current language, else the default text, else the first text given in any language. */
    private static String text(ILocaleString s) {
        if (s == null) {
            return null;
        }
        String v = s.getLocaleValue();
        if ((v == null || v.isBlank()) && s instanceof Map) {
            for (Object o : ((Map<?, ?>) s).values()) {
                if (o != null && !o.toString().isBlank()) {
                    return o.toString();
                }
            }
        }
        return v;
    }
}
