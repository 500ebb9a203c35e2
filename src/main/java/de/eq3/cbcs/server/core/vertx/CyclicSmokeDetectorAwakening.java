/*
 * Periodically sends a wake-up command to old smoke detectors on connected access points, limited
 * to a share of the access points per run. Each timer tick scans the shared access point map and
 * skips blacklisted access points and those checked within the minimal check interval. It picks
 * the first old smoke detector of each remaining access point and sorts the candidates by last
 * check time, oldest first. It then sends a deviant-address value command to each candidate until
 * the per-run quota is reached. Last check times live in a map private to this verticle instance,
 * so they start empty on each deployment.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.SmokeDetectorEvent;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CyclicSmokeDetectorAwakening extends AbstractVerticle implements Handler<Long> {

	IEQ3Logger logger = EQ3LoggerFactory.getLogger(CyclicSmokeDetectorAwakening.class);

	private static final String CALLER_ID_AWAKENING = "SMOKE_DETECTOR_AWAKENING";
	/**
	 * Turns the hour-based property values into milliseconds; for example, 12 hours gives
	 * 43,200,000.
	 */
	private static final long MILLISENDONDS_PER_HOUR = 3600 * 1000L;

	/**
	 * Minimal time in milliseconds between two checks of the same access point
	 */
	private long minimalCheckInterval = 0;
	
	/**
	 * The time in milliseconds we cyclically wait between two check runs
	 */
	private long checkInterval = 0;

	/**
	 * The percentage of access point relative to the number of known access points which should be checked in each check run 
	 */
	private int checkPercentage = 4;
	
	/**
	 * Keyed by access point ID. A value of 0 means never checked, which sorts such access points
	 * ahead of all others.
	 */
	private HashMap<String, Long> accessPointLastCheckTimestamps = new HashMap<>();
	
	/**
	 * Value map sent with every command, holding the NO_OPERATION smoke detector event; it is only
	 * built when the timer is started.
	 */
	private HashMap<String, Object> values;
	
	/**
	 * Incremented for each command sent, so each command in a deployment gets the next number.
	 */
	private int requestId;

	@Override
	public void start() throws Exception {
		super.start();
		// When the properties are not initialized, the defaults are set directly and
		// checkPercentage keeps its field value of 4.
		if(ServiceProperties.isInitialized()) {
			this.checkInterval = ServiceProperties.getInt("Cyclic.SmokeDetector.CheckInterval", 12) * MILLISENDONDS_PER_HOUR;
			this.minimalCheckInterval = ServiceProperties.getInt("Cyclic.SmokeDetector.MinCheckInterval", 120) * MILLISENDONDS_PER_HOUR;
			this.checkPercentage = ServiceProperties.getInt("Cyclic.SmokeDetector.CheckPercentage", 4);
		} else {
			this.checkInterval = 12 * MILLISENDONDS_PER_HOUR;
			this.minimalCheckInterval = 120 * MILLISENDONDS_PER_HOUR;
		}

		// A configured interval of zero or less leaves the timer unstarted, and values stays null.
		if(this.checkInterval > 0) {
			
			this.values = new HashMap<>();
			this.values.put("SMOKE_DETECTOR_EVENT", SmokeDetectorEvent.NO_OPERATION.name());

			vertx.setPeriodic(this.checkInterval, this);
		}
		
		this.logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
	}

  @Override
  public void start(Promise<Void> startedResult) throws Exception {
    // AbstractVerticle.start(Promise) calls start() and then completes the promise, so the
    // configuration above still runs through this override.
    super.start(startedResult);
  }

  @Override
	public void handle(Long timer) {
		
		LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints = vertx.sharedData().<String, ShareableAccessPointBlackListItem>getLocalMap("shared.map.accesspointid.blacklist");

		
		if(accessPointMap.size()==0) {
			this.logger.debug("SYSTEM: skip cyclic smoke detector check, no access point available");
			return;
		}

		final long now = System.currentTimeMillis();
		final long minAwakeTimestamp = now - this.minimalCheckInterval;
		// Integer division rounds down before scaling, and one is added so at least one access
		// point is woken. For example, 250 access points at 4 percent give 250/100 = 2, 2*4 = 8,
		// plus 1 = 9, while 50 access points give 0*4+1 = 1.
		final int checkAccessPointQuantity = ((accessPointMap.size() / 100) * checkPercentage) + 1;
		
		final ArrayList<SortableAccessPoint> accessPointsToAwake = new ArrayList<>();

		for(final String accessPointId : accessPointMap.keySet()) {
			
			final ShareableAccessPointBlackListItem blackListItem = blackListAccessPoints.get(accessPointId);
			
			if(blackListItem != null) {
				//Ignore access points in blacklist
				continue;
			}
			
			Long lastCheckTimestamp = this.accessPointLastCheckTimestamps.get(accessPointId);
			
			// On first sight an access point is recorded with 0, so it qualifies immediately.
			if(lastCheckTimestamp == null) {
				lastCheckTimestamp = 0L;
				this.accessPointLastCheckTimestamps.put(accessPointId, lastCheckTimestamp);
			}

		
			final ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
			
			// With the default of 120 hours, an access point woken at time T is considered again
			// only after T plus 120 hours.
			if (lastCheckTimestamp > minAwakeTimestamp) {
				continue;
			}
			
			//Search old smoke detector
			String oldSmokeDetectorDeviceId = null;

			for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
				if (isOldSmokeDetector(device)) {
					oldSmokeDetectorDeviceId = device.getID();
					break;
				}
			}
			
			// Access points without an old smoke detector are stamped as checked now, so they are
			// not rescanned until the minimal interval has passed.
			if (oldSmokeDetectorDeviceId == null) {
				this.accessPointLastCheckTimestamps.put(accessPointId, now);
				continue;
			}
			
			accessPointsToAwake.add(new SortableAccessPoint(accessPointId, oldSmokeDetectorDeviceId, lastCheckTimestamp.longValue()));
			
		}
		
		this.logger.debug("SYSTEM: cyclic smoke detector check, {} access point should be awakened", accessPointsToAwake.size());
		
		// Ascending order by last check time puts the access points unchecked for the longest
		// first.
		Collections.sort(accessPointsToAwake);

		int awakenCounter = 0;
	
		for(SortableAccessPoint  sortableAccessPoint : accessPointsToAwake) {
			
			final ShareableHMIPAccessPoint accessPoint = accessPointMap.get(sortableAccessPoint.accessPointId);
			
			// Disconnected or since-removed access points get no command and keep their old
			// timestamp, so they stay early in the order on the next run and do not raise the
			// counter.
			if (accessPoint != null && accessPoint.isConnected()) {
				
				final String deviantAddress = "F00005";

				final DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(accessPoint.getID(), sortableAccessPoint.getSmokeDetectorDeviceId(), 1, CALLER_ID_AWAKENING, this.requestId++, BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, this.values, deviantAddress);
				
				vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
				
				this.accessPointLastCheckTimestamps.put(accessPoint.getID(), now);
				awakenCounter++;
			}
			
			// The quota counts only commands actually sent, but it is checked after every
			// candidate, including skipped ones.
			if(awakenCounter >= checkAccessPointQuantity) {
				break;
			}
			
		}
		
		this.logger.debug("SYSTEM: awaken smoke detector on {} access points", awakenCounter);
	
	}
	
	public static boolean isSmokeDetector(IDevice device) {
		if (device.getDeviceType().getDeviceDescription().getType().equals("SD")) {
			return true;
		}
		return false;
	}
	
	public static boolean isOldSmokeDetector(IDevice device) {
		
		if (isSmokeDetector(device)) {
			// Compares the firmware version against a fixed threshold; versions at or below it
			// count as old.
			return device.getFirmwareVersion() <= 0x1000B;
		}
		
		return false;
	}

	/**
	 * A wake-up candidate ordered only by its last check timestamp, so candidates with equal
	 * timestamps keep no defined relative order beyond what the sort preserves.
	 */
	private class SortableAccessPoint implements Comparable<SortableAccessPoint> {
		
		private final String accessPointId;
		private final String smokeDetectorDeviceId;
		private final long lastCheckTimestamp;
		
		public SortableAccessPoint(String accessPointId, String smokeDetectorDeviceId, long lastCheckTimestamp) {
			this.accessPointId = accessPointId;
			this.smokeDetectorDeviceId = smokeDetectorDeviceId;
			this.lastCheckTimestamp = lastCheckTimestamp;
		}
		
		public String getSmokeDetectorDeviceId() {
			return this.smokeDetectorDeviceId;
		}
		
		@Override
		public int compareTo(SortableAccessPoint o) {
			return Long.compare(this.lastCheckTimestamp, o.lastCheckTimestamp);
		}
		
	}

}
