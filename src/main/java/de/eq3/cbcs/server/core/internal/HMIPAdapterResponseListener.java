/*
 * Turns adapter responses into task responses for transaction management and handles adapter
 * identify events. A response is classified in this order: routed, then success, then one of
 * several error kinds. A successful command for an AdapterTask lets that task build its own
 * response, and any other error becomes a NAK notification. Identify events are published as
 * access point status data, forwarded to the adapter notification address and, for a primary LAN
 * router with routers and a known adapter application, cause routing to be re-enabled.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.AdapterTask;
import de.eq3.cbcs.server.core.task.targetinterface.ErrorNotificationTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.ErrorUnreachTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.TargetSuccessTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.TaskRoutedTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.TaskUnreachTaskResponse;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.transaction.hmip.task.HmipTask;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;

public class HMIPAdapterResponseListener implements IResponseListener, IIdentifyEventListener {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAdapterResponseListener.class);

	private Vertx vertx;

	/**
	 * Read once at construction; later property changes have no effect on this listener.
	 */
	private final boolean notifyDebugRssiValues;

	public HMIPAdapterResponseListener(Vertx vertx) {
		this.vertx = vertx;
		this.notifyDebugRssiValues = ServiceProperties.getBool("Debug.Notify.AdapterRSSI", false);
	}

	@Override
	public void responseReceived(HMIPTRXCommAdapterResponse response) {
		// responses of subsystem type 10 are not handled here
		if (response.getSubsystemType() == 10) {
			return;
		}
		
		logger.trace("AP {}: Task {}: Adapter response received with type {}", response.getAccessPointId(),
				response.getTransactionId(), response.getResponsetype());

		LocalMap<Object, Object> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		// The access point must be present in the shared map, because each path below calls getID
		// on it.
		ShareableHMIPAccessPoint accessPoint = (ShareableHMIPAccessPoint) accessPointMap.get(response.getAccessPointId());

		// The RSSI notification is sent only with the debug flag on and a single Byte as response
		// data; it is published in addition to the normal task handling.
		if (this.notifyDebugRssiValues && response != null && response.getResponsedata() != null
				&& response.getResponsedata() instanceof Byte) {
			logger.debug("AP {}: Received RSSI during send frame {}", accessPoint.getID(),
					response.getResponsedata());

			DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(
					accessPoint.getID(), accessPoint.getID(), 0, "event", -1,
					BackendNotificationType.RECEIVED_ACCESS_POINT_STATUS_DATA, new HashMap<String, Object>());
			notification.putDeviceParameter("RSSI_PEER", response.getResponsedata());
			this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
		}

		// The adapter's transaction ID is used directly as the task ID.
		int taskId = response.getTransactionId();
		ISerializableTaskResponse taskResponse = null;

		// ROUTED is checked first, so a routed response is never treated as success or error.
		if (response.getResponsetype() == HMIPTRXResponseType.ROUTED) {
			taskResponse = new TaskRoutedTaskResponse(taskId);
		} else if (response.isCommandSuccess()) {

			// adapter tasks create their own response for a successful command
			HmipTask task = TransactionManagement.getTask(this.vertx, accessPoint.getID(), taskId);
			// Any other task, including an unknown task ID, gets a generic target-success
			// response.
			if (task instanceof AdapterTask) {
				AdapterTask adapterTask = (AdapterTask) task;
				taskResponse = adapterTask.handleAdapterCommandSuccess(accessPoint, response);
			} else {
				taskResponse = new TargetSuccessTaskResponse(taskId);
			}

		} else {
			logger.trace("AP {}: Task {}: Adapter error response {} - Reason: {}", accessPoint.getID(), taskId,
					response.getResponsetype().toString(), response.getErrorReason());
			taskResponse = handleAdapterErrorResponse(taskId, response);
		}

		// The built response is always handed to transaction management for this access point,
		// whichever branch produced it.
		TransactionManagement.processTaskResponse(this.vertx, accessPoint.getID(), taskResponse);
	}

	/**
	 * BUSY and ROUTING_BUSY give retryable unreach responses, with retry limits from properties
	 * (default 3 and 10). TIMEOUT, NO_REPLY and DUTY_CYCLE give unreach errors; TIMEOUT alone
	 * passes true. Any other type becomes RESPONSE_NAK.
	 */
	private static ISerializableTaskResponse handleAdapterErrorResponse(int taskId,
			HMIPTRXCommAdapterResponse adapterResponse) {
		ISerializableTaskResponse response;
		switch (adapterResponse.getResponsetype()) {
		case BUSY: {
			int maxRetries = ServiceProperties.getInt("Transaction.Retry.Count.StackBusy", 3);
			response = new TaskUnreachTaskResponse(taskId, maxRetries, BackendNotificationType.STACK_BUSY, false, true);
			break;
		}
		case ROUTING_BUSY: {
			int maxRetries = ServiceProperties.getInt("Transaction.Retry.Count.RoutingBusy", 10);
			response = new TaskUnreachTaskResponse(taskId, maxRetries, BackendNotificationType.ROUTING_BUSY, false,
					true);
			break;
		}
		case TIMEOUT: {
			response = new ErrorUnreachTaskResponse(taskId, BackendNotificationType.TIMEOUT, true);
			break;
		}
		case NO_REPLY: {
			response = new ErrorUnreachTaskResponse(taskId, BackendNotificationType.UNREACH, false);
			break;
		}
		case DUTY_CYCLE: {
			response = new ErrorUnreachTaskResponse(taskId, BackendNotificationType.DUTY_CYCLE, false);
			break;
		}
		default: {
			response = new ErrorNotificationTaskResponse(taskId, BackendNotificationType.RESPONSE_NAK);
		}
		}

		return response;
	}

	@Override
	public void IdentifyReceived(Object sender, String identifyString) {

		String accessPointId = sender.toString();

		DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPointId,
				accessPointId, 0, "event", -1, BackendNotificationType.RECEIVED_ACCESS_POINT_STATUS_DATA,
				new HashMap<String, Object>());
		notification.putDeviceParameter("ADAPTER_IDENTIFY", identifyString);
		this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());

		JsonObject adapterNotification = new JsonObject();
		adapterNotification.put("accesspoint.id", accessPointId);
		adapterNotification.put("ADAPTER_IDENTIFY", identifyString);
		// In addition to the publish above, the same identify is sent as a plain JSON request to
		// the adapter notification address.
		this.vertx.eventBus().request("adapter.notification.hmip", adapterNotification);

		LocalMap<Object, Object> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		// The access point must be in the shared map, because its router state is read right
		// after.
		ShareableHMIPAccessPoint accessPoint = (ShareableHMIPAccessPoint) accessPointMap.get(accessPointId);

		// workaround: reenable routing when the adapter application reports its identify
		if (accessPoint.getLanRouterState() == LanRouterState.PRIMARY) {
			// For example, a PRIMARY access point with at least one router ID that reports
			// "HMIP_TRX_App" triggers an enable-routing command. An unlisted identify string, or
			// an empty or null router list, does not.
			if (accessPoint.getRouterIds() != null && accessPoint.getRouterIds().length > 0
					&& (identifyString.equals("DualCoPro_App") || identifyString.equals("HMIP_TRX_App")
							|| identifyString.equals("HMIPW_USB_App") || identifyString.equals("HMIPW_CoPro_App")
							|| identifyString.equals("HMIPW_DRAP_App"))) {
				logger.warn("AP {}: Received identify {} from adapter, workaround, reenable routing", accessPointId,
						identifyString);
				JsonObject directCallRouterConfiguration = new JsonObject();
				directCallRouterConfiguration.put("accesspoint.id", accessPointId);
				directCallRouterConfiguration.put("access.point.command", "access.point.command.enable.routing");
				this.vertx.eventBus().request("routing.control.hmip", directCallRouterConfiguration);
			}

		}

	}

}
