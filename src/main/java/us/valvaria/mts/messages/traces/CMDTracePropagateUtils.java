/*
 * Carries trace context in command headers. inject writes the caller's active span context into
 * the header map, and extract rebuilds a parent context from it. startSpan uses extract and then
 * starts a child span tagged with the tenant, cmd and msFrom.
 */
package us.valvaria.mts.messages.traces;

import io.opentracing.Scope;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;

import java.util.Map;

import us.valvaria.mts.messages.model.commands.CMDHeader;
import us.valvaria.mts.tracing.TracePropagateUtils;

public class CMDTracePropagateUtils {

    public static void inject (CMDHeader message, Tracer tracer) {

        // Returns without writing when no scope is active, which leaves the header map unchanged.
        Scope scope = tracer.scopeManager().active();
        if (scope == null) {
            return;
        }
        TracePropagateUtils.inject(message.getSpanCtx(), tracer);
    }

    public static SpanContext extract(CMDHeader message, Tracer tracer) {
        if (message.getSpanCtx() != null) {
            return TracePropagateUtils.extract(message.getSpanCtx(), tracer);
        }
        // Falls back to a single uber-trace-id entry taken from the header. Map.of throws
        // NullPointerException if that id is also null.
        return TracePropagateUtils.extract(Map.of("uber-trace-id",message.getUberTraceId()), tracer);
    }

    public static Scope startSpan(CMDHeader header, Tracer tracer, String spanNamePrefix) {
        SpanContext spanCtx = extract(header, tracer);

        // The span is named prefix.cmd, so prefix consume and cmd doX give consume.doX.
        // startActive(true) finishes the span when the returned scope is closed, so the caller
        // must close it.
        Scope startActive = tracer
                .buildSpan(spanNamePrefix + "." + header.getCmd())
                .asChildOf(spanCtx)
                .startActive(true);
        tracer.activeSpan().setTag("tenantId", header.getTenantId());
        tracer.activeSpan().setTag("cmd", header.getCmd());
        tracer.activeSpan().setTag("from", header.getMsFrom());

        return startActive;
    }

}
