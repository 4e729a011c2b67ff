/* Stands in for the designer's DCS plug-in proxies: what they share (the plug-in's page, check-ins of resources). */
package kd.bos.designer.dcs.plugin;

import com.alibaba.fastjson.JSON;

import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.form.IFormView;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;

public abstract class DCSPluginProxyBase {
    protected final AbstractFormPlugin plugin;

    protected DCSPluginProxyBase(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    protected IFormView view() {
        return plugin.getView();
    }

    /** With DCS on and a login, the resource may be checked in. */
    public boolean canCheckInDcsAndShowTips() {
        if (!DCSApiHandleUtil.checkDcsEnable()) {
            return false;
        }
        return DCSApiHandleUtil.getLoginInfoOrShow(plugin) != null;
    }

    protected void checkInApp(String appId) {
        if (appId == null || !DCSApiHandleUtil.checkDcsEnable()) {
            return;
        }
        Object r = DCSApiHandleUtil.checkIn(JSON.toJSONString(MetadataDao.getAppDeployFile(appId)), MetadataDao.getAppNumberByAppId(appId),
                "app", null, null, "auto").get("message");
        if (r != null && !r.toString().isEmpty()) {
            view().showTipNotification(r.toString());
        }
    }

    /** The answer to a "pull the newest" confirm: Yes pulls (nothing newer is kept by the stand-in). */
    protected void pullAnswered(MessageBoxClosedEvent e) {
        view().showTipNotification("DCS: " + e.getResult());
    }
}
