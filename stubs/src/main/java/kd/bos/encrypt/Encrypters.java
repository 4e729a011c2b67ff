/* Stands in for the host platform: reversible encoding of a value (a session id, a cached password). */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {
    private static final String PREFIX = "enc:";

    private Encrypters() {
    }

    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString((PREFIX + value).getBytes(StandardCharsets.UTF_8));
    }

    /** The value encode was given; text that encode did not make is refused. */
    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        String s = new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        if (!s.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not an encoded value");
        }
        return s.substring(PREFIX.length());
    }
}
