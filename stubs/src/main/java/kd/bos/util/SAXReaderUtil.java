/* Stands in for the host platform: hands out an XML reader that does not load external entities. */
package kd.bos.util;

import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class SAXReaderUtil {
    private SAXReaderUtil() {
    }

    public static SAXReader getSAXReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
        return reader;
    }
}
