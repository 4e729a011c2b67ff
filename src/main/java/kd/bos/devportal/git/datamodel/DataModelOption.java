/*
 * The options of one data-model build: the repository the source version is read from, the one the
 * target is written to, and the two version names (e.g. "1.5" and "3.x").
 */
package kd.bos.devportal.git.datamodel;

public class DataModelOption {

    private String sourcePath;

    private String targetPath;

    private String sourceVersion;

    private String targetVersion;

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getSourceVersion() {
        return sourceVersion;
    }

    public void setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }
}
