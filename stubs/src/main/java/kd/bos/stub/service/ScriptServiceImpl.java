/*
 * Stands in for the host platform: the script service of an app's micro-service. doMsPushScripts
 * compiles the scripts pushed (a plain check of brackets, strings and comments, line by line) and
 * stores them in the metadata store: a new script becomes an ide_pluginscript row (t_meta_pluginscript)
 * with its first version row in script_multiversion_data; a changed one updates its row. Compile
 * failures store nothing.
 */
package kd.bos.stub.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class ScriptServiceImpl {
    private static final String SCRIPT = "ide_pluginscript";

    /**
     * Pushes scripts, each map being app id -> (class name -> code): added, updated and deleted (not
     * used by the editor). The answer: code (0 done, 1 compile failure), exceptionMsg, successObj
     * (the stored ide_pluginscript rows).
     */
    public Map<String, Object> doMsPushScripts(Map<String, Map<String, String>> addScripts, Map<String, Map<String, String>> updateScripts,
            Map<String, Map<String, String>> deleteScripts, Map<String, Object> extraParam) {
        Map<String, Object> result = new HashMap<>();
        List<DynamicObject> stored = new ArrayList<>();
        result.put("code", 0);
        result.put("successObj", stored);
        List<String> errors = new ArrayList<>();
        compile(addScripts, errors);
        compile(updateScripts, errors);
        if (!errors.isEmpty()) {
            result.put("code", 1);
            result.put("exceptionMsg", String.join("; ", errors));
            return result;
        }
        long user = RequestContext.get().getCurrUserId();
        Date now = new Date();
        addScripts.forEach((appId, scripts) -> scripts.forEach((className, code) -> {
            DynamicObject script = BusinessDataServiceHelper.newDynamicObject(SCRIPT);
            script.set("classname", className);
            script.set("bizappid", appId);
            script.set("txt_scriptnumber", extraParam.get("scriptnumber"));
            script.set("txt_scriptname", extraParam.get("scriptName"));
            script.set("description", extraParam.get("description"));
            script.set("txt_scriptcontext", code);
            script.set("scriptmodule", extraParam.get("scriptmodule"));
            script.set("bizunitid", extraParam.get("bizunitid"));
            Object type = extraParam.get("scriptType");
            script.set("scripttype", type == null || type.toString().isEmpty() ? 0 : Integer.parseInt(type.toString()));
            script.set("isv", extraParam.get("app_isv"));
            script.set("creater", user);
            script.set("createdate", now);
            script.set("modifier", user);
            script.set("modifydate", now);
            Store.save(script);
            DynamicObject version = BusinessDataServiceHelper.newDynamicObject("script_multiversion_data");
            version.set("scriptid", script.getPkValue());
            version.set("scriptname", script.get("txt_scriptname"));
            version.set("scriptnumber", script.get("txt_scriptnumber"));
            version.set("scriptcontext_tag", code);
            version.set("isv", script.get("isv"));
            version.set("creater", user);
            version.set("createdate", now);
            version.set("modifier", user);
            version.set("modifydate", now);
            version.set("scriptversion", now.getTime() / 1000 * 1000);
            Store.save(version);
            stored.add(BusinessDataServiceHelper.loadSingle(script.getPkValue(), SCRIPT));
        }));
        updateScripts.forEach((appId, scripts) -> scripts.forEach((className, code) -> {
            DynamicObject script = BusinessDataServiceHelper.loadSingle(SCRIPT, null,
                    new QFilter[]{new QFilter("classname", "=", className), new QFilter("bizappid", "=", appId)});
            if (script == null) {
                errors.add(className + ": no such script");
                return;
            }
            script.set("txt_scriptcontext", code);
            script.set("txt_scriptnumber", extraParam.get("scriptnumber"));
            script.set("txt_scriptname", extraParam.get("scriptName"));
            script.set("description", extraParam.get("description"));
            script.set("modifier", user);
            script.set("modifydate", now);
            Store.save(script);
            stored.add(BusinessDataServiceHelper.loadSingle(script.getPkValue(), SCRIPT));
        }));
        if (!errors.isEmpty()) {
            result.put("code", 1);
            result.put("exceptionMsg", String.join("; ", errors));
        }
        return result;
    }

    private static void compile(Map<String, Map<String, String>> scripts, List<String> errors) {
        scripts.values().forEach(byClass -> byClass.forEach((className, code) -> {
            String error = check(code == null ? "" : code);
            if (error != null) {
                errors.add(className + " " + error);
            }
        }));
    }

    /** The first bracket, string or comment that does not close, or null. */
    static String check(String code) {
        Deque<int[]> open = new ArrayDeque<>();
        int line = 1;
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '\n') {
                line++;
            } else if (c == '/' && i + 1 < code.length() && code.charAt(i + 1) == '/') {
                while (i + 1 < code.length() && code.charAt(i + 1) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < code.length() && code.charAt(i + 1) == '*') {
                int end = code.indexOf("*/", i + 2);
                if (end < 0) {
                    return "line " + line + ": comment not closed";
                }
                line += code.substring(i, end).chars().filter(ch -> ch == '\n').count();
                i = end + 1;
            } else if (c == '"' || c == '\'' || c == '`') {
                int start = line;
                int j = i + 1;
                while (j < code.length() && code.charAt(j) != c && (c == '`' || code.charAt(j) != '\n')) {
                    if (code.charAt(j) == '\\') {
                        j++;
                    } else if (code.charAt(j) == '\n') {
                        line++;
                    }
                    j++;
                }
                if (j >= code.length() || code.charAt(j) != c) {
                    return "line " + start + ": string not closed";
                }
                i = j;
            } else if ("([{".indexOf(c) >= 0) {
                open.push(new int[]{c, line});
            } else if (")]}".indexOf(c) >= 0) {
                char expected = open.isEmpty() ? 0 : ")]}".charAt("([{".indexOf(open.peek()[0]));
                if (c != expected) {
                    return "line " + line + ": unexpected '" + c + "'";
                }
                open.pop();
            }
        }
        return open.isEmpty() ? null : "line " + open.peek()[1] + ": '" + (char) open.peek()[0] + "' not closed";
    }
}
