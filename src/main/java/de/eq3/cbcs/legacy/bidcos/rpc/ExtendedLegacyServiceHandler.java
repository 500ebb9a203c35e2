/*
 * Exposes RPC methods, each marked with RpcMethod, for service and production work: service
 * inclusion with a key, device test steps and test states, EMC commands and data, key data from
 * the production tool, and firmware live updates. Every method runs the same blocking exchange. It
 * takes a request ID, registers a fresh ShareableResponseQueue under that ID in the inherited
 * queueMap, and builds a command DTO for either the first master access point or the device's own
 * access point. It sends the DTO as JSON to the "backend.command.hmip" event bus address, then
 * polls the queue for up to responseTimeout seconds. The reply is checked either through
 * NotificationUtil or by matching an expected notification type, and failures are rethrown as RPC
 * remote exceptions. A finally block removes each queue registration on every exit path.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.AccessPointUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.NotificationUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.ShareableResponseQueue;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointEmcCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointProductionToolCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceRawApplicationFrameCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceRawApplicationFrameNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.ProductionToolKeyGenerationNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.concurrent.TimeUnit;

/**
 * Adds the extended service calls on top of LegacyServiceHandler and uses its inherited vertx,
 * queueMap, responseTimeout and getNextRequestID.
 */
public class ExtendedLegacyServiceHandler extends LegacyServiceHandler implements IExtendedServiceApi {

	private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(ExtendedLegacyServiceHandler.class);

	/**
	 * Second lookup table used only by setTestStep, keyed by 32768 plus the test step rather than
	 * by request ID. It holds the same queue object that is also stored in queueMap.
	 */
	protected LocalMap<Integer, ShareableResponseQueue> serviceQueueMap;

	public ExtendedLegacyServiceHandler(Vertx vertx) {
		super(vertx);
		// Vert.x local maps are looked up by name, so every getLocalMap call with this name on the
		// same Vertx instance returns the same map.
		serviceQueueMap = vertx.sharedData().getLocalMap("legacy.service.response.queue");
	}

	@Override
	@RpcMethod("setServiceInstallMode")
	public void setServiceInstallMode(String sgtin, String key) {
		// The ID is taken before the try so that the finally block can always remove the entry for
		// it, even when a later step throws.
		int requestID = getNextRequestID();
		try {
			// setup the shared response queue
			ShareableResponseQueue q = new ShareableResponseQueue();
			// The queue is registered before the command goes out, so it already sits under this
			// ID when the answer for the ID is looked up.
			queueMap.put(requestID, q);

			// Inclusion is always sent through the first master access point; if none is known,
			// the AccessPointNotFoundException is caught below and wrapped.
			IAccessPoint accessPoint = AccessPointUtil.getFirstMasterAccessPoint(vertx);
			byte[] inclusionKey = ByteArrayUtils.getBytes(key);

			ICommandDTO commandDTO = new DeviceInclusionWithKeyCommandDTO(accessPoint.getID(), sgtin, "legacy", requestID, BackendCommandType.SERVICE_INCLUSION_ONE_WITH_KEY, inclusionKey);
			// The value returned by request is ignored; the answer is taken from the queue below
			// instead.
			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());

			// Receive the next response
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);

			// Any reply that NotificationUtil does not accept is turned into an RPC remote
			// exception built from that reply.
			if (!NotificationUtil.isResponseSuccessful(result)) {
				throw NotificationUtil.getRpcRemoteException(result);
			}
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, device value could not be set");
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			// The interrupt flag is set again before wrapping, so code further up the stack can
			// still see that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			// Removing the entry on every exit path keeps queueMap from growing with requests that
			// have finished, failed or timed out.
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("setTestStep")
	public String setTestStep(String sgtin, int testStep, String testStepData) {
		int requestID = getNextRequestID();
		// Derived key for the second map, for example test step 5 gives 32773. Two calls with the
		// same test step at the same time share this key, and the later put replaces the earlier
		// queue.
		int serviceRequestId = 32768 + testStep;

		try {

			if (log.isTraceEnabled()) {
				log.trace("RPCMethod: setTestStep called for address: {}; testStep: {}; requestID: {}", sgtin, testStep, requestID);
			}

			// setup the shared response queue
			ShareableResponseQueue q = new ShareableResponseQueue();
			// The same queue object is stored under both keys, so a reply found through either map
			// ends up in the one queue polled below.
			serviceQueueMap.put(serviceRequestId, q);
			queueMap.put(requestID, q);

			// With null or empty test step data the payload stays empty and the frame carries only
			// the step byte.
			byte[] testStepPayload = new byte[0];
			if (testStepData != null && !testStepData.isEmpty()) {
				testStepPayload = ByteArrayUtils.getBytes(testStepData);
			}
			// Frame layout is one step byte followed by the payload, so a 3-byte payload gives a
			// 4-byte frame.
			byte[] data = new byte[testStepPayload.length + 1];
			System.arraycopy(testStepPayload, 0, data, 1, testStepPayload.length); // reserve one byte for the testStep
			// Only the low 8 bits of the step are kept, for example step 300 becomes 300 & 0xff =
			// 44. The serviceRequestId above still uses the full value, so it becomes 33068.
			data[0] = (byte) (testStep & 0xff);

			String deviceID = DeviceUtil.getDeviceID(sgtin, vertx);
			IDevice device = DeviceUtil.getDevice(deviceID, vertx);
			// A missing device is turned into DeviceNotFoundException so that it ends in the same
			// catch and wrapping as other device lookups.
			if (device == null) {
				throw new DeviceNotFoundException();
			}
			DeviceRawApplicationFrameCommandDTO commandDTO = new DeviceRawApplicationFrameCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID, BackendCommandType.DEVICE_EXECUTE_TEST_STEP, data);
			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());

			// Receive the next response
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);

			// Success here means the reply's notification type is exactly
			// REPORT_DEVICE_TEST_RESULT; a null reply or any other type is rethrown as an error.
			if (!isResponseSuccessfull(result, BackendNotificationType.REPORT_DEVICE_TEST_RESULT)) {
				throw NotificationUtil.getRpcRemoteException(result);
			}
			if (log.isTraceEnabled()) {
				log.trace("RPCMethod: setTestStep called finished for address: {}; testStep: {}; requestID: {}", sgtin, testStep, requestID);
			}
			DeviceRawApplicationFrameNotificationDTO deviceTestResultNotificationDTO = new DeviceRawApplicationFrameNotificationDTO();
			deviceTestResultNotificationDTO.init(result);
			// The raw application frame payload of the result notification is returned to the
			// caller as a hex string.
			String dataHexString = ByteArrayUtils.getHexString(deviceTestResultNotificationDTO.getApplicationFramePayloadRaw());
			return dataHexString;
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			Thread.currentThread().interrupt();
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			// Both registrations are removed, matching the two puts above.
			serviceQueueMap.remove(serviceRequestId);
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("setTestState")
	public int setTestState(String sgtin, int testState) {
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled()) {
				log.trace("RPCMethod: setTestState called for address: {}; testState: {}; requestID: {}", sgtin, testState, requestID);
			}

			// setup the shared response queue
			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);

			// The cast keeps only the low byte of testState, so 0x1FF is sent as 0xFF.
			byte[] data = new byte[] { (byte) (testState) };
			String deviceID = DeviceUtil.getDeviceID(sgtin, vertx);
			IDevice device = DeviceUtil.getDevice(deviceID, vertx);
			if (device == null) {
				throw new DeviceNotFoundException();
			}
			DeviceRawApplicationFrameCommandDTO commandDTO = new DeviceRawApplicationFrameCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID, BackendCommandType.DEVICE_SET_TEST_STATE, data);
			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());

			// Receive the next response
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
			// Both setTestState and getTestState expect REPORT_DEVICE_TEST_STATE as the reply
			// type.
			if (!isResponseSuccessfull(result, BackendNotificationType.REPORT_DEVICE_TEST_STATE)) {
				throw NotificationUtil.getRpcRemoteException(result);
			}
			DeviceRawApplicationFrameNotificationDTO deviceTestResultNotificationDTO = new DeviceRawApplicationFrameNotificationDTO();
			deviceTestResultNotificationDTO.init(result);
			String dataHexString = ByteArrayUtils.getHexString(deviceTestResultNotificationDTO.getApplicationFramePayloadRaw());

			if (log.isTraceEnabled()) {
				log.trace("RPCMethod: setTestState called finished for address: {}; response testState: {}; requestID: {}", sgtin, dataHexString, requestID);
			}
			// The payload hex string is read as one base-16 number, so a one-byte payload "02"
			// returns 2 and a two-byte payload "0102" returns 258.
			return Integer.parseInt(dataHexString, 16);

		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			Thread.currentThread().interrupt();
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("getTestState")
	public int getTestState(String sgtin) {
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled()) {
				log.trace("RPCMethod: getTestState called for address: {}; requestID: {}", sgtin, requestID);
			}
			// setup the shared response queue
			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);
			// Now get the device value and post the command
			String deviceID = DeviceUtil.getDeviceID(sgtin, vertx);
			IDevice device = DeviceUtil.getDevice(deviceID, vertx);
			if (device == null) {
				throw new DeviceNotFoundException();
			}
			// Unlike setTestState, this command carries no payload, only the command type.
			DeviceCommandDTO commandDTO = new DeviceCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID, BackendCommandType.DEVICE_GET_TEST_STATE);
			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
			// Receive the next response
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
			if (!isResponseSuccessfull(result, BackendNotificationType.REPORT_DEVICE_TEST_STATE)) {
				throw NotificationUtil.getRpcRemoteException(result);
			}
			DeviceRawApplicationFrameNotificationDTO deviceTestResultNotificationDTO = new DeviceRawApplicationFrameNotificationDTO();
			deviceTestResultNotificationDTO.init(result);
			String dataHexString = ByteArrayUtils.getHexString(deviceTestResultNotificationDTO.getApplicationFramePayloadRaw());

			if (log.isTraceEnabled()) {
				log.trace("RPCMethod: getTestState called finished for address: {}; response testState: {}; requestID: {}", sgtin, dataHexString, requestID);
			}
			// Same conversion as in setTestState: the whole payload, read as hex, becomes the
			// returned state.
			return Integer.parseInt(dataHexString, 16);

		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			Thread.currentThread().interrupt();
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("sendEmcCommand")
	public void sendEmcCommand(String sgtin, int emcCommand) {
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled()) {
				log.trace("RPCMethod: sendEmcCommand called for address: {}; requestID: {}", sgtin, requestID);
			}
			// setup the shared response queue
			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);
			// Now get the device value and post the command
			String deviceID = DeviceUtil.getDeviceID(sgtin, vertx);
			IDevice device = DeviceUtil.getDevice(deviceID, vertx);
			if (device == null) {
				throw new DeviceNotFoundException();
			}
			// The EMC command is sent as a single byte, so values above 255 keep only their low 8
			// bits.
			byte[] data = new byte[] { (byte) (emcCommand) };
			DeviceRawApplicationFrameCommandDTO commandDTO = new DeviceRawApplicationFrameCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID, BackendCommandType.DEVICE_EXECUTE_EMC_COMMAND, data);
			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
			// Receive the next response
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
			// Only the generic success check is applied here; the reply content is not returned.
			if (!NotificationUtil.isResponseSuccessful(result)) {
				throw NotificationUtil.getRpcRemoteException(result);
			}
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			Thread.currentThread().interrupt();
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("sendEmcData")
	public void sendEmcData(String sgtin, String emcData) {
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled()) {
				log.trace("RPCMethod: sendEmcData called for address: {}; requestID: {}", sgtin, requestID);
			}
			// setup the shared response queue
			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);
			// Now get the device value and post the command
			String deviceID = DeviceUtil.getDeviceID(sgtin, vertx);
			IDevice device = DeviceUtil.getDevice(deviceID, vertx);
			if (device == null) {
				throw new DeviceNotFoundException();
			}
			// The EMC data string is converted to bytes with ByteArrayUtils and sent as the raw
			// frame, with no command byte in front of it.
			byte[] data = ByteArrayUtils.getBytes(emcData);
			DeviceRawApplicationFrameCommandDTO commandDTO = new DeviceRawApplicationFrameCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID, BackendCommandType.DEVICE_SEND_EMC_DATA, data);
			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
			// Receive the next response
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
			if (!NotificationUtil.isResponseSuccessful(result)) {
				throw NotificationUtil.getRpcRemoteException(result);
			}
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			Thread.currentThread().interrupt();
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("executeAdapterEmcCommand")
	public void executeAdapterEmcCommand(int emcCommand, String emcData) {
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled()) {
				log.trace("RPCMethod: executeAdapterEmcCommand called for command: {}; requestID: {}", emcCommand, requestID);
			}
			// setup the shared response queue
			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);
			// Goes to the first master access point rather than a device, so
			// AccessPointNotFoundException is the failure caught here.
			IAccessPoint accessPoint = AccessPointUtil.getFirstMasterAccessPoint(vertx);
			byte[] data = ByteArrayUtils.getBytes(emcData);
			AccessPointEmcCommandDTO commandDTO = new AccessPointEmcCommandDTO(accessPoint.getID(), "legacy", requestID);
			// Command type and data are set on the DTO after construction instead of being passed
			// to the constructor.
			commandDTO.setEmcCommandType(emcCommand);
			commandDTO.setEmcCommandData(data);
			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
			// Receive the next response
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
			if (!NotificationUtil.isResponseSuccessful(result)) {
				throw NotificationUtil.getRpcRemoteException(result);
			}
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			Thread.currentThread().interrupt();
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, device value could not be set");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("getMasterKeyData")
	public String getMasterKeyData(String sgtin, int indexA, int indexB) {
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled()) {
				log.trace("RPCMethod: getMasterKeyData called for sgtin: {}; requestID: {}", sgtin, requestID);
			}
			// setup the shared response queue
			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);
			IAccessPoint accessPoint = AccessPointUtil.getFirstMasterAccessPoint(vertx);
			// The converted SGTIN must give at least 12 bytes, or the copy below fails with an
			// array index exception.
			byte[] sgtinBytes = ByteArrayUtils.getBytes(sgtin);
			// Layout of the 18 bytes: positions 0-11 get SGTIN bytes 0-11, positions 12-15 repeat
			// SGTIN bytes 8-11 (i - 4, so i = 12 reads byte 8 and i = 15 reads byte 11), position
			// 16 gets indexA and position 17 gets indexB.
			byte[] data = new byte[18];
			for (int i = 0; i < 16; i++) {
				if (i < 12) {
					data[i] = sgtinBytes[i];
				} else {
					data[i] = sgtinBytes[i - 4];
				}
			}
			// Both indexes are cut to their low byte.
			data[16] = (byte) indexA;
			data[17] = (byte) indexB;
			AccessPointProductionToolCommandDTO commandDTO = new AccessPointProductionToolCommandDTO(accessPoint.getID(), "legacy", requestID);
			commandDTO.setProductionToolCommandType(0); // production tool command for master key
														// data
			commandDTO.setProductionToolCommandData(data);
			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
			// Receive the next response
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
			if (!NotificationUtil.isResponseSuccessful(result)) {
				throw NotificationUtil.getRpcRemoteException(result);
			}
			// On success the generated key is read from the key generation notification and
			// returned as a hex string.
			ProductionToolKeyGenerationNotificationDTO keyGenerationNotificationDTO = new ProductionToolKeyGenerationNotificationDTO();
			keyGenerationNotificationDTO.init(result);
			return ByteArrayUtils.getHexString(keyGenerationNotificationDTO.getGeneratedKey());
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			Thread.currentThread().interrupt();
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, device value could not be set");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("getLocalKeyData")
	public String getLocalKeyData(String sgtin, int indexA, int indexC) {
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled()) {
				log.trace("RPCMethod: getLocalKeyData called for sgtin: {}; requestID: {}", sgtin, requestID);
			}
			// setup the shared response queue
			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);
			IAccessPoint accessPoint = AccessPointUtil.getFirstMasterAccessPoint(vertx);
			// Builds the same 18-byte layout as getMasterKeyData. The only differences are indexC
			// in the last byte and production tool command type 1.
			byte[] sgtinBytes = ByteArrayUtils.getBytes(sgtin);
			byte[] data = new byte[18];
			for (int i = 0; i < 16; i++) {
				if (i < 12) {
					data[i] = sgtinBytes[i];
				} else {
					data[i] = sgtinBytes[i - 4];
				}
			}
			data[16] = (byte) indexA;
			data[17] = (byte) indexC;
			AccessPointProductionToolCommandDTO commandDTO = new AccessPointProductionToolCommandDTO(accessPoint.getID(), "legacy", requestID);
			commandDTO.setProductionToolCommandType(1); // production tool command for local key
														// data
			commandDTO.setProductionToolCommandData(data);
			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
			// Receive the next response
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
			if (!NotificationUtil.isResponseSuccessful(result)) {
				throw NotificationUtil.getRpcRemoteException(result);
			}
			ProductionToolKeyGenerationNotificationDTO keyGenerationNotificationDTO = new ProductionToolKeyGenerationNotificationDTO();
			keyGenerationNotificationDTO.init(result);
			// The result is decoded the same way as in getMasterKeyData.
			return ByteArrayUtils.getHexString(keyGenerationNotificationDTO.getGeneratedKey());
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			Thread.currentThread().interrupt();
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, device value could not be set");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("updateFirmware")
	public boolean updateFirmware(String sgtin) {
		int requestID = getNextRequestID();
		try {

			if (log.isTraceEnabled()) {
				log.trace("RPCMethod: updateFirmware called for address: {}; requestID: {}", sgtin, requestID);
			}
			// setup the shared response queue
			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);
			// Now get the device value and post the command
			String deviceID = DeviceUtil.getDeviceID(sgtin, vertx);
			IDevice device = DeviceUtil.getDevice(deviceID, vertx);
			if (device == null) {
				throw new DeviceNotFoundException();
			}
			// The live update command carries no payload; the device answers with ACK or NAK.
			DeviceCommandDTO commandDTO = new DeviceCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID, BackendCommandType.DEVICE_LIVE_UPDATE);
			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
			// Receive the next response
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
			// The type-matching helper is used for both outcomes: an ACK reply returns true and a
			// NAK reply returns false.
			if (isResponseSuccessfull(result, BackendNotificationType.RESPONSE_ACK)) {
				return true;
			} else if (isResponseSuccessfull(result, BackendNotificationType.RESPONSE_NAK)) {
				return false;
			}

			// Reached for a null reply or any type other than ACK or NAK, both of which become an
			// RPC remote exception.
			throw NotificationUtil.getRpcRemoteException(result);
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			Thread.currentThread().interrupt();
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	/**
	 * Simple method to unify the response to a single boolean answer.
	 *
	 * @param response
	 *            The response to be mapped to boolean
	 * @param expectedNotificationtype
	 *            The notification type the response has to carry
	 * @return Returns true if the response has the expected notification type, false for all other cases
	 */
	private boolean isResponseSuccessfull(JsonObject response, BackendNotificationType expectedNotificationtype) {
		// A null reply, for example when nothing arrived in time and the poll gave null, counts as
		// no match.
		if (response == null) {
			return false;
		}

		// Only the notification type is compared; the payload is not looked at here, so callers
		// parse it themselves afterwards.
		BackendNotificationType notificationType = NotificationUtil.getNotificationType(response);

		if (notificationType == expectedNotificationtype) {
			return true;
		}
		// otherwise: any other notification type
		return false;
	}

}
