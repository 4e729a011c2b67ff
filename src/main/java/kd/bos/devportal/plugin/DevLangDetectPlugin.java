/*
 * Handles the two buttons of a popup that asks about setting the development base language. Skip
 * saves zh_CN through DevLangGuideChecker and returns null to the parent. Setup returns
 * ACTION_OPEN_GUIDE so the parent can open the guide. In both cases the return value is set before
 * the view closes.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;

import kd.bos.devportal.business.devlang.DevLangGuideChecker;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 开发基准语言检测提示弹窗插件
 * 
 * 行为：
 * - 点击"跳过配置" → 将 zh_CN 保存为开发基准语言，关闭弹窗，返回 null
 * - 点击"立即设置" → 关闭弹窗并返回 "openGuide" 标识
 */
public class DevLangDetectPlugin extends AbstractFormPlugin {

    /**
     * Skip is bound to the "btncancel" key and setup to "btnok".
     */
    private static final String BTN_SKIP = "btncancel";
    private static final String BTN_SETUP = "btnok";
    
    /** 返回值：通知父页面打开开发基准语言引导界面 */
    public static final String ACTION_OPEN_GUIDE = "openGuide";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTN_SKIP, BTN_SETUP});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_SKIP.equals(key)) {
            onSkipClick();
        } else if (BTN_SETUP.equals(key)) {
            onSetupClick();
        }
    }

    /**
     * 点击"跳过配置"：将 zh_CN 设为开发基准语言
     */
    private void onSkipClick() {
        DevLangGuideChecker.saveDevLangAsZhCN();
        getView().returnDataToParent(null);
        getView().close();
    }

    /**
     * 点击"立即设置"：关闭弹窗并返回 "openGuide"
     */
    private void onSetupClick() {
        getView().returnDataToParent(ACTION_OPEN_GUIDE);
        getView().close();
    }
}
