/*
 * Host stand-in: a form definition read from forms/<formId>.json (plug-ins, fields, entries,
 * controls, operations). A form with no file is an empty host form.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FormDef {
    public final String formId;
    public final boolean defined;
    public final JSONObject json;
    public final List<String> plugins = new ArrayList<>();
    /** field key -> its definition ({"type": ..., "entity": ..., "items": [...], "default": ...}). */
    public final Map<String, JSONObject> fields = new LinkedHashMap<>();
    /** entry key -> (field key -> definition). */
    public final Map<String, Map<String, JSONObject>> entries = new LinkedHashMap<>();
    /** control key -> its definition ({"type": "Button", "op": ...}). */
    public final Map<String, JSONObject> controls = new LinkedHashMap<>();
    /** operation key -> operation type. */
    public final Map<String, String> operations = new LinkedHashMap<>();

    private FormDef(String formId, JSONObject json) {
        this.formId = formId;
        this.defined = json != null;
        this.json = json == null ? new JSONObject() : json;
        if (json == null) {
            return;
        }
        if (json.getJSONArray("plugins") != null) {
            plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        readFields(json.getJSONObject("fields"), fields);
        JSONObject es = json.getJSONObject("entries");
        if (es != null) {
            for (String entry : es.keySet()) {
                Map<String, JSONObject> fs = new LinkedHashMap<>();
                readFields(es.getJSONObject(entry), fs);
                entries.put(entry, fs);
            }
        }
        JSONObject cs = json.getJSONObject("controls");
        if (cs != null) {
            for (String key : cs.keySet()) {
                Object c = cs.get(key);
                controls.put(key, c instanceof JSONObject ? (JSONObject) c : new JSONObject(Map.of("type", c)));
            }
        }
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                operations.put(key, ops.getString(key));
            }
        }
    }

    private static void readFields(JSONObject src, Map<String, JSONObject> into) {
        if (src == null) {
            return;
        }
        for (String key : src.keySet()) {
            Object f = src.get(key);
            into.put(key, f instanceof JSONObject ? (JSONObject) f : new JSONObject(Map.of("type", f)));
        }
    }

    public String getEntity() {
        return json.getString("entity");
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String fieldKey) {
        for (Map.Entry<String, Map<String, JSONObject>> e : entries.entrySet()) {
            if (e.getValue().containsKey(fieldKey)) {
                return e.getKey();
            }
        }
        return null;
    }

    public JSONObject field(String key) {
        JSONObject f = fields.get(key);
        if (f == null) {
            String entry = entryOf(key);
            f = entry == null ? null : entries.get(entry).get(key);
        }
        return f;
    }

    public static FormDef load(String formId) {
        try (InputStream in = FormDef.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return new FormDef(formId, null);
            }
            return new FormDef(formId, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
