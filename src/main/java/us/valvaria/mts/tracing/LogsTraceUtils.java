/*
 * Records errors and messages at warn level in the application log. When a span is given, it also
 * records them on the span as tags and as log events keyed by standard OpenTracing fields. Each
 * method skips the span work when the span is null.
 */
package us.valvaria.mts.tracing;

import io.opentracing.Span;
import io.opentracing.log.Fields;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogsTraceUtils {

    private static Logger LOGGER = LoggerFactory.getLogger(LogsTraceUtils.class);

    /**
     * Tags the span as failed and logs an error event that carries the exception object and its
     * message.
     */
    public static void exceptionToTrace(Span span, Exception ex) {
        LOGGER.warn("exceptionToTrace() - ex:{}, ex.Message: {}", ex.getClass().getSimpleName(), ex.getMessage());
        if (span != null) {
            span.setTag("error", true);
            // Map.of rejects null values, and exceptions may have no message
            span.log(Map.of(Fields.EVENT, "error", Fields.ERROR_OBJECT, ex, Fields.MESSAGE, String.valueOf(ex.getMessage())));
        }

    }

    /**
     * When a span is given, a null error or null msg throws NullPointerException, because error is
     * unboxed and Map.of rejects null values.
     */
    public static void toTrace(Span span, Boolean error, String msg) {
        LOGGER.warn("toTrace() - error:{}, Message: {}", error, msg);

        if (span != null) {
            span.setTag("error", error);
            if (error) {
                span.log(Map.of(Fields.EVENT, "error", Fields.MESSAGE, msg));
            } else {
                span.log(Map.of(Fields.EVENT, "log", Fields.MESSAGE, msg));
            }
        }

    }

    /**
     * Stores the outcome in the response.result tag and logs msg as a plain log event without
     * marking the span as an error.
     */
    public static void toTraceResult(Span span, Boolean result, String msg) {
        LOGGER.warn("toTraceResult() - result:{}, Message: {}", result, msg);
        if (span != null) {
            span.setTag("response.result", result);
            span.log(Map.of(Fields.EVENT, "log", Fields.MESSAGE, msg));
        }
    }

    /**
     * eventKey becomes the event field, so the caller chooses the event name, such as retry.
     */
    public static void toTraceLog(Span span, String method, String eventKey, String msg) {
        LOGGER.warn("{} -> toTraceLog() - result:{}, Message: {}",method, eventKey, msg);
        if (span != null) {
            span.log(Map.of(Fields.EVENT, eventKey, Fields.MESSAGE, msg));
        }
    }

}
