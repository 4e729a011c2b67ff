/* Stands in for the host platform: hears the files uploaded to, and removed from, an attachment panel. */
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent e) {
    }

    default void remove(UploadEvent e) {
    }
}
