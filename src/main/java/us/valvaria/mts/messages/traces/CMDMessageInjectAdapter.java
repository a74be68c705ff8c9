/*
 * Write-only TextMap for Tracer.inject that stores each key the tracer emits into the command
 * header's span-context map, so the trace context travels inside the header.
 */
package us.valvaria.mts.messages.traces;

import io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.valvaria.mts.messages.model.commands.CMDHeader;

public class CMDMessageInjectAdapter implements TextMap {

    private final static Logger LOGGER = LoggerFactory.getLogger(CMDMessageInjectAdapter.class);

    private final CMDHeader message;

    public CMDMessageInjectAdapter(CMDHeader message) {
        this.message = message;
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        throw new UnsupportedOperationException("iterator should never be used with Tracer.inject()");
    }

    @Override
    public void put(String key, String value) {
        // The map is fetched from the header on every put, so the header must hold a non-null,
        // mutable map before injection.
        message.getSpanCtx().put(key, value);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.info("put >> SpanCtx K: '{}', V: '{}'", key, value);
        }
    }
}
