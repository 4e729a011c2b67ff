/* Stands in for the host platform: the kinds of runtime metadata. */
package kd.bos.entity;

public enum RuntimeMetaType {
    PermissionControlType(1);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
