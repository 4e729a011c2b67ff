/*
 * Stands in for the host platform: the temporary-file cache (uploaded files). A file is a row of
 * t_stub_tempfile (furl, fname, fcontent); a URL with no row is read as a path or URL on this machine.
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.stub.Database;

public class TempFileCache {
    TempFileCache() {
    }

    /** Keeps an uploaded file and gives its URL. */
    public String saveAsUrl(String name, InputStream in, int timeout) throws IOException {
        String url = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + UUID.randomUUID();
        Database.execute("insert into t_stub_tempfile (furl, fname, fcontent) values (?,?,?)", url, name, in.readAllBytes());
        return url;
    }

    public InputStream getInputStream(String url) throws IOException {
        List<Map<String, Object>> rows = Database.rows("select fcontent from t_stub_tempfile where furl = ?", url);
        if (!rows.isEmpty()) {
            Object content = rows.get(0).get("fcontent");
            if (content instanceof java.sql.Blob) {
                try {
                    java.sql.Blob blob = (java.sql.Blob) content;
                    content = blob.getBytes(1, (int) blob.length());
                } catch (java.sql.SQLException e) {
                    throw new IOException(e);
                }
            }
            return new ByteArrayInputStream((byte[]) content);
        }
        if (url != null && url.contains(":/")) {
            return new URL(url).openStream();
        }
        return Files.newInputStream(Path.of(url));
    }
}
