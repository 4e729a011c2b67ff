/*
 * Checks that a multilingual text filled in any language is also filled in the saved development
 * base language, which is read through DevLangGuideChecker on every call; a failing check shows a
 * tip, cancels a known event type and returns false.
 */
package kd.bos.devportal.business.devlang;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * The checks of IDevLangMetadataDao, on the saved development base language (DevLangGuideChecker).
 */
public class DevLangMetadataDao implements IDevLangMetadataDao {
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public boolean checkNameLocaleString(IFormView view, EventObject evt, String kind, LocaleString value) {
        String devLang = DevLangGuideChecker.getDevLangRawParam();
        // The text passes when no base language is saved, the text is null, every value is blank,
        // or the base-language value is present. Example: with devLang "en_US", {zh_CN: "客户"}
        // fails.
        if (StringUtils.isBlank(devLang) || value == null || value.values().stream().allMatch(StringUtils::isBlank)
                || StringUtils.isNotBlank(value.get(devLang))) {
            return true;
        }
        view.showTipNotification(String.format(ResManager.loadKDString("请填写开发语言（%1$s）的%2$s。", "DevLangMetadataDao_0", BOS_DEVPORTAL_PLUGIN),
                devLang, kindName(kind)));
        // Other event types are left uncancelled, so the caller must act on the false result.
        if (evt instanceof BeforeClickEvent) {
            ((BeforeClickEvent) evt).setCancel(true);
        } else if (evt instanceof BeforeDoOperationEventArgs) {
            ((BeforeDoOperationEventArgs) evt).setCancel(true);
        }
        return false;
    }

    private static String kindName(String kind) {
        switch (kind) {
            case "desc":
                return ResManager.loadKDString("描述", "DevLangMetadataDao_1", BOS_DEVPORTAL_PLUGIN);
            case "title":
                return ResManager.loadKDString("标题", "DevLangMetadataDao_2", BOS_DEVPORTAL_PLUGIN);
            // Any kind other than "desc" or "title" is named as a name.
            default:
                return ResManager.loadKDString("名称", "DevLangMetadataDao_3", BOS_DEVPORTAL_PLUGIN);
        }
    }
}
