/*
 * A parsed data-model descriptor: the folder that holds it, the package name, the version it
 * describes and the apps whose descriptor XML exists.
 */
package kd.bos.devportal.git.datamodel;

import java.util.ArrayList;
import java.util.List;

public class AppPackageInfo {

    private String dataModelPath;

    private String version;

    private String packageName;

    private final List<AppInfo> apps = new ArrayList<>();

    public String getDataModelPath() {
        return dataModelPath;
    }

    public void setDataModelPath(String dataModelPath) {
        this.dataModelPath = dataModelPath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public List<AppInfo> getApps() {
        return apps;
    }
}
