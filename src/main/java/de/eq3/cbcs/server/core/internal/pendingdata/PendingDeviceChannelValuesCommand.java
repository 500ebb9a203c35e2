package de.eq3.cbcs.server.core.internal.pendingdata;

import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;

import java.util.Map;

/**
 * A set value command for a non permanent listening device that is kept until the device acknowledges the frame
 * with the recorded application sequence number, and is sent again when the device wakes up.
 */
public class PendingDeviceChannelValuesCommand extends DeviceChannelValuesCommandDTO {

	/** How often a pending command is sent again before it is given up. */
	private static final int MAX_RETRIES = 3;

	private byte applicationSequenceNumber;

	private int retryCounter = 0;

	public PendingDeviceChannelValuesCommand(String accessPointId, String deviceId, int channelIndex, String callerId,
			int requestId, BackendCommandType commandType, Map<String, Object> parameters) {
		super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType, parameters);
	}

	public byte getApplicationSequenceNumber() {
		return applicationSequenceNumber;
	}

	public void setApplicationSequenceNumber(byte applicationSequenceNumber) {
		this.applicationSequenceNumber = applicationSequenceNumber;
	}

	public void incrementRetryCounter() {
		retryCounter++;
	}

	public boolean isRetryAllowed() {
		return retryCounter < MAX_RETRIES;
	}
}
