/*
 * Stands in for the host platform: an attachment panel. A user's upload keeps the file in the
 * temporary-file cache, lists it on the panel ({name, url, size}; a file of the same name replaces
 * the one listed) and tells the upload listeners; a removal unlists it and tells them too.
 */
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mservice.svc.attach.IAttachmentPanel;

public class AttachmentPanel extends Control implements IAttachmentPanel {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    @Override
    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** A user uploads a file. */
    public void upload(String name, byte[] content) {
        String url;
        try {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(content), 5000);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", name);
        file.put("url", url);
        file.put("size", content.length);
        attachments.removeIf(a -> name.equals(a.get("name")));
        attachments.add(file);
        record("attachments", names());
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(new UploadEvent(this, new Object[]{file}));
        }
    }

    /** A user removes an uploaded file. */
    public void remove(String name) {
        for (Map<String, Object> file : new ArrayList<>(attachments)) {
            if (name.equals(file.get("name"))) {
                attachments.remove(file);
                record("attachments", names());
                for (UploadListener l : new ArrayList<>(uploadListeners)) {
                    l.remove(new UploadEvent(this, new Object[]{file}));
                }
            }
        }
    }

    private List<Object> names() {
        List<Object> names = new ArrayList<>();
        attachments.forEach(a -> names.add(a.get("name")));
        return names;
    }
}
