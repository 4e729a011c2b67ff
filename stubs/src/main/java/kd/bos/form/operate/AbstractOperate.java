/* Stands in for the host platform: an operation of a page, by its key and type. */
package kd.bos.form.operate;

public class AbstractOperate {
    private String operateKey;
    private String operateType;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }
}
