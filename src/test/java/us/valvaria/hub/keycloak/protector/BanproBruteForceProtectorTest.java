/*
 * Runs the brute-force protector as Keycloak would. The factory is found by id through
 * ServiceLoader and initialised from test.-prefixed system properties: temporary factor 3,
 * permanent factor 2, and a 60-second wait. Each test then drives failedLogin with deep-stubbed
 * sessions. One in-memory failure record, created by the mocked addUserLoginFailure and returned
 * by getUserLoginFailure, lets each test read the count the protector wrote. The lock test also
 * needs a running RabbitMQ broker, and it binds its own queue before any failure. Time.setOffset
 * shifts Keycloak's clock and is reset after each test.
 */
package us.valvaria.hub.keycloak.protector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.Config;
import org.keycloak.common.ClientConnection;
import org.keycloak.common.util.Time;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserLoginFailureModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.BruteForceProtector;
import org.keycloak.services.managers.BruteForceProtectorFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

/**
 * Drives the provider as Keycloak does: found through ServiceLoader, configured from a scope, with
 * mocked sessions. Publishing goes to the broker at 127.0.0.1:5672.
 */
class BanproBruteForceProtectorTest {

	/** Login-failure record kept in memory, as the session store would keep it. */
	static class LoginFailure implements UserLoginFailureModel {
		/**
		 * Plain fields let assertions read the stored state directly; clearFailures zeroes both
		 * the count and the lockout time.
		 */
		int notBefore, failures;
		long lastFailure;
		String lastIp;
		public String getId() { return "failure"; }
		public String getUserId() { return "user-1"; }
		public int getFailedLoginNotBefore() { return notBefore; }
		public void setFailedLoginNotBefore(int notBefore) { this.notBefore = notBefore; }
		public int getNumFailures() { return failures; }
		public void incrementFailures() { failures++; }
		public void clearFailures() { failures = 0; notBefore = 0; }
		public long getLastFailure() { return lastFailure; }
		public void setLastFailure(long lastFailure) { this.lastFailure = lastFailure; }
		public String getLastIPFailure() { return lastIp; }
		public void setLastIPFailure(String ip) { lastIp = ip; }
	}

	/**
	 * Deep stubs allow chained calls such as session.sessions().getUserLoginFailure(...) to be
	 * stubbed in one statement.
	 */
	private final KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
	private final RealmModel realm = mock(RealmModel.class);
	private final UserModel user = mock(UserModel.class);
	private final ClientConnection connection = mock(ClientConnection.class);
	private final KeycloakSessionFactory sessionFactory = mock(KeycloakSessionFactory.class);
	private BruteForceProtectorFactory factory;
	private BruteForceProtector protector;
	private LoginFailure record;

	@BeforeEach
	void start() {
		// Config.SystemPropertiesScope with prefix test. turns these into scope keys such as
		// temporaryLockoutFailureFactor=3, and hostUrl points publishing at the local broker.
		System.setProperty("test.temporaryLockoutFailureFactor", "3");
		System.setProperty("test.permanentLockoutFailureFactor", "2");
		System.setProperty("test.temporaryLockoutFailureWaitSeconds", "60");
		System.setProperty("test.hostUrl", "127.0.0.1");
		when(realm.getId()).thenReturn("realm-1");
		when(user.getId()).thenReturn("user-1");
		when(user.getUsername()).thenReturn("bob");
		when(user.isEnabled()).thenReturn(true);
		when(user.getFirstAttribute("tenantId")).thenReturn("realm_acme");
		when(user.getFirstAttribute("entityId")).thenReturn("ent-42");
		when(connection.getRemoteAddr()).thenReturn("10.0.0.9");
		when(session.realms().getRealm("realm-1")).thenReturn(realm);
		when(session.users().getUserById("user-1", realm)).thenReturn(user);
		// The answer reads the field on every call, so whatever record was last created, or set to
		// null by a test, is what later lookups see.
		when(session.sessions().getUserLoginFailure(realm, "user-1")).thenAnswer(i -> record);
		when(session.sessions().addUserLoginFailure(realm, "user-1")).thenAnswer(i -> record = new LoginFailure());
		// Sessions opened through the factory after postInit are this same mock, so their writes
		// land on the same record.
		when(sessionFactory.create()).thenReturn(session);

		// Other protector factories can be on the classpath; the loop keeps the one whose id
		// matches this provider.
		for (BruteForceProtectorFactory found : ServiceLoader.load(BruteForceProtectorFactory.class)) {
			if (KeycloakSpiArtifact.ID.equals(found.getId())) {
				factory = found;
			}
		}
		assertNotNull(factory);
		// Same order as Keycloak's provider lifecycle: init reads the scope, postInit receives the
		// session factory, create gives a protector for a session.
		factory.init(new Config.SystemPropertiesScope("test."));
		factory.postInit(sessionFactory);
		protector = factory.create(session);
	}

	@AfterEach
	void stop() {
		// The clock offset is global to Keycloak's Time class, so leaving it set would shift later
		// tests.
		factory.close();
		Time.setOffset(0);
	}

	private void failLogins(int times) {
		for (int i = 0; i < times; i++) {
			protector.failedLogin(realm, user, connection);
		}
	}

	@Test
	void temporaryLockPublishesEvent() throws Exception {
		ConnectionFactory cf = new ConnectionFactory();
		cf.setHost("127.0.0.1");
		try (Connection conn = cf.newConnection(); Channel channel = conn.createChannel()) {
			// queueDeclare with no arguments gives a server-named exclusive queue. Binding it to
			// event.user.# before the failures ensures the lock event has somewhere to land.
			String queue = channel.queueDeclare().getQueue();
			channel.queueBind(queue, "amq.topic", "event.user.#");

			// Three failures reach the temporary factor of 3.
			failLogins(3);

			assertTrue(protector.isTemporarilyDisabled(session, realm, user));
			verify(user).setAttribute("temporaryLockout", List.of("true"));
			GetResponse response = channel.basicGet(queue, true);
			assertNotNull(response);
			String key = response.getEnvelope().getRoutingKey();
			// The key is compared by prefix because it ends in a per-message correlation id. The
			// segment ent-42 comes from the user's entityId attribute, and acme is the tenant
			// attribute realm_acme with its prefix removed.
			assertTrue(key.startsWith("event.user.ent-42.temporary_block.banpro-brute-force-detector.1_0_2.acme.production.informative."), key);
			assertEquals("banpro-brute-force-detector", response.getProps().getAppId());
			assertEquals("application/json", response.getProps().getContentType());
			// The header names the payload class, so a consumer can choose the type to read the
			// body into.
			assertEquals(LoginErrorPayload.class.getName(), response.getProps().getHeaders().get("__TypeId__").toString());
			JsonNode json = new ObjectMapper().readTree(response.getBody());
			assertEquals("temporary_block", json.at("/header/operation").asText());
			assertEquals("acme", json.at("/header/tenantId").asText());
			assertEquals("ent-42", json.at("/header/resourceId").asText());
			assertEquals("realm-1", json.at("/payload/realmId").asText());
			assertEquals("bob", json.at("/payload/username").asText());
			assertEquals("10.0.0.9", json.at("/payload/ip").asText());
			assertEquals("user-1", json.at("/payload/userId").asText());
			// An empty second read shows the lock produced exactly one event.
			assertNull(channel.basicGet(queue, true));
		}
	}

	@Test
	void failuresDuringWaitAreNotCountedAndPermanentFactorDisables() {
		// The fourth failure falls inside the 60-second wait, so the count stays at 3.
		failLogins(4);
		assertEquals(3, record.getNumFailures());

		// 61 seconds moves past the 60-second wait, ending the temporary lock.
		Time.setOffset(61);
		assertFalse(protector.isTemporarilyDisabled(session, realm, user));
		failLogins(1);
		assertEquals(4, record.getNumFailures());
		verify(user, never()).setEnabled(false);
		// The fifth counted failure is the one that disables the user.
		failLogins(1);
		verify(user).setEnabled(false);
		assertEquals(5, record.getNumFailures());
	}

	@Test
	void successClearsCount() {
		failLogins(2);
		// Success resets the count, so two more failures stay below the factor of 3 and no lock
		// follows.
		protector.successfulLogin(realm, user, connection);
		assertEquals(0, record.getNumFailures());
		failLogins(2);
		assertFalse(protector.isTemporarilyDisabled(session, realm, user));
	}

	@Test
	void batchWithoutSessionIsReleasedAndDropped() {
		// The first session creation fails and the second succeeds. The failing batch must return
		// within four seconds and must not be retried, so after the next failure exactly one is
		// counted.
		when(sessionFactory.create()).thenThrow(new IllegalStateException("database down")).thenReturn(session);
		long started = System.nanoTime();
		failLogins(1);
		assertTrue(System.nanoTime() - started < 4_000_000_000L);
		failLogins(1);
		assertEquals(1, record.getNumFailures());
	}

	@Test
	void unknownAndDisabledUsersAreNotCounted() {
		// A disabled user's failure leaves the count at 0.
		when(user.isEnabled()).thenReturn(false);
		failLogins(1);
		assertEquals(0, record.getNumFailures());

		// With the lookup returning null, no failure record is added and no lockout attribute is
		// ever set.
		when(session.users().getUserById("user-1", realm)).thenReturn(null);
		record = null;
		failLogins(1);
		assertNull(record);
		verify(user, never()).setAttribute(anyString(), any());
	}
}
