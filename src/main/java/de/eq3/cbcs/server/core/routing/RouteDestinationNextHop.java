package de.eq3.cbcs.server.core.routing;

/**
 * One way to reach a destination: directly (next hop) or through a router, over the radio adapter or the backbone.
 * A way that is not confirmed again ages with each timer tick and becomes unreachable at last.
 */
public class RouteDestinationNextHop {

	/** Timer ticks a way to an end device stays valid without confirmation. */
	private static final int DEVICE_TIMEOUT_TICKS = 10;

	/** Timer ticks a way to a router stays valid without confirmation. */
	private static final int ROUTER_TIMEOUT_TICKS = 30;

	/** Highest age; an older way is unreachable. */
	private static final int MAX_AGE = 7;

	private boolean backbone;

	private int age;

	private int distance;

	private int rssi;

	private byte[] nextHopAddress;

	private final boolean nextHop;

	private int remainingTicks;

	public RouteDestinationNextHop(boolean backbone, byte age, byte distance, int rssi, boolean router) {
		this(backbone, age, distance, rssi, null, true, router);
	}

	public RouteDestinationNextHop(boolean backbone, byte age, byte distance, int rssi, byte[] nextHopAddress,
			boolean router) {
		this(backbone, age, distance, rssi, nextHopAddress, false, router);
	}

	private RouteDestinationNextHop(boolean backbone, byte age, byte distance, int rssi, byte[] nextHopAddress,
			boolean nextHop, boolean router) {
		this.backbone = backbone;
		this.age = age;
		this.distance = distance;
		this.rssi = rssi;
		this.nextHopAddress = nextHopAddress;
		this.nextHop = nextHop;
		resetTimeout(router);
	}

	public boolean isNextHop() {
		return nextHop;
	}

	public boolean isBackbone() {
		return backbone;
	}

	public void setBackbone(boolean backbone) {
		this.backbone = backbone;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public byte[] getNextHopAddress() {
		return nextHopAddress;
	}

	public void setNextHopAddress(byte[] nextHopAddress) {
		this.nextHopAddress = nextHopAddress;
	}

	/**
	 * Restarts the validity of this way after it was confirmed.
	 */
	public void resetTimeout(boolean router) {
		remainingTicks = router ? ROUTER_TIMEOUT_TICKS : DEVICE_TIMEOUT_TICKS;
	}

	/**
	 * Ages the way when its validity has run out.
	 *
	 * @return true if the way changed, so that the best way has to be chosen again
	 */
	public boolean handleTimerTick() {
		if (distance >= RouteDestinationEntry.UNREACHABLE_DISTANCE) {
			return false;
		}
		if (remainingTicks > 0) {
			remainingTicks--;
			return false;
		}
		age++;
		if (age > MAX_AGE) {
			distance = RouteDestinationEntry.UNREACHABLE_DISTANCE;
		}
		remainingTicks = DEVICE_TIMEOUT_TICKS;
		return true;
	}
}
