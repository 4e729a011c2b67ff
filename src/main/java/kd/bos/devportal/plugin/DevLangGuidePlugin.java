/*
 * Drives a two-step wizard that lets the user pick the development base language. Steps change
 * through the wizard's own update events and through the next and back buttons. The buttons select
 * the wizard step, activate the matching tab page and toggle the four buttons so only the current
 * step's pair is visible. fillLanguageCombo is only called from update when it reports step 1;
 * onNextClick does not call it itself. Confirm saves the choice as the "devlang" app parameter,
 * returns the language's display name to the parent and closes. Skip saves zh_CN and closes
 * without returning data.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.devlang.DevLangGuideChecker;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 开发基准语言引导页插件（向导式 Wizard）
 * 
 * Step 1: 说明介绍页 —— "跳过配置"（保存zh_CN并关闭）和"下一步"
 * Step 2: 选择语言页  —— "上一步"和"立即设置"
 * 
 * @see DevLangDetectPlugin
 */
public class DevLangGuidePlugin extends AbstractFormPlugin implements WizardStepsListener {

    private static final Log logger = LogFactory.getLog(DevLangGuidePlugin.class);

    // ==================== 常量定义 ====================

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    // --- 控件 Key ---
    private static final String WIZARD_KEY = "wizardap";
    /**
     * TAB_PAGE_1 holds the step-1 introduction content and TAB_PAGE_2 the step-2 language choice.
     * The next and back buttons activate them together with the wizard step.
     */
    private static final String TAB_KEY = "guidecontent";
    private static final String TAB_PAGE_1 = "tabpageap";
    private static final String TAB_PAGE_2 = "tabpageap1";

    // --- 按钮 Key ---
    private static final String BTN_SKIP = "btn_skip";
    private static final String BTN_NEXT = "btn_next";
    private static final String BTN_BACK = "btn_back";
    private static final String BTN_CONFIRM = "btn_confirm";

    // --- 语言下拉字段 ---
    private static final String DEVLANG_COMBO = "combofield";

    // --- 开发平台应用ID（开发基准语言参数保存在此应用下） ---
    private static final String DEV_PLATFORM_APP_ID = "83bfebc800003dac";

    // 流程完成标志
    private boolean hasConfirmed = false;

    // ==================== 生命周期方法 ====================

    @Override
    public void afterBindData(EventObject e) {
        // The form always starts with the step-1 button pair visible and the step-2 pair hidden.
        showStep1Buttons();
    }

    @Override
    public void registerListener(EventObject e) {
        Wizard wizard = getControl(WIZARD_KEY);
        // A missing wizard control skips only the step listener; the four click listeners are
        // still registered.
        if (wizard != null) {
            wizard.addWizardStepsListener(this);
        }
        addClickListeners(new String[]{BTN_SKIP, BTN_NEXT, BTN_BACK, BTN_CONFIRM});
    }

    // ==================== 向导步骤切换 ====================

    @Override
    public void update(StepEvent event) {
        // Steps are zero-based: 0 is the introduction and 1 is the language choice. Any other
        // value changes nothing.
        int step = event.getValue();
        if (step == 0) {
            showStep1Buttons();
        } else if (step == 1) {
            showStep2Buttons();
            fillLanguageCombo();
        }
    }

    // ==================== 按钮点击处理 ====================

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // Keys other than the four buttons are ignored.
        switch (key) {
            case BTN_SKIP:
                onSkipClick();
                break;
            case BTN_NEXT:
                onNextClick();
                break;
            case BTN_BACK:
                onBackClick();
                break;
            case BTN_CONFIRM:
                onConfirmClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 不阻止关闭：跳过配置和确认都可以关闭
    }

    // ==================== 业务逻辑 ====================

    /**
     * 点击"跳过配置"：将 zh_CN 设为开发基准语言，关闭弹窗
     */
    private void onSkipClick() {
        DevLangGuideChecker.saveDevLangAsZhCN();
        // Unlike the detect popup's skip, this path returns no data to the parent before closing.
        hasConfirmed = true;
        getView().close();
    }

    /**
     * 点击"下一步"：切换向导到 Step 2（选择语言页）
     */
    private void onNextClick() {
        Wizard wizard = getControl(WIZARD_KEY);
        if (wizard != null) {
            // The wizard step and the content tab are switched together so that the step indicator
            // and the shown page stay in agreement.
            wizard.selectStep(1);
        }
        Tab tab = getControl(TAB_KEY);
        if (tab != null) {
            tab.activeTab(TAB_PAGE_2);
        }
        showStep2Buttons();
    }

    /**
     * 点击"上一步"：返回 Step 1（说明介绍页）
     */
    private void onBackClick() {
        Wizard wizard = getControl(WIZARD_KEY);
        if (wizard != null) {
            wizard.selectStep(0);
        }
        Tab tab = getControl(TAB_KEY);
        if (tab != null) {
            tab.activeTab(TAB_PAGE_1);
        }
        showStep1Buttons();
    }

    /**
     * 点击"立即设置"：将选择的开发基准语言保存到参数中，返回语言名称给父页面
     */
    private void onConfirmClick() {
        // The combo value is a language code such as "zh_CN" or "en_US". A blank value shows a tip
        // and keeps the dialog open.
        String selectedLang = (String) this.getModel().getValue(DEVLANG_COMBO);
        if (StringUtils.isBlank(selectedLang)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择基准语言。",
                            "DevLangGuidePlugin_1", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        // 保存基准语言参数
        if (!saveDevLangParam(selectedLang)) {
            // saveDevLangParam has already shown its own message, so the dialog stays open for
            // another try.
            return;
        }

        hasConfirmed = true;

        // 获取语言显示名称，返回给父页面
        String langName = getLangName(selectedLang);
        this.getView().returnDataToParent(langName);
        this.getView().close();
    }

    // ==================== 辅助方法 ====================

    /**
     * 保存开发基准语言参数（使用 SystemParamServiceHelper 持久化）
     * @return true=保存成功, false=保存失败
     */
    private boolean saveDevLangParam(String langCode) {
        // Every failure path shows a tip and returns false: a missing service, an unsuccessful
        // result, or any exception. Only a successful save returns true.
        try {
            IParameterHelperService paramHelperService = (IParameterHelperService) ServiceSvcFactory
                    .getService(IParameterHelperService.class);
            if (paramHelperService == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("参数服务不可用。",
                                "DevLangGuidePlugin_2", BOS_DEVPORTAL_PLUGIN));
                return false;
            }

            // The parameter is scoped to DEV_PLATFORM_APP_ID at the parameter root organization,
            // with view type "15". It carries a single "devlang" entry.
            AppParam appParam = new AppParam();
            appParam.setAppId(DEV_PLATFORM_APP_ID);
            long rootOrgId = paramHelperService.getParamRootOrgId();
            appParam.setOrgId(rootOrgId);
            appParam.setViewType("15");

            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("devlang", langCode);

            ParamOperationResult result = SystemParamServiceHelper.saveAppParameter(appParam, customParams);
            if (result.isSuccess()) {
                return true;
            } else {
                // The service's failure message is both logged and shown to the user as is.
                logger.error("saveDevLangParam failed: {}", result.getMesseage());
                this.getView().showTipNotification(result.getMesseage());
                return false;
            }
        } catch (Exception e) {
            // Any exception, including one from the service lookup, is logged and replaced by a
            // generic localized message.
            logger.error("saveDevLangParam error", e);
            this.getView().showTipNotification(
                    ResManager.loadKDString("参数保存失败。",
                            "DevLangGuidePlugin_3", BOS_DEVPORTAL_PLUGIN));
            return false;
        }
    }

    /**
     * Rebuilds the combo's options from the enabled languages, keeping only zh_CN and en_US. It
     * then preselects the currently saved language.
     */
    private void fillLanguageCombo() {
        ComboEdit combo = getView().getControl(DEVLANG_COMBO);
        if (combo == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        List<EnabledLang> langs = InteServiceHelper.getEnabledLang();
        // With no enabled-language list, the combo is set to an empty option list.
        if (langs != null) {
            for (EnabledLang lang : langs) {
                String number = lang.getNumber();
                // 只允许选择中文或英文作为开发基准语言
                if ("zh_CN".equals(number) || "en_US".equals(number)) {
                    // Each option shows the language's name and stores its code as the value.
                    items.add(new ComboItem(new LocaleString(lang.getName()), number));
                }
            }
        }
        // The option list is replaced, not appended to, so showing step 2 again does not duplicate
        // options.
        combo.setComboItems(items);

        // 预选当前开发基准语言
        String currentLang = DevLangGuideChecker.getDevLangRawParam();
        // The combo is preselected only when a base language is already saved; otherwise it stays
        // as the model holds it.
        if (StringUtils.isNotBlank(currentLang)) {
            this.getModel().setValue(DEVLANG_COMBO, currentLang);
        }
    }

    /**
     * 根据语言代码获取语言显示名称
     */
    private String getLangName(String langCode) {
        // Searches the enabled languages linearly for a matching code. If no match is found or the
        // list is null, the code itself is returned, so the parent always receives a non-null
        // string.
        List<EnabledLang> langs = InteServiceHelper.getEnabledLang();
        if (langs != null) {
            for (EnabledLang lang : langs) {
                if (langCode.equals(lang.getNumber())) {
                    return lang.getName();
                }
            }
        }
        return langCode;
    }

    /**
     * Step 1 按钮显示控制：显示"跳过配置"和"下一步"，隐藏"上一步"和"立即设置"
     */
    private void showStep1Buttons() {
        this.getView().setVisible(true, new String[]{BTN_SKIP, BTN_NEXT});
        this.getView().setVisible(false, new String[]{BTN_BACK, BTN_CONFIRM});
    }

    /**
     * Step 2 按钮显示控制：隐藏"跳过配置"和"下一步"，显示"上一步"和"立即设置"
     */
    private void showStep2Buttons() {
        this.getView().setVisible(false, new String[]{BTN_SKIP, BTN_NEXT});
        this.getView().setVisible(true, new String[]{BTN_BACK, BTN_CONFIRM});
    }
}
