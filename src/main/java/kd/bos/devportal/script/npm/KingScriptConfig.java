/*
 * The script editor's state, kept in the page cache between the page's events: the script id, its
 * class name and app id, the last saved code (under the editor's key), the view status ("edit" once
 * the script is opened or saved and closed) and the modify time a later save is checked against.
 * getConfig reads it once; the update build collects what a save changes and writes it back.
 */
package kd.bos.devportal.script.npm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.KingScriptEdit;

public class KingScriptConfig {
    private static final String SCRIPT_ID = "scriptId";
    private static final String CLASS_NAME = "className";
    private static final String BIZ_APP_ID = "bizAppId";
    /** The code editor's key: the last saved code is kept under it. */
    private static final String CONTENT = "kingscripteditap";
    private static final String VIEW_STATUS = "viewStatus";
    private static final String OPEN_MODIFY_TIME = "openModifyTime";

    private final String scriptId;
    private final String className;
    private final String bizAppId;
    private final String content;
    private final UpdateBuild updateBuild = new UpdateBuild();

    private KingScriptConfig(IPageCache pageCache) {
        scriptId = pageCache.get(SCRIPT_ID);
        className = pageCache.get(CLASS_NAME);
        bizAppId = pageCache.get(BIZ_APP_ID);
        content = pageCache.get(CONTENT);
    }

    public static KingScriptConfig getConfig(IPageCache pageCache) {
        return new KingScriptConfig(pageCache);
    }

    /** The state of an opened script: its stored row, in edit status, checked against its modify time. */
    public static void open(IPageCache pageCache, DynamicObject script) {
        pageCache.put(SCRIPT_ID, script.getString("id"));
        pageCache.put(CLASS_NAME, script.getString("classname"));
        pageCache.put(BIZ_APP_ID, script.getString("bizappid"));
        pageCache.put(CONTENT, script.getString("txt_scriptcontext") == null ? "" : script.getString("txt_scriptcontext"));
        pageCache.put(VIEW_STATUS, "edit");
        pageCache.put(OPEN_MODIFY_TIME, script.getDate("modifydate") == null ? null : String.valueOf(script.getDate("modifydate").getTime()));
    }

    public static String getScriptId(IPageCache pageCache) {
        return pageCache.get(SCRIPT_ID);
    }

    public static String getViewStatus(IPageCache pageCache) {
        return pageCache.get(VIEW_STATUS);
    }

    public static String getClassName(IPageCache pageCache) {
        return pageCache.get(CLASS_NAME);
    }

    /** The script's modify time (epoch ms) when it was opened or last saved here; null for a new script. */
    public static String getOpenmodifytime(IPageCache pageCache) {
        return pageCache.get(OPEN_MODIFY_TIME);
    }

    /** The code in the editor now. */
    public String getCodeNow(IFormView view) {
        KingScriptEdit edit = view.getControl(CONTENT);
        return edit == null ? null : edit.getText();
    }

    public UpdateBuild getUpdateBuild() {
        return updateBuild;
    }

    public String getScriptId() {
        return scriptId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public String getClassName() {
        return className;
    }

    /** The last saved code. */
    public String getContent() {
        return content;
    }

    /** What a save changes; update writes the values set into the page cache. */
    public static class UpdateBuild {
        public String content;
        public String scriptId;
        public String modifiDateTime;
        public String viewStatus;

        public void update(IPageCache pageCache) {
            if (content != null) {
                pageCache.put(CONTENT, content);
            }
            if (scriptId != null) {
                pageCache.put(SCRIPT_ID, scriptId);
            }
            if (modifiDateTime != null) {
                pageCache.put(OPEN_MODIFY_TIME, modifiDateTime);
            }
            if (viewStatus != null) {
                pageCache.put(VIEW_STATUS, viewStatus);
            }
        }
    }
}
