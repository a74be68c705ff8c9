package us.valvaria.mts.tracing;

import io.opentracing.Scope;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;

import java.util.Map;

import us.valvaria.mts.messages.traces.MapInjectAdapter;

public class TracePropagateUtils {


    //read the trace context from the span context map
    public static SpanContext extract(Map<String, String> spanCtx, Tracer tracer) {

        // The HTTP_HEADERS format reads the same key layout that inject writes.
        return tracer.extract(
                Format.Builtin.HTTP_HEADERS, new MapExtractAdapter(spanCtx));

    }


    //write the active trace context into the span context map
    public static void inject(Map<String, String> spanCtx, Tracer tracer) {

        // Returns quietly when nothing is active, leaving spanCtx unchanged.
        Scope scope = tracer.scopeManager().active();
        if (scope == null) {
            return;
        }
        tracer.inject(
                scope.span().context(),
                Format.Builtin.HTTP_HEADERS,
                new MapInjectAdapter(spanCtx));
    }
}
