package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderDeviceTypeCommandDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles the commands that concern no single access point: firmware loading and the access point list.
 */
public class CommonSubcommandHandler extends AbstractSubcommandHandler {

	/** Manufacturer code of the HomeMatic IP devices. */
	private static final int MANUFACTURER_CODE_HMIP = 1;

	public CommonSubcommandHandler(final Vertx vertx) {
		super(vertx);
	}

	/**
	 * Lets the firmware loader read all firmware files again.
	 */
	public void handleFirmwareUpdateLoadAll(final String callerID, final int requestID) {
		publishFirmwareLoaderCommand(new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL).toJson());
		sendBackendResponseObject(createBackendNotificationMessage(callerID, requestID, BackendNotificationType.RESPONSE_ACK));
	}

	/**
	 * Lets the firmware loader read the firmware files of one HomeMatic IP device type again.
	 */
	public void handleFirmwareUpdateLoadType(final String callerID, final int requestID, final int deviceTypeId) {
		loadType(new DeviceTypeMapKey(MANUFACTURER_CODE_HMIP, deviceTypeId));
		sendBackendResponseObject(createBackendNotificationMessage(callerID, requestID, BackendNotificationType.RESPONSE_ACK));
	}

	/**
	 * Lets the firmware loader read the firmware files of the device types of all known devices with the given
	 * device description again.
	 */
	public void handleFirmwareUpdateLoadTypes(final String callerID, final int requestID, final int deviceDescriptionId) {
		Set<DeviceTypeMapKey> deviceTypes = new HashSet<>();
		for (ShareableHMIPAccessPoint accessPoint : getAccessPoints().values()) {
			for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
				if (device.getDeviceDescription() != null && String.valueOf(deviceDescriptionId).equals(device.getDeviceDescription().getId())
						&& device.getDeviceType() != null) {
					deviceTypes.add(new DeviceTypeMapKey(device.getDeviceType().getManufacturerCode(), device.getDeviceType().getId()));
				}
			}
		}
		for (DeviceTypeMapKey deviceType : deviceTypes) {
			loadType(deviceType);
		}
		sendBackendResponseObject(createBackendNotificationMessage(callerID, requestID, BackendNotificationType.RESPONSE_ACK));
	}

	/**
	 * Answers with the list of the known access points.
	 */
	public void handleGetAccessPointList(final String callerID, final int requestID) {
		List<AccessPointDTO> accessPointDTOs = new ArrayList<>();
		for (ShareableHMIPAccessPoint accessPoint : getAccessPoints().values()) {
			accessPointDTOs.add(new AccessPointDTO(accessPoint.getID(),
					accessPoint.getInclusionMode() == null ? null : accessPoint.getInclusionMode().name(),
					accessPoint.getLanRouterState() == null ? null : accessPoint.getLanRouterState().name()));
		}
		AccessPointListNotificationDTO notification = new AccessPointListNotificationDTO(callerID, requestID,
				BackendNotificationType.RESPONSE_ACCESSPOINT_LIST, accessPointDTOs);
		sendBackendResponseObject(notification.toJson());
	}

	private void loadType(DeviceTypeMapKey deviceType) {
		publishFirmwareLoaderCommand(new FirmwareLoaderDeviceTypeCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE,
				deviceType).toJson());
	}

	private void publishFirmwareLoaderCommand(JsonObject command) {
		vertx.eventBus().publish("firmware.update.loader.command", command);
	}
}
