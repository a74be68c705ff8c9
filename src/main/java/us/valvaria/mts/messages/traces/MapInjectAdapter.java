/*
 * Write-only TextMap that Tracer.inject fills, putting each emitted key into the wrapped map.
 * TracePropagateUtils.inject passes the caller's map in, so the context ends up there.
 */
package us.valvaria.mts.messages.traces;

import io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapInjectAdapter implements TextMap {

    private final static Logger LOGGER = LoggerFactory.getLogger(MapInjectAdapter.class);

    private final Map<String, String> message;

    public MapInjectAdapter(Map<String, String> message) {
        this.message = message;
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        throw new UnsupportedOperationException("iterator should never be used with Tracer.inject()");
    }

    @Override
    public void put(String key, String value) {
        // Writes straight into the caller's map, so an immutable map such as one from Map.of
        // throws here.
        message.put(key, value);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.info("put >> SpanCtx K: '{}', V: '{}'", key, value);
        }
    }
}
