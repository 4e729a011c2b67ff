/* Stands in for the host platform: reads a settings file (a .properties file on the class path, UTF-8) once. */
package kd.bos.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class AbstractPropertyReader {
    private Properties properties;

    protected abstract String getConfigFileName();

    protected abstract ClassLoader getClassLoader();

    public String getProperty(String key) {
        synchronized (this) {
            if (properties == null) {
                Properties p = new Properties();
                try (InputStream in = getClassLoader().getResourceAsStream(getConfigFileName())) {
                    if (in != null) {
                        p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                properties = p;
            }
        }
        return properties.getProperty(key);
    }
}
