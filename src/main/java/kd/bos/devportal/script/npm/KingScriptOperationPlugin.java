/*
 * Runs the script editor form for a developer-portal plugin script. It wires up the editor control
 * and the toolbar buttons. On save, it either registers a new script or updates an existing one,
 * compiling it through the app's ScriptService, refreshing the class version in
 * ScriptVersionManager and, when closing, returning a summary map to the parent form. State shared
 * across events lives in the page cache: the script id, the view status, the last saved code under
 * the editor key and the base-info panel toggle. The finally block of save always writes the
 * config's update build back to the page cache.
 */
package kd.bos.devportal.script.npm;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.devportal.config.DevportalPluginProperty;
import kd.bos.devportal.script.npm.helper.KingScriptConfigHelper;
import kd.bos.devportal.script.npm.helper.KingScriptMutexViewHelper;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;
import kd.sdk.kingscript.util.Tuple;

/** 脚本编辑器事件处理插件 */
public class KingScriptOperationPlugin extends AbstractKingScriptCheckPlugin {

  private static Log logger = LogFactory.getLog(KingScriptOperationPlugin.class);
  protected static final String OK = "ok"; //保存并关闭
  protected static final String SAVE = "save"; //保存

  protected static final String CODE = "kingscripteditap"; //代码编辑器控件

  private static final String EXIT = "exit"; //退出

  private static final String EXPORT = "export";
  private static final String EXPORTICON = "exporticon";

  private static final String GUIDE = "guide";
  private static final String GUIDE_LABEL = "guidelabel";

  private static final String BASEINFO = "baseinfo"; //基础信息
  private static final String BASEINFO_LABEL = "baseinfolabel";

  private static final String HISTORY_INFO = "historyinfo";
  private static final String ACTION_SCRIPT_CODE_SAVE = "saveCodeEditorCont";

  private static final String CONFIRM_CALL_BACK_EDITOR_SAVE = "editorSaveCallBack"; //代码编辑器保存回调
  private static final String SCRIPT_NAME = "scriptName";
  private static final String SCRIPT_TYPE = "scriptType";
  private static final String THROW_COMPILE_EXCEPT = "throwCompileExcept";

  private static final String CLIENT_TYPE = "clientType";
  private static final String EDITOR = "editor";
  /**
   * Read as a JVM system property in afterBindData, not from form data.
   */
  private static final String DCS_AUTO_GIT = "kingscript.dcs.autogit";

  private static final String DATEFM = "yyyy-MM-dd HH:mm:ss";
  /**
   * Millisecond pattern used to turn dates into version numbers; DATEFM, which has no
   * milliseconds, is used instead to cut the current time to whole seconds.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);

    // Adding this plugin as the editor's listener is what routes editor-side actions to
    // codeEditorAction; without it only the toolbar buttons could save.
    KingScriptEdit edit = this.getControl(CODE); // 代码编辑器控件
    edit.addScriptEditorListener(this); // 注册监听器

    // 添加点击监听
    addClickListeners(
        OK,
        EXIT,
        SAVE,
        EXPORT,
        EXPORTICON,
        GUIDE,
        GUIDE_LABEL,
        BASEINFO,
        BASEINFO_LABEL,
        HISTORY_INFO);
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    String viewStatus = KingScriptConfig.getViewStatus(this.getPageCache());
    // 编辑状态，则隐藏基础信息界面
    if ("edit".equals(viewStatus)) {
      this.getView().setVisible(false, new String[] {"flexpanelap3"});
    }

    // Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
    // case; in that case both export controls are hidden.
    boolean disable = java.lang.Boolean.getBoolean(DCS_AUTO_GIT);
    if (disable) {
      this.getView().setVisible(false, new String[] {"export"});
      this.getView().setVisible(false, new String[] {"exporticon"});
    }
  }

  /**
   * Handles actions raised by the editor control itself. Only the save action is acted on, and the
   * event's param map is passed to check and, as args, to save and on to its notifications.
   */
  public void codeEditorAction(KingScriptEditorEvent e) {
    String key = e.getKey();
    if (StringUtils.isBlank(key)) {
      return;
    }
    KingScriptConfig scriptConfig = KingScriptConfig.getConfig(this.getPageCache());
    switch (key) {
      case ACTION_SCRIPT_CODE_SAVE:
        if (check(e.getParam())) {
          // 保存
          save(scriptConfig, false, e.getParam());
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control source = (Control) evt.getSource();
    String key = source.getKey();
    KingScriptConfig scriptConfig = KingScriptConfig.getConfig(this.getPageCache());
    switch (key) {
      // Both buttons validate first with no editor args; OK closes the form after a successful
      // save, while SAVE keeps it open.
      case OK:
        if (check(null)) {
          // 保存并关闭
          save(scriptConfig, true, null);
        }
        break;
      case SAVE:
        if (check(null)) {
          // 保存
          save(scriptConfig, false, null);
        }
        break;
      case EXIT:
        // The cached text is written when a script is opened and after a save succeeds, so it holds
        // the last saved content. A dirty model, or editor text that differs from it, triggers the
        // exit confirmation instead of closing.
        String code = this.getPageCache().get(CODE);
        if (this.getModel().getDataChanged()
            || !StringUtils.equals(code, scriptConfig.getCodeNow(this.getView()))) {
          // 退出提示
          this.getView()
              .showConfirm(
                  ResManager.loadKDString(
                      "编辑器数据有未保存的改动，是否退出？", "KingScriptPlugin_1", "bos-devportal-plugin"),
                  MessageBoxOptions.YesNo,
                  new ConfirmCallBackListener(CONFIRM_CALL_BACK_EDITOR_SAVE));
        } else {
          this.getView().close();
        }
        break;
      case EXPORT:
      case EXPORTICON:
        // Export works from the stored script id; without one the user is asked to save first and
        // the click ends here.
        String scriptId = KingScriptConfig.getScriptId(this.getPageCache());
        if (StringUtils.isBlank(scriptId)) {
          this.getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先保存脚本内容。", "KingScriptPlugin_3", "bos-devportal-plugin"));
          return;
        }

        DevportalUtil.exportScriptCallBack(scriptId, this.getView());
        break;
      case GUIDE:
      case GUIDE_LABEL:
        // The guide link comes from the portal plugin property guide_url.
        this.getView().openUrl(DevportalPluginProperty.get("guide_url"));
        break;
      case BASEINFO:
      case BASEINFO_LABEL:
        // Panel visibility toggles through a cached flag. On the first click there is no flag, so
        // in edit mode, where afterBindData hid the panel, the result is true and the panel
        // appears; outside edit mode it is false and the panel hides. Each later click inverts the
        // cached value, so true becomes false and back.
        String visitBaseInfo = this.getPageCache().get("visitBaseInfo");
        boolean isVisitBaseInfo = "edit".equals(KingScriptConfig.getViewStatus(this.getPageCache()));
        if (StringUtils.isNotBlank(visitBaseInfo)) {

          isVisitBaseInfo = !Boolean.parseBoolean(visitBaseInfo);
        }
        this.getView().setVisible(isVisitBaseInfo, new String[] {"flexpanelap3"});
        this.getPageCache().put("visitBaseInfo", String.valueOf(isVisitBaseInfo));
        break;
      case HISTORY_INFO:
        showScriptHistoryLog(scriptConfig);
        break;
      default:
        break;
    }
  }

  /**
   * On close, a saved script's data is passed back to the parent form: in edit status the parent's
   * own plugin map is reused with its Description refreshed, otherwise a new summary map is built
   * with enable set to false.
   */
  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    String scriptId = KingScriptConfig.getScriptId(getPageCache());

    String status = getPageCache().get("viewStatus");
    if (StringUtils.isNotBlank(scriptId)) {
      FormShowParameter parameter = this.getView().getFormShowParameter();
      String bizAppId = parameter.getCustomParam("bizappid");
      // The description returned comes from the stored record, not from the form field.
      DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
      String description = dynamicObject.getString("description");
      if ("edit".equals(status)) {
        Object plugin = parameter.getCustomParam("plugin");
        if (plugin != null) {
          Map<String, Object> pluginMap = (Map<String, Object>) plugin;
          pluginMap.put("Description", description);
          this.getView().returnDataToParent(plugin);
        }
      } else {
        String className = dynamicObject.getString("classname");
        Map<String, Object> map = new HashMap<>();
        map.put("description", description);
        map.put("classname", className);
        map.put("FPK", scriptId);
        map.put("bizappid", bizAppId);
        map.put("enable", false);
        map.put("isv", dynamicObject.getString("isv"));
        map.put("scriptnumber", dynamicObject.getString("txt_scriptnumber"));
        map.put("scriptname", dynamicObject.getString("txt_scriptname"));
        this.returnDataToParent(map);
      }
    }
  }

  /**
   * 保存
   *
   * @param scriptConfig
   * @param close
   */
  private void save(KingScriptConfig scriptConfig, boolean close, Map<String, Object> args) {
    // The try/finally writes the update build to the page cache on every exit, including the early
    // returns for blank content or a failed add or update.
    try {
      FormShowParameter parameter = this.getView().getFormShowParameter();
      String bizAppId = parameter.getCustomParam("bizappid");
      // 获取脚本描述
      String description = (String) this.getModel().getValue("description");
      // Blank editor text stops the save before any service call or record change.
      if (StringUtils.isBlank(scriptConfig.getCodeNow(this.getView()))) {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString("脚本内容不能为空。", "KingScriptPlugin_20", "bos-devportal-plugin"));
        return;
      }
      String scriptId = scriptConfig.getScriptId();
      DynamicObject obj;
      // No id means the script has never been saved, so it is created through addNew; otherwise
      // update compiles and stores the new text. Either path returns null or an empty list when it
      // cannot go on, which ends the save here.
      if (StringUtils.isBlank(scriptId)) {
        // 新增
        List<DynamicObject> objs = addNew(scriptConfig, args);
        if (objs == null || objs.isEmpty()) {
          return;
        }
        obj = objs.get(0);
        // 设置数据
        scriptId = obj.getString("id");
        // The new id goes into the build, which the finally block writes to the page cache, and
        // the edit lock is requested for it right away.
        scriptConfig.getUpdateBuild().scriptId = scriptId;
        // 设置控件锁
        requireLock(scriptId);
      } else {
        // 修改
        List<DynamicObject> objs = update(scriptConfig, scriptId, args);
        if (objs == null || objs.isEmpty()) {
          return;
        }
        obj = objs.get(0);
      }
      // 缓存内容
      scriptConfig.getUpdateBuild().content = scriptConfig.getCodeNow(this.getView());

      showNotification(
          args,
          ResManager.loadKDString("保存成功。", "KingScriptPlugin_8", "bos-devportal-plugin"),
          ErrorLevel.Info);

      // 修改脚本类缓存version
      String className = obj.getString("classname");
      String id = obj.getString("id");
      scriptConfig.getUpdateBuild().scriptId = id;
      // Formatting with DATEFM drops milliseconds, so the stamp is in whole seconds: 10:15:30.789
      // becomes 10:15:30 and the epoch value ends in 000.
      long newModifyDate = Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date()))
          .getTime(); // 获取当前时间转换成时间戳
      scriptConfig.getUpdateBuild().modifiDateTime = String.valueOf(newModifyDate);

      // Clearing the changed flag keeps the exit button from warning about edits that are now
      // saved.
      getModel().setDataChanged(false);
      if (StringUtils.isNotBlank(className)) {
        // The class version is the record's modifydate in epoch milliseconds, passed through the
        // millisecond pattern; if the record has no modifydate, the current time is used.
        Date modifyDate = obj.getDate("modifydate");
        long version = System.currentTimeMillis();
        if (modifyDate != null) {
          try {
            version = dateFormat.parse(dateFormat.format(modifyDate)).getTime();
          } catch (ParseException e) {
            throw new RuntimeException(e);
          }
        }
        ScriptVersionManager.setVersion(className, String.valueOf(version), null);
      }

      // A plain save stops here; the steps below run only for save-and-close.
      if (!close) {
        return;
      }

      // 操作状态变为编辑状态
      scriptConfig.getUpdateBuild().viewStatus = "edit";

      // 修改界面状态
      Map<String, Object> map = new HashMap<>();
      // Same summary shape as in beforeClosed, but with enable true and the description taken from
      // the form field.
      map.put("description", description);
      map.put("classname", className);
      map.put("FPK", id);
      map.put("bizappid", bizAppId);
      map.put("enable", true);
      map.put("isv", obj.getString("isv"));
      map.put("scriptnumber", obj.getString("txt_scriptnumber"));
      map.put("scriptname", obj.getString("txt_scriptname"));
      this.returnDataToParent(map);

      // The new state goes into the page cache before close, whose beforeClosed reads it.
      scriptConfig.getUpdateBuild().update(this.getPageCache());
      this.getView().close(); // 关闭界面
    } finally {
      // 更新界面数据
      scriptConfig.getUpdateBuild().update(this.getPageCache());
    }
  }

  /**
   * 修改
   *
   * @param scriptId
   * @return
   */
  private List<DynamicObject> update(
      KingScriptConfig scriptConfig, String scriptId, Map<String, Object> args) {
    // 构建编译上下文
    String scriptName = (String) this.getModel().getValue("scriptname");
    String description = (String) this.getModel().getValue("description");
    String scriptNumber = (String) this.getModel().getValue("scriptnumber");
    // The stored record supplies the bizappid and classname fallbacks, plus the creator and dates
    // copied into the version row.
    DynamicObject dynamicObject =
        BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
    String content = scriptConfig.getCodeNow(this.getView());

    String bizAppId = scriptConfig.getBizAppId();
    // The config's app id is preferred and the record's is the fallback; with neither, the update
    // returns null before any compile.
    if (StringUtils.isBlank(bizAppId)) {
      bizAppId = dynamicObject.getString("bizappid");
      if (StringUtils.isBlank(bizAppId)) {
        return null;
      }
    }
    // The dispatch target is the master app's number when one exists, otherwise the number looked
    // up for the app id itself.
    AppInfo masterAppInfo = MetadataDao.getMasterAppInfo(bizAppId);
    String appNumber =
        masterAppInfo != null ? masterAppInfo.getNumber() : AppReader.getAppNumberById(bizAppId);
    String className = scriptConfig.getClassName();
    if (StringUtils.isBlank(className)) {
      className = dynamicObject.getString("classname");
    }

    // 保存新版本数据
    if (!scriptConfig.getContent().equals(content)) {
      DynamicObject versionObj = BusinessDataServiceHelper.newDynamicObject("script_multiversion_data");
      versionObj.set("scriptid", scriptConfig.getScriptId());
      versionObj.set("scriptname", scriptName);
      versionObj.set("scriptnumber", scriptNumber);
      versionObj.set("scriptcontext_tag", content);
      versionObj.set("isv", masterAppInfo != null ? masterAppInfo.getIsv() : "");

      // 获取当前日期与时间
      Timestamp timestamp = Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date()));
      versionObj.set("creater", dynamicObject.get("creater"));
      versionObj.set("createdate", dynamicObject.get("createdate"));
      versionObj.set("modifier", RequestContext.get().getCurrUserId());
      versionObj.set("modifydate", dynamicObject.get("modifydate"));
      try {
        // 以当前时间作为版本号，用于排序版本
        versionObj.set("scriptversion", dateFormat.parse(dateFormat.format(timestamp)).getTime());
      } catch (ParseException e) {
        // A parse failure is only logged, and the row is then saved without a scriptversion.
        logger.warn("errinfo:" + e.getMessage());
      }

      MainEntityType entityType = EntityMetadataCache.getDataEntityType("script_multiversion_data");
      BusinessDataServiceHelper.save(entityType, new DynamicObject[] {versionObj});
    }

    // 编译、修改
    Map<String, Object> updateScriptsByApp = Collections.singletonMap(className, content);

    // The script goes in the second argument slot, keyed by app id and then class name; addNew
    // puts the same shape in the first slot instead.
    Map<String, Object> extraParam = new HashMap<>(4);
    extraParam.put(SCRIPT_NAME, scriptName);
    extraParam.put("description", description);
    extraParam.put("scriptnumber", scriptNumber);
    extraParam.put(THROW_COMPILE_EXCEPT, true);
    extraParam.put(CLIENT_TYPE, EDITOR);
    extraParam.put("app_isv", masterAppInfo != null ? masterAppInfo.getIsv() : "");
    // The caller's __ExtInterface__ parameter is forwarded unchanged.
    extraParam.put("__ExtInterface__", getView().getFormShowParameter().getCustomParam("__ExtInterface__"));
    // 编译并加载到env
    Map<String, Object> result = (Map) DispatchServiceHelper.invokeBOSService(appNumber
            , "ScriptService", "doMsPushScripts",
        new Object[]{Collections.emptyMap(),
            Collections.singletonMap(bizAppId, updateScriptsByApp),
            Collections.emptyMap(),
            extraParam});
    // A result code of 1 marks a compile failure. A warning is shown, but the successObj list is
    // still returned and save proceeds with whatever it holds.
    if ((int) result.get("code") == 1) {
      showNotification(
          args,
          String.format(
              ResManager.loadKDString(
                  "编译失败，编译异常信息：%s", "KingScriptPlugin_17", "bos-devportal-plugin"),
              result.get("exceptionMsg")),
          ErrorLevel.Warning);
    }

    return (List<DynamicObject>) result.get("successObj");
  }

  /**
   * 新增
   *
   * @return
   */
  private List<DynamicObject> addNew(KingScriptConfig scriptConfig, Map<String, Object> args) {
    FormShowParameter parameter = this.getView().getFormShowParameter();
    DynamicObject form = getForm();
    // Without a form, an empty id is passed to getBizunit.
    String formId = form == null ? "" : form.getPkValue().toString();
    String bizAppId = parameter.getCustomParam("bizappid");
    // Custom parameters win over values from the form record, and a missing app id aborts the add
    // with null.
    if (StringUtils.isBlank(bizAppId) && form != null) {
      bizAppId = form.getString("bizappid");
    }
    if (StringUtils.isBlank(bizAppId)) {
      return null;
    }
    String modelType = parameter.getCustomParam("modelType");
    if (StringUtils.isBlank(modelType) && form != null) {
      modelType = form.getString("modeltype");
    }
    String scriptNumber = (String) this.getModel().getValue("scriptnumber");
    String scriptName = (String) this.getModel().getValue("scriptname");
    String description = (String) this.getModel().getValue("description");
    String content = scriptConfig.getCodeNow(this.getView());
    // 业务单元
    String bizUnitId = getBizunit(formId);
    String className = getClassName(bizAppId, scriptNumber, "/");
    String scriptType = KingScriptConfigHelper.getScriptType(getView(), modelType);
    // 脚本模块
    String module = getModule(bizAppId);
    // The stored class name is a path made of the module, the class part and a .ts suffix; for
    // example, module mod with class part demo gives mod/demo.ts.
    className = module + "/" + className + ".ts";
    QFilter qClassName = new QFilter("classname", "=", className);
    QFilter[] filters = new QFilter[] {qClassName};
    // Class paths must be unique in ide_pluginscript. On a clash, focus moves to scriptnumber,
    // which the path is built from, and nothing is compiled.
    if (QueryServiceHelper.exists("ide_pluginscript", filters)) {
      this.setFocus("scriptnumber");
      showNotification(
          args,
          String.format(
              ResManager.loadKDString("脚本路径%s已存在。", "KingScriptPlugin_9", "bos-devportal-plugin"),
              className),
          ErrorLevel.Warning);
      return null;
    }

    // 编译、添加到数据库
    Map<String, Object> extraParam = new HashMap<>(8);
    // Unlike update, an add also sends the module, the script type and the business unit.
    extraParam.put(SCRIPT_NAME, scriptName);
    extraParam.put("description", description);
    extraParam.put("scriptnumber", scriptNumber);
    extraParam.put("scriptmodule", module);
    extraParam.put(SCRIPT_TYPE, scriptType);
    extraParam.put("bizunitid", bizUnitId);
    extraParam.put(THROW_COMPILE_EXCEPT, true);
    extraParam.put(CLIENT_TYPE, EDITOR);

    AppInfo masterAppInfo = MetadataDao.getMasterAppInfo(bizAppId);
    String appNumber =
        masterAppInfo != null ? masterAppInfo.getNumber() : AppReader.getAppNumberById(bizAppId);
    Map<String, Object> addScriptsByApp = Collections.singletonMap(className, content);
    extraParam.put("app_isv", masterAppInfo != null ? masterAppInfo.getIsv() : "");
    extraParam.put("__ExtInterface__", getView().getFormShowParameter().getCustomParam("__ExtInterface__"));
    // 编译并加载到env
    Map<String, Object> result = (Map) DispatchServiceHelper.invokeBOSService(appNumber
        , "ScriptService", "doMsPushScripts",
        new Object[] {Collections.singletonMap(bizAppId, addScriptsByApp),
            Collections.emptyMap(),
            Collections.emptyMap(),
            extraParam});
    // Same failure handling as update: warn on code 1 and still return successObj.
    if ((int) result.get("code") == 1) {
      showNotification(
          args,
          String.format(
              ResManager.loadKDString(
                  "编译失败，编译异常信息：%s", "KingScriptPlugin_17", "bos-devportal-plugin"),
              result.get("exceptionMsg")),
          ErrorLevel.Warning);
    }
    return (List<DynamicObject>) result.get("successObj");
  }

  /**
   * Takes the editor mutex for the script. On failure the helper's message is shown as an error,
   * and the tuple's flag is returned either way.
   */
  private boolean requireLock(String scriptId) {
    Tuple<Boolean, String> mutexInfo = KingScriptMutexViewHelper.doMutex(this.getView(), scriptId);
    if (!mutexInfo.getKey()) {
      this.getView().showErrorNotification(mutexInfo.getValue());
    }
    return mutexInfo.getKey();
  }

  /**
   * Opens the history form modally, passing this editor's form id and the current script id.
   */
  private void showScriptHistoryLog(KingScriptConfig scriptConfig) {
    // 弹出历史记录单据页面
    FormShowParameter parameter = new FormShowParameter();
    parameter.setCaption(
        ResManager.loadKDString("脚本历史记录", "KingScriptPlugin_19", "bos-devportal-plugin"));
    parameter.setFormId("script_histotydata");
    parameter.setCustomParam("bizpagenumber", this.getFormId());
    parameter.setCustomParam("scriptid", scriptConfig.getScriptId());

    parameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(parameter);
  }

  /**
   * Resolves the business form number through a fallback chain: first the designer view's number
   * parameter, then this view's formId parameter, then the parent form id.
   */
  private String getFormId() {
    String formId = null;
    PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
    IFormView designerView = propertyEditHelper.getDesignFormView(this.getView());
    if (designerView != null) {
      formId = designerView.getFormShowParameter().getCustomParam("number");
    }
    if (StringUtils.isBlank(formId)) {
      formId = this.getView().getFormShowParameter().getCustomParam("formId");
    }
    if (StringUtils.isBlank(formId)) {
      formId = this.getView().getFormShowParameter().getParentFormId();
    }

    return formId;
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    // Only a Yes answer to the exit prompt closes the view; No leaves the editor open with its
    // changes.
    String actionId = messageBoxClosedEvent.getCallBackId();
    if (CONFIRM_CALL_BACK_EDITOR_SAVE.equals(actionId)
        && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
      // 代码编辑器退出提示
      this.getView().close();
    }
  }
}
