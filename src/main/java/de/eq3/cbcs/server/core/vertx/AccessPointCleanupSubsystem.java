package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * The access point cleanup subsystem is a periodic timer that checks every x minutes all the access points in the
 * shared data for whether they have been disconnected for a certain time.
 *
 * If an access point has been disconnected for at least 1 hour (default), all states of all devices in this access
 * point are reset.
 *
 * If an access point has been disconnected for at least 30 days (default), the access point is saved to the database
 * and then removed from the shared cache.
 *
 * The values for the timeouts and the timer can be configured by means of the properties file in
 * {@link de.eq3.cbcs.util.core.ServiceProperties}
 *
 */
@WaitForCondition("backend.ready")
public class AccessPointCleanupSubsystem extends AbstractVerticle implements Handler<Long> {

	protected boolean cleanupActivated = true;
	/**
	 * One hour in milliseconds.
	 */
	protected long timeoutStates = 3600000L;
	/**
	 * 24 * 30 * 3,600,000 = 2,592,000,000 ms, which is 30 days.
	 */
	protected long timeoutObjectModel = (long) 24 * 30 * 3600000L;
	/**
	 * 30 minutes in milliseconds.
	 */
	protected long timerInterval = 1800000L;

	private long timerID;

	private IEQ3Logger log = EQ3LoggerFactory.getLogger(AccessPointCleanupSubsystem.class);

	public AccessPointCleanupSubsystem() {
          /*
            Load configuration from ServiceProperties.
            Fail safe: If reading the properties fails for some reason, fail safe by deactivating the cleanup
                       thread.

          */
		this.loadConfiguration();
	}

	/**
	 * Constructor with explicitly given configuration values.
	 *
	 * @param cleanupActivated flag for whether the cleanup should be activated or not.
	 * @param timeoutStates timeout time till all the device states are cleaned up for an access point
	 * @param timeoutObjectModel timeout time till an access point is removed from our object model
	 * @param timerInterval timer interval
	 */
	protected AccessPointCleanupSubsystem(boolean cleanupActivated, long timeoutStates, long timeoutObjectModel, long timerInterval) {
		this.cleanupActivated = cleanupActivated;
		this.timeoutStates = timeoutStates;
		this.timeoutObjectModel = timeoutObjectModel;
		this.timerInterval = timerInterval;
	}

	private void loadConfiguration() {
		try {
                    /*
                      Load the ServiceProperties
                      If the properties are not available, the default settings after declaration of the member
                      variables are used.
                      Each of the values is parsed to an integer value. If this fails, an exception is raised which
                      is caught and the fail safe option is used as described above.

                    */
			String temp = ServiceProperties.get("AccessPoint.Cleanup");

			if (temp != null) {
				this.cleanupActivated = Boolean.parseBoolean(temp);
			}

			temp = ServiceProperties.get("AccessPoint.Cleanup.States");

			if (temp != null) {
				// The property is given in minutes. For example, "90" becomes 90 * 60,000 =
				// 5,400,000 ms.
				this.timeoutStates = Integer.parseInt(temp);
				this.timeoutStates *= 60000L; // Min
			}

			temp = ServiceProperties.get("AccessPoint.Cleanup.ObjectModel");

			if (temp != null) {
				this.timeoutObjectModel = Integer.parseInt(temp);
				// The property is given in days. For example, "30" becomes 30 * 86,400,000 =
				// 2,592,000,000 ms.
				this.timeoutObjectModel *= 86400000L; // days
			}

			temp = ServiceProperties.get("AccessPoint.Cleanup.Interval");

			if (temp != null) {
				// The property is given in minutes. For example, "15" becomes 900,000 ms.
				this.timerInterval = Integer.parseInt(temp);
				this.timerInterval *= 60000L; // minutes
			}

		} catch (Exception e) {
			/*
			  In case exceptions are thrown, set the timer interval to its maximum and deactivate the cleanup.
			 */
			this.timerInterval = Integer.MAX_VALUE;
			this.cleanupActivated = false;
		}
	}

	@Override
	public void start() {
		// With cleanup deactivated no timer is set, and timerID keeps its default of 0.
		if (this.cleanupActivated) {
			this.timerID = vertx.setPeriodic(this.timerInterval, this);
			if (this.log.isTraceEnabled()) {
				this.log.trace("Periodic timer for access point cleanup started.");
			}
		} else {
			if (this.log.isWarnEnabled()) {
				this.log.warn("Timer for access point cleanup not started because cleanup is not activated.");
			}
		}
		log.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
	}

	@Override
	public void stop() {
		this.vertx.cancelTimer(this.timerID);
	}

	@Override
	public void handle(Long timerID) {

		for (Object o : this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").values()) {

			IAccessPoint accessPoint = (IAccessPoint) o;
			long disconnectTime = accessPoint.getDisconnectTimestamp();

			// A timestamp of zero or below means no disconnect has been recorded. Such access
			// points are never cleaned up.
			if (disconnectTime <= 0) {
				// Skip access points without a disconnect timestamp
				continue;
			}

			long now = System.currentTimeMillis();

			// The object model timeout is checked first, so an access point past both timeouts
			// takes only the lazy-load path and its states are not reset.
			if ((disconnectTime + this.timeoutObjectModel) < now && !accessPoint.isConnected()) {

				// Timeout for object model

				if (this.log.isInfoEnabled()) {
					this.log.info("Setting lazyLoad flag for access point " + accessPoint.getID());
				}

				// Only persist changes when setting the access point to lazyLoad. This will happen before
				// it is removed from the object model.

				accessPoint.setLazyLoad(true);

				// Trigger write back and wait till this is done, only then remove it from the object model.

				PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPoint.getID());

				// Removal happens only in the reply handler after a successful save. After a
				// failed save the access point stays in the map and is tried again on the next
				// tick.
				this.vertx.eventBus().request("persistence.hmip", commandDTO.toJson(), new SaveAccessPointResponseHandler(accessPoint.getID()));

			} else if (((disconnectTime + this.timeoutStates) < now) && !accessPoint.isConnected()) {

				// Timeout for states

				if (this.log.isInfoEnabled()) {
					this.log.info("Clearing state data of all devices for access point " + accessPoint.getID());
				}

				for (IDevice dev : accessPoint.getDeviceMap().values()) {

					for (IChannel channel : dev.getChannelList()) {

						channel.resetParameterValues();
					}
				}
			}

		}

	}

	/**
	 * Handles the asynchronous response of the storage layer about saving a disconnected access point and then
	 * removes the access point and its devices from the shared cache.
	 */
	private class SaveAccessPointResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

		private final String accessPointID;

		public SaveAccessPointResponseHandler(String accessPointID) {
			this.accessPointID = accessPointID;
		}

		@Override
		public void handle(AsyncResult<Message<JsonObject>> event) {

			// On failure both shared maps stay unchanged and the transaction manager is kept.
			if (event.failed()) {
				if (AccessPointCleanupSubsystem.this.log.isWarnEnabled()) {
					AccessPointCleanupSubsystem.this.log.warn("Saving access point " + this.accessPointID + " failed, keeping it in shared maps.");
				}
				return;
			}

			if (AccessPointCleanupSubsystem.this.log.isInfoEnabled()) {
				AccessPointCleanupSubsystem.this.log.info("Removing access point " + this.accessPointID + " as well as its devices from shared maps.");
			}

			// remove returns null if the access point is already gone, for example after a reset.
			IAccessPoint accessPoint = (IAccessPoint) AccessPointCleanupSubsystem.this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").remove(this.accessPointID);

			if (accessPoint != null) {
				LocalMap<Object, Object> devMap = AccessPointCleanupSubsystem.this.vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
				for (IDevice dev : accessPoint.getDeviceMap().values()) {
					devMap.remove(dev.getID());
				}
			} else {
				if (AccessPointCleanupSubsystem.this.log.isTraceEnabled()) {
					AccessPointCleanupSubsystem.this.log.trace("Cannot find access point with id " + this.accessPointID + " while trying to remove access point from data model.");
				}
			}

			// Runs whether or not the access point was still found in the map.
			TransactionManagement.removeTransactionManager(AccessPointCleanupSubsystem.this.vertx, this.accessPointID);

		}
	}
}
