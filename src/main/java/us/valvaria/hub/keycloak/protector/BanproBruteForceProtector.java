/*
 * Counts failed and successful logins per user on one background thread and, after repeated
 * failures, locks the user for a while and then disables the account, publishing a RabbitMQ event
 * for each lock. Callers of failedLogin or successfulLogin queue an event and block up to five
 * seconds on its latch. run() drains the queue in batches of up to 21 events, sorts them by
 * userId, applies them in one Keycloak session transaction and then releases every latch. The
 * lockout thresholds come from the config scope and are read in start(). shutdown() stops the loop
 * through the run flag and a queued ShutdownEvent.
 */
package us.valvaria.hub.keycloak.protector;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.keycloak.Config;
import org.keycloak.common.ClientConnection;
import org.keycloak.common.util.Time;
import org.keycloak.events.Event;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserLoginFailureModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.ServicesLogger;
import org.keycloak.services.managers.BruteForceProtector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.valvaria.hub.keycloak.protector.utils.KeycloakEventUtils;
import us.valvaria.mts.messages.model.commands.utils.rabbitmq.MetadataUtils;
import us.valvaria.mts.messages.model.events.EventMessage;
import us.valvaria.mts.messages.model.events.OperationType;

@SuppressWarnings("deprecation")
public class BanproBruteForceProtector implements Runnable, BruteForceProtector {

	private static final String CURRENT_NOT_BEFORE = "Current: {} notBefore: {}";
	private static final Logger LOGGER = LoggerFactory.getLogger(BanproBruteForceProtector.class);
	private static final String RESOURCE_TYPE = "user";
	/**
	 * Written by shutdown() on another thread and by the worker when it meets a ShutdownEvent;
	 * volatile so the loop in run() sees the change on its next check.
	 */
	protected volatile boolean run = true;
	protected KeycloakSessionFactory factory;

	/**
	 * Counted down once when run() exits; shutdown() waits on it for at most ten seconds.
	 */
	protected CountDownLatch shutdownLatch = new CountDownLatch(1);

	private Config.Scope config;

	/**
	 * The threshold counts and the wait time are parsed from the config scope in start(); they
	 * stay null until then and are unboxed on every failure.
	 */
	private Integer temporaryLockoutFailureFactor;

	private Integer permanentLockoutFailureFactor;

	private Integer temporaryLockoutFailureWaitSeconds;

	/**
	 * Unbounded hand-off between the calling threads and the worker thread, so offer never blocks.
	 */
	protected LinkedBlockingQueue<LoginEvent> queue = new LinkedBlockingQueue<>();

	/**
	 * Number of extra events drained after the first one, so one batch holds at most
	 * TRANSACTION_SIZE + 1 events.
	 */
	public static final int TRANSACTION_SIZE = 20;

	private final RabbitMqConfig cfg;
	private final ConnectionFactory connectionFactory;

	/**
	 * Base of every queued item; it carries only ids and the remote address, so the worker reloads
	 * realm and user in its own session.
	 */
	protected static abstract class LoginEvent extends Event implements Comparable<LoginEvent> {
		protected final String realmId;
		protected final String userId;
        protected final String ip;

		protected LoginEvent(String realmId, String userId, String ip) {
			this.realmId = realmId;
			this.userId = userId;
            this.ip = ip;
		}

		@Override
		public int compareTo(LoginEvent o) {
			// Null userIds sort first, so a ShutdownEvent lands at the head of a sorted batch;
			// sorting also puts events of the same user next to each other.
			return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(userId, o.userId);
		}
	}

	/**
	 * Marker that wakes the worker and clears the run flag; it has no latch because no caller
	 * waits on it.
	 */
	protected static class ShutdownEvent extends LoginEvent {
		public ShutdownEvent() {
			super(null, null, null);
		}
	}

	protected static class FailedLogin extends LoginEvent {
		/**
		 * Counted down by releaseBatch once its batch is applied or dropped; failedLogin waits on
		 * it.
		 */
		protected final CountDownLatch latch = new CountDownLatch(1);

		public FailedLogin(String realmId, String userId, String ip) {
			super(realmId, userId, ip);
		}
	}

	protected static class SuccessfulLogin extends LoginEvent {
		protected final CountDownLatch latch = new CountDownLatch(1);

		public SuccessfulLogin(String realmId, String userId, String ip) {
			super(realmId, userId, ip);
		}
	}

	/**
	 * Builds the RabbitMQ connection factory once; publishNotification opens a connection from it
	 * for each message.
	 */
	public BanproBruteForceProtector(KeycloakSessionFactory factory, Config.Scope config, RabbitMqConfig cfg) {
		this.factory = factory;
		this.config = config;

		this.cfg = cfg;
		connectionFactory = new ConnectionFactory();

		connectionFactory.setUsername(cfg.getUsername());

		connectionFactory.setPassword(cfg.getPassword());

		connectionFactory.setVirtualHost(cfg.getVhost());
		connectionFactory.setHost(cfg.getHostUrl());
		connectionFactory.setPort(cfg.getPort());

		// If the default SSL context is unavailable, the error is only logged and construction
		// still finishes with the settings above.
		if (cfg.isUseSSL()) {
			try {
				connectionFactory.useSslProtocol(SSLContext.getDefault());
			} catch (NoSuchAlgorithmException e) {
				LOGGER.error("Error using ssl for rabbit connection.", e);
			}
		}
	}

	/**
	 * Runs on the worker thread inside the batch transaction and returns without any change when
	 * the user no longer exists in the realm.
	 */
	public void failure(KeycloakSession session, LoginEvent event) {
		LOGGER.debug("BanproBruteForceProtector --- failure()");
		RealmModel realm = getRealmModel(session, event);
		ServicesLogger.LOGGER.loginFailure(event.userId, event.ip);
		String userId = event.userId;
		UserModel user = session.users().getUserById(userId, realm);
		if (user == null) {
			return;
		}
		// Both attributes go into the header of any block event.
		String tenantId = user.getFirstAttribute("tenantId");
		String entityId = user.getFirstAttribute("entityId");


		// A failure record is created on the user's first failure, so execBlockingLogic always
		// receives a non-null record.
		UserLoginFailureModel userLoginFailure = getUserLoginFailure(session, event);
		if (userLoginFailure == null) {
			userLoginFailure = session.sessions().addUserLoginFailure(realm, userId);
		}

		// Disabled users are not counted any further, so an account that is already blocked gets
		// no more block events.
		if (user.isEnabled()) {
			execBlockingLogic(event, user, tenantId, entityId, userLoginFailure);

		} else {
			LOGGER.debug("User is already disabled. Nothing to do. Username: {}", user.getUsername());
		}
	}

	/**
	 * Chooses the lockout step from the count this failure would reach.
	 * temporaryLockoutFailureFactor is the count that triggers a temporary lock, and
	 * permanentLockoutFailureFactor is the number of further failures that disable the account.
	 * Example: factors 3 and 2 give thresholds 3 and 5. The third failure locks the user for the
	 * wait time, the fourth counts only once that wait is over, and the fifth disables the user.
	 */
	@SuppressWarnings("java:S3776")
	private void execBlockingLogic(LoginEvent event, UserModel user, String tenantId, String entityId, UserLoginFailureModel userLoginFailure) {
		// The IP and time of the failure are stored even when the failure is not counted.
		userLoginFailure.setLastIPFailure(event.ip);
		long currentTime = Time.currentTimeMillis();
		userLoginFailure.setLastFailure(currentTime);

		int tempFailFactor = this.temporaryLockoutFailureFactor;
		int permFailFactor = this.temporaryLockoutFailureFactor + this.permanentLockoutFailureFactor;
		// Count including this failure; the stored count rises only in the branches that call
		// incrementFailures.
		int currentFailNum = userLoginFailure.getNumFailures() + 1;
		// Seconds since the epoch, the same unit as failedLoginNotBefore.
		int currentTimeSeconds = (int) (currentTime / 1000);


		// The check is an exact equality, so the temporary lock fires once, when the count steps
		// onto the threshold.
		if (currentFailNum == tempFailFactor) {
			LOGGER.info("User has reached max temporary failure. Username: {}" , user.getUsername());
			LOGGER.debug("Must lock user temporarily.");
			userLoginFailure.incrementFailures();

			// Example: at 1000 seconds with a 300-second wait, isTemporarilyDisabled reports the
			// user as locked until second 1300.
			int notBefore = currentTimeSeconds + this.temporaryLockoutFailureWaitSeconds;

			LOGGER.debug(CURRENT_NOT_BEFORE , currentTimeSeconds, notBefore);
			LOGGER.debug("getTemporaryLockoutFailureWaitSeconds(): {}" , this.temporaryLockoutFailureWaitSeconds);

			user.setAttribute("temporaryLockout", Collections.singletonList("true"));
			userLoginFailure.setFailedLoginNotBefore(notBefore);


			sendEventMessage(entityId, tenantId, LoginErrorPayload.create(event.realmId, user.getUsername(), event.ip, event.userId), OperationType.temporary_block);

		} else if (tempFailFactor < currentFailNum && currentFailNum < permFailFactor) {
			// Between the two thresholds, failures made while the temporary lock still runs are
			// not counted, so only attempts after it expires move the user toward the permanent
			// threshold.
			LOGGER.debug(CURRENT_NOT_BEFORE , currentTimeSeconds, userLoginFailure.getFailedLoginNotBefore());

			if (currentTimeSeconds > userLoginFailure.getFailedLoginNotBefore()) {
				LOGGER.debug("Temporary Lockout Period has ended for Username: {}" , user.getUsername());
				userLoginFailure.incrementFailures();
			} else {
				LOGGER.debug("Temporary Lockout Period has not finished yet for User: {}" , user.getUsername());
			}

		} else if (currentFailNum >= permFailFactor) {
			// From the permanent threshold on, the account is disabled and a block event is
			// published, and the disabled flag keeps failure() from reaching this code again.
			LOGGER.info("User exceeded max permanent failure. Username: {}" , user.getUsername());
			LOGGER.debug("user {} locked permanently due to too many login attempts.", user.getUsername());
			user.setEnabled(false);
			userLoginFailure.incrementFailures();

			sendEventMessage(entityId, tenantId, LoginErrorPayload.create(event.realmId, user.getUsername(), event.ip, event.userId), OperationType.block);

		} else {
			// Below the temporary threshold every failure is simply counted.
			LOGGER.debug("User has not yet exceeded max temporary or permanent failure.");
			userLoginFailure.incrementFailures();
		}
		LOGGER.debug("new num failures: {} for userId: {}", userLoginFailure.getNumFailures(),
				user.getUsername());
	}

	/**
	 * Wraps the payload in an EventMessage whose header holds the operation type, resource type
	 * "user", entity and tenant, and derives the routing key from that header.
	 */
	private void sendEventMessage(String entityId, String tenantId, Object payload, OperationType operationType) {
		EventMessage eventMessage = new EventMessage();
		eventMessage.setHeader(KeycloakEventUtils.getInstance().buildEventHeader(operationType, RESOURCE_TYPE,
				entityId, tenantId));
		eventMessage.setPayload(payload);
		String routingKey = MetadataUtils.getEventRoutingKey(eventMessage.getHeader());
		String messageString = RabbitMqConfig.writeAsJson(eventMessage, true);
		// The __TypeId__ header always names LoginErrorPayload, which is the payload type that
		// both callers pass.
		AMQP.BasicProperties msgProps = getMessageProps(LoginErrorPayload.class.getName());
		publishNotification(messageString, msgProps, routingKey);
	}


	private AMQP.BasicProperties getMessageProps(String className) {
		Map<String, Object> headers = new HashMap<>();
		headers.put("__TypeId__", className);

		return new AMQP.BasicProperties.Builder().appId(KeycloakSpiArtifact.ID)
				.headers(headers).contentType("application/json").contentEncoding("UTF-8").build();
	}

	/**
	 * Opens and closes a new connection and channel for each message. Any error is logged and
	 * swallowed, so a failed publish does not reach applyBatch or roll back the lockout.
	 */
	private void publishNotification(String messageString, AMQP.BasicProperties props, String routingKey) {

		try (Connection conn = connectionFactory.newConnection(); Channel channel = conn.createChannel()) {
			channel.basicPublish(cfg.getExchange(), routingKey, props, messageString.getBytes());
			LOGGER.info("Sending message:{}, with routing key: {}.", messageString, routingKey);

		} catch (Exception ex) {
			LOGGER.error("An error occurred sending msg to routing: {}, errorDetail: {}.", routingKey, ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when the realm id no longer resolves; otherwise returns what the session store
	 * holds for the user, which may also be null.
	 */
	protected UserLoginFailureModel getUserLoginFailure(KeycloakSession session, LoginEvent event) {
		LOGGER.info("BanproBruteForceProtector --- getUserLoginFailure()");
		RealmModel realm = getRealmModel(session, event);
		if (realm == null) {
			return null;
		}
		return session.sessions().getUserLoginFailure(realm, event.userId);
	}

	protected RealmModel getRealmModel(KeycloakSession session, LoginEvent event) {
		LOGGER.info("BanproBruteForceProtector --- getRealmModel()");
		return session.realms().getRealm(event.realmId);
	}

	public void start() {
		LOGGER.info("BanproBruteForceProtector --- start()");
		new Thread(this, "Brute Force Protector").start();

		// Integer.parseInt throws NumberFormatException if a key is missing or not a number.
		this.temporaryLockoutFailureFactor = Integer.parseInt(this.config.get("temporaryLockoutFailureFactor"));
		LOGGER.info("temporaryLockoutFailureFactor: {}", this.temporaryLockoutFailureFactor);

		this.permanentLockoutFailureFactor = Integer.parseInt(this.config.get("permanentLockoutFailureFactor"));
		LOGGER.info("permanentLockoutFailureFactor: {}", this.permanentLockoutFailureFactor);

		this.temporaryLockoutFailureWaitSeconds = Integer.parseInt(this.config.get("temporaryLockoutFailureWaitSeconds"));
		LOGGER.info("temporaryLockoutFailureWaitSeconds: {}", this.temporaryLockoutFailureWaitSeconds);
	}

	/**
	 * Clears the flag and queues a ShutdownEvent so that a worker waiting in poll wakes at once,
	 * then waits up to ten seconds for run() to end and returns either way.
	 */
	public void shutdown() {
		LOGGER.info("BanproBruteForceProtector --- shutdown()");
		run = false;
		try {
			queue.offer(new ShutdownEvent());
			shutdownLatch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			LOGGER.info("BanproBruteForceProtector --- shutdown() InterruptedException, Message: {}", e.getMessage());
			LOGGER.debug("BanproBruteForceProtector --- shutdown() InterruptedException, StackTrace: {}", ExceptionUtils.getStackTrace(e));
			Thread.currentThread().interrupt();
		}
	}

    /**
     * Worker loop of the thread started in start(); it runs one batch per wakeup and ends when the
     * run flag drops or the thread is interrupted.
     */
    @Override
    public void run() {
		LOGGER.debug("BanproBruteForceProtector --- run()");
        ArrayList<LoginEvent> events = new ArrayList<>(TRANSACTION_SIZE + 1);

        try {

            while (run) {
                try {
                    // The two-second timeout lets the loop check the run flag again even when no
                    // events arrive.
                    LoginEvent take = queue.poll(2, TimeUnit.SECONDS);
                    if (take == null) {
                        continue;
                    }
					runBatch(events, take);
				} catch (InterruptedException e) {
                    return;
                }
            }

        } finally {
            // Signals shutdown() on every exit path, interruption included.
            shutdownLatch.countDown();
        }
    }

	/**
	 * Adds the polled event and up to TRANSACTION_SIZE more that are already waiting, so one
	 * transaction covers a burst of logins. Any exception, including one that applyBatch rethrows
	 * after rollback, ends here and is only logged.
	 */
	private void runBatch(ArrayList<LoginEvent> events, LoginEvent take) {
		try {
		    events.add(take);
		    queue.drainTo(events, TRANSACTION_SIZE);
		    // sort by userId
		    Collections.sort(events);
		    // One session and one transaction per batch; applyBatch is responsible for closing the
		    // session.
		    KeycloakSession session = factory.create();
		    session.getTransactionManager().begin();
		    applyBatch(events, session);
		} catch (Exception e) {
		    ServicesLogger.LOGGER.failedProcessingType(e);
		    // When no session could be opened, the batch is released and dropped here as well.
		    releaseBatch(events);
		}
	}

	/**
	 * Commits all events of the batch together. On any exception the transaction is rolled back
	 * and the exception is rethrown to runBatch.
	 */
	private void applyBatch(ArrayList<LoginEvent> events, KeycloakSession session) throws Exception {
		try {
		    for (LoginEvent event : events) {
		        if (event instanceof FailedLogin) {
		        	LOGGER.info("run() -- FailedLogin");
                    failure(session, event);

		        } else if (event instanceof SuccessfulLogin) {
		        	LOGGER.debug("run() -- SuccessfulLogin");
		            success(session, event);

		        } else if (event instanceof ShutdownEvent) {
		        	LOGGER.debug("run() -- ShutdownEvent");
		            // Events after the ShutdownEvent in the same batch are still applied; the loop
		            // only stops polling afterwards.
		            run = false;
		        }else{
					LOGGER.debug("run() -- event instanceOf: {}" , event.getClass());

				}
		    }
		    session.getTransactionManager().commit();
		} catch (Exception e) {
		    session.getTransactionManager().rollback();
		    throw e;
		} finally {
		    // Releases the waiting callers and empties the list whether or not the commit
		    // succeeded; callers are not told the outcome.
		    releaseBatch(events);
		    session.close();
		}
	}

	/**
	 * Releases every waiting login thread of the batch and empties the list.
	 */
	private void releaseBatch(ArrayList<LoginEvent> events) {
		    for (LoginEvent event : events) {
		        if (event instanceof FailedLogin) {
		            ((FailedLogin)event).latch.countDown();
		        } else if (event instanceof SuccessfulLogin) {
                    ((SuccessfulLogin)event).latch.countDown();
		        }
		    }
		    // The list is emptied because run() passes the same list to every batch.
		    events.clear();
	}

	/**
	 * A user with no failure record needs no work; otherwise the stored failures are reset after
	 * any successful login.
	 */
	private void success(KeycloakSession session, LoginEvent event) {
		LOGGER.debug("BanproBruteForceProtector --- success()");
        UserModel user = session.users().getUserById(event.userId, getRealmModel(session, event));
        UserLoginFailureModel userLoginFailure = getUserLoginFailure(session, event);

        if (userLoginFailure == null) {
            // no failures encountered yet
            return;
        }
        LOGGER.debug("user {} successfully logged in, clearing all failures", user.getUsername());
        userLoginFailure.clearFailures();
    }

    /**
     * Blocks the calling thread until the worker has handled the failure or five seconds pass;
     * after a timeout the event stays queued and is applied later.
     */
    @Override
    public void failedLogin(RealmModel realm, UserModel user, ClientConnection clientConnection) {
		LOGGER.debug("BanproBruteForceProtector --- failedLogin()");
        try {
            FailedLogin event = new FailedLogin(realm.getId(), user.getId(), clientConnection.getRemoteAddr());
            queue.offer(event);
            event.latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        LOGGER.trace("sent failure event");
    }

    /**
     * Same hand-off as failedLogin, with the same five-second limit on waiting.
     */
    @Override
    public void successfulLogin(RealmModel realm, UserModel user, ClientConnection clientConnection) {
		LOGGER.debug("BanproBruteForceProtector --- successfulLogin()");
        try {
            SuccessfulLogin event = new SuccessfulLogin(realm.getId(), user.getId(), clientConnection.getRemoteAddr());
            queue.offer(event);
            event.latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        LOGGER.trace("sent success event");
    }


    /**
     * Reads the failure record directly in the caller's session instead of through the queue; the
     * user counts as locked only while the current second is before failedLoginNotBefore.
     */
    @Override
    public boolean isTemporarilyDisabled(KeycloakSession session, RealmModel realm, UserModel user) {
        UserLoginFailureModel failure = session.sessions().getUserLoginFailure(realm, user.getId());
        if (failure != null) {
			LOGGER.debug("isTemporarilyDisabled(...) -- failure not null");
			int currTime = (int) (Time.currentTimeMillis() / 1000);

            int failedLoginNotBefore = failure.getFailedLoginNotBefore();
            if (currTime < failedLoginNotBefore) {
                LOGGER.debug("isTemporarilyDisabled(...) -- Still temporarily locked: true");
                LOGGER.debug(CURRENT_NOT_BEFORE, currTime, failedLoginNotBefore);
                return true;

			} 
        }

		LOGGER.debug("isTemporarilyDisabled(...) -- Still temporarily locked: false");
        return false;
    }

    @Override
    public boolean isPermanentlyLockedOut(KeycloakSession session, RealmModel realm, UserModel user) {
        // Needs both a disabled account and a disabledReason attribute equal to permanentLockout.
        return !user.isEnabled() && "permanentLockout".equals(user.getFirstAttribute("disabledReason"));
    }



    /**
     * Removes only the disabledReason attribute and leaves the enabled flag and the failure record
     * unchanged.
     */
    @Override
    public void cleanUpPermanentLockout(KeycloakSession session, RealmModel realm, UserModel user) {
        if ("permanentLockout".equals(user.getFirstAttribute("disabledReason"))) {
            user.removeAttribute("disabledReason");
        }
    }

	/**
	 * There is nothing to release per call; the worker thread is stopped through shutdown().
	 */
	@Override
	public void close() {
		// Do nothing...
	}
}
