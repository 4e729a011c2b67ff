/* Stands in for the host platform: one file of an app's deploy package. */
package kd.bos.metadata.deploy;

public class DeployFile {
    private String fileName;
    private String content;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
