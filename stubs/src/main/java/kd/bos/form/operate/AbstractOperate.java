/* Stands in for the host platform: an operation of a page, by its key and type. */
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

public class AbstractOperate {
    private String operateKey;
    private String operateType;
    private final Map<String, String> option = new LinkedHashMap<>();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public Map<String, String> getOption() {
        return option;
    }
}
