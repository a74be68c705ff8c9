package us.valvaria.hub.keycloak.protector;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Payload of the lock events: who failed to log in, where, and from which address.
 */
public class LoginErrorPayload {

	@JsonProperty("realmId")
	private String realmId;

	@JsonProperty("username")
	private String username;

	@JsonProperty("ip")
	private String ip;

	@JsonProperty("userId")
	private String userId;

	/**
	 * Static factory because the fields have no setters; each value is stored as given, null
	 * included.
	 */
	public static LoginErrorPayload create(String realmId, String username, String ip, String userId) {
		LoginErrorPayload payload = new LoginErrorPayload();
		payload.realmId = realmId;
		payload.username = username;
		payload.ip = ip;
		payload.userId = userId;
		return payload;
	}
}
