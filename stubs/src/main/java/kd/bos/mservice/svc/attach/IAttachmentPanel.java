/* Stands in for the host platform: an attachment panel as the attachment service sees it (who hears its uploads). */
package kd.bos.mservice.svc.attach;

import kd.bos.form.control.events.UploadListener;

public interface IAttachmentPanel {
    void addUploadListener(UploadListener listener);
}
