/* Stands in for the host platform: a multilingual text value. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();

    String getDefaultItem();

    void setDefaultItem(String value);
}
