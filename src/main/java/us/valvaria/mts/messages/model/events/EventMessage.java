package us.valvaria.mts.messages.model.events;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Event envelope pairing a header with an untyped payload, the event twin of CommandMessage.
 */
public class EventMessage {

	/**
	 * Starts with an empty header, so getHeader returns null only after setHeader(null).
	 */
	@JsonProperty("header")
	private EventHeader header = new EventHeader();

	@JsonProperty("payload")
	private Object payload = null;

	public EventHeader getHeader() {
		return header;
	}

	public void setHeader(EventHeader header) {
		this.header = header;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

}
