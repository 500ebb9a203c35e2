/*
 * Tracks every known candidate next hop for one routing destination, together with the currently
 * chosen best one. updateFavoriteRoute merges incoming backbone route entries into the candidate
 * list, while handleTimerTick and updateNextHopReachability change existing candidates. Each of
 * these then re-runs determineBestDestinationNextHop, which copies the winner's backbone flag,
 * direct-hop flag and next-hop address into this entry's fields. The getters and
 * getBackboneRouteEntry report that best hop, and updateCurrentRouteUnreachable marks it
 * unreachable and drops all candidates.
 */
package de.eq3.cbcs.server.core.routing;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.ArrayList;
import java.util.Arrays;

public class RouteDestinationEntry extends RouteDestinationKey {

	/**
	 * Distance written into hops that are marked unreachable.
	 */
	public static final int UNREACHABLE_DISTANCE = 7;

	/**
	 * Not part of backbone route entry but part of route internal route entry
	 */
	private boolean reachableByTrxAdapter = true;
	/**
	 * True when the destination itself is the next hop, in which case nextHopAddress is set to the
	 * destination.
	 */
	private boolean nextHop = true;
	private byte[] nextHopAddress = null;
	/**
	 * Null until updateFavoriteRoute stores a first candidate; getNextHopDistance, getNextHopRssi
	 * and updateCurrentRouteUnreachable need it set.
	 */
	private RouteDestinationNextHop bestDestinationNextHop;

	private ArrayList<RouteDestinationNextHop> nextHops = new ArrayList<RouteDestinationNextHop>();

	public RouteDestinationEntry(byte[] destination) {
		super(destination);
		nextHopAddress = destination;
	}

	public RouteDestinationEntry(BackboneRouteEntry routeEntry, boolean backbone, byte[] ownAddress) {
		super(routeEntry);
		// A destination reachable without a router is its own next hop; otherwise the next hop is
		// the address of the entry's next-hop entry.
		if (routeEntry.isReachableWithoutRouter(ownAddress)) {
			nextHopAddress = routeEntry.getIpDestinationPrefix().getAddress();
		} else {
			nextHopAddress = routeEntry.getNextHopEntry().getIpDestinationPrefix().getAddress();
		}
		reachableByTrxAdapter = !backbone;
	}

	public boolean isReachableByTrxAdapter() {
		return reachableByTrxAdapter;
	}

	public boolean isNextHop() {
		return nextHop;
	}

	public byte[] getNextHopAddress() {
		return nextHopAddress;
	}

	public int getNextHopDistance() {
		return bestDestinationNextHop.getDistance();
	}
	public int getNextHopRssi() {
		return bestDestinationNextHop.getRssi();
	}

	public boolean updateFavoriteRoute(BackboneRouteEntry routeEntry, boolean backbone, byte[] ownAddress) {
		boolean newRoute = true;
		boolean routeEntryWithoutRouter = routeEntry.isReachableWithoutRouter(ownAddress);
		// A direct entry refreshes every stored direct hop, and a routed entry refreshes every
		// stored routed hop with the same next-hop address; a match of either kind means no new
		// candidate is added.
		for (RouteDestinationNextHop destinationNextHop : nextHops) {
			if (destinationNextHop.isNextHop() && routeEntryWithoutRouter) {
				destinationNextHop.setAge(routeEntry.getAge());
				destinationNextHop.setRssi(routeEntry.getRssi());
				destinationNextHop.setDistance(routeEntry.getDistance());
				destinationNextHop.setBackbone(backbone);
				destinationNextHop.resetTimeout(routeEntry.isRouter());
				newRoute = false;
			} else if (!destinationNextHop.isNextHop() && !routeEntryWithoutRouter) {
				if (Arrays.equals(routeEntry.getNextHopEntry().getIpDestinationPrefix().getAddress(),
						destinationNextHop.getNextHopAddress())) {
					destinationNextHop.setAge(routeEntry.getAge());
					destinationNextHop.setRssi(routeEntry.getRssi());
					destinationNextHop.setDistance(routeEntry.getDistance());
					destinationNextHop.setBackbone(backbone);
					destinationNextHop.resetTimeout(routeEntry.isRouter());
					newRoute = false;
				}
			}
		}
		if (newRoute) {
			RouteDestinationNextHop destinationNextHop;
			if (routeEntryWithoutRouter) {
				destinationNextHop = new RouteDestinationNextHop(backbone, routeEntry.getAge(), routeEntry.getDistance(),
						routeEntry.getRssi(), routeEntry.isRouter());
			} else {
				destinationNextHop = new RouteDestinationNextHop(backbone, routeEntry.getAge(), routeEntry.getDistance(),
						routeEntry.getRssi(), routeEntry.getNextHopEntry().getIpDestinationPrefix().getAddress(),
						routeEntry.isRouter());
			}
			nextHops.add(destinationNextHop);
		}
		// Runs on every call, because a refreshed age, distance or RSSI can change which candidate
		// wins.
		determineBestDestinationNextHop();
		return newRoute;
	}

	private boolean determineBestDestinationNextHop() {
		RouteDestinationNextHop oldBestRoute = bestDestinationNextHop;

		bestDestinationNextHop = null;
		for (RouteDestinationNextHop destinationNextHop : nextHops) {
			if (bestDestinationNextHop == null) {
				bestDestinationNextHop = destinationNextHop;
			} else {
				// A lower age wins outright; distance and RSSI are compared only when ages are
				// equal.
				if (bestDestinationNextHop.getAge() > destinationNextHop.getAge()) {
					bestDestinationNextHop = destinationNextHop;
				} else if (bestDestinationNextHop.getAge() == destinationNextHop.getAge()) {
					int distanceDifference = bestDestinationNextHop.getDistance() - destinationNextHop.getDistance();
					// Distances must differ by more than 1 to decide: best 4 against candidate 2
					// gives 2, so the candidate wins, while best 3 against candidate 2 gives 1 and
					// falls through to the later checks.
					if (distanceDifference > 1) {
						bestDestinationNextHop = destinationNextHop;
					} else if (distanceDifference < -1) {
						continue;
					} else if (distanceDifference == 0 && destinationNextHop.isBackbone()
							&& !bestDestinationNextHop.isBackbone()) {
						// Only at exactly equal distance does a backbone candidate beat a
						// non-backbone best.
						bestDestinationNextHop = destinationNextHop;
					} else if (bestDestinationNextHop.getRssi() == -128 || destinationNextHop.getRssi() == -128) {
						// -128 (0x80) is ignore value in backbone route
						if (bestDestinationNextHop.getDistance() > destinationNextHop.getDistance()) {
							// but distance can be used!
							bestDestinationNextHop = destinationNextHop;
						}
					} else if (bestDestinationNextHop.getRssi() > destinationNextHop.getRssi()) {
						// Otherwise the candidate with the numerically lower RSSI replaces the
						// best; on equal RSSI the earlier hop in the list stays.
						bestDestinationNextHop = destinationNextHop;
					}
				}
			}
		}

		// With no candidates left, the previous flags and next-hop address are kept as they were.
		if (bestDestinationNextHop != null) {
			reachableByTrxAdapter = !bestDestinationNextHop.isBackbone();
			nextHop = bestDestinationNextHop.isNextHop();
			if (nextHop) {
				nextHopAddress = getDestination();
			} else {
				nextHopAddress = bestDestinationNextHop.getNextHopAddress();
			}
		}
		// Reports true when a first best appears or the new best is strictly closer, e.g. distance
		// 2 replacing 3; losing all candidates gives false.
		if (bestDestinationNextHop != null && oldBestRoute != null) {
			return (bestDestinationNextHop.getDistance() < oldBestRoute.getDistance());
		} else if (oldBestRoute == null) {
			return bestDestinationNextHop != null;
		} else {
			return false;
		}
	}

	public BackboneRouteEntry getBackboneRouteEntry(ListenerMode listenerMode, boolean router)
			throws InvalidParameterLengthException, InvalidEnumValueException {
		BackboneRouteEntry backboneRouteEntry = new BackboneRouteEntry(getDestination());
		if (bestDestinationNextHop != null) {
			// Age and distance are narrowed to byte; without a best hop, the entry carries only
			// the destination, the router flag and the listener mode.
			backboneRouteEntry.setAge((byte) bestDestinationNextHop.getAge());
			backboneRouteEntry.setDistance((byte) bestDestinationNextHop.getDistance());
			backboneRouteEntry.setRssi(bestDestinationNextHop.getRssi());
		}
		backboneRouteEntry.setRouter(router);
		backboneRouteEntry.setListenerMode(listenerMode);
		backboneRouteEntry.setOperationModeValid(true);
		return backboneRouteEntry;
	}

	public void handleTimerTick() {
		boolean updateBestNeeded = false;
		for (RouteDestinationNextHop routeDestinationNextHop : nextHops) {
			// The |= does not short-circuit, so every hop gets its tick even after an earlier one
			// has reported a change.
			updateBestNeeded |= routeDestinationNextHop.handleTimerTick();
		}
		if (updateBestNeeded) {
			determineBestDestinationNextHop();
		}
	}

	public boolean updateCurrentRouteUnreachable() {
		// Read before the reset, so the caller learns whether the route had been reachable by the
		// trx adapter.
		boolean updateRoutingTable = isReachableByTrxAdapter();
		// reset current best route (reachable to unreachable!)
		bestDestinationNextHop.setDistance(UNREACHABLE_DISTANCE);
		bestDestinationNextHop.setRssi(-128);
		bestDestinationNextHop.setAge(0);
		bestDestinationNextHop.setNextHopAddress(new byte[3]);
		// remove all other possible routes to other next hops
		nextHops.clear();
		return updateRoutingTable;
	}

	public void updateNextHopReachability(byte[] hmipAddress, byte[] backboneAddress) {
		boolean updateBestNeeded = false;
		for (RouteDestinationNextHop routeDestinationNextHop : nextHops) {
			// A null address skips its comparison; a hop matching either address gets the
			// unreachable distance, which the distance rule then weighs against the other
			// candidates.
			if (hmipAddress != null) {
				if (Arrays.equals(routeDestinationNextHop.getNextHopAddress(), hmipAddress)) {
					updateBestNeeded = true;
					routeDestinationNextHop.setDistance(UNREACHABLE_DISTANCE);
				}
			}
			if (backboneAddress != null) {
				if (Arrays.equals(routeDestinationNextHop.getNextHopAddress(), backboneAddress)) {
					updateBestNeeded = true;
					routeDestinationNextHop.setDistance(UNREACHABLE_DISTANCE);
				}
			}
		}
		if (updateBestNeeded) {
			determineBestDestinationNextHop();
		}
	}
}
