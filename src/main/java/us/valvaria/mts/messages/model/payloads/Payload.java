package us.valvaria.mts.messages.model.payloads;

import java.util.HashMap;

/**
 * Free-form command payload: names to values, written by Jackson as a JSON object.
 */
public class Payload extends HashMap<String, Object> {

	/**
	 * Fixed id for Java serialization, which HashMap supports.
	 */
	private static final long serialVersionUID = 1L;

}
