/*
 * Checks that an event header built for a block operation yields the expected routing key and
 * address. It also checks that the header serializes through RabbitMqConfig.writeAsJson with its
 * operation, type and millisecond UTC timestamp.
 */
package us.valvaria.hub.keycloak.protector.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import us.valvaria.hub.keycloak.protector.RabbitMqConfig;
import us.valvaria.mts.messages.model.commands.utils.rabbitmq.MetadataUtils;
import us.valvaria.mts.messages.model.events.EventHeader;
import us.valvaria.mts.messages.model.events.EventMessage;
import us.valvaria.mts.messages.model.events.OperationType;

class KeycloakEventUtilsTest {

	@Test
	void eventHeaderRoutesAndSerializes() throws Exception {
		// The tenant argument has a realm_ prefix and a trailing space; the key shows only acme,
		// so both are removed.
		EventHeader header = KeycloakEventUtils.getInstance().buildEventHeader(OperationType.block, "user", "ent-42", "realm_acme ");

		String key = MetadataUtils.getEventRoutingKey(header);
		// The builder generates the correlation id, so the expected key reads it back from the
		// header instead of fixing it.
		assertEquals("event.user.ent-42.block.banpro-brute-force-detector.1_0_2.acme.production.informative."
				+ header.getCorrelationId(), key);
		assertEquals("{\"routingKey\":\"" + key + "\"}", MetadataUtils.getAddress(header));

		EventMessage message = new EventMessage();
		message.setHeader(header);
		message.setPayload(Map.of("ip", "10.0.0.9"));
		JsonNode json = new ObjectMapper().readTree(RabbitMqConfig.writeAsJson(message, false));
		assertEquals("block", json.at("/header/operation").asText());
		assertEquals("informative", json.at("/header/type").asText());
		assertTrue(json.at("/header/timestamp").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
		assertEquals("10.0.0.9", json.at("/payload/ip").asText());
	}
}
