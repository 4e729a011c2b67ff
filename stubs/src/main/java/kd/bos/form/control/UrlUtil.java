/* Stands in for the host platform: checks of URLs typed by users. */
package kd.bos.form.control;

import java.net.URI;
import java.net.URISyntaxException;

public final class UrlUtil {
    private UrlUtil() {
    }

    /** Whether the text is a well-formed http(s) URL with a host. */
    public static boolean checkUrl(String url) {
        try {
            URI uri = new URI(url.trim());
            return uri.getHost() != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
