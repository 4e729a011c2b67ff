/*
 * Puts extra guards in front of the base validation before a script can be saved. Saving is
 * refused in a production environment and in view mode, then the base check runs. For an existing
 * script, saving is also refused when the script was changed after it was opened, when the ISV
 * rule fails, or when a debugging session is active for the same request. Each tenant's list of
 * extra ISV ids is read on its first check and read again after that configuration changes. When
 * the form closes, beforeClosed returns the script's current data to the parent page.
 */
package kd.bos.devportal.script.npm;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.kingscript.debug.endpoint.DebugServerEndpoint;

public abstract class AbstractKingScriptCheckPlugin extends AbstractKingScriptBasePlugin{

    private static Log logger = LogFactory.getLog(AbstractKingScriptCheckPlugin.class);

    /**
     * 多语言资源所属项目标识
     */
    protected static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * Each tenant's comma-separated list of extra ISV ids, by tenant id, shared by all instances; the
     * listener registered below clears it when the configuration key changes.
     */
    private static Map<String, String> noSrcISV = new ConcurrentHashMap<>();

    /**
     * 标准isv
     */
    private static String[] FIX_NO_SRC_ISV = ISVService.getStandardIsvs().toArray(new String[0]);

    /**
     * 额外isv列表（逗号分隔）的配置项key
     */
    private static String KINGSCRIPT_PUSH_NOSRC = "kingscript.push.nosrc";

    static {
        // After a change each tenant's setting is read again on its next check.
        ConfigurationUtil.observeChange(KINGSCRIPT_PUSH_NOSRC, (k, v) -> noSrcISV.clear());

    }

    /**
     * 检查插件信息的有效性
     *
     * @param args 包含调试器执行结果信息
     * @return boolean 执行结果
     */
    @Override
    protected boolean check(Map<String, Object> args) {
        //生产环境禁用编写kingscript功能
        if (EnvTypeHelper.isProductEnv()) {
            showNotification(args, ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑脚本。", "KingScriptPlugin_16", BOS_DEVPORTAL_PLUGIN), ErrorLevel.Warning);
            return false;
        }
        String isv = ISVService.getISVInfo().getId();
        // The list is copied into an ArrayList because the fixed-size list from Arrays.asList
        // cannot take addAll.
        List<String> splitISVKeys = new ArrayList<>(Arrays.asList(FIX_NO_SRC_ISV));

        // 添加配置项中的isv
        String tenantNoSrcISV = noSrcISV.computeIfAbsent(RequestContext.get().getTenantId(),
                tenantId -> SystemPropertyUtils.getProptyByTenant(KINGSCRIPT_PUSH_NOSRC, tenantId));
        if (StringUtils.isNotBlank(tenantNoSrcISV)) {
            splitISVKeys.addAll(Arrays.asList(StringUtils.split(tenantNoSrcISV, ",")));
        }
        //查看模式下禁用保存功能
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // The view-mode check runs before super.check, so a form in view mode never reaches field
        // validation or gets focus moved.
        if (status == OperationStatus.VIEW) {
            showNotification(args, ResManager.loadKDString("查看模式下禁用保存功能。","KingScriptPlugin_18", BOS_DEVPORTAL_PLUGIN),ErrorLevel.Warning);
            return false;
        }
        // 验证数据是否有效
        if (!super.check(args)) {
            return false;
        }
        // 版本号校验
        String scriptId = KingScriptConfig.getScriptId(getPageCache());
        // The remaining checks apply only to a script already stored; a new script is accepted
        // once the base check passes.
        if (StringUtils.isNotBlank(scriptId)) {
            DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(scriptId, IDE_PLUGINSCRIPT);
            if (!checkScriptVersion(scriptInfo, args)){
                return false;
            }
            // 校验isv
            String scriptIsv = scriptInfo.getString("isv");
            // Saving is refused when the current ISV is null, or when it is in the list and
            // differs, ignoring case, from the script's ISV. For example, the current ISV "isvA"
            // in the list against a script ISV "isvB" is refused, while an ISV outside the list
            // may save any script.
            if (isv == null || (splitISVKeys.contains(isv) && isv.equalsIgnoreCase(scriptIsv) == false)) {
                showNotification(args, DevportalUtil.getNoPermissionTip(),ErrorLevel.Warning);
                return false;
            }
            // 调试器检查
            getDebugInfo();
            Map<String, String> fullDebugInfo = getFullDebugInfo();
            if (fullDebugInfo != null) {
                String debugId = fullDebugInfo.get("debugId");
                String userName = fullDebugInfo.get("userName");
                // Keeps the part after the first colon: "x:alice" gives "alice", and a name
                // without a colon is used as is.
                String debugUser = userName.indexOf(":") == -1 ? userName : userName.substring(userName.indexOf(":") + 1);

                int index = debugId.lastIndexOf("_");
                // Keeps the part after the last underscore: "a_b_123" gives "123", and an id
                // without an underscore is used whole.
                String splitId = debugId.indexOf("_") == -1 ? debugId : debugId.substring(index + 1);
                // If the request carries no debugId or a different one, that session's debug cache
                // is cleared and saving is allowed. If it carries the same id, or args is null,
                // saving is refused with the debugging user's name.
                if (args != null && (args.get("debugId") == null || !args.get("debugId").equals(splitId))) {
                    DebugServerEndpoint.clearDebugCache(splitId);
                    return true;
                } else {
                    showNotification(args, String.format(ResManager.loadKDString("用户【%s】正在调试脚本，暂不能保存。","KingScriptPlugin_14",BOS_DEVPORTAL_PLUGIN), debugUser), ErrorLevel.Warning); // $NON-NLS-1$
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reports a conflict when the stored modify time is at least 5000 ms after the open time
     * cached for the page. For example, opened at 1000000 and saved at 1006000 gives 1006000 ≥
     * 1005000, so it is a conflict, while a save within 5 s of opening is tolerated. If no open
     * time is cached, the check passes.
     */
    private boolean checkScriptVersion(DynamicObject scriptInfo, Map<String, Object> args){
        String saveModifyId = scriptInfo.getString("modifier_id");
        Long saveModifyDate = scriptInfo.getDate(MODIFYDATE).getTime();
        String openModifyDate = KingScriptConfig.getOpenmodifytime(getPageCache());
        RequestContext.get().getUserId();
        // 校验脚本是否在打开后被修改
        if (openModifyDate != null && saveModifyDate != null && saveModifyDate >= Long.parseLong(openModifyDate) + 5000) {
            // 有保存者信息时提示保存者和保存时间
            if(StringUtils.isNotBlank(saveModifyId)) {
                // When the user lookup returns null, no message is shown, yet false is still
                // returned.
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(saveModifyId));
                if (userInfo != null) {
                    showNotification(args, String.format(ResManager.loadKDString(
                                    "该脚本数据已经被%1$s在%2$s保存，可能存在版本冲突，请重新打开该脚本后再修改。", "KDEPlugin_47", BOS_DEVPORTAL_PLUGIN),
                            userInfo.get("name"), DateFormat.getDateTimeInstance().format(saveModifyDate)), ErrorLevel.Error);
                }
            } else {
                showNotification(args, ResManager.loadKDString("该脚本数据已经被其他用户保存，可能存在版本冲突，请重新打开该脚本后再修改。",
                        "KDEPlugin_50", BOS_DEVPORTAL_PLUGIN), ErrorLevel.Error);
            }
            return false;
        }
        return true;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String scriptId = KingScriptConfig.getScriptId(getPageCache());
        String status = KingScriptConfig.getViewStatus(getPageCache());
        if (StringUtils.isNotBlank(scriptId)) {
            FormShowParameter parameter = getView().getFormShowParameter();
            // 业务应用id
            String bizAppId = parameter.getCustomParam(KEY_BIZAPPID);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(scriptId, IDE_PLUGINSCRIPT);
            String description = dynamicObject.getString("description");
            // In edit status, the Description of the caller-supplied plugin map is updated and
            // that same object is returned.
            if ("edit".equals(status)) {
                Object plugin = parameter.getCustomParam("plugin");
                if (plugin != null) {
                    Map<String, Object> pluginMap = (Map<String, Object>)plugin;
                    pluginMap.put("Description", description);
                    this.getView().returnDataToParent(plugin);
                }

            } else {
                // Otherwise a new map is built from the stored record with enable set to false,
                // and returnDataToParent converts it to the parent's keys.
                String className = dynamicObject.getString(CLASSNAME);
                // 将页面数据回传给父页面
                Map<String,Object> map = new HashMap<>();
                map.put(DESCRIPTION,description);
                map.put(CLASSNAME,className);
                map.put(PLUGIN_FPK_NAME,scriptId);
                map.put(KEY_BIZAPPID,bizAppId);
                map.put("enable",false);
                map.put("isv", dynamicObject.getString("isv"));
                map.put(SCRIPTNUMBER, dynamicObject.getString(TXT_SCRIPTNUMBER));
                map.put(SCRIPTNAME, dynamicObject.getString(TXT_SCRIPTNAME));
                returnDataToParent(map);
            }
        }
    }

    /**
     * Returns the debugging info for the class name cached on the page, or "" when no class name
     * is cached.
     */
    private String getDebugInfo() {
        String debugId = "";
        String className = KingScriptConfig.getClassName(getPageCache());
        new DebugServerEndpoint();
        if (StringUtils.isNotBlank(className)) {
            debugId = DebugServerEndpoint.getDebuggingInfo(className);
        }
        return debugId;
    }

    /**
     * Returns null when no class name is cached, which makes check skip the debugger test.
     */
    private Map<String, String> getFullDebugInfo() {
        Map<String, String> debugInfo = null;
        String className = KingScriptConfig.getClassName(getPageCache());
        new DebugServerEndpoint();
        if (StringUtils.isNotBlank(className)) {
            debugInfo = DebugServerEndpoint.getFullDebuggingInfo(className);
        }
        return debugInfo;
    }

}
