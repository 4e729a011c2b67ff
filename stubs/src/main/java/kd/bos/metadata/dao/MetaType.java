/* Stands in for the host platform: the metadata kinds of a metadata log. */
package kd.bos.metadata.dao;

public enum MetaType {
    Form("0"), App("1");

    private final String value;

    MetaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
