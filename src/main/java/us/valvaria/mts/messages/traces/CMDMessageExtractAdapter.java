/*
 * Read-only TextMap view over a command header's span-context map, for use with Tracer.extract so
 * the tracer can read the propagated keys.
 */
package us.valvaria.mts.messages.traces;

import io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.valvaria.mts.messages.model.commands.CMDHeader;

public class CMDMessageExtractAdapter implements TextMap {

    private final static Logger LOGGER = LoggerFactory.getLogger(CMDMessageExtractAdapter.class);

    private final Map<String, String> map;

    public CMDMessageExtractAdapter(CMDHeader message) {
        this.map = message.getSpanCtx();
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        // Entries are logged at info level but only when debug is enabled, so the loop costs
        // nothing otherwise.
        if (LOGGER.isDebugEnabled()) {
            map.forEach((k, v) -> {
                LOGGER.info("itertor << SpanCtx K: '{}', V: '{}'", k, v);
            });
        }
        // Iterates the map held since construction, so a header whose span context was null throws
        // NullPointerException here.
        return map.entrySet().iterator();
    }

    @Override
    public void put(String key, String value) {
        // Calling put fails, so this adapter cannot be handed to Tracer.inject.
        throw new UnsupportedOperationException("HeadersMapExtractAdapter should only be used with Tracer.extract()");
    }
}
