/* Stands in for the host platform: the languages; the current one comes from the setting "lang" (zh_CN by default). */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        String lang = System.getProperty("lang");
        return lang == null ? zh_CN : Lang.valueOf(lang);
    }

    public static Lang from(String code) {
        for (Lang l : values()) {
            if (l.name().equals(code)) {
                return l;
            }
        }
        return null;
    }

    public String getLocale() {
        return name();
    }
}
