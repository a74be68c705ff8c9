package us.valvaria.mts.messages.model.commands;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import us.valvaria.mts.messages.model.payloads.Payload;

/**
 * Narrows the payload to the Payload type, and starts it as an empty Payload rather than null.
 */
public class PayloadCommandMessage extends CommandMessage {
	
	/**
	 * This field shadows the parent's payload field, so the parent's getPayload and setPayload are
	 * overridden here and the parent's field stays unused.
	 */
	@JsonProperty("payload")
	private Payload payload = new Payload();

	@Override
	public Payload getPayload() {
		return payload;
	}

	public void setPayload(Payload payload) {
		this.payload = payload;
	}

	@Override
	@JsonIgnore
	public void setPayload(Object payload) {
		this.payload = (Payload) payload;
	}

}
