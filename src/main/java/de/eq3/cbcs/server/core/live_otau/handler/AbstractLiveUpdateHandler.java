/*
 * Base for live-update handlers, each bound to one access point, one device and one firmware
 * image; subclasses supply start and stop. The helpers publish live-update state and progress, or
 * the device's three update states, to "backend.notification.hmip", and ask "persistence.hmip" to
 * save the device. The constructor gives each handler a random id and fetches the shared
 * communication-adapter map for subclasses.
 */
package de.eq3.cbcs.server.core.live_otau.handler;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.live_otau.LiveOTAUState;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointLiveUpdateNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.UUID;

public abstract class AbstractLiveUpdateHandler {

	protected final Vertx vertx;
	/**
	 * A fresh random UUID per instance, so two handlers for the same device still get distinct
	 * ids.
	 */
	protected final String handlerId = UUID.randomUUID().toString();
	protected final ShareableHMIPAccessPoint accessPoint;
	protected final FirmwareImage firmwareImage;
	protected final HMIPDevice device;
	/**
	 * Vert.x local map shared with every verticle in the same Vert.x instance under this name.
	 */
	protected LocalMap<Object, ICommunicationAdapter> commAdapterMap;

	public AbstractLiveUpdateHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint, FirmwareImage firmwareImage, HMIPDevice device) {
		this.vertx = vertx;
		this.accessPoint = accessPoint;
		this.firmwareImage = firmwareImage;
		this.device = device;
		commAdapterMap = this.vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
	}

  public abstract void start();
  protected abstract void stop(boolean force);

  public String getHandlerId() {
    return handlerId;
  }

  public ShareableHMIPAccessPoint getAccessPoint() {
    return accessPoint;
  }
  public HMIPDevice getDevice() {
    return device;
  }

  protected void sendUpdateStatusNotification(LiveOTAUState state) {
    // States sent without progress report 0.
    sendUpdateStatusNotification(state, 0D);
  }

  protected void sendUpdateStatusNotification(LiveOTAUState state, double progress) {
    vertx.eventBus().publish("backend.notification.hmip",
    new AccessPointLiveUpdateNotificationDTO(accessPoint.getID(), "event",
                                             -1, BackendNotificationType.LIVE_UPDATE_STATE_CHANGED, state.name(), progress, device.getID()).toJson());
  }

  protected void sendDeviceUpdateStateChangedNotification() {
    // The access point id comes from the device itself, not from the handler's accessPoint field,
    // and the three states are read at call time, so update the device before calling.
    vertx.eventBus().publish("backend.notification.hmip",
		  new DeviceUpdateStateNotificationDTO(device.getAccessPoint().getID(), device.getID(), "event",
				  -1, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED, device.getUpdateState().name(),
				  device.getLiveUpdateState().name(), device.getLiveServerUpdateState().name()).toJson());
  }
  
  protected void saveDevice() {
	// Sent as a request, but the reply future is ignored, so a failed save goes unnoticed here.
	PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
	vertx.eventBus().request("persistence.hmip", commandDTO.toJson());
  }
  
}
