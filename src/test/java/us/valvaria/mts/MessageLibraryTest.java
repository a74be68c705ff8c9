/*
 * Exercises the shared messaging helpers with no broker involved. It covers command routing keys
 * and address JSON, AMQP metadata, JSON round trips including timestamp parsing, trace context
 * carried through command and event headers with a mock tracer, and the span logging helpers. The
 * header() builder gives every command test the same fields, so KEY is the one expected routing
 * key throughout.
 */
package us.valvaria.mts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentracing.Scope;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;
import io.opentracing.tag.Tags;
import io.opentracing.util.ThreadLocalScopeManager;
import us.valvaria.mts.messages.model.commands.CMDHeader;
import us.valvaria.mts.messages.model.commands.CMDMode;
import us.valvaria.mts.messages.model.commands.CommandMessage;
import us.valvaria.mts.messages.model.commands.CMDType;
import us.valvaria.mts.messages.model.commands.PayloadCommandMessage;
import us.valvaria.mts.messages.model.commands.utils.amqp.AMQPExchangeUtils;
import us.valvaria.mts.messages.model.commands.utils.rabbitmq.MetadataUtils;
import us.valvaria.mts.messages.model.events.EventHeader;
import us.valvaria.mts.messages.model.events.OperationType;
import us.valvaria.mts.messages.model.payloads.Payload;
import us.valvaria.mts.messages.traces.CMDTracePropagateUtils;
import us.valvaria.mts.messages.traces.EventTracePropagateUtils;
import us.valvaria.mts.tracing.LogsTraceUtils;

class MessageLibraryTest {

    /**
     * Segments in order: command, a messageId placeholder, type, command, from, to, tenant, mode,
     * correlation id.
     */
    private static final String KEY = "command.messageId.request.create.hub.crm.acme.production.c-1";
    private final ObjectMapper mapper = new ObjectMapper();

    private static CMDHeader header() {
        CMDHeader header = new CMDHeader();
        header.setCmdType(CMDType.request);
        header.setCmd("create");
        header.setMsFrom("hub");
        header.setMsTo("crm");
        header.setTenantId("acme");
        header.setMode(CMDMode.production);
        header.setCorrelationId("c-1");
        return header;
    }

    @Test
    void commandRouting() {
        CMDHeader header = header();
        // Given an exchange name and type, the address JSON lists them before the routing key;
        // with nulls they are left out, matching the one-argument form.
        assertEquals("{\"exchangeName\":\"hub\",\"exchangeType\":\"topic\",\"routingKey\":\"" + KEY + "\"}",
                MetadataUtils.getAddress(header, "hub", "topic"));
        assertEquals("{\"routingKey\":\"" + KEY + "\"}", MetadataUtils.getAddress(header, null, null));
        assertEquals("{\"routingKey\":\"" + KEY + "\"}", MetadataUtils.getAddress(header));
        assertEquals(KEY, MetadataUtils.getCommandRoutingKey(header));
        // getRoutingKey differs from getCommandRoutingKey only in replacing the messageId
        // placeholder with a numeric id.
        assertEquals(KEY.replace("messageId", "000000000001"), MetadataUtils.getRoutingKey(header));

        // A non-empty reply address becomes the AMQP address with no subject, while an empty one
        // puts the routing key into the subject.
        assertEquals("reply-queue", AMQPExchangeUtils.getMetadataForAMQPMessage(header, "reply-queue").getAddress());
        assertNull(AMQPExchangeUtils.getMetadataForAMQPMessage(header, "reply-queue").getSubject());
        assertEquals(KEY, AMQPExchangeUtils.getMetadataForAMQPMessage(header, "").getSubject());
    }

    @Test
    void commandJsonRoundTrip() throws Exception {
        // A fresh message writes an empty payload object rather than null.
        assertTrue(mapper.writeValueAsString(new PayloadCommandMessage()).contains("\"payload\":{}"));

        PayloadCommandMessage message = new PayloadCommandMessage();
        message.setHeader(header());
        message.getPayload().put("name", "Acme");
        PayloadCommandMessage read = mapper.readValue(mapper.writeValueAsString(message), PayloadCommandMessage.class);
        assertEquals("Acme", read.getPayload().get("name"));
        Payload payload = new Payload();
        ((CommandMessage) read).setPayload(payload);
        // The cast reaches the CommandMessage setter, and the getter returns that exact Payload
        // instance.
        assertSame(payload, read.getPayload());
        assertEquals(KEY, MetadataUtils.getCommandRoutingKey(read.getHeader()));
        // Whatever timestamp the header carried survives writing and reading.
        assertEquals(message.getHeader().getTimestamp(), read.getHeader().getTimestamp());

        CMDHeader withMillis = mapper.readValue("{\"timestamp\":\"2020-01-01T10:00:00.123Z\"}", CMDHeader.class);
        CMDHeader withoutMillis = mapper.readValue("{\"timestamp\":\"2020-01-01T10:00:00Z\"}", CMDHeader.class);
        // Milliseconds are optional on input: the two parses differ by exactly the 123 ms
        // fraction.
        assertEquals(123, withMillis.getTimestamp().getTime() - withoutMillis.getTimestamp().getTime());
        // A slash-separated date is not accepted and surfaces as a Jackson exception.
        assertThrows(JsonProcessingException.class, () -> mapper.readValue("{\"timestamp\":\"01/01/2020\"}", CMDHeader.class));

        TimeZone zone = TimeZone.getDefault();
        // With the JVM zone switched away from UTC, a Z timestamp still parses to the UTC instant
        // and is written back in UTC. The finally block restores the default zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            CMDHeader utc = mapper.readValue("{\"timestamp\":\"2020-01-01T10:00:00Z\"}", CMDHeader.class);
            assertEquals(Instant.parse("2020-01-01T10:00:00Z").toEpochMilli(), utc.getTimestamp().getTime());
            assertTrue(mapper.writeValueAsString(utc).contains("\"timestamp\":\"2020-01-01T10:00:00.000Z\""));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void commandTracePropagation() {
        // The TEXT_MAP propagator writes span and trace ids as plain string entries, which is what
        // the header's span context map holds.
        MockTracer tracer = new MockTracer(new ThreadLocalScopeManager(), MockTracer.Propagator.TEXT_MAP);
        CMDHeader header = header();
        CMDTracePropagateUtils.inject(header, tracer);
        // With no active span, inject writes nothing.
        assertTrue(header.getSpanCtx().isEmpty());

        MockSpan parent = tracer.buildSpan("send").start();
        // Activating with finishOnClose true finishes the parent when the scope closes, making it
        // finished span 0 and the child span 1.
        try (Scope scope = tracer.scopeManager().activate(parent, true)) {
            CMDTracePropagateUtils.inject(header, tracer);
        }
        assertEquals(String.valueOf(parent.context().spanId()), header.getSpanCtx().get("spanid"));

        // startSpan names the child receive.create from the header's command, links it to the
        // injected parent, and tags tenant and sender; closing finishes it.
        CMDTracePropagateUtils.startSpan(header, tracer, "receive").close();
        MockSpan child = tracer.finishedSpans().get(1);
        assertEquals("receive.create", child.operationName());
        assertEquals(parent.context().spanId(), child.parentId());
        assertEquals("acme", child.tags().get("tenantId"));
        assertEquals("hub", child.tags().get("from"));
    }

    @Test
    void eventTracePropagation() {
        MockTracer tracer = new MockTracer(new ThreadLocalScopeManager(), MockTracer.Propagator.TEXT_MAP);
        EventHeader header = new EventHeader();
        header.setOperation(OperationType.block);
        header.setTenantId("acme");
        header.setMicroservice("detector");

        MockSpan parent = tracer.buildSpan("publish").start();
        try (Scope scope = tracer.scopeManager().activate(parent, true)) {
            EventTracePropagateUtils.inject(header, tracer);
        }
        EventTracePropagateUtils.startSpan(header, tracer, "consume").close();
        MockSpan child = tracer.finishedSpans().get(1);
        assertEquals("consume.block", child.operationName());
        // A matching trace id and parent id show the context crossed through the event header.
        assertEquals(parent.context().traceId(), child.context().traceId());
        assertEquals(parent.context().spanId(), child.parentId());
        assertEquals("block", child.tags().get("operation"));
        assertEquals("detector", child.tags().get("microservice"));
    }

    @Test
    void logsReachSpan() {
        MockTracer tracer = new MockTracer();
        MockSpan failed = tracer.buildSpan("failed").start();
        IllegalStateException error = new IllegalStateException();
        // exceptionToTrace sets the error tag and logs the exception object. The message field is
        // the string null because this exception has no message.
        LogsTraceUtils.exceptionToTrace(failed, error);
        assertEquals(true, failed.tags().get(Tags.ERROR.getKey()));
        assertEquals(error, failed.logEntries().get(0).fields().get("error.object"));
        assertEquals("null", failed.logEntries().get(0).fields().get("message"));

        MockSpan ok = tracer.buildSpan("ok").start();
        LogsTraceUtils.toTrace(ok, false, "done");
        LogsTraceUtils.toTraceResult(ok, true, "sent");
        LogsTraceUtils.toTraceLog(ok, "run", "step", "next");
        assertEquals(false, ok.tags().get("error"));
        assertEquals(true, ok.tags().get("response.result"));
        // toTrace and toTraceResult log under event log, while toTraceLog uses its second argument
        // as the event name.
        assertEquals(List.of("log", "log", "step"),
                ok.logEntries().stream().map(entry -> entry.fields().get("event")).collect(java.util.stream.Collectors.toList()));

        LogsTraceUtils.toTrace(ok, true, "broken");
        // With the error flag set, toTrace logs the fourth entry under event error.
        assertEquals("error", ok.logEntries().get(3).fields().get("event"));
    }
}
