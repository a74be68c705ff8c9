/*
 * Keycloak provider factory that builds a single BanproBruteForceProtector and returns that same
 * instance for every session. init reads the RabbitMQ settings and keeps the config scope, and
 * postInit creates and starts the protector once the session factory exists. close stops the
 * protector's worker. create returns null if it is called before postInit.
 */
package us.valvaria.hub.keycloak.protector;

import java.util.Collections;
import java.util.Map;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ServerInfoAwareProviderFactory;
import org.keycloak.services.managers.BruteForceProtector;
import org.keycloak.services.managers.BruteForceProtectorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BanproBruteForceProtectorFactory implements BruteForceProtectorFactory, ServerInfoAwareProviderFactory {
	

	BanproBruteForceProtector protector;
	private Config.Scope config;
	private RabbitMqConfig cfg;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BanproBruteForceProtectorFactory.class);

	@Override
    public BruteForceProtector create(KeycloakSession session) {
        return protector;
    }


	public void init(Config.Scope config) {
		cfg = RabbitMqConfig.createFromScope(config);
		this.config = config;
    }

	public void postInit(KeycloakSessionFactory factory) {
		protector = new BanproBruteForceProtector(factory, config, cfg);
		protector.start();
    }

	public void close() {
		protector.shutdown();
	}
	
	@Override
	public String getId() {
		LOGGER.info("Id is: {}.", KeycloakSpiArtifact.ID);
		return KeycloakSpiArtifact.ID;
	}

	@Override
	public Map<String, String> getOperationalInfo() {
		return Collections.singletonMap("Version", "1.0.1");
	}

}
