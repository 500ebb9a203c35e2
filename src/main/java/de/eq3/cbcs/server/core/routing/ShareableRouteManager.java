/*
 * Keeps a routing table for one access point and answers per-frame routing questions from it.
 * Route updates arrive as backbone route entries. Each is stored in a map keyed by exact
 * destination or in a map keyed by subnet, and either path refreshes that entry's favorite route
 * and clears the flooding state for the destination. Lookups go through getEntryforEndpoint, which
 * tries the exact map first and then the longest matching subnet. Its result drives next-hop
 * addresses, distances, reachability codes and the header rewriting in updateAddressExtension. A
 * timer tick is passed on to every stored entry, while two caches throttle flooding per
 * destination and suppress repeated multicast frames.
 */
package de.eq3.cbcs.server.core.routing;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPHeader;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponse;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing Vert.x Shareable lets a local shared map hold this instance as is, so every
 * verticle that fetches it works on the same maps and adapter flags.
 */
public class ShareableRouteManager implements Shareable {
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ShareableRouteManager.class);
    /**
     * Routes to single destinations, consulted first by every lookup.
     */
    private final ConcurrentHashMap<RouteDestinationKey, RouteDestinationEntry> endpointDestinationMap = new ConcurrentHashMap<>();
    /**
     * Routes to address prefixes, used only when no exact entry exists for a destination.
     */
    private final ConcurrentHashMap<SubnetRouteDestinationKey, SubnetRouteDestinationEntry> subnetDestinationMap = new ConcurrentHashMap<>();
    /**
     * Per-destination flooding state, created lazily on first query and removed whenever a route
     * update for that destination arrives.
     */
    private final ConcurrentHashMap<RouteDestinationKey, DestinationFloodingEntry> destinationFloodingMap = new ConcurrentHashMap<>();
    /**
     * Replaced by a new list on each isDuplicatedMulticast call, keeping only items that have not
     * timed out.
     */
    private List<MulticastIgnoreItem> multicastIgnoreItems = new ArrayList<>();
    private final byte[] ownAddress;
    private final ShareableHMIPAccessPoint accessPoint;
    /**
     * Three zero bytes; an IP source equal to this counts as unset and is filled with the access
     * point address.
     */
    private static final byte[] EMPTY_IP_ADDRESS = new byte[3];


    /**
     * Both flags start enabled, and the constructor can clear at most one of them, so the two are
     * never both false.
     */
    private boolean localAdapterRadio = true;
    private boolean localAdapterWired = true;

    public ShareableRouteManager(byte[] ownAddress, ShareableHMIPAccessPoint accessPoint) {
        this.ownAddress = ownAddress;
        this.accessPoint = accessPoint;

        // Without initialized properties both flags stay true; any value other than WIRED or
        // RADIO, including the default ANY, also leaves both enabled.
        if (ServiceProperties.isInitialized()) {
            String localAdapterType = ServiceProperties.get("Adapter.Local.Listener.Mode", "ANY");
            if ("WIRED".equals(localAdapterType)) {
                this.localAdapterRadio = false;
            } else if ("RADIO".equals(localAdapterType)) {
                this.localAdapterWired = false;
            }
        }
    }

    public boolean isLocalAdapterRadio() {
        return localAdapterRadio;
    }

    public boolean isLocalAdapterWired() {
        return localAdapterWired;
    }

    /**
     * Convenience overload that treats an unknown destination as a permanent radio listener.
     */
    public boolean isReachableByTrxAdapter(IHomeMaticIPFrame frame) {
        return isReachableByTrxAdapter(frame, ListenerMode.PERMANENT_LISTENER);
    }


    /**
     * Backbone inclusion accepts never go out on the transceiver adapter; a known route decides by
     * its entry, and only a destination with no route falls back on the listener mode.
     */
    public boolean isReachableByTrxAdapter(IHomeMaticIPFrame frame, ListenerMode listenerMode) {
        if (frame.getFrameType() == HomeMaticIPFrameType.HMIP_NM_BACKBONE_INCLUSION_ACCEPT) {
            return false;
        } else {
            RouteDestinationEntry entry = getEntryforEndpoint(getDestinationFromFrame(frame));
            if (entry != null) {
                return entry.isReachableByTrxAdapter();
            } else {
                return isListenerReachableByTrxAdapter(frame, listenerMode);
            }
        }
    }

    public boolean isListenerReachableByTrxAdapter(IHomeMaticIPFrame frame, ListenerMode listenerMode) {
        // The first destination byte is read unsigned, so a byte of -48 counts as 208 and skips
        // the listener check, returning true.
        if ((this.getDestinationFromFrame(frame)[0] & 255) < 208) {
            // The wired listener mode follows localAdapterWired and every radio mode listed
            // follows localAdapterRadio, so a radio-only adapter refuses wired listeners and the
            // reverse.
            switch(listenerMode) {
                case PERMANENT_LISTENER_WIRED:
                    if (!this.localAdapterWired) {
                        logger.debug("SYSTEM: don't send frame to wired, local adapter only supports radio");
                    }
                    return this.localAdapterWired;
                case CYCLIC_AND_SINGLE_BURST_LISTENER:
                case CYCLIC_AND_TRIPLE_BURST_LISTENER:
                case CYCLIC_LISTENER:
                case EVENT_LISTENER:
                case EVENT_LISTENER_WITH_POWER_SAVE:
                case PERMANENT_LISTENER:
                case SINGLE_BURST_LISTENER:
                case TRIPLE_BURST_LISTENER:
                    if (!this.localAdapterRadio) {
                        logger.debug("SYSTEM: don't send frame to radio, local adapter only supports wired");
                    }

                    return this.localAdapterRadio;
                // Any listener mode not listed above is treated as reachable.
                default:
                    return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns null only when neither an exact entry nor any covering subnet exists.
     */
    private RouteDestinationEntry getEntryforEndpoint(byte[] ipDestination) {
        RouteDestinationKey destination = new RouteDestinationKey(ipDestination);
        RouteDestinationEntry entry = endpointDestinationMap.get(destination);
        SubnetRouteDestinationEntry subnetEntry = null;

        if (entry == null) {
            // fall back to the matching subnet with the longest prefix
            for (SubnetRouteDestinationEntry tempSubnetEntry : subnetDestinationMap.values()) {
                // A strictly longer prefix replaces the current pick, so for two subnets of equal
                // length the one met first in the map's unspecified iteration order wins.
                if (tempSubnetEntry.isPartOfSubnet(ipDestination) && (subnetEntry == null || subnetEntry.getPrefixLength() < tempSubnetEntry.getPrefixLength())) {
                    subnetEntry = tempSubnetEntry;
                }
            }

            // The subnet entry is returned through the same type, so callers cannot tell an exact
            // route from a subnet route.
            entry = subnetEntry;
        }

        return entry;
    }

    /**
     * For the two inclusion-accept frame types the link destination is used; every other frame is
     * looked up by its IP destination.
     */
    private byte[] getDestinationFromFrame(IHomeMaticIPFrame frame) {
        return frame.getFrameType() != HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT && frame.getFrameType() != HomeMaticIPFrameType.HMIP_NM_INCLUSION_ACCEPT ? frame.getHeader().getIpDestination() : frame.getHeader().getDestination();
    }

    public boolean updateDirectReachableEntry(BackboneRouteEntry routeEntry, boolean backbone) {
        return this.updateEndpointRouteEntry(routeEntry, backbone);
    }

    /**
     * Overload that treats every entry in the list as learned from the backbone.
     */
    public JsonArray updateRoutingTable(List<BackboneRouteEntry> backboneRouteEntries) {
        return updateRoutingTable(backboneRouteEntries, true);
    }

    /**
     * Only endpoint entries can appear in the returned array, as hex strings of their IP
     * destination prefix; subnet updates are applied but never reported.
     */
    public JsonArray updateRoutingTable(List<BackboneRouteEntry> backboneRouteEntries, boolean backbone) {
        JsonArray updatedAddresses = new JsonArray();

        for (BackboneRouteEntry routeEntry : backboneRouteEntries) {
            if (routeEntry.isEndpoint()) {
                if (updateEndpointRouteEntry(routeEntry, backbone)) {
                    updatedAddresses.add(ByteArrayUtils.getHexString(routeEntry.getIpDestinationPrefix().getAddress()));
                }
            } else {
                this.updateSubnetRouteEntry(routeEntry, backbone);
            }
        }

        return updatedAddresses;
    }

    /**
     * Passes the lost next hop and backbone address to every entry in both maps; each entry
     * decides on its own whether its route is affected.
     */
    public void updateRoutingTableRouterUnreach(byte[] nextHopAddress, byte[] backboneAddress) {
        for (RouteDestinationKey key : endpointDestinationMap.keySet()) {
            RouteDestinationEntry routeDestinationEntry = endpointDestinationMap.get(key);
            routeDestinationEntry.updateNextHopReachability(nextHopAddress, backboneAddress);
        }

        for (SubnetRouteDestinationKey key : subnetDestinationMap.keySet()) {
            SubnetRouteDestinationEntry routeDestinationEntry = subnetDestinationMap.get(key);
            routeDestinationEntry.updateNextHopReachability(nextHopAddress, backboneAddress);
        }

    }

    public void updateRoutingTableDestinationUnreach(byte[] unreachableAddress, Vertx vertx, String accessPointId) {
        this.updateRoutingTableDestinationUnreach(unreachableAddress, vertx, accessPointId, true);
    }

    /**
     * Only exact-destination entries are consulted, so a destination known only through a subnet
     * is left untouched.
     */
    public void updateRoutingTableDestinationUnreach(byte[] unreachableAddress, Vertx vertx, String accessPointId, boolean notifyChange) {
        RouteDestinationKey destinationKey = new RouteDestinationKey(unreachableAddress);
        RouteDestinationEntry entry = endpointDestinationMap.get(destinationKey);
        if (entry != null) {
            // The route-management request carries the access point id and a one-element address
            // list, and it is sent only when the entry reports a change and the caller asked for
            // notification.
            boolean updateRoutingTable = entry.updateCurrentRouteUnreachable();
            if (updateRoutingTable && notifyChange) {
                JsonArray addresses = new JsonArray();
                addresses.add(ByteArrayUtils.getHexString(unreachableAddress));
                vertx.eventBus().request("out.hmip.backbone.route.management", (new JsonObject()).put("accesspoint.id", accessPointId).put("list.device.addresses", addresses));
            }

        }
    }

    /**
     * Returns true when the route is new or when the entry reports that its favorite route
     * changed.
     */
    private boolean updateEndpointRouteEntry(BackboneRouteEntry routeEntry, boolean backbone) {
        RouteDestinationKey key = new RouteDestinationKey(routeEntry);
        RouteDestinationEntry entry = endpointDestinationMap.get(key);
        boolean forceRoutingTableUpdate = false;
        if (entry == null) {
            entry = new RouteDestinationEntry(routeEntry, backbone, this.ownAddress);
            endpointDestinationMap.put(key, entry);
            // A newly created entry always counts as a change, even if the following
            // favorite-route update reports none.
            forceRoutingTableUpdate = true;
        }

        // The new route is still offered to a freshly created entry; the result is OR-ed in rather
        // than assigned, so an earlier true is never lost.
        forceRoutingTableUpdate |= entry.updateFavoriteRoute(routeEntry, backbone, this.ownAddress);
        // Any route update clears the flooding state, so the next flooding check for this
        // destination starts fresh.
        this.resetFloodingCounter(routeEntry);
        return forceRoutingTableUpdate;
    }

    /**
     * Works only on existing exact entries. It offers a non-backbone route that carries just the
     * address and the RSSI, so a destination heard directly can take over as the favorite route.
     */
    public boolean updateDirectReachableRssi(byte[] macAddress, byte rssiValue) throws InvalidParameterLengthException, InvalidEnumValueException {
        RouteDestinationKey key = new RouteDestinationKey(macAddress);
        RouteDestinationEntry entry = endpointDestinationMap.get(key);
        boolean forceRoutingTableUpdate = false;
        if (entry != null) {
            boolean oldDirectReachable = entry.isReachableByTrxAdapter();
            BackboneRouteEntry routeEntry = new BackboneRouteEntry(macAddress);
            routeEntry.setRssi(rssiValue);
            boolean tempForceRoutingTableUpdate = entry.updateFavoriteRoute(routeEntry, false, this.ownAddress);
            // The update is applied in every case, but true is returned only when the entry turns
            // from unreachable to reachable by the transceiver adapter and the update reported a
            // change.
            if (entry.isReachableByTrxAdapter() && !oldDirectReachable) {
                forceRoutingTableUpdate = tempForceRoutingTableUpdate;
            }
        }

        return forceRoutingTableUpdate;
    }

    /**
     * Mirrors updateEndpointRouteEntry for prefixes, except that the change result is discarded
     * and nothing is reported.
     */
    private void updateSubnetRouteEntry(BackboneRouteEntry routeEntry, boolean backbone) {
        SubnetRouteDestinationKey key = new SubnetRouteDestinationKey(routeEntry);
        SubnetRouteDestinationEntry entry = subnetDestinationMap.get(key);
        if (entry == null) {
            entry = new SubnetRouteDestinationEntry(routeEntry, backbone, this.ownAddress);
            subnetDestinationMap.put(key, entry);
        }

        // As with endpoints, a freshly created subnet entry is still offered the route.
        entry.updateFavoriteRoute(routeEntry, backbone, this.ownAddress);
        this.resetFloodingCounter(routeEntry);
    }

    /**
     * Returns null when neither an exact nor a subnet route covers the destination.
     */
    public byte[] getNextHopAddress(byte[] ipDestination) {
        RouteDestinationEntry entry = getEntryforEndpoint(ipDestination);
        return entry != null ? entry.getNextHopAddress() : null;
    }

    /**
     * Returns null rather than a distance when no route covers the destination.
     */
    public Integer getNextHopDistance(byte[] ipDestination) {
        RouteDestinationEntry entry = getEntryforEndpoint(ipDestination);
        return entry != null ? entry.getNextHopDistance() : null;
    }

    /**
     * Rewrites the link-layer addresses and extension control of an outgoing frame and returns
     * whether it can go out directly. Inclusion-accept frames are not modified at all.
     */
    public boolean updateAddressExtension(byte[] accessPointAddress, IHomeMaticIPFrame frame, boolean retainAccessPointAsIpSource) {
        if (frame.getFrameType() != HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT && frame.getFrameType() != HomeMaticIPFrameType.HMIP_NM_INCLUSION_ACCEPT && frame.getFrameType() != HomeMaticIPFrameType.HMIP_NM_BACKBONE_INCLUSION_ACCEPT) {
            boolean assessPointIsIpSource;
            // The routing branch is taken when the frame already carries the access point as
            // source or the unsigned first destination byte is below 224; otherwise the frame is
            // only re-sourced.
            if (Arrays.equals(frame.getHeader().getSource(), accessPointAddress) || (frame.getHeader().getDestination()[0] & 255) < 224) {
                assessPointIsIpSource = false;
                frame.getHeader().setSource(accessPointAddress);
                // The access point counts as IP source only when the IP source was unset or
                // already the access point; a foreign IP source is kept and the frame is marked as
                // forwarded.
                if (Arrays.equals(frame.getHeader().getIpSource(), EMPTY_IP_ADDRESS) || Arrays.equals(frame.getHeader().getIpSource(), accessPointAddress)) {
                    frame.getHeader().setIPSource(accessPointAddress);
                    assessPointIsIpSource = true;
                }

                RouteDestinationEntry entry = this.getEntryforEndpoint(frame.getHeader().getIpDestination());
                // A route is used only when its distance is below 7. The link destination then
                // becomes the next hop, and the return value tells whether that hop is the
                // destination itself.
                if (entry != null && entry.getNextHopDistance() < 7) {
                    frame.getHeader().setDestination(entry.getNextHopAddress());
                    frame.getHeader().setIpAddressExtensionControl(getIpAddressExtensionControl(frame.getHeader(), assessPointIsIpSource && retainAccessPointAsIpSource));
                    return entry.isNextHop();
                } else {
                    // With no usable route the link destination stays as set by the caller, and
                    // the frame is treated as directly sendable.
                    frame.getHeader().setIpAddressExtensionControl(getIpAddressExtensionControl(frame.getHeader(), assessPointIsIpSource && retainAccessPointAsIpSource));
                    return true;
                }
            } else {
                // Forwarding branch: the link source becomes the access point, a set IP source is
                // kept, and the frame is reported as not directly sendable.
                frame.getHeader().setSource(accessPointAddress);
                if (Arrays.equals(frame.getHeader().getIpSource(), EMPTY_IP_ADDRESS)) {
                    frame.getHeader().setIPSource(accessPointAddress);
                }
                frame.getHeader().setIpAddressExtensionControl(getIpAddressExtensionControl(frame.getHeader(), false));
                return false;
            }
        } else {
            // For inclusion accepts the result is true only when the link and IP destinations
            // match.
            return Arrays.equals(frame.getHeader().getDestination(), frame.getHeader().getIpDestination());
        }
    }

    /**
     * Source equality is forced false when retaining, so the frame is never marked as first hop.
     * Both pairs equal gives SINGLE_HOP, only the source pair FIRST_ROUTED, only the destination
     * pair LAST_ROUTED, and neither pair IN_PATH. Within each kind a 4-byte address selects IP4, a
     * 16-byte address IP6, and any other length the plain value. Example: with retain true and
     * equal destinations, a 3-byte IP source yields LAST_ROUTED.
     */
    private IPAddressExtensionControl getIpAddressExtensionControl(IHomeMaticIPHeader header, boolean retainEqualSourceAddresses) {
        boolean sourceEquals = Arrays.equals(header.getSource(), header.getIpSource()) && !retainEqualSourceAddresses;
        boolean destinationEquals = Arrays.equals(header.getDestination(), header.getIpDestination());
        if (sourceEquals && destinationEquals) {
            return IPAddressExtensionControl.SINGLE_HOP;
        } else if (sourceEquals && !destinationEquals) {
            if (header.getIpDestination().length == 4) {
                return IPAddressExtensionControl.FIRST_ROUTED_IP4;
            } else if (header.getIpDestination().length == 16) {
                return IPAddressExtensionControl.FIRST_ROUTED_IP6;
            } else {
                return IPAddressExtensionControl.FIRST_ROUTED;
            }
        } else if (!sourceEquals && destinationEquals) {
            if (header.getIpSource().length == 4) {
                return IPAddressExtensionControl.LAST_ROUTED_IP4;
            } else if (header.getIpSource().length == 16) {
                return IPAddressExtensionControl.LAST_ROUTED_IP6;
            } else {
                return IPAddressExtensionControl.LAST_ROUTED;
            }
        } else if (header.getIpDestination().length == 4) {
            return IPAddressExtensionControl.IN_PATH_TO_IP4;
        } else if (header.getIpDestination().length == 16) {
            return IPAddressExtensionControl.IN_PATH_TO_IP6;
        } else if (header.getIpSource().length == 4) {
            return IPAddressExtensionControl.IN_PATH_FROM_IP4;
        } else if (header.getIpSource().length == 16) {
            return IPAddressExtensionControl.IN_PATH_FROM_IP6;
        } else {
            return IPAddressExtensionControl.IN_PATH;
        }
    }

    /**
     * Builds the route list for the backbone, taking only devices other than the access point that
     * are reachable by the transceiver adapter and pass the optional address filter.
     */
    public List<BackboneRouteEntry> getRoutingTableForBackbone(HMIPAccessPoint accessPoint, Set<String> filterAddresses) throws InvalidParameterLengthException, InvalidEnumValueException {
        HashMap<RouteDestinationKey, BackboneRouteEntry> backboneRouteEntryMap = new HashMap<>();
        HashMap<RouteDestinationKey, List<BackboneRouteEntry>> routedBackboneRouteEntryMap = new HashMap<>();

        for (RouteDestinationEntry entry : this.endpointDestinationMap.values()) {
            IDevice device = DeviceAddressingUtil.getDeviceForAddress(accessPoint, entry.getDestination());
            // Entries with no matching device, or whose device is the access point itself, are
            // skipped.
            if (device != null && !device.getID().equals(accessPoint.getID())) {
                boolean router = DeviceAddressingUtil.isBackboneRouter(device.getDeviceType().getId(), device.getDeviceType().getManufacturerCode());
                RouteDestinationKey key;
                List<BackboneRouteEntry> routedBackboneRouteEntry;
                // Direct entries are keyed by destination, so a later entry for the same key
                // overwrites an earlier one; entries not reachable by the transceiver adapter are
                // left out entirely.
                if (entry.isReachableByTrxAdapter() && entry.isNextHop() && (filterAddresses == null || filterAddresses.contains(device.getAddress()))) {
                    key = new RouteDestinationKey(entry.getDestination());
                    backboneRouteEntryMap.put(key, entry.getBackboneRouteEntry(device.getInclusionListenerMode(), router));
                } else if (entry.isReachableByTrxAdapter() && !entry.isNextHop() && (filterAddresses == null || filterAddresses.contains(device.getAddress()))) {
                    // group routed entries by their next hop router
                    key = new RouteDestinationKey(entry.getNextHopAddress());
                    // Routed entries are collected per next-hop address, so they can follow a
                    // single header entry for their router.
                    routedBackboneRouteEntry = routedBackboneRouteEntryMap.get(key);
                    if (routedBackboneRouteEntry == null) {
                        routedBackboneRouteEntry = new ArrayList<>();
                        routedBackboneRouteEntryMap.put(key, routedBackboneRouteEntry);
                    }

                    routedBackboneRouteEntry.add(entry.getBackboneRouteEntry(device.getInclusionListenerMode(), router));
                }
            }
        }

        // Order of the result is two own entries when unfiltered, then direct entries, then each
        // router header followed by its routed entries. Order within each HashMap group is
        // unspecified.
        List<BackboneRouteEntry> backboneRouteEntries = new ArrayList<>();
        // The access point's own radio and backbone addresses are advertised only for a full,
        // unfiltered table, both at distance 0 and with wired listening for the backbone one.
        if (filterAddresses == null) {
            BackboneRouteEntry ownRfRouteEntry = new BackboneRouteEntry(accessPoint.getAddressBytes());
            ownRfRouteEntry.setDistance((byte)0);
            ownRfRouteEntry.setNextHop(false);
            ownRfRouteEntry.setRouter(true);
            ownRfRouteEntry.setAcessController(true);
            ownRfRouteEntry.setListenerMode(ListenerMode.PERMANENT_LISTENER);
            ownRfRouteEntry.setOperationModeValid(true);
            backboneRouteEntries.add(ownRfRouteEntry);
            BackboneRouteEntry ownBackboneRouteEntry = new BackboneRouteEntry(accessPoint.getBackboneAddressBytes());
            ownBackboneRouteEntry.setDistance((byte)0);
            ownBackboneRouteEntry.setNextHop(false);
            ownBackboneRouteEntry.setRouter(true);
            ownBackboneRouteEntry.setAcessController(true);
            ownBackboneRouteEntry.setListenerMode(ListenerMode.PERMANENT_LISTENER_WIRED);
            ownBackboneRouteEntry.setOperationModeValid(true);
            backboneRouteEntries.add(ownBackboneRouteEntry);
        }

        // Direct entries come before any router group, so a receiver meets every direct route
        // before the grouped ones.
        backboneRouteEntries.addAll(backboneRouteEntryMap.values());

        for (RouteDestinationKey routerKey : routedBackboneRouteEntryMap.keySet()) {
            List<BackboneRouteEntry> routedBackboneRouteEntry = routedBackboneRouteEntryMap.get(routerKey);
            if (routedBackboneRouteEntry.size() > 0) {
                // Header entry for a router: next hop set, prefix length 0 and distance 0,
                // followed directly by the destinations reached through it.
                BackboneRouteEntry nextHopEntry = new BackboneRouteEntry(routerKey.getDestination());
                nextHopEntry.setNextHop(true);
                nextHopEntry.setPrefixLenght(0);
                nextHopEntry.setDistance((byte)0);
                backboneRouteEntries.add(nextHopEntry);
                backboneRouteEntries.addAll(routedBackboneRouteEntry);
            }
        }

        return backboneRouteEntries;
    }

    /**
     * Answers only for exact-destination entries with a known device and a distance below 7;
     * subnet routes and longer routes give null.
     */
    public RouteResponse getRouteResponse(HMIPAccessPoint accessPoint, byte[] ipDestination) throws InvalidParameterLengthException {
        IDevice device = DeviceAddressingUtil.getDeviceForAddress(accessPoint, ipDestination);
        RouteDestinationKey destination = new RouteDestinationKey(ipDestination);
        RouteDestinationEntry entry = endpointDestinationMap.get(destination);
        if (device != null && entry != null && entry.getNextHopDistance() < 7) {
            RouteResponse routeResponse = new RouteResponse();
            routeResponse.setIpDestinationAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, entry.getDestination()));
            // A direct route reports a three-byte zero next hop; a routed one reports the actual
            // router address.
            if (entry.isNextHop()) {
                routeResponse.setNextHopAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, new byte[3]));
            } else {
                routeResponse.setNextHopAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, entry.getNextHopAddress()));
            }

            // Without an inclusion listener mode on the device, operation mode 0 is sent and is
            // not marked valid.
            if (device.getInclusionListenerMode() != null) {
                routeResponse.setListenerMode(device.getInclusionListenerMode());
                routeResponse.setOperationModeValid(true);
            } else {
                routeResponse.setOperationMode((byte)0);
            }

            routeResponse.setDistance((byte)entry.getNextHopDistance());
            return routeResponse;
        } else {
            return null;
        }
    }

    /**
     * Uses the same destination choice as the adapter checks and the same distance limit of 7 as
     * the other route lookups.
     */
    public boolean isRouteKnown(IHomeMaticIPFrame frame) {
        RouteDestinationEntry entry = getEntryforEndpoint(getDestinationFromFrame(frame));
        return entry != null && entry.getNextHopDistance() < 7;
    }

    /**
     * Returns a code: 0 for a usable route through the transceiver adapter with next-hop RSSI
     * below 40, 1 for such a route with higher RSSI, 2 for a usable route not through the adapter,
     * 3 for no usable route, and 255 when flooding is throttled. Example: distance 2,
     * adapter-reachable, RSSI 55 gives 1.
     */
    public int isDestinationReachable(byte[] destination) {
        RouteDestinationEntry entry = getEntryforEndpoint(destination);
        if (entry != null && entry.getNextHopDistance() < 7) {
            if (entry.isReachableByTrxAdapter() && entry.getNextHopRssi() < 40) {
                return 0;
            } else {
                return entry.isReachableByTrxAdapter() ? 1 : 2;
            }
        } else {
            // Flooding state is created and checked only when a route exists with distance 7 or
            // more; a destination with no entry at all always gets 3.
            if (entry != null) {
                RouteDestinationKey destinationKey = new RouteDestinationKey(destination);
                DestinationFloodingEntry destinationFloodingEntry = destinationFloodingMap.get(destinationKey);
                if (destinationFloodingEntry == null) {
                    destinationFloodingEntry = new DestinationFloodingEntry(destination);
                    destinationFloodingMap.put(destinationKey, destinationFloodingEntry);
                }

                long now = System.currentTimeMillis();
                // 255 also needs version information from the access point with a coprocessor
                // version at or above the threshold; otherwise a throttled destination still gets
                // 3.
                if (!destinationFloodingEntry.isFloodingAllowed(now) && this.accessPoint.getVersionInformation() != null && this.accessPoint.getVersionInformation().getCoprocessorApplicationVersion() >= 262664L) {
                    return 255;
                }
            }

            return 3;
        }
    }

    /**
     * Only exact or subnet routes count; the route must be strictly shorter than the frame's local
     * hop limit, so distance 3 with a hop limit of 3 gives false.
     */
    public boolean isDestinationReachable(IHomeMaticIPFrame frame) {
        byte[] destination = frame.getHeader().getIpDestination();
        RouteDestinationEntry entry = getEntryforEndpoint(destination);
        return entry != null ? entry.getNextHopDistance() < frame.getHeader().getLocalHopLimit() : false;
    }

    /**
     * Frames between two backbone sides are never forwarded.
     */
    public boolean isMulticastDestinationReachable(IHomeMaticIPFrame frame, boolean isBackboneSource, boolean isBackboneDestination) {
        if (isBackboneSource && isBackboneDestination) {
            return false;
        } else {
            // With neither side on the backbone the hop limit must exceed 3, with exactly one side
            // it must exceed 1. A hop limit of 2 therefore passes only in the one-sided case.
            return !isBackboneSource && !isBackboneDestination ? frame.getHeader().getLocalHopLimit() > 3 : frame.getHeader().getLocalHopLimit() > 1;
        }
    }

    /**
     * Forwards the tick to every exact and subnet entry; what ages or expires is decided inside
     * each entry.
     */
    public void handleTimerTick() {
        for (RouteDestinationKey key : endpointDestinationMap.keySet()) {
            RouteDestinationEntry entry = endpointDestinationMap.get(key);
            entry.handleTimerTick();
        }

        for (SubnetRouteDestinationKey key : subnetDestinationMap.keySet()) {
            SubnetRouteDestinationEntry entry = subnetDestinationMap.get(key);
            entry.handleTimerTick();
        }

    }

    /**
     * Returns true when an equal multicast frame was seen within an item's timeout. Every call
     * with a multicast destination also updates the cache.
     */
    public boolean isDuplicatedMulticast(IHomeMaticIPFrame frame) throws InvalidParameterLengthException {
        byte[] ipSource = frame.getHeader().getIpSource();
        byte[] ipDestination = frame.getHeader().getIpDestination();
        byte[] destination = frame.getHeader().getDestination();
        int destinationAsInt = ByteArrayUtils.readInt(destination, 0, 3);
        // The first three bytes of the link destination are read as one integer; values below this
        // threshold are not checked and leave the cache untouched.
        if (destinationAsInt < 14680064) {
            return false;
        } else {
            long now = System.currentTimeMillis();
            int ipSourceAsInt = ByteArrayUtils.readInt(ipSource, 0, 3);
            int ipDestinationAsInt = ByteArrayUtils.readInt(ipDestination, 0, 3);
            byte[] payload = frame.getPayload();
            byte[] temp;
            if (frame.getHeader() instanceof ApplicationHeader) {
                // prefix frame type and sequence number so repeated application frames are told apart
                ApplicationHeader header = (ApplicationHeader)frame.getHeader();
                // Two header bytes are placed before the payload, so a 5-byte payload is compared
                // as 7 bytes and frames differing only in type or sequence number do not match.
                temp = new byte[payload.length + 2];
                temp[0] = header.getFrameType().getValue();
                temp[1] = header.getApplicationSequencenumber();
                System.arraycopy(payload, 0, temp, 2, payload.length);
                payload = temp;
            }

            // Timed-out items are dropped by building a new list instead of removing while
            // iterating.
            List<MulticastIgnoreItem> tempMulticastIgnoreItems = new ArrayList<>();

            for (MulticastIgnoreItem multicastIgnoreItem : this.multicastIgnoreItems) {
                if (!multicastIgnoreItem.isTimedOut(now)) {
                    tempMulticastIgnoreItems.add(multicastIgnoreItem);
                }
            }

            this.multicastIgnoreItems = tempMulticastIgnoreItems;
            boolean result = false;

            // The loop does not stop at the first match, so every matching item gets its timestamp
            // refreshed, extending its life.
            for (MulticastIgnoreItem multicastIgnoreItem : this.multicastIgnoreItems) {
                if (multicastIgnoreItem.isFrameEqual(ipSourceAsInt, ipDestinationAsInt, payload)) {
                    multicastIgnoreItem.setLastOccurencyTimestamp(now);
                    result = true;
                }
            }

            // A first sighting is recorded with the current time, so the same frame arriving again
            // before timeout is reported as duplicate.
            if (!result) {
                this.multicastIgnoreItems.add(new MulticastIgnoreItem(ipSourceAsInt, destinationAsInt, payload, now));
            }

            return result;
        }
    }

    /**
     * Removing the state rather than resetting it means the next flooding check creates a new
     * entry.
     */
    private void resetFloodingCounter(BackboneRouteEntry routeEntry) {
        RouteDestinationKey destinationKey = new RouteDestinationKey(routeEntry);
        destinationFloodingMap.remove(destinationKey);
    }

    /**
     * Creates flooding state for the IP destination on first query; the allow decision is left to
     * that entry and the current time.
     */
    public boolean isFloodingAllowed(IHomeMaticIPFrame frame) {
        byte[] destination = frame.getHeader().getIpDestination();
        RouteDestinationKey destinationKey = new RouteDestinationKey(destination);
        DestinationFloodingEntry destinationFloodingEntry = destinationFloodingMap.get(destinationKey);
        if (destinationFloodingEntry == null) {
            destinationFloodingEntry = new DestinationFloodingEntry(destination);
            destinationFloodingMap.put(destinationKey, destinationFloodingEntry);
        }

        long now = System.currentTimeMillis();
        return destinationFloodingEntry.isFloodingAllowed(now);
    }

    /**
     * Addresses of any type other than HM_ADDRESS always give false.
     */
    public boolean isBackboneOrOwnAddress(LinkPartnerAddress nextHopAddress) {
        return nextHopAddress.getAddressType() != LinkPartnerAddressType.HM_ADDRESS ? false : isBackboneOrOwnAddress(nextHopAddress.getAddress());
    }

    public boolean isBackboneOrOwnAddress(byte[] destination) {
        if (Arrays.equals(this.ownAddress, destination)) {
            return true;
        } else {
            // The mask keeps the high four bits of the first byte, so a first byte of 0xB5 becomes
            // 0xB0, which is 176, and the address matches.
            int addressMSN = destination[0] & 240;
            return addressMSN == 176;
        }
    }
}
