/*
 * Recomputes a device's cyclic timeout interval when the maintenance channel's cyclic info
 * parameters change. executeCommand ignores other channels, unknown devices and changes to
 * unrelated keys, then first tries to compute the interval from the changed values alone. If those
 * values are incomplete, unusable or give zero, it loads the full device configuration from the
 * "persistence.hmip" bus and GetConfigurationResponseHandler computes the interval, with a
 * bidirectional fallback. A failed load triggers one delayed retry, guarded by
 * persistenceRequestRetried.
 */
package de.eq3.cbcs.server.core.task.objectmodel;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Map;

/**
 * Task for updating the cyclic timeout interval of a device after its
 * cyclic info configuration of the maintenance channel changed.
 */
public class CyclicTimeoutUpdateTask extends ObjectModelTask {

	/**
	 * Logger for this class
	 */
	private static IEQ3Logger log = EQ3LoggerFactory.getLogger(CyclicTimeoutUpdateTask.class);

	/**
	 * ID of the device where this channel belongs to
	 */
	protected final String deviceID;

	/**
	 * Only index 0, the maintenance channel, is acted on.
	 */
	private final int channelIndex;

	private final Map<String, Object> changedConfigParams;

	/**
	 * Set on the first retry and never reset, so each task instance retries the persistence
	 * request at most once.
	 */
	private boolean persistenceRequestRetried = false;

	/**
	 * Creates a new {@link CyclicTimeoutUpdateTask} instance.
	 *
	 * @param deviceID ID of the device where this channel belongs to.
	 */
	public CyclicTimeoutUpdateTask(String deviceID, int channelIndex, Map<String, Object> changedConfigParams) {
		this.deviceID = deviceID;
		this.channelIndex = channelIndex;
		this.changedConfigParams = changedConfigParams;
	}

	@Override
	public boolean executeCommand() {

		LocalMap<String, IDevice> devMap = getVertx().sharedData().<String, IDevice>getLocalMap("devicemanagement.hmip.devices");

		// Filter notification from non-maintenance channels
		if (channelIndex != 0) {
			return true;
		}

		IDevice dev = devMap.get(deviceID);

		// Proceeds only for a known device and when at least one of the six cyclic info keys
		// changed; otherwise the task simply completes.
		if ((dev == null)
				|| !(changedConfigParams.containsKey("CYCLIC_INFO_MSG") || changedConfigParams.containsKey("CYCLIC_INFO_MSG_DIS")
						|| changedConfigParams.containsKey("CYCLIC_INFO_MSG_DIS_UNCHANGED")
						|| changedConfigParams.containsKey("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD")
						|| changedConfigParams.containsKey("CYCLIC_BIDI_INFO_MSG_DISCARD_FACTOR")
						|| changedConfigParams.containsKey("CYCLIC_BIDI_INFO_MSG_DISCARD_VALUE"))) {
			return true;
		}

		boolean updatePerformed = tryImmediateTimerUpdate(changedConfigParams, deviceID);

		// Falls back to loading the full configuration from persistence; the result is applied
		// asynchronously by the handler after this method has returned true.
		if (!updatePerformed) {
			sendConfigurationDataRequest(deviceID);
		}

		return true;
	}

	/**
	 * Computes the timeout from the changed parameters alone and returns true only when a non-zero
	 * interval was set. All four non-bidi values must be present and the bidi keys are not read
	 * here, so a change to only bidi keys goes to persistence. A non-Number value throws
	 * ClassCastException, caught below as false.
	 */
	private boolean tryImmediateTimerUpdate(Map<String, Object> params, String deviceID) {

		try {

			Number active = (Number) params.get("CYCLIC_INFO_MSG");

			Number dis = (Number) params.get("CYCLIC_INFO_MSG_DIS");

			Number disUnchanged = (Number) params.get("CYCLIC_INFO_MSG_DIS_UNCHANGED");

			Number overdueThreshold = (Number) params.get("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD");

			if (active == null || dis == null || disUnchanged == null || overdueThreshold == null) {
				return false;
			}

			IDevice device = getVertx().sharedData().<String, IDevice>getLocalMap("devicemanagement.hmip.devices")
					.get(deviceID);

			if (device == null) {
				if (log.isTraceEnabled()) {
					log.trace("CyclicTimeoutUpdateTask: Device {} unknown for imediate update", deviceID);
				}
				return false;
			}

			long timeout = calculateTimeout(active.intValue(), dis.intValue(), disUnchanged.intValue(), overdueThreshold.intValue());
			// The interval is set even when zero, and the false returned then lets the persistence
			// path try the bidirectional fallback.
			device.setCyclicTimeoutInterval(timeout);

			if (timeout == 0) {
				return false;
			}
		} catch (Exception e) {
			log.debug("Caught exception on timer update. Switching to Plan-B");
			return false;
		}

		return true;
	}

	/**
	 * Sends a request to the persistence bus to get a map with all the
	 * configuration data of the device. The handler
	 * ({@link GetConfigurationResponseHandler}) takes care of the response from
	 * the bus.
	 *
	 * @param deviceID
	 *            ID of device to handle
	 */
	protected void sendConfigurationDataRequest(String deviceID) {

		// Send PersistenceDeviceConfigurationRequest for this device
		PersistenceDeviceChannelCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, deviceID, 0);
		// Each call, including the retry, creates a fresh handler bound to the given device ID.
		getVertx().eventBus().request("persistence.hmip", commandDTO.toJson(),
				new GetConfigurationResponseHandler(deviceID));
	}

	/**
	 * Handles the configuration data loaded from persistence and calculates the
	 * cyclic timeout interval of the device from it. Retries the request once if
	 * the data is incomplete or invalid.
	 */
	protected class GetConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

		/**
		 * ID of device to handle
		 */
		private final String deviceID;

		/**
		 * Creates a new {@link GetConfigurationResponseHandler} instance.
		 *
		 * @param deviceID
		 *            ID of device to handle
		 */
		public GetConfigurationResponseHandler(String deviceID) {
			super();
			this.deviceID = deviceID;
		}

		@Override
		public void handle(AsyncResult<Message<JsonObject>> event) {
			try {
				// A failed request yields a null result and is only logged; only an exception,
				// such as a non-Number value, schedules a retry.
				if ((event != null) && (event.result() != null) && (event.result().body() != null)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> configValuesMap = event.result().body().getMap();
					handleEvent(configValuesMap);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Received null event or body from persistence.");
					}
				}
			}
			catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("Caught exception on timer update.", e);
				}

				scheduleConfigurationDataRequestRetry();
			}
		}

		/**
		 * Reads the four required values from the loaded configuration; any missing one schedules
		 * a retry and leaves the interval unchanged.
		 */
		protected void handleEvent(Map<String, Object> configValuesMap) {

			Number temp;
			// Get the config value
			temp = (Number) configValuesMap.get("CYCLIC_INFO_MSG");
			if (temp == null) {
				if (log.isTraceEnabled()) {
					log.trace("No value for parameter CYCLIC_INFO_MSG. Skipping cyclic timeout calculation.");
				}
				scheduleConfigurationDataRequestRetry();
				return;
			}
			int active = temp.intValue();

			temp = (Number) configValuesMap.get("CYCLIC_INFO_MSG_DIS");
			if (temp == null) {
				if (log.isTraceEnabled()) {
					log.trace("No value for parameter CYCLIC_INFO_MSG_DIS. Skipping cyclic timeout calculation.");
				}
				scheduleConfigurationDataRequestRetry();
				return;
			}
			int dis = temp.intValue();

			temp = (Number) configValuesMap.get("CYCLIC_INFO_MSG_DIS_UNCHANGED");
			if (temp == null) {
				if (log.isTraceEnabled()) {
					log.trace("No value for parameter CYCLIC_INFO_MSG_DIS_UNCHANGED. Skipping cyclic timeout calculation.");
				}
				scheduleConfigurationDataRequestRetry();
				return;
			}
			int disUnchanged = temp.intValue();

			temp = (Number) configValuesMap.get("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD");
			if (temp == null) {
				if (log.isTraceEnabled()) {
					log.trace("No value for parameter CYCLIC_INFO_MSG_OVERDUE_THRESHOLD. Skipping cyclic timeout calculation.");
				}
				scheduleConfigurationDataRequestRetry();
				return;
			}
			int overdueThreshold = temp.intValue();

			long timeout = calculateTimeout(active, dis, disUnchanged, overdueThreshold);

			// Fall back to the bidirectional discard parameters if no cyclic timeout resulted
			if ((timeout == 0) && (configValuesMap.get("CYCLIC_BIDI_INFO_MSG_DISCARD_FACTOR") != null)
					&& (configValuesMap.get("CYCLIC_BIDI_INFO_MSG_DISCARD_VALUE") != null)) {
				temp = (Number) configValuesMap.get("CYCLIC_BIDI_INFO_MSG_DISCARD_FACTOR");
				int factor = temp.intValue();

				temp = (Number) configValuesMap.get("CYCLIC_BIDI_INFO_MSG_DISCARD_VALUE");
				int value = temp.intValue();

				// Example: factor 1, value 5, threshold 0 gives 5 * 10 * 1 = 50, times 184000 =
				// 9200000, logged as 9200 s.
				timeout = calculateBidiTimeout(factor, value, overdueThreshold);
			}

			// Looked up at reply time in the shared device map; an unknown device only produces a
			// trace.
			IDevice dev = getVertx().sharedData().<String, IDevice>getLocalMap("devicemanagement.hmip.devices").get(deviceID);
			if (dev != null) {
				dev.setCyclicTimeoutInterval(timeout);
			}

			else {
				if (log.isTraceEnabled()) {
					log.trace("CyclicTimeoutUpdateTask: Device {} unknown for handle event", deviceID);
				}
			}
		}
	}

	/**
	 * Returns zero when active is 0, otherwise the product of each setting plus one times 184000;
	 * the trace logs it divided by 1000 as seconds. Example: dis 1, disUnchanged 2,
	 * overdueThreshold 0 gives 2 * 3 * 1 = 6, then 1104000, logged as 1104 s.
	 */
	private long calculateTimeout(int active, int dis, int disUnchanged, int overdueThreshold) {
		long timeout = 0;
		if (active != 0) {
			timeout = ((dis + 1) * (disUnchanged + 1) * (overdueThreshold + 1));
			timeout = timeout * 184000;
		}
		if (log.isTraceEnabled()) {
			log.trace("CyclicTimeoutUpdateTask: Device {} Calculated timeout is [s]: {}", deviceID, timeout / 1000);
		}
		return timeout;
	}

	/**
	 * Multiplies value by 10 to the power factor and by overdueThreshold plus one, then by the
	 * same 184000 scale as calculateTimeout.
	 */
	private long calculateBidiTimeout(int factor, int value, int overdueThreshold) {
		long timeout;
		timeout = value * (int) Math.pow(10, factor) * (overdueThreshold + 1);
		timeout = timeout * 184000;
		if (log.isTraceEnabled()) {
			log.trace("CyclicTimeoutUpdateTask: Calculated bidi timeout is [s]:" + timeout / 1000);
		}
		return timeout;
	}

	private void scheduleConfigurationDataRequestRetry() {

		// A second failure stops here, leaving the device's interval as it was.
		if (persistenceRequestRetried) {
			if (log.isTraceEnabled()) {
				log.trace("Requesting configuration data from persistence failed again. Aborting.");
			}
			return;
		}

		persistenceRequestRetried = true;

		// The thread only registers a one-minute Vert.x timer; the request itself is sent by the
		// timer callback for the outer task's deviceID.
		new Thread() {

			@Override
			public void run() {
				// wait for one minute
				getVertx().setTimer(60000, (timerId) -> sendConfigurationDataRequest(deviceID));
			}
		}.start();
	}
}
