/*
 * Stands in for the host platform: export and import of an app's metadata files. A file holds one
 * metadata row of the metadata store as JSON (its table's columns, sorted, and its texts per
 * language): <folder>/app/<app number>.json, <folder>/form/<form number>.json,
 * <folder>/script/<script number>.json and <folder>/cloud/<cloud number>.json. An app's export
 * folder is the setting git.export.path (Java system property) plus the app's number; with no
 * setting there is none.
 */
package kd.bos.servicehelper.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.Database;
import kd.bos.stub.Entities;

public final class GitOperateUtil {
    private static final String APP = "t_meta_bizapp";
    private static final String FORM = "t_meta_formdesign";

    private GitOperateUtil() {
    }

    private static String scriptTable() {
        return Entities.table("ide_pluginscript");
    }

    /** The app's export folder, or null when no export path is set. */
    public static String getPath(String bizAppId) {
        String root = System.getProperty("git.export.path");
        String number = number(APP, bizAppId);
        if (root == null || root.trim().isEmpty() || number == null) {
            return null;
        }
        return root + File.separator + number;
    }

    /** Whether the app's export folder holds files to import. */
    public static boolean isHaveFile(String bizAppId) {
        String path = getPath(bizAppId);
        if (path == null) {
            return false;
        }
        for (String kind : new String[]{"app", "form", "script"}) {
            File[] files = new File(path, kind).listFiles((d, n) -> n.endsWith(".json"));
            if (files != null && files.length > 0) {
                return true;
            }
        }
        return false;
    }

    public static void exportAppFile(String bizAppId, String path) throws IOException {
        export(APP, bizAppId, path, "app");
    }

    public static void exportFormMetadata(String formId, String path) throws IOException {
        export(FORM, formId, path, "form");
    }

    public static void exportScriptMetadata(String scriptId, String path) throws IOException {
        export(scriptTable(), scriptId, path, "script");
    }

    /** A business cloud's file: <path>/cloud/<cloud number>.json. */
    public static void exportCloudFile(String bizCloudId, String path) throws IOException {
        export("t_meta_bizcloud", bizCloudId, path, "cloud");
    }

    /** Reads the app's own file of its export folder back into the app. */
    public static void importAppMetadata(String bizAppId) throws IOException {
        importFile(APP, new File(new File(getPath(bizAppId), "app"), number(APP, bizAppId) + ".json"), bizAppId, null);
    }

    /** Reads the chosen forms (form number -> name) of the app's export folder into the app. */
    public static void importPageMetadata(Map<String, String> pages, String bizAppId, AbstractFormPlugin plugin) throws IOException {
        for (String number : pages.keySet()) {
            importFile(FORM, new File(new File(getPath(bizAppId), "form"), number + ".json"), null, bizAppId);
        }
    }

    /** Reads the chosen scripts (script number -> name) of the app's export folder. */
    public static void importScriptMetadata(Map<String, String> scripts, String bizAppId) throws IOException {
        for (String number : scripts.keySet()) {
            importFile(scriptTable(), new File(new File(getPath(bizAppId), "script"), number + ".json"), null, null);
        }
    }

    /** Reads every file of a folder laid out as an export (the app, its forms and scripts) into the app. */
    public static void importAppFiles(String bizAppId, String path) throws IOException {
        File[] apps = new File(path, "app").listFiles((d, n) -> n.endsWith(".json"));
        if (apps != null) {
            for (File f : apps) {
                importFile(APP, f, bizAppId, null);
            }
        }
        File[] forms = new File(path, "form").listFiles((d, n) -> n.endsWith(".json"));
        if (forms != null) {
            for (File f : forms) {
                importFile(FORM, f, null, bizAppId);
            }
        }
        File[] scripts = new File(path, "script").listFiles((d, n) -> n.endsWith(".json"));
        if (scripts != null) {
            for (File f : scripts) {
                importFile(scriptTable(), f, null, null);
            }
        }
    }

    // ---- rows as files

    private static String number(String table, String id) {
        if (id == null) {
            return null;
        }
        List<Map<String, Object>> r = Database.rows("select fnumber from " + table + " where fid = ?", id);
        return r.isEmpty() ? null : (String) r.get(0).get("fnumber");
    }

    private static Object plain(Object v) {
        if (v instanceof Clob) {
            try {
                Clob c = (Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (v instanceof java.util.Date || v instanceof java.time.temporal.Temporal) {
            return v.toString();
        }
        return v;
    }

    private static Map<String, Object> sorted(Map<String, Object> row, String skip) {
        Map<String, Object> m = new TreeMap<>();
        row.forEach((k, v) -> {
            if (!k.equals(skip)) {
                m.put(k, plain(v));
            }
        });
        return m;
    }

    private static boolean hasTable(String table) {
        return !Database.rows("select table_name from information_schema.tables where lower(table_name) = ?", table.toLowerCase()).isEmpty();
    }

    private static void export(String table, String id, String path, String kind) throws IOException {
        List<Map<String, Object>> rows = Database.rows("select * from " + table + " where fid = ?", id);
        if (rows.isEmpty()) {
            throw new IOException("no metadata " + id);
        }
        JSONObject file = new JSONObject(true);
        file.put("row", sorted(rows.get(0), null));
        if (hasTable(table + "_l")) {
            JSONArray texts = new JSONArray();
            for (Map<String, Object> t : Database.rows("select * from " + table + "_l where fid = ? order by flocaleid", id)) {
                texts.add(sorted(t, "fpkid"));
            }
            file.put("texts", texts);
        }
        File target = new File(new File(path, kind), rows.get(0).get("fnumber") + ".json");
        Files.createDirectories(target.getParentFile().toPath());
        Files.write(target.toPath(), JSON.toJSONString(file, SerializerFeature.PrettyFormat, SerializerFeature.MapSortField,
                SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces the row (and texts) the file holds; appId sets the app's own id, formAppId a form's app. */
    private static void importFile(String table, File file, String appId, String formAppId) throws IOException {
        if (!file.isFile()) {
            throw new IOException("no file " + file);
        }
        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONObject row = json.getJSONObject("row");
        if (appId != null) {
            row.put("fid", appId);
        }
        if (formAppId != null) {
            row.put("fbizappid", formAppId);
        }
        String id = row.getString("fid");
        Database.execute("delete from " + table + " where fid = ?", id);
        insert(table, row);
        JSONArray texts = json.getJSONArray("texts");
        if (texts != null) {
            Database.execute("delete from " + table + "_l where fid = ?", id);
            for (int i = 0; i < texts.size(); i++) {
                JSONObject t = texts.getJSONObject(i);
                t.put("fid", id);
                t.put("fpkid", UUID.randomUUID().toString().replace("-", ""));
                insert(table + "_l", t);
            }
        }
    }

    private static void insert(String table, JSONObject row) {
        List<String> columns = new ArrayList<>(row.keySet());
        List<Object> values = new ArrayList<>();
        for (String c : columns) {
            values.add(row.get(c));
        }
        Database.execute("insert into " + table + " (" + String.join(",", columns) + ") values ("
                + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
    }
}
