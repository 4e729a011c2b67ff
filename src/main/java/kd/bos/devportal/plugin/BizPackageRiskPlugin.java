/*
 * Drives a two-mode risk notice dialog whose mode is picked by the "type" custom param passed by
 * the opening form. In "firstShow" mode it shows the first panel with a single acknowledge button;
 * in every other case it shows the confirm panel with cancel and OK. Both HTML bodies are filled
 * on every open, and only visibility differs. Acknowledge and OK just close the dialog, while
 * cancel first returns {"cancel": true} to the parent, so the parent has to treat a close with no
 * returned data as going ahead.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizPackageRiskPlugin extends AbstractFormPlugin {
	/**
	 * Panel keys used only in setVisible calls; they must match the keys in the form layout.
	 */
	private static final String FIRST_SHOW_PANEL = "contentpanel";
	private static final String CONFIRM_SHOW_PANEL = "contentpanel1";
	private static final String BTN_ISEE = "btnisee";
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_OK = "btnok";
    /**
     * The first-show notice HTML, built when the plugin instance is created from localised
     * resource entries 0 to 9, with some lines drawn in red.
     */
    private String CONTENT =
            "<p style=\"line-height: 2;\"><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px; color: #e03e2d;\">" + ResManager.getKDString("BizPackageRiskPlugin_0", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_1", "bos-devportal-plugin", new Object[0]) + "：</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_2", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_3", "bos-devportal-plugin", new Object[0]) + "：</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_4", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_5", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_6", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_7", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px; color: #e03e2d;\">" + ResManager.getKDString("BizPackageRiskPlugin_8", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px; color: #e03e2d;\">" + ResManager.getKDString("BizPackageRiskPlugin_9", "bos-devportal-plugin", new Object[0]) + "</span></p>";
    /**
     * The confirm-panel HTML reuses entries 2 to 7 from CONTENT, but starts with entry 10 and ends
     * with 11 and 12 in plain colour.
     */
    private String CONTENT1="<p style=\"line-height: 2;\"><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_10", "bos-devportal-plugin", new Object[0]) + "：</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_2", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_3", "bos-devportal-plugin", new Object[0]) + "：</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_4", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_5", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_6", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px;\">" + ResManager.getKDString("BizPackageRiskPlugin_7", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px; \">" + ResManager.getKDString("BizPackageRiskPlugin_11", "bos-devportal-plugin", new Object[0]) + "</span><br /><span style=\"font-family: 'Microsoft YaHei'; font-size: 16px; \">" + ResManager.getKDString("BizPackageRiskPlugin_12", "bos-devportal-plugin", new Object[0]) + "</span></p>";
    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        // Listening on all three buttons lets click find each one by key, whichever mode is shown.
        addClickListeners(new String[]{BTN_ISEE,BTN_CANCEL,BTN_OK});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// getControl may return null when the layout has no such control; each HTML control is
		// then skipped, so a layout may carry just one of them.
		Html html = this.getControl("htmlap");
        //设置富文本控件内容
        if (html != null){
            html.setConent(this.CONTENT);
        }
        Html html1 = this.getControl("htmlap1");
        if (html1 != null){
            html1.setConent(this.CONTENT1);
        }
        String type=this.getView().getFormShowParameter().getCustomParam("type");
        // A missing or other value such as "confirm" falls to the else branch, so the confirm mode
        // is the default.
        if (StringUtils.isNotBlank(type)&&"firstShow".equals(type)){
            // Each mode sets visibility in both directions, so the result does not depend on the
            // layout's initial visibility.
            this.getView().setVisible(Boolean.TRUE, new String[]{FIRST_SHOW_PANEL,BTN_ISEE});
            this.getView().setVisible(Boolean.FALSE,new String[]{CONFIRM_SHOW_PANEL,BTN_CANCEL,BTN_OK});
        }else{
            this.getView().setVisible(Boolean.FALSE,new String[]{FIRST_SHOW_PANEL,BTN_ISEE});
            this.getView().setVisible(Boolean.TRUE, new String[]{CONFIRM_SHOW_PANEL,BTN_CANCEL,BTN_OK});
        }

    }

    @Override
    public void click(EventObject evt) {
        // The cast to Button holds because click listeners are only registered on the three button
        // keys.
        String key = ((Button) evt.getSource()).getKey();
        switch (key){
            case BTN_ISEE:
            // btnisee falls through to btnok: both close the dialog without returning data.
            case BTN_OK:
                this.getView().close();
                break;
            case BTN_CANCEL:
                Map<String, Object> map = new HashMap<>(16);
                map.put("cancel",true);
                // The data is returned before close, so the parent's close callback receives the
                // cancel flag.
                this.getView().returnDataToParent(map);
                this.getView().close();
                break;
            default:
        }
    }
}
