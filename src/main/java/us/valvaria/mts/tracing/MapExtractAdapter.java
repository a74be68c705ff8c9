/*
 * Exposes a string map as a read-only carrier, so a tracer can extract span context from stored
 * header entries.
 */
package us.valvaria.mts.tracing;

import io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Read-only TextMap over a plain string map, for use with Tracer.extract.
 */
public class MapExtractAdapter implements TextMap {

    private final Map<String, String> map;

    public MapExtractAdapter(Map<String, String> map) {
        this.map = map;
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        // Iterates the live map without copying it.
        return map.entrySet().iterator();
    }

    @Override
    public void put(String key, String value) {
        // Writing is refused outright, so the adapter cannot serve inject.
        throw new UnsupportedOperationException("MapExtractAdapter should only be used with Tracer.extract()");
    }
}
