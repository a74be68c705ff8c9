/*
 * Builds the broker settings once from a Keycloak configuration scope and hands them out through
 * read-only getters. It also offers a shared JSON writer that turns message objects into strings.
 */
package us.valvaria.hub.keycloak.protector;

import java.io.UncheckedIOException;

import org.keycloak.Config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Broker settings read from the provider's own scope; an unset key takes the broker's usual
 * default.
 */
public class RabbitMqConfig {

	/**
	 * One mapper is shared by every writeAsJson call; it is never reconfigured after construction,
	 * which keeps concurrent writes possible.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private String hostUrl;
	private int port;
	private String username;
	private String password;
	private String vhost;
	private boolean useSSL;
	private String exchange;

	/**
	 * Each unset key falls back to its default. For example, a scope that sets only port to 5671
	 * yields localhost:5671, user guest on vhost /, without SSL, exchange amq.topic.
	 */
	public static RabbitMqConfig createFromScope(Config.Scope scope) {
		RabbitMqConfig cfg = new RabbitMqConfig();
		cfg.hostUrl = scope.get("hostUrl", "localhost");
		cfg.port = scope.getInt("port", 5672);
		cfg.username = scope.get("username", "guest");
		cfg.password = scope.get("password", "guest");
		cfg.vhost = scope.get("vhost", "/");
		// The scope key is spelled useSsl, not like the field.
		cfg.useSSL = scope.getBoolean("useSsl", false);
		cfg.exchange = scope.get("exchange", "amq.topic");
		return cfg;
	}

	public static String writeAsJson(Object object, boolean pretty) {
		try {
			return (pretty ? MAPPER.writerWithDefaultPrettyPrinter() : MAPPER.writer()).writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// Wraps the checked serialization failure so callers need no throws clause; the
			// Jackson exception stays attached as the cause.
			throw new UncheckedIOException(e);
		}
	}

	public String getHostUrl() {
		return hostUrl;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getVhost() {
		return vhost;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public String getExchange() {
		return exchange;
	}
}
