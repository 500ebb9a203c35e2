/*
 * Drives the start-up of the local radio module as a state machine. Each command is sent with its
 * step's ordinal as the transaction id, and a reply is accepted only if its transaction id matches
 * the current step. The step and attempt fields are the shared state that send, retries and
 * response timers all check, so a stale timer does nothing. Adapter callbacks are moved onto the
 * Vert.x context captured at construction. The creator must register this listener and send the
 * SGTIN request with transaction id 0.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.devicemanagement.VersionInformation;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.AccessPointErrorType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.live_otau.GlobalLowLevelMacListener;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointErrorNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;

import java.util.Observer;

/**
 * Sets up the local radio module after it was opened. LocalServerAdapterInitialization asks for the module's SGTIN;
 * from the SGTIN reply on, this listener walks through the set-up, one command per reply:
 * <ol>
 * <li>SGTIN: the module's access point id,</li>
 * <li>versions of the module's firmware,</li>
 * <li>the configured radio address,</li>
 * <li>the network key and the backbone key (if configured),</li>
 * <li>security counter (raised to the stored offset of the access point, if lower),</li>
 * <li>duty cycle limit (100 % if the duty cycle is inactive, else 90 %) and the current duty cycle,</li>
 * <li>the link partner list.</li>
 * </ol>
 * Then it puts the access point (new: with the first connection time) into "devicemanagement.hmip.accesspoints" and
 * the adapter into "localserver.hmip.trx.comm.adapter", connects the adapter's received frames to "rf.in.hmip" and
 * calls update() on the observer with the access point id.
 * <p>
 * A command that is answered busy or not at all is repeated; any other failure ends the set-up with an error
 * notification.
 */
public class HMIPTRXInitialResponseListener<T extends HomeMaticIPTRXCommAdapter & Shareable>
		implements IResponseListener, IIdentifyEventListener {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPTRXInitialResponseListener.class);

	private static final String CALLER_ID = "localAdapterInitialization";
	/**
	 * A step is sent at most MAX_ATTEMPTS times: if no answers come, the set-up gives up 5 × 5 s =
	 * 25 s after the step was first sent, and each busy answer adds another 500 ms.
	 */
	private static final long RESPONSE_TIMEOUT = 5000;
	private static final long BUSY_RETRY_DELAY = 500;
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * The casts keep the bit patterns of 180 and 200, although a Java byte holds them as -76 and
	 * -56.
	 */
	private static final byte DUTY_CYCLE_LIMIT_ACTIVE = (byte) 180;
	private static final byte DUTY_CYCLE_LIMIT_INACTIVE = (byte) 200;

	/**
	 * Declaration order matters: each step's ordinal is the transaction id of its command and of
	 * the expected reply, from GET_SGTIN = 0 to GET_LINK_PARTNERS = 9, so reordering or inserting
	 * constants changes those ids. For DONE and FAILED, send returns without sending anything.
	 */
	private enum Step {
		GET_SGTIN, GET_VERSIONS, SET_ADDRESS, SET_NETWORK_KEY, SET_BACKBONE_KEY, GET_SECURITY_COUNTER,
		SET_SECURITY_COUNTER, SET_DUTY_CYCLE_LIMIT, GET_DUTY_CYCLE, GET_LINK_PARTNERS, DONE, FAILED
	}

	private final T adapter;
	private final Vertx vertx;
	private final Context context;
	private final int address;
	private final byte[] networkKey;
	private final byte[] backboneKey;
	private final boolean dutyCycleInactive;
	private final long defaultFirstConnectTimestamp;
	private final Observer observer;
	private final boolean accessPointExchangeEnabled;

	/**
	 * Together, step and attempt identify the one command whose reply or timeout still counts;
	 * every send, retry and timer compares against both.
	 */
	private Step step = Step.GET_SGTIN;
	private int attempt = 1;
	/**
	 * This value stays in place until the SGTIN reply arrives; fail() reports null instead of it.
	 */
	private String accessPointId = "default";
	private String identifyString;
	private String coprocessorVersion;
	private long securityCounter;
	private float dutyCycle;

	public HMIPTRXInitialResponseListener(T adapter, Vertx vertx, int address, byte[] networkKey, byte[] backboneKey,
			boolean dutyCycleInactive, long defaultFirstConnectTimestamp, Observer observer,
			boolean accessPointExchangeEnabled) {
		this.adapter = adapter;
		this.vertx = vertx;
		// Captured once, so every adapter callback is run on this same context through
		// runOnContext.
		this.context = vertx.getOrCreateContext();
		this.address = address;
		this.networkKey = networkKey;
		this.backboneKey = backboneKey;
		this.dutyCycleInactive = dutyCycleInactive;
		this.defaultFirstConnectTimestamp = defaultFirstConnectTimestamp;
		this.observer = observer;
		this.accessPointExchangeEnabled = accessPointExchangeEnabled;
		// the SGTIN request is sent by the creator
		watch(Step.GET_SGTIN, 1);
	}

	@Override
	public void responseReceived(HMIPTRXCommAdapterResponse response) {
		context.runOnContext(v -> handleResponse(response));
	}

	@Override
	public void IdentifyReceived(Object sender, String identifyString) {
		context.runOnContext(v -> {
			logger.info("AP {}: adapter identifies as {}", sender, identifyString);
			// Kept for finish(), which copies it to the access point only if it arrived before the
			// set-up ended.
			this.identifyString = identifyString;
		});
	}

	/**
	 * Synchronized like send and the timer block, so a reply cannot interleave with a timeout that
	 * retries the same step.
	 */
	private synchronized void handleResponse(HMIPTRXCommAdapterResponse response) {
		// A module without a backbone subsystem answers SUBSYSTEM_NOT_SUPPORTED. That reply is
		// taken whatever its transaction id, and it skips the step instead of failing the set-up.
		boolean unsupportedBackbone = step == Step.SET_BACKBONE_KEY
				&& response.getResponsetype() == HMIPTRXResponseType.SUBSYSTEM_NOT_SUPPORTED;
		// Replies that arrive after the end, or whose transaction id is not the current step's
		// ordinal (such as a late answer to a step already finished), are only logged.
		if (step == Step.DONE || step == Step.FAILED
				|| (!unsupportedBackbone && response.getTransactionId() != step.ordinal())) {
			logger.debug("AP {}: response {} for transaction {} ignored during step {}", response.getAccessPointId(),
					response.getResponsetype(), response.getTransactionId(), step);
			return;
		}
		if (unsupportedBackbone) {
			logger.info("AP {}: adapter has no backbone subsystem, backbone key not set", accessPointId);
			next(Step.GET_SECURITY_COUNTER);
			return;
		}
		if (!response.isCommandSuccess()) {
			// A busy answer is retried after 500 ms and counts as an attempt, so five busy answers
			// in a row also fail the step; raising attempt at once also disarms the response timer
			// of the busy attempt.
			if (response.isBusy() || response.getResponsetype() == HMIPTRXResponseType.BUSY) {
				retry(step, attempt, BUSY_RETRY_DELAY);
			} else {
				fail("step " + step + " answered " + response.getResponsetype() + " (" + response.getErrorReason() + ")");
			}
			return;
		}

		// The type of the data depends on the step: byte[] for the SGTIN, String[] for the
		// versions, Long for the counter, Float for the duty cycle and byte[][] for the partner
		// list.
		Object data = response.getResponsedata();
		switch (step) {
		case GET_SGTIN:
			// The SGTIN as a hex string becomes the access point id used by every later command
			// and the key into the shared maps.
			accessPointId = ByteArrayUtils.getHexString((byte[]) data);
			logger.info("AP {}: SGTIN of the local adapter received", accessPointId);
			adapter.setAccessPointIdToDefaultCommunicationData(accessPointId);
			next(Step.GET_VERSIONS);
			break;
		case GET_VERSIONS:
			// Only the first entry of the version array is kept; finish() turns it into a number.
			coprocessorVersion = ((String[]) data)[0];
			logger.info("AP {}: adapter firmware version {}", accessPointId, coprocessorVersion);
			next(Step.SET_ADDRESS);
			break;
		case SET_ADDRESS:
			// Both keys are optional: with neither configured, the set-up goes straight from the
			// address to the security counter.
			next(networkKey != null ? Step.SET_NETWORK_KEY : backboneKey != null ? Step.SET_BACKBONE_KEY
					: Step.GET_SECURITY_COUNTER);
			break;
		case SET_NETWORK_KEY:
			next(backboneKey != null ? Step.SET_BACKBONE_KEY : Step.GET_SECURITY_COUNTER);
			break;
		case SET_BACKBONE_KEY:
			next(Step.GET_SECURITY_COUNTER);
			break;
		case GET_SECURITY_COUNTER:
			securityCounter = (Long) data;
			// Worked example: a module counter of 1000 with a stored offset of 5000 sends 5000,
			// while a module counter of 6000 with an offset of 5000 skips SET_SECURITY_COUNTER.
			ShareableHMIPAccessPoint known = getAccessPointMap().get(accessPointId);
			if (known != null && known.getSecurityCounterOffset() > securityCounter) {
				securityCounter = known.getSecurityCounterOffset();
				next(Step.SET_SECURITY_COUNTER);
			} else {
				next(Step.SET_DUTY_CYCLE_LIMIT);
			}
			break;
		case SET_SECURITY_COUNTER:
			next(Step.SET_DUTY_CYCLE_LIMIT);
			break;
		case SET_DUTY_CYCLE_LIMIT:
			next(Step.GET_DUTY_CYCLE);
			break;
		case GET_DUTY_CYCLE:
			dutyCycle = (Float) data;
			next(Step.GET_LINK_PARTNERS);
			break;
		case GET_LINK_PARTNERS:
			// The list is only counted for the log; its entries are not stored.
			logger.info("AP {}: adapter has {} link partners", accessPointId, ((byte[][]) data).length);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Resetting attempt before sending means that timers and retries of the previous step no
	 * longer match.
	 */
	private void next(Step nextStep) {
		step = nextStep;
		attempt = 1;
		send(nextStep, 1);
	}

	private synchronized void send(Step sendStep, int sendAttempt) {
		// Drops a delayed retry if the state has moved on in the meantime, for example because the
		// step was answered or the set-up failed.
		if (step != sendStep || attempt != sendAttempt) {
			return;
		}
		int transactionId = sendStep.ordinal();
		try {
			switch (sendStep) {
			case GET_SGTIN:
				adapter.getSGTIN(transactionId);
				break;
			case GET_VERSIONS:
				adapter.getVersions(accessPointId, transactionId);
				break;
			case SET_ADDRESS:
				adapter.setDefaultIP(address, accessPointId, transactionId);
				break;
			case SET_NETWORK_KEY:
				adapter.setNetworkKey(networkKey, accessPointId, transactionId);
				break;
			case SET_BACKBONE_KEY:
				adapter.setBackboneKey(accessPointId, transactionId, backboneKey);
				break;
			case GET_SECURITY_COUNTER:
				adapter.getSecurityCounter(accessPointId, transactionId);
				break;
			case SET_SECURITY_COUNTER:
				adapter.setSecurityCounter(securityCounter, accessPointId, transactionId);
				break;
			case SET_DUTY_CYCLE_LIMIT:
				adapter.setDutyCycleLimit(dutyCycleInactive ? DUTY_CYCLE_LIMIT_INACTIVE : DUTY_CYCLE_LIMIT_ACTIVE,
						accessPointId, transactionId);
				break;
			case GET_DUTY_CYCLE:
				adapter.getDutyCycle(accessPointId, transactionId);
				break;
			case GET_LINK_PARTNERS:
				adapter.getLinkPartnerList(accessPointId, transactionId);
				break;
			default:
				return;
			}
		} catch (Exception e) {
			fail("step " + sendStep + " could not be sent: " + e.getMessage());
			return;
		}
		// The timer is armed only after a successful send, with one timer per attempt.
		watch(sendStep, sendAttempt);
	}

	/**
	 * Repeats the step if it is still unanswered after the response timeout.
	 */
	private void watch(Step watchedStep, int watchedAttempt) {
		vertx.setTimer(RESPONSE_TIMEOUT, id -> {
			// Locks the same monitor as the synchronized methods, because replies and timers both
			// change step and attempt.
			synchronized (this) {
				if (step == watchedStep && attempt == watchedAttempt) {
					logger.warn("AP {}: no answer to step {} (attempt {})", accessPointId, watchedStep, watchedAttempt);
					// There is no delay here: an attempt that timed out is resent at once.
					retry(watchedStep, watchedAttempt, 0);
				}
			}
		});
	}

	private void retry(Step retryStep, int failedAttempt, long delay) {
		// failedAttempt is the number of the attempt that just failed, so MAX_ATTEMPTS counts
		// sends, not retries.
		if (failedAttempt >= MAX_ATTEMPTS) {
			fail("step " + retryStep + " failed " + failedAttempt + " times");
			return;
		}
		attempt = failedAttempt + 1;
		// Copied into a local so the delayed send carries the attempt number fixed now; send
		// compares it with the field and drops it if another retry or step has taken over.
		int nextAttempt = attempt;
		if (delay > 0) {
			vertx.setTimer(delay, id -> send(retryStep, nextAttempt));
		} else {
			send(retryStep, nextAttempt);
		}
	}

	private void fail(String reason) {
		// FAILED makes handleResponse ignore every further reply, and it turns pending sends and
		// timers into no-ops.
		step = Step.FAILED;
		logger.error("AP {}: initialization of the local adapter failed: {}", accessPointId, reason);
		// Before the SGTIN is known, the notification carries no access point id.
		AccessPointErrorNotificationDTO notification = new AccessPointErrorNotificationDTO(
				"default".equals(accessPointId) ? null : accessPointId,
				AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR.name(), CALLER_ID, -1,
				BackendNotificationType.ACCESS_POINT_ERROR);
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

	private void finish() {
		// Set first, so no reply or timer can act once the set-up is complete.
		step = Step.DONE;
		LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = getAccessPointMap();
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
		// An access point that is not yet in the shared map is created with the given first
		// connection time and persisted with the add command; a known one keeps its data and is
		// saved instead.
		boolean added = accessPoint == null;
		if (added) {
			// This is only a warning: the new access point is still added next to the known ones.
			if (accessPointExchangeEnabled && !accessPointMap.isEmpty()) {
				logger.warn("AP {}: new local adapter beside the known access points {}; their devices stay with them",
						accessPointId, accessPointMap.keySet());
			}
			accessPoint = new ShareableHMIPAccessPoint(accessPointId);
			accessPoint.setFirstConnectTimestamp(defaultFirstConnectTimestamp);
			accessPointMap.put(accessPointId, accessPoint);
		}
		// The radio address is written as six upper-case hex digits: 0x1A2B3C gives "1A2B3C" and
		// 255 gives "0000FF".
		accessPoint.setAddress(String.format("%06X", address));
		if (backboneKey != null) {
			accessPoint.setBackboneKey(backboneKey);
		}
		accessPoint.setConnected(true);
		accessPoint.setLastConnectTimestamp(System.currentTimeMillis());
		accessPoint.setDutyCycle(dutyCycle);
		// Keeps the stored application version and replaces only the coprocessor part.
		accessPoint.setVersionInformation(new VersionInformation(
				accessPoint.getVersionInformation().getApplicationVersion(), toVersionNumber(coprocessorVersion)));
		if (identifyString != null) {
			accessPoint.setIdentifyString(identifyString);
		}

		PersistenceAccessPointCommandDTO persistenceCommand = new PersistenceAccessPointCommandDTO(
				added ? PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT
						: PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
				accessPointId);
		// request is called without a reply handler, so the outcome of the persistence command is
		// not checked here.
		vertx.eventBus().request("persistence.hmip", persistenceCommand.toJson());

		LocalMap<String, ICommunicationAdapter> commAdapterMap = vertx.sharedData()
				.getLocalMap("localserver.hmip.trx.comm.adapter");
		// The adapter enters this shared map only after every set-up step has succeeded.
		commAdapterMap.put(accessPointId, adapter);

		// This listener is detached before the frame listeners are added, so later adapter replies
		// no longer reach the set-up state machine.
		adapter.removeResponseListener(this);
		adapter.removeIdentifyReceivedListener(this);
		adapter.addProtocolFrameReceivedListener(new HMIPAdapterProtocolFrameListener(vertx));
		GlobalLowLevelMacListener lowLevelMacListener = new GlobalLowLevelMacListener(vertx);
		adapter.addLowLevelMacRxReceivedListener(lowLevelMacListener);
		adapter.addLowLevelMacWiredRxReceivedListener(lowLevelMacListener);

		logger.info("AP {}: local adapter initialized (address {})", accessPointId, accessPoint.getAddress());
		// update is called with no observable and the access point id as its argument.
		observer.update(null, accessPointId);
	}

	private LocalMap<String, ShareableHMIPAccessPoint> getAccessPointMap() {
		return vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
	}

	/**
	 * "major.minor.patch" as 0x00MMmmpp.
	 */
	private static long toVersionNumber(String version) {
		// Example: "1.4.12" gives 0x01, then 0x0104, then 0x01040C. Each part is masked to 8 bits,
		// so 256 becomes 0, a fourth part shifts the earlier ones further left, and a non-numeric
		// part throws NumberFormatException.
		long number = 0;
		for (String part : version.split("\\.")) {
			number = (number << 8) | (Long.parseLong(part) & 0xFF);
		}
		return number;
	}
}
