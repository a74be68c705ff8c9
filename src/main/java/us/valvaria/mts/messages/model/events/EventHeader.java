/*
 * Carries the metadata that travels with an event: what happened (operation, type), to which
 * resource and tenant, from which service and mode, plus a correlation id and tracing data.
 * Jackson reads and writes it through the annotated fields, so every property maps to its given
 * JSON name even where a field lacks a getter or setter. Routing-key builders and the event trace
 * helpers take this header as their input, so the values set here shape both the key and the span.
 */
package us.valvaria.mts.messages.model.events;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import us.valvaria.mts.messages.deserializers.MultiFormatDateDeserializer;
import us.valvaria.mts.messages.serializers.CustomFormatDateSerializer;

/**
 * Routing and description header for an event message, the event twin of CMDHeader; every field
 * defaults to null.
 */
public class EventHeader {

	@JsonProperty("operation")
	private OperationType operation = null;

	/**
	 * Written as an ISO instant with three fraction digits and a trailing Z, which the event test
	 * checks with a pattern.
	 */
	@JsonProperty("timestamp")
	@JsonDeserialize(using = MultiFormatDateDeserializer.class)
	@JsonSerialize(using = CustomFormatDateSerializer.class)
	private Date timestamp = null;

	@JsonProperty("version")
	private String version = null;

	@JsonProperty("microservice")
	private String microservice = null;

	@JsonProperty("mode")
	private String mode = null;

	@JsonProperty("hostname")
	private String hostname = null;

	@JsonProperty("correlationId")
	private String correlationId = null;

	@JsonProperty("type")
	private EventType type = null;

	@JsonProperty("resourceType")
	private String resourceType = null;

	@JsonProperty("resourceId")
	private String resourceId = null;

	@JsonProperty("tenantId")
	private String tenantId = null;

	/**
	 * Stays null until the first getSpanCtx call or a setSpanCtx call.
	 */
	@JsonProperty("spanCtx")
	private Map<String,String> spanCtx;

	/**
	 * Package-private with no setter; apart from code in this package, it is filled only when
	 * Jackson reads the uber-trace-id key.
	 */
	@JsonProperty("uber-trace-id")
	String uberTraceId;

	public OperationType getOperation() {
		return operation;
	}

	public void setOperation(OperationType operation) {
		this.operation = operation;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMicroservice() {
		return microservice;
	}

	public void setMicroservice(String microservice) {
		this.microservice = microservice;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * The map is created and stored on the first call, so a put on the returned map is kept in the
	 * header. Later calls return that same map until setSpanCtx replaces it.
	 */
	public Map<String, String> getSpanCtx(){
		if(spanCtx==null) {
			spanCtx=new HashMap<String, String>();
		}
		return spanCtx;
	}

	/**
	 * Passing null brings back lazy creation: the next get makes a fresh empty map.
	 */
	public void setSpanCtx(Map<String, String> spanCtx) {
		this.spanCtx = spanCtx;
	}

	public String getUberTraceId() {
		return uberTraceId;
	}

}
