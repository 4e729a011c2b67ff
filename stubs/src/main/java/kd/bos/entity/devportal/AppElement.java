/* Stands in for the host platform: the app element of an app's metadata (its home page, state and texts). */
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppElement {
    private String id;
    private String number;
    private LocaleString name;
    private String simpleNumber;
    private LocaleString description;
    private String deployStatus;
    private String visible;
    private String mainFormID;
    private String openType;
    private String homeURL;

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

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getSimpleNumber() {
        return simpleNumber;
    }

    public void setSimpleNumber(String simpleNumber) {
        this.simpleNumber = simpleNumber;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getDeployStatus() {
        return deployStatus;
    }

    public void setDeployStatus(String deployStatus) {
        this.deployStatus = deployStatus;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getMainFormID() {
        return mainFormID;
    }

    public void setMainFormID(String mainFormID) {
        this.mainFormID = mainFormID;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getHomeURL() {
        return homeURL;
    }

    public void setHomeURL(String homeURL) {
        this.homeURL = homeURL;
    }
}
