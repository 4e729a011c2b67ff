/*
 * Stands in for the host platform: an answer of the AI assistant that arrives in chunks.
 */
package kd.bos.gptas.api.llm;

import java.util.Iterator;
import java.util.List;

public class MessageStream {
    private final Iterator<String> chunks;

    public MessageStream(List<String> chunks) {
        this.chunks = chunks.iterator();
    }

    public boolean hasNext() {
        return chunks.hasNext();
    }

    public Object next() {
        return chunks.next();
    }
}
