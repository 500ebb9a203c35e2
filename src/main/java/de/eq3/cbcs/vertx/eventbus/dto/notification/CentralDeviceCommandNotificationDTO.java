/*
 * Notification for a command a device sends to the central. It extends the channel-values
 * notification with a command type, an application sequence number and a response-requested flag.
 * Its three JSON keys are private constants, written by toJson after the parent's keys and read by
 * init after the parent's init.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;

/**
 * Notification of a command that a device sent to the central device (a link to the central), with its parameters.
 */
public class CentralDeviceCommandNotificationDTO extends DeviceChannelValuesNotificationDTO {

	private static final String JSON_ELEMENT_CENTRAL_DEVICE_COMMAND_TYPE = "central.device.command.type";

	private static final String JSON_ELEMENT_APPLICATION_SEQUENCE_NUMBER = "application.sequence.number";

	private static final String JSON_ELEMENT_APPLICATION_RESPONSE_REQUESTED = "application.response.requested";

	/**
	 * Starts as UNKNOWN and must stay non-null, since toJson calls getValue on it.
	 */
	private CentralDeviceCommandType centralDeviceCommandType = CentralDeviceCommandType.UNKNOWN;

	private int applicationSequenceNumber;

	private boolean applicationResponseRequested;

	public CentralDeviceCommandNotificationDTO() {

		// Passes fixed values to the parent, among them the CENTRAL_DEVICE_COMMAND type and an
		// empty HashMap rather than null. This lets an instance that is filled through the
		// setters, without init, still carry a type and a map.
		super(null, null, 0, "event", -1, BackendNotificationType.CENTRAL_DEVICE_COMMAND, new HashMap<String, Object>());
	}

	public CentralDeviceCommandType getCentralDeviceCommandType() {

		return this.centralDeviceCommandType;
	}

	public void setCentralDeviceCommandType(final CentralDeviceCommandType centralDeviceCommandType) {

		this.centralDeviceCommandType = centralDeviceCommandType;
	}

	public void setApplicationSequenceNumber(final int applicationSequenceNumber) {

		this.applicationSequenceNumber = applicationSequenceNumber;
	}

	public void setApplicationResponseRequested(final boolean applicationResponseRequested) {

		this.applicationResponseRequested = applicationResponseRequested;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// The command type travels as an integer and maps back through getByValue. Absent keys
		// give UNKNOWN's value, a sequence number of 0 and no response requested.
		this.centralDeviceCommandType = CentralDeviceCommandType
				.getByValue(object.getInteger(JSON_ELEMENT_CENTRAL_DEVICE_COMMAND_TYPE, CentralDeviceCommandType.UNKNOWN.getValue()));
		this.applicationSequenceNumber = object.getInteger(JSON_ELEMENT_APPLICATION_SEQUENCE_NUMBER, 0);
		this.applicationResponseRequested = object.getBoolean(JSON_ELEMENT_APPLICATION_RESPONSE_REQUESTED, false);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(JSON_ELEMENT_CENTRAL_DEVICE_COMMAND_TYPE, this.centralDeviceCommandType.getValue());
		jsonObject.put(JSON_ELEMENT_APPLICATION_SEQUENCE_NUMBER, this.applicationSequenceNumber);
		jsonObject.put(JSON_ELEMENT_APPLICATION_RESPONSE_REQUESTED, this.applicationResponseRequested);

		return jsonObject;
	}
}
