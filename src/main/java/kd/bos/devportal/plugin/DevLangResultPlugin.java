/*
 * Shows a result dialog. Its label holds a localized success message built around the language
 * name passed in the "langName" custom parameter. The close button, keyed "btncancel", only closes
 * the view.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 开发基准语言设置结果提示弹窗插件
 */
public class DevLangResultPlugin extends AbstractFormPlugin {

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String SUCCESS_LABEL = "success_title";
    private static final String BTN_CLOSE = "btncancel";

    @Override
    public void afterBindData(EventObject e) {
        // 从传参中获取语言名称，动态设置成功提示文案
        String langName = getView().getFormShowParameter().getCustomParam("langName");
        // The name fills the %s placeholder of the localized template. If "langName" is absent,
        // String.format renders it as "null". A missing label control leaves the dialog text
        // unchanged.
        String msg = String.format(
                ResManager.loadKDString("开发基准语言已设置为 %s",
                        "DevLangResultPlugin_1", BOS_DEVPORTAL_PLUGIN),
                langName);

        Label label = getView().getControl(SUCCESS_LABEL);
        if (label != null) {
            label.setText(msg);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTN_CLOSE});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (BTN_CLOSE.equals(source.getKey())) {
            getView().close();
        }
    }
}
