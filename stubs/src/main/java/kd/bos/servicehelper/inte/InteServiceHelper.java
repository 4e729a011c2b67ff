/*
 * Stands in for the host platform: the enabled languages, from the setting "langs"
 * (code:name pairs, comma separated; default "zh_CN:简体中文,en_US:English,zh_TW:繁體中文"); the
 * first is the default language.
 */
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;

public final class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (String pair : System.getProperty("langs", "zh_CN:简体中文,en_US:English,zh_TW:繁體中文").split(",")) {
            String p = pair.trim();
            if (!p.isEmpty()) {
                int i = p.indexOf(':');
                langs.add(i < 0 ? new EnabledLang(p, p) : new EnabledLang(p.substring(0, i).trim(), p.substring(i + 1).trim()));
            }
        }
        return langs;
    }

    public static String getDefaultLangNumber() {
        List<EnabledLang> langs = getEnabledLang();
        return langs.isEmpty() ? null : langs.get(0).getNumber();
    }
}
