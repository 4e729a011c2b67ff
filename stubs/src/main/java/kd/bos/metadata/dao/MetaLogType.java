/* Stands in for the host platform: the kinds of metadata log entries. */
package kd.bos.metadata.dao;

public enum MetaLogType {
    AppSave("appsave"), AppFunctionSave("appfunctionsave"), AppMenuSave("appmenusave"), PageImport("pageimport");

    private final String value;

    MetaLogType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
