/* Stands in for the host platform: an app's runtime info. */
package kd.bos.entity;

public class AppInfo {
    private String id;
    private String number;
    private String isv;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
