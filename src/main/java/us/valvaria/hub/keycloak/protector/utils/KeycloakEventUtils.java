/*
 * Builds event headers for informative events, filling each one with fixed values (version,
 * artifact id, mode), the local host name, a fresh random correlation id and a tenant id with
 * "realm_" removed. Callers reach the builder through getInstance, which creates one shared
 * instance on first use. The span context is always left null.
 */
package us.valvaria.hub.keycloak.protector.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.valvaria.hub.keycloak.protector.KeycloakSpiArtifact;
import us.valvaria.mts.messages.model.events.EventHeader;
import us.valvaria.mts.messages.model.events.EventType;
import us.valvaria.mts.messages.model.events.OperationType;

public class KeycloakEventUtils {
    private static final String UNKNOWN_HOST = "UnknownHost";
    private static final String MODE = "production";

    private static KeycloakEventUtils instance;

    private static final Logger LOGGER = LoggerFactory.getLogger(KeycloakEventUtils.class);

    /**
     * The instance is created on the first call and the same object is returned afterwards; the
     * class keeps no per-instance state, so every caller gets the same behaviour.
     */
    public static KeycloakEventUtils getInstance() {
        if (instance == null) {
            instance = new KeycloakEventUtils();
        }
        return instance;
    }

    /**
     * tenantId must not be null, because normalizeTenantName calls replace on it. The host name is
     * looked up again on every call.
     */
    public EventHeader buildEventHeader(final OperationType operationType,
                                        final String resourceType,
                                        final String resourceId,
                                        final String tenantId) {
        final EventHeader eventHeader = new EventHeader();
        eventHeader.setOperation(operationType);
        eventHeader.setTimestamp(new Date());
        eventHeader.setVersion(getVersion());
        eventHeader.setMicroservice(getArtifactId());
        eventHeader.setMode(MODE);
        eventHeader.setHostname(getLocalHostName());
        // The correlation id is 10 random letters, so it has no link to any incoming message or
        // command.
        eventHeader.setCorrelationId(RandomStringUtils.randomAlphabetic(10));
        eventHeader.setType(EventType.informative);
        eventHeader.setResourceType(resourceType);
        eventHeader.setResourceId(resourceId);
        eventHeader.setTenantId(normalizeTenantName(tenantId));
        eventHeader.setSpanCtx(null);
        return eventHeader;
    }

    // Tenant names carry a "realm_" prefix, which is stripped here.
    private String normalizeTenantName(String tenant){
        // replace removes every occurrence, not only a leading one, and trim runs afterwards: "
        // realm_acme " gives "acme", and "realm_a_realm_b" gives "a_b".
        return tenant.replace("realm_", "").trim();
    }

    private String getVersion() {
        return "1.0.2"; // TODO: version
    }

    private String getArtifactId() {
        return KeycloakSpiArtifact.ID; // TODO: artifact detector
    }

    private String getLocalHostName() {
        // If the lookup fails, "UnknownHost" is returned so that header building still completes;
        // only the error is logged.
        String result = UNKNOWN_HOST;
        try {
            result = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException unknownHostException) {
            LOGGER.error( unknownHostException.getMessage(), unknownHostException.getCause() );
        }
        return result;
    }
}
