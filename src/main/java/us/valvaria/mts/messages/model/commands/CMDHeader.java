/*
 * Header of a command message, mapped to JSON by Jackson under fixed property names. The timestamp
 * is read through MultiFormatDateDeserializer, which accepts either of two UTC formats, and
 * written through CustomFormatDateSerializer. A new header starts with the current time, cmdResult
 * none and every other field null; the span context map is created on first access.
 * AMQPExchangeUtils builds its routing key from cmdType, cmd, msFrom, msTo, tenantId, mode and
 * correlationId.
 */
package us.valvaria.mts.messages.model.commands;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import us.valvaria.mts.messages.deserializers.MultiFormatDateDeserializer;
import us.valvaria.mts.messages.serializers.CustomFormatDateSerializer;

public class CMDHeader {

    /**
     * Jackson builds the object through the no-argument constructor and then sets only the
     * properties present in the JSON, so a message without a timestamp keeps the time at which it
     * was read.
     */
    @JsonProperty("timestamp")
    @JsonDeserialize(using = MultiFormatDateDeserializer.class)
    @JsonSerialize(using = CustomFormatDateSerializer.class)
	private Date timestamp = null;
	
	@JsonProperty("msFrom")
	private String msFrom = null;
	
	@JsonProperty("msTo")
	private String msTo = null;
	
	
	@JsonProperty("correlationId")
	private String correlationId = null;
	
	@JsonProperty("messageId")
	private String messageId = null;
		
	@JsonProperty("replyTo")
    private String replyTo = null;
    
    @JsonProperty("tenantId")
    private String tenantId = null;

	@JsonProperty("mode")
	private CMDMode mode = null;
		
	@JsonProperty("cmdType")
	private CMDType cmdType = null;
	
	@JsonProperty("cmd")
	private String cmd = null;

	/**
	 * Defaults to none rather than null, so a header that no handler has answered can still be
	 * read and compared safely.
	 */
	@JsonProperty("cmdResult")
	private CMDResult cmdResult = CMDResult.none;
	
	@JsonProperty("errorCode")
	private String errorCode = null;
	
	@JsonProperty("spanCtx")
	private Map<String,String> spanCtx;
	
	@JsonProperty("uber-trace-id")
	String uberTraceId;
	
	public CMDHeader(){
		//By default put the current date.
		this.timestamp=new Date();
	}
	
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public String getMsFrom() {
		return msFrom;
	}
	public void setMsFrom(String msFrom) {
		this.msFrom = msFrom;
	}
	public String getMsTo() {
		return msTo;
	}
	public void setMsTo(String msTo) {
		this.msTo = msTo;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public CMDType getCmdType() {
		return cmdType;
	}
	public void setCmdType(CMDType cmdType) {
		this.cmdType = cmdType;
	}
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	
	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public CMDMode getMode() {
		return mode;
	}
	public void setMode(CMDMode mode) {
		this.mode = mode;
	}

	public CMDResult getCmdResult() {
		return cmdResult;
	}

	public void setCmdResult(CMDResult cmdResult) {
		this.cmdResult = cmdResult;
	}
	
	/**
	 * Gets the context of this command, in a map-like structure.
	 * @return The map containing the context.
	 */
	public Map<String, String> getSpanCtx(){
		// This never returns null: the map is created and stored on first access, so callers can
		// put entries directly. After setSpanCtx(null), the next call creates a new empty map.
		if(spanCtx==null) {
			spanCtx=new HashMap<String, String>();
		}
		return spanCtx;
	}

	public void setSpanCtx(Map<String, String> spanCtx) {
		this.spanCtx = spanCtx;
	}

	public String getUberTraceId() {
		return uberTraceId;
	}

	public void setUberTraceId(String uberTraceId) {
		this.uberTraceId = uberTraceId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

}
