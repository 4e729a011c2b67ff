/* Stands in for the host platform: an image control. */
package kd.bos.mservice.svc.picture;

public interface IImage {
    void setUrl(String url);
}
