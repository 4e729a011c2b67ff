/*
 * One app item of a data-model descriptor: its id, name, package name, the path relative to the
 * version folder, the resolved app folder and the data model read from its XML.
 */
package kd.bos.devportal.git.datamodel;

public class AppInfo {

    private String id;

    private String path;

    private String name;

    private String pkName;

    private String appPath;

    private DataModel dataModel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }
}
