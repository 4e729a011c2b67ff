/*
 * Supplies the shared behaviour of the script editor form: it resolves the edited page's form
 * metadata from the "bizpagenumber" show parameter, derives module and class names from business
 * app metadata, and validates the script number and name held in the model. Results reach the user
 * in one of two ways. showNotification either shows a view notification, or pushes a response to
 * the code editor control through sendMessage when the request map carries isDebugSave true. check
 * depends on setFocus and showNotification for its warnings. returnDataToParent turns a map with
 * lower-case keys into the capitalised keys the parent page receives.
 */
package kd.bos.devportal.script.npm;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.KingScriptEditorListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

class AbstractKingScriptBasePlugin extends AbstractFormPlugin implements KingScriptEditorListener {
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    
    protected static final String DATEFM = "yyyy-MM-dd HH:mm:ss";
    /**
     * 时间格式化
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    public static final String PLUGIN_FPK_NAME = "FPK";
    
    protected static final String ROW_KEY_NAME = "RowKey";
    
    protected static final String SCRIPTNUMBER = "scriptnumber";
    
    protected static final String CODE = "kingscripteditap";
    
    protected static final String SCRIPTNAME = "scriptname";
    
    protected static final String DESCRIPTION = "description";

    protected static final String IDE_PLUGINSCRIPT = "ide_pluginscript";

    protected static final String TXT_SCRIPTNAME = "txt_scriptname";

    protected static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
    
    protected static final String TXT_SCRIPTCONTENT = "txt_scriptcontext";
    
    protected static final String TXT_SCRIPTCONTENT_TAG = "txt_scriptcontext_tag";

    protected static final String KEY_BIZAPPID = "bizappid";

    protected static final String KEY_BIZUNITID = "bizunitid";

    protected static final String CLASSNAME = "classname";

    protected static final String MODIFYDATE = "modifydate";

    protected static final String MODIFIER_ID = "modifier_id";

    protected static final String SCRIPTMODULE = "scriptmodule";

    protected static final String ENGINETYPE = "enginetype";

    protected static final String ID = "id";
    
    protected static final String suffix =".ts";
    
    /**
     * Gives "" rather than null when no page number was passed or no form matched, so callers can
     * test the result with isBlank.
     */
    protected String getMetaId() {
    		DynamicObject obj = getForm();
    		return obj == null ? "" : obj.getString("id");
    }
    /**
     * Only id, number, isv, bizappid and modeltype are selected, so other properties are not
     * loaded on the returned object; when several rows match, the first one is used.
     */
    protected DynamicObject getForm() {
        String number = getView().getFormShowParameter().getCustomParam("bizpagenumber");
        if (StringUtils.isBlank(number)) {
            return null;
        }
        
        QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", number)};
        DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id,number,isv,bizappid,modeltype", qFilters);
        return forms != null && forms.length > 0 ? forms[0] : null;
    }
    /**
     * A blank formId returns "" at once; otherwise the result is the bizunit of the relation row
     * whose form equals formId, or "" when there is no such row.
     */
    protected String getBizunit(String formId) {
        if (StringUtils.isBlank(formId)){
            return "";
        }
        QFilter qFormId = new QFilter("form", "=", formId);
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit,bizapp", new QFilter[]{qFormId});
        return pageRelInfo == null ? "" : pageRelInfo.getString("bizunit");
    }
    
    protected String getModule(String bizAppId) {
        if (StringUtils.isBlank(bizAppId)){
            return "";
        }
        AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizCloudId = appInfo.getBizCloudID();
        String bizCloudNumber = (String)BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "number").get("number");

        // The prefix can be overridden with the JVM system property kingscript.product.module.
        String productPrefix = System.getProperty("kingscript.product.module", "cosmic");
        return "@" + productPrefix + "/" + bizCloudNumber;
    }

    /**
     * Joins the app number and the script number with the given separator, then lowercases the
     * result. For example, "MyApp" with "." and "Demo_1" gives "myapp.demo_1", so script numbers
     * that differ only in case map to the same class name.
     */
    protected String getClassName(String bizAppId, String scriptNumber, String separator) {
        AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizAppNumber = appInfo.getNumber();

        String className = bizAppNumber + separator + scriptNumber;
        return className.toLowerCase();
    }

    /**
     * 校验信息为空时，自动获得焦点
     *
     * @param fieldKey
     *            字段标识
     */
    protected void setFocus(final String fieldKey) {
        // The cast assumes fieldKey names a FieldEdit control; any other control type throws
        // ClassCastException here.
        final FieldEdit fieldEdit = (FieldEdit)getControl(fieldKey);
        fieldEdit.setFocus(true);
    }
    
    /**
     * 将页面数据回传给父页面
     *
     * @param map
     *            插件信息
     */
    protected void returnDataToParent(final Map<String, Object> map) {
        // Keys missing from map are stored as null entries, and Type is always 4 for data returned
        // from here.
        final Map<String, Object> plugin = new HashMap<String, Object>(16);
        plugin.put("Description", map.get(DESCRIPTION));
        plugin.put("ClassName", map.get(CLASSNAME));
        plugin.put(PLUGIN_FPK_NAME, map.get(PLUGIN_FPK_NAME));
        plugin.put("BizAppId", map.get(KEY_BIZAPPID));
        plugin.put("Enabled", map.get("enable"));
        plugin.put("Type", 4);
        // The row key is looked up under "RowKey" first and then under "rowKey", so the opener may
        // pass either spelling.
        Object rowKey = getView().getFormShowParameter().getCustomParam(ROW_KEY_NAME);
        if(rowKey == null) {
            rowKey = getView().getFormShowParameter().getCustomParam("rowKey");
        }
        plugin.put(ROW_KEY_NAME, rowKey);
        plugin.put("ScriptNumber", map.get(SCRIPTNUMBER));
        plugin.put("ScriptName", map.get(SCRIPTNAME));
        plugin.put("Isv", map.get("isv"));
        // 把信息（fpk,编码,名称,描述,执行类名,回归列表的rowKey）回传至父页面
        this.getView().returnDataToParent(plugin);
    }
    
    /**
     * 检查插件信息的有效性
     *
     * @param args 包含调试器执行结果信息
     * @return boolean 执行结果
     */
    protected boolean check(Map<String, Object> args) {
        // Values are trimmed before validation, so a whitespace-only number counts as blank and "
        // ab " is checked as "ab".
        String scriptNumber = (String)this.getModel().getValue(SCRIPTNUMBER);
        if (scriptNumber != null) {
            scriptNumber = scriptNumber.trim();
        }
        String scriptName = (String)this.getModel().getValue(SCRIPTNAME);
        if (scriptName != null) {
            scriptName = scriptName.trim();
        }

        // Checks run in this order: blank number, blank name, number format, then a name and a number
        // another script holds. The first failure returns false; all but the format check move focus.
        if (StringUtils.isBlank(scriptNumber)) {
            this.setFocus(SCRIPTNUMBER);
            this.showNotification(args, ResManager.loadKDString("脚本编码不能为空。", "KingScriptPlugin_4", BOS_DEVPORTAL_PLUGIN), ErrorLevel.Warning);
            return false;
        }
        if (StringUtils.isBlank(scriptName)) {
            this.setFocus(SCRIPTNAME);
            this.showNotification(args, ResManager.loadKDString("脚本名称不能为空。", "KingScriptPlugin_5", BOS_DEVPORTAL_PLUGIN), ErrorLevel.Warning);
            return false;
        }
        // Pattern.matches must match the whole string, so "my_script1" passes while "my-script" or
        // a number with an inner space fails.
        String regex = "[a-z0-9A-Z_]+";
        if (!Pattern.matches(regex, scriptNumber)) {
        	this.showNotification(args, ResManager.loadKDString("脚本编码只能以字母、数字和下划线组成。", "KingScriptPlugin_6", BOS_DEVPORTAL_PLUGIN), ErrorLevel.Warning);
            return false;
        }
        QFilter qName = new QFilter(TXT_SCRIPTNAME, "=", scriptName);
        QFilter qNumber = new QFilter(TXT_SCRIPTNUMBER, "=", scriptNumber);
        // For an existing script, its id is kept in the page cache, and qID excludes that record
        // from the name and number filters.
        String scriptId = KingScriptConfig.getScriptId(getPageCache());
        if (StringUtils.isNotBlank(scriptId)) {
            QFilter qID = new QFilter(ID, "not in", new Object[]{scriptId});
            qName.and(qID);
            qNumber.and(qID);
        }
        if (QueryServiceHelper.exists(IDE_PLUGINSCRIPT, new QFilter[]{qName})) {
            this.setFocus(SCRIPTNAME);
            this.showNotification(args, String.format(ResManager.loadKDString("脚本名称%s已存在。", "AbstractKingScriptBasePlugin_1", BOS_DEVPORTAL_PLUGIN), scriptName), ErrorLevel.Warning);
            return false;
        }
        if (QueryServiceHelper.exists(IDE_PLUGINSCRIPT, new QFilter[]{qNumber})) {
            this.setFocus(SCRIPTNUMBER);
            this.showNotification(args, String.format(ResManager.loadKDString("脚本编码%s已存在。", "AbstractKingScriptBasePlugin_2", BOS_DEVPORTAL_PLUGIN), scriptNumber), ErrorLevel.Warning);
            return false;
        }
        // 去除空格后再次给设上
        this.getModel().setValue(SCRIPTNUMBER, scriptNumber);
        this.getModel().setValue(SCRIPTNAME, scriptName);
        return true;
    }
    /**
     * 在脚本编辑界面进行操作提示 <br>
     * 参数isDebugSave为true时，同时将信息回传给代码编辑器
     *
     * @param args
     *            包含调试器执行结果信息
     * @param msg
     *            消息内容
     * @param errorLevel
     *            错误级别
     */
    protected void showNotification(Map<String, Object> args, String msg, ErrorLevel errorLevel) {
        // isDebugSave stays false when args is null or has no such key; the cast unboxes, so a
        // non-Boolean value there throws.
        boolean isDebugSave = false;
        if (args != null && args.get("isDebugSave") != null) {
            isDebugSave = (boolean) args.get("isDebugSave");
        }
        switch (errorLevel) {
            // Info produces either a success toast or an editor success response, never both.
            // Warning and Error always show a toast, and also send a failure response with code
            // "-4" during a debug save. Other levels show nothing.
            case Info:
                if (!isDebugSave) {
                    getView().showSuccessNotification(msg);
                } else {
                    sendMessage(args, msg, true,"");
                }
                break;
            case Warning:
                getView().showTipNotification(msg);
                if (isDebugSave) {
                    sendMessage(args, msg, false, "-4");
                }
                break;
            case Error:
                getView().showErrorNotification(msg);
                if (isDebugSave) {
                    sendMessage(args, msg, false, "-4");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 将处理的信息返回给代码编辑器
     * @param args 包含调试器执行结果信息
     * @param msg 消息内容
     * @param success 是否成功
     * @param errorCode 失败时的错误码
     */
    protected void sendMessage(Map<String, Object> args, String msg,boolean success,String errorCode) {
        // On failure the error map is written into args itself, so the caller's map changes, and
        // args must be non-null and mutable. On success args is forwarded unchanged.
        if (!success) {
            Map<String, Object> error = new HashMap<>(16);
            error.put("code", errorCode);
            error.put("message", msg);
            args.put("error", error);
        }
        // The whole args map is passed as the single argument of codeEditorDebugProtocolResponse
        // on the control keyed by CODE.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(CODE, "codeEditorDebugProtocolResponse", new Object[] {args});
    }
}
