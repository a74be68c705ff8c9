/*
 * Pairs a CMDHeader with an untyped payload, written as the JSON properties "header" and
 * "payload". The no-argument constructor starts with a new header (current time, result none) and
 * a null payload. The two-argument constructor stores both values exactly as given, including
 * null.
 */
package us.valvaria.mts.messages.model.commands;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CommandMessage {
	
	@JsonProperty("header")
	private CMDHeader header = new CMDHeader();
	
	@JsonProperty("payload")
	private Object payload = null;
	
	public CommandMessage() {};
	
	public CommandMessage(CMDHeader header,  Object payload) {
		this.header = header;
		this.payload = payload;
	};
	
	public CMDHeader getHeader() {
		return header;
	}
	public void setHeader(CMDHeader header) {
		this.header = header;
	}
	

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}
	

}
