/*
 * Holds the provider id, which is also the AMQP app id of published messages.
 */
package us.valvaria.hub.keycloak.protector;

public class KeycloakSpiArtifact {
	
	public static final String ID = "banpro-brute-force-detector";
}
