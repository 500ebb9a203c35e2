/*
 * Tells the display update status endpoints over the event bus whether a device channel currently
 * requests display updates. The flag is read at execution time from the device's maintenance
 * channel, channel 0, so the same task registers or unregisters depending on the device's state at
 * that moment.
 */
package de.eq3.cbcs.server.core.task.eventbus;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusRegistrationRequest;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusRequest;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusUnregistrationRequest;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskResult;

import io.vertx.core.json.JsonObject;

/**
 * Task for sending eventbus messages on devices with or without display
 */
public class SendEventbusDisplayUpdateMessagesTask extends EventBusTask {

	private final String accessPointId;

	private final IDevice device;

	private final int channelIndex;

	public SendEventbusDisplayUpdateMessagesTask(String accessPointId, IDevice device, int channelIndex) {
		this.accessPointId = accessPointId;
		this.device = device;
		this.channelIndex = channelIndex;
	}

	@Override
	public TaskResult execute() {
		// Builds the per-channel parameter name with a two-digit index, e.g. channel 3 gives
		// DISPLAY_UPDATE_REQUEST_03 and channel 12 gives DISPLAY_UPDATE_REQUEST_12.
		String identifier = String.format("%s%02d", "DISPLAY_UPDATE_REQUEST_", channelIndex);
		IChannel maintenanceChannel = device.getChannel(0);
		IParameterValue value = maintenanceChannel.getParameterValue(identifier);
		// Only a value equal to Boolean.TRUE takes this branch; a missing parameter, false or a
		// non-Boolean value leads to the unregistration request.
		if (value != null && Boolean.TRUE.equals(value.getValue())) {
			RFDDisplayUpdateStatusRegistrationRequest displayUpdateStatusRegistrationRequest =
					new RFDDisplayUpdateStatusRegistrationRequest(accessPointId, device.getID(), channelIndex);
			getVertx().eventBus().request("/rfd/display/update/status/deregister/request",
					JsonObject.mapFrom(displayUpdateStatusRegistrationRequest));
			RFDDisplayUpdateStatusRequest displayUpdateStatusRequest =
					new RFDDisplayUpdateStatusRequest(accessPointId, device.getID(), channelIndex);
			getVertx().eventBus().request("/rfd/display/update/status/request", JsonObject.mapFrom(displayUpdateStatusRequest));
		} else {
			RFDDisplayUpdateStatusUnregistrationRequest displayUpdateStatusUnregistrationRequest =
					new RFDDisplayUpdateStatusUnregistrationRequest(accessPointId, device.getID(), channelIndex);
			getVertx().eventBus().request("/rfd/display/update/status/unregister/request",
					JsonObject.mapFrom(displayUpdateStatusUnregistrationRequest));
		}
		// Finishes immediately; no handler is passed to any of the requests, so their replies are
		// not awaited.
		return new TaskResult(TaskAction.Finish);
	}
}
