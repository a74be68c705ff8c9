/*
 * Applies the same propagation to event headers: inject writes the active context into the header
 * map, and extract reads it back. When the map is null, extract falls back to the uber-trace-id.
 * startSpan starts a child span named after the operation and tags it with the tenant, operation
 * and microservice.
 */
package us.valvaria.mts.messages.traces;

import io.opentracing.Scope;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;

import java.util.Map;

import us.valvaria.mts.messages.model.events.EventHeader;
import us.valvaria.mts.tracing.TracePropagateUtils;

public class EventTracePropagateUtils {

    public static void inject (EventHeader message, Tracer tracer) {
        // This method has no active-scope check of its own, because TracePropagateUtils.inject
        // already returns without writing when no scope is active.
        TracePropagateUtils.inject(message.getSpanCtx(), tracer);
    }

    public static SpanContext extract(EventHeader message, Tracer tracer) {
        if (message.getSpanCtx() != null) {
            return TracePropagateUtils.extract(message.getSpanCtx(), tracer);
        }
        // Map.of rejects a null value, so a header with neither a span context nor an
        // uber-trace-id throws NullPointerException.
        return TracePropagateUtils.extract(Map.of("uber-trace-id", message.getUberTraceId()), tracer);
    }

    public static Scope startSpan(EventHeader header, Tracer tracer, String spanNamePrefix) {
        SpanContext spanCtx = extract(header, tracer);

        // The span name uses the operation's toString, so prefix handle and operation create give
        // handle.create. The returned scope must be closed to finish the span.
        Scope startActive = tracer
                .buildSpan(spanNamePrefix + "." + header.getOperation())
                .asChildOf(spanCtx)
                .startActive(true);
        tracer.activeSpan().setTag("tenantId", header.getTenantId());
        tracer.activeSpan().setTag("operation", header.getOperation().toString());
        tracer.activeSpan().setTag("microservice", header.getMicroservice());

        return startActive;
    }
}
