package de.eq3.cbcs.server.core.live_otau;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.live_otau.handler.AbstractLiveUpdateHandler;
import de.eq3.cbcs.server.core.live_otau.handler.AdvancedRoutingLiveUpdateHandler;
import de.eq3.cbcs.server.core.live_otau.handler.SingleAdapterLiveUpdateHandler;
import de.eq3.cbcs.server.core.otau.AbstractUpdateSubsystem;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.vertx.dto.live_otau.command.LiveOTAUBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.live_otau.command.LiveOTAUGenericDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.live_otau.response.LiveOTAUStartUpdateResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.live_otau.response.StartUpdateResponseCode;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts live firmware update handlers for devices on request over the event bus. It limits how
 * many run at once and drops a handler when it reports abort or finish.
 */
public class DeviceLiveUpdateSubsystem extends AbstractUpdateSubsystem {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceLiveUpdateSubsystem.class);

	public static final int MIN_COPRO_LIVE_UPDATE_VERSION = 197636; // 0x00030404 - Version 3.4.4
	public static final int MIN_ADVANCED_ROUTING_LIVE_UPDATE_VERSION = 131840; // 0x00020300 - Version 2.3.0

	/**
	 * Holds one handler id per access point id. A later start on the same access point replaces
	 * the earlier entry.
	 */
	private Map<String, String> accesspointIdToHandlerIdMap;
	/**
	 * The size of this map is the number of used update slots, compared against
	 * maxLiveUpdateHandlers.
	 */
	private Map<String, AbstractLiveUpdateHandler> activeLiveUpdateHandlers;
	/**
	 * Static and set on every start(), so all instances share the last value read.
	 */
	public static int maxLiveUpdateHandlers;

	private LocalMap<String, ShareableRouteManager> routeManagerMap;


	public DeviceLiveUpdateSubsystem() {
		this.accesspointIdToHandlerIdMap = new HashMap<>();
		this.activeLiveUpdateHandlers = new HashMap<>();
	}


	/**
	 * Registers both event-bus consumers and fetches the route manager map before the started
	 * condition is marked fulfilled.
	 */
	@Override
	@EnsuresCondition("firmware.update.subsystem.started")
	public void start() throws Exception {
		super.start();

		// Falls back to 50 when the property is not set.
		maxLiveUpdateHandlers = ServiceProperties.getInt("FirmwareUpdate.Live.OTAU.handlers.max", 50);

		///INCOMING COMMANDS
		vertx.eventBus().consumer("firmware.live.update.subsystem.command", this.updateSubCommandHandler);
		vertx.eventBus().consumer("firmware.live.update.handler.response", this.handlerResponseHandler);

		// Route managers are keyed by access point id. An access point without one falls back to
		// the websocket protocol version check below.
		this.routeManagerMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.route.management");
		logger.info("SYSTEM: DeviceLiveUpdateSubsystem started");
		Condition.fulfilled(this);
	}


	//---------------------------------------- Live update subsystem ----------------------------------------
	Handler<Message<JsonObject>> updateSubCommandHandler = new Handler<Message<JsonObject>>() {
		@Override
		public void handle(Message<JsonObject> message) {
			LiveOTAUBaseCommandDTO otauBaseCommandDTO = new LiveOTAUBaseCommandDTO();
			otauBaseCommandDTO.init(message.body());

			logger.debug("SYSTEM: Got LiveUpdate Command - {}", otauBaseCommandDTO.getCommandType());
			// Only the start command is handled. Any other command type is ignored without a
			// reply.
			switch (otauBaseCommandDTO.getCommandType()) {

			case FIRMWARE_UPDATE_COMMAND_START_UPDATE:
				LiveOTAUGenericDeviceCommandDTO deviceDTO = new LiveOTAUGenericDeviceCommandDTO();
				deviceDTO.init(message.body());

				// A single notification is built up front. Each rejection below changes its type
				// to NAK, UNREACH or UNKNOWN_DEVICE before publishing it. On success it goes out
				// unchanged as an ACK.
				AccessPointNotificationDTO response = new AccessPointNotificationDTO(deviceDTO.getAccessPointId(), deviceDTO.getCallerId(), deviceDTO.getRequestId(), BackendNotificationType.RESPONSE_ACK);
				//First we check if a new update handler can be started
				if(activeLiveUpdateHandlers.size() >= maxLiveUpdateHandlers) {
					logger.debug("SYSTEM: LiveUpdate - {}", StartUpdateResponseCode.UPDATE_SLOT_NOT_AVAILABLE);
					response.setNotificationType(BackendNotificationType.RESPONSE_NAK);
					vertx.eventBus().publish("backend.notification.hmip", response.toJson());
					vertx.eventBus().send("firmware.live.update.subsystem.start.command.response",
							new LiveOTAUStartUpdateResponseDTO(StartUpdateResponseCode.UPDATE_SLOT_NOT_AVAILABLE, deviceDTO.getRequestId()).toJson());
					return;
				}
				//If there are enough available update slots we try to get the access point
				ShareableHMIPAccessPoint ap = accessPointMap.get(deviceDTO.getAccessPointId());
				// Because of the null check, getVersionInformation is only called on an access
				// point that was found.
				if(ap == null || ap.getVersionInformation().getCoprocessorApplicationVersion() < MIN_COPRO_LIVE_UPDATE_VERSION) {
					//The access point was either not found or the coprocessor app version is too old
					logger.debug("SYSTEM: LiveUpdate - {}", StartUpdateResponseCode.INTERNAL_ERROR);
					response.setNotificationType(BackendNotificationType.RESPONSE_NAK);
					vertx.eventBus().publish("backend.notification.hmip", response.toJson());
					vertx.eventBus().request("firmware.live.update.subsystem.start.command.response",
							new LiveOTAUStartUpdateResponseDTO(StartUpdateResponseCode.INTERNAL_ERROR, deviceDTO.getRequestId()).toJson());
					return;
				}

				//We check if the access point is connected
				if(!ap.isConnected()) {
					logger.debug("SYSTEM: LiveUpdate - {}", StartUpdateResponseCode.ACCESS_POINT_NOT_CONNECTED);
					response.setNotificationType(BackendNotificationType.UNREACH);
					vertx.eventBus().publish("backend.notification.hmip", response.toJson());
					vertx.eventBus().request("firmware.live.update.subsystem.start.command.response",
							new LiveOTAUStartUpdateResponseDTO(StartUpdateResponseCode.ACCESS_POINT_NOT_CONNECTED, deviceDTO.getRequestId()).toJson());
					return;
				}

				//If the AP is connected we check, if the device is known to the ciu
				ShareableHMIPDevice device = deviceMap.get(deviceDTO.getDeviceId());
				if(device == null) {
					//If the device is unknown its not possible to update it
					logger.debug("SYSTEM: LiveUpdate - {}", StartUpdateResponseCode.UNKNOWN_DEVICE);
					response.setNotificationType(BackendNotificationType.UNKNOWN_DEVICE);
					vertx.eventBus().publish("backend.notification.hmip", response.toJson());
					vertx.eventBus().request("firmware.live.update.subsystem.start.command.response",
							new LiveOTAUStartUpdateResponseDTO(StartUpdateResponseCode.UNKNOWN_DEVICE, deviceDTO.getRequestId()).toJson());
					return;
				}

				//Now we request the firmware image for the device
				FirmwareImage image = getFirmwareImageForDevice(device);

				//If there is no firmware image available for the device an according error message is sent
				if(image == null) {
					logger.debug("SYSTEM: LiveUpdate - {}", StartUpdateResponseCode.INTERNAL_ERROR);
					response.setNotificationType(BackendNotificationType.RESPONSE_NAK);
					vertx.eventBus().publish("backend.notification.hmip", response.toJson());
					vertx.eventBus().request("firmware.live.update.subsystem.start.command.response",
							new LiveOTAUStartUpdateResponseDTO(StartUpdateResponseCode.INTERNAL_ERROR, deviceDTO.getRequestId()).toJson());
					return;
				}

				//Now we can be quite positive that all preconditions are fulfilled so we can start working
				AbstractLiveUpdateHandler handler = null;
				ShareableRouteManager routeManager = routeManagerMap.get(ap.getID());
				//If a route manager exists, the handler is selected by the next hop to the device
				if(routeManager != null) {
					byte[] nextHop = routeManager.getNextHopAddress(device.getAddressBytes());
					//If the next hop is the devices address itself we have a single adapter update
					if(Arrays.equals(nextHop, device.getAddressBytes())) {
						handler = new SingleAdapterLiveUpdateHandler(vertx, ap, image, device);
					} else { //Otherwise we start the advanced routing handler
						handler = new AdvancedRoutingLiveUpdateHandler(vertx, ap, image, device);
					}
				} else {
					//Without a route manager the update handler is selected by the websocket protocol version
					if(ap.isWebSocketProtocolVersionFourOrGreater()) {
						//If the websocket protocol version is 4 or above we use the advanced routing update handler
						handler = new AdvancedRoutingLiveUpdateHandler(vertx, ap, image, device);
					} else {
						//For all other access points we have to use the old single adapter live update handler
						handler = new SingleAdapterLiveUpdateHandler(vertx, ap, image, device);
					}
				}



				// Both maps are filled before handler.start(). That way a TASK_STARTED or early
				// abort response from the handler is found in activeLiveUpdateHandlers rather than
				// dropped as unknown.
				accesspointIdToHandlerIdMap.put(ap.getID(), handler.getHandlerId());
				activeLiveUpdateHandlers.put(handler.getHandlerId(), handler);

				//At the end we notify the api service that the handler was started and send an ack to the api
				vertx.eventBus().publish("backend.notification.hmip", response.toJson());
				vertx.eventBus().request("firmware.live.update.subsystem.start.command.response", new LiveOTAUStartUpdateResponseDTO(StartUpdateResponseCode.OK, deviceDTO.getRequestId()).toJson());
				logger.info("SYSTEM: Using {} of {} available live update slots", activeLiveUpdateHandlers.size(), maxLiveUpdateHandlers);
				//Now all preconditions are checked and we can start the update handler itself
				handler.start();
				break;

			default:
			}
		}
	};

	//---------------------------------------- Handler response handling ----------------------------------------
	Handler<Message<JsonObject>> handlerResponseHandler = new Handler<Message<JsonObject>>() {
		@Override
		public void handle(Message<JsonObject> message) {
			OTAUBaseHandlerResponseDTO basicHandlerResponse = new OTAUBaseHandlerResponseDTO();
			basicHandlerResponse.init(message.body());

			// A response for a handler id not in the map is only logged. A repeated abort or
			// finish therefore has no further effect.
			AbstractLiveUpdateHandler handler = activeLiveUpdateHandlers.get(basicHandlerResponse.getHandlerId());
			if(handler == null) {
				logger.debug("SYSTEM: Live OTAU Handler {} not known or already canceled", basicHandlerResponse.getHandlerId());
				return;
			}

			switch(basicHandlerResponse.getHandlerResponseCode()) {
			case TASK_ABORTED:
				logger.info("AP {}: Live OTAU Handler {} aborted for device {}", handler.getAccessPoint().getID(), handler.getHandlerId(), handler.getDevice().getID());
				removeHandler(handler);
				break;
			case TASK_FINISHED:
				logger.info("AP {}: Live OTAU Handler {} finished for device {}", handler.getAccessPoint().getID(), handler.getHandlerId(), handler.getDevice().getID());
				removeHandler(handler);
				break;
			// TASK_STARTED only logs. The slot stays taken until the handler aborts or finishes.
			case TASK_STARTED:
				logger.info("AP {}: Live OTAU Handler {} started for device {}", handler.getAccessPoint().getID(), handler.getHandlerId(), handler.getDevice().getID());
				break;
			default:
				break;
			}
		}
	};


	/**
	 * Frees the handler's update slot and its access point entry. It is called on both abort and
	 * finish.
	 */
	protected void removeHandler(AbstractLiveUpdateHandler handler) {
		accesspointIdToHandlerIdMap.remove(handler.getAccessPoint().getID());
		activeLiveUpdateHandlers.remove(handler.getHandlerId());
		logger.info("SYSTEM: Using {} of {} available live update slots", activeLiveUpdateHandlers.size(), maxLiveUpdateHandlers);
	}
}
