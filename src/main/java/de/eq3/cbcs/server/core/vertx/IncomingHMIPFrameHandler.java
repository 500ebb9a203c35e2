/*
 * Receives HomeMatic IP frames on the "rf.in.hmip" event bus address, finds each frame's access
 * point in a shared local map, parses it and lets handleRoutingOfFrames decide whether to forward
 * it to the backbone, the local adapter or any interface. Forwarding goes through routeFrame,
 * which rebuilds the frame from its received bytes and queues a routed transaction. Unicast frames
 * relayed via this access point or sent directly between devices are marked redirect-only; the
 * rest are dispatched by content type to the ICMP, application, network management or route
 * management handlers. start must run first: it registers the consumer, binds three shared maps
 * keyed by access point ID and reads the notification flags.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidApplicationFramePayloadException;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementResponseFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.framehandling.CompressedICMPHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPNetworkManagementHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPRouteManagementHandler;
import de.eq3.cbcs.server.core.framehandling.NotificationSettings;
import de.eq3.cbcs.server.core.routing.RoutingResponseEntry;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.routing.ShareableRoutingResponseManager;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Arrays;

/**
 * Verticle that is also its own event-bus handler. Route managers and routing response managers
 * live in shared maps, but routingRequestId belongs to this instance, so every access point it
 * serves draws request IDs from the same counter.
 */
@WaitForCondition("persistent.data.loaded")
public class IncomingHMIPFrameHandler extends AbstractVerticle implements Handler<Message<JsonObject>> {

    /**
     * ANY Router MAC
     */
    public static final String ANY_ROUTER = "E00002";

    /**
     * ALL Routers MAC (all-routers multicast mac)
     */
    public static final String ALL_ROUTERS = "F00002";

    // all wired multicast mac
    private static final String ALL_WIRED_MULTICAST = "F00081";

    // burst listening multicast
    private static final String ALL_BURST_LISTENING_MULTICAST = "F00082";

    // triple burst listening multicast
    private static final String ALL_TRIPLE_BURST_LISTENING_MULTICAST = "F00083";

    /**
     * configuration parameter to notify also about unchanged status events
     */
    protected boolean notifyUnchangedStatus = true;
    /**
     * config parameter to notify atomic device status updates
     */
    protected boolean notifyChannelStatusAtomic = true;
    /**
     * config parameter to notify device status updates (after transactions have finished)
     */
    protected boolean notifyChannelStatusTransaction = false;

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(IncomingHMIPFrameHandler.class);

    /**
     * Map containing all access points from the hmip component
     */
    protected LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

    /**
     * Map containing all routeManagers from the hmip component
     */
    private LocalMap<String, ShareableRouteManager> routeManagerMap;

    /**
     * Map containing the routing response managers per access point
     */
    private LocalMap<String, ShareableRoutingResponseManager> routingResponseManagerMap;

    /**
     * Next ID handed to a routed transaction; each routeFrame call takes the current value and the
     * counter advances by one, so IDs only rise within this instance until int overflow wraps them
     * to negative values.
     */
    private int routingRequestId = 42;

    @Override
    public void handle(Message<JsonObject> messageFrame) {
        // The body is unpacked into a DTO first because the access point ID used for the lookup
        // comes from it; a frame whose ID has no entry in accessPointMap is only logged and
        // dropped, never parsed.
        IncomingFrameDTO incomingFrame = new IncomingFrameDTO();
        incomingFrame.init(messageFrame.body());
        ShareableHMIPAccessPoint accessPoint = accessPointMap.get(incomingFrame.getAccessPointId());
        if (accessPoint != null) {
            handleIncomingFrame(incomingFrame, accessPoint);
        } else {
            logger.error("No AccessPoint found for SGTIN: " + incomingFrame.getAccessPointId());
        }

    }

    /**
     * Runs routing first and local dispatch second on the same parsed frame object, so header
     * changes made while routing (such as the wired multicast rewrite) are what the local handlers
     * see. Any exception from parsing, routing or a handler ends processing of this frame and is
     * handled in the catch blocks below; nothing is rethrown.
     */
    protected void handleIncomingFrame(IncomingFrameDTO incomingFrame, ShareableHMIPAccessPoint accessPoint) {
        byte[] data = incomingFrame.getFrameData();

        try {

            // Parsing can throw the three protocol exceptions caught below; a frame that fails
            // here is neither routed nor handled locally.
            IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData(data);
            // May be null when the access point has no route manager; routing then does nothing
            // and the frame goes straight to local dispatch.
            ShareableRouteManager routeManager = this.routeManagerMap.get(accessPoint.getID());

            boolean redirectOnly = false;
            // True means the frame was a unicast relayed via this access point or a direct
            // device-to-device frame, so it belongs to other nodes and the local handlers must not
            // act on it.
            redirectOnly = handleRoutingOfFrames(incomingFrame, accessPoint, frame, routeManager);

            if (!redirectOnly) {
                if (logger.isTraceEnabled()) {
                    logger.trace("AP {}: HM /IP Frame received  Frametype: {} from {} ({})",
                            accessPoint.getID(), frame.getFrameType(),
                            ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                            ByteArrayUtils.getHexString(frame.getHeader().getSource()));
                }

                // Only these four content types are processed. The ICMP and route management casts
                // would raise ClassCastException, caught by the generic handler below, if the
                // parsed object were of another class.
                switch (frame.getHeader().getFrameContentType()) {
                case COMPRESSED_ICMP:
                    CompressedICMPHandler.handleCompressedICMPFrame(accessPoint, (ICMPFrame) frame, vertx, routeManager);
                    break;
                case HM_IP_APPLICATION:
                    // negative RSSI value is delivered as positive byte that needs to be interpreted
                    Integer rssiDevice = incomingFrame.getRssi().intValue() * (-1);
                    // Worked example of the sign change: a received RSSI of 70 becomes -70. A null
                    // RSSI would raise a NullPointerException that lands in the generic catch. The
                    // notification settings are rebuilt per frame from the three flags read in
                    // start.
                    HMIPApplicationHandler.handleApplicationFrame(accessPoint, frame, data, incomingFrame.getTimeStamp(), vertx,
                            rssiDevice, new NotificationSettings(notifyUnchangedStatus, notifyChannelStatusAtomic,
                                    notifyChannelStatusTransaction));
                    break;
                case HM_IP_NETWORK_MANAGEMENT:
                    HMIPNetworkManagementHandler
                    .handleNetworkManagementFrame(accessPoint, frame, vertx);
                    break;
                case HM_IP_ROUTE_MANAGEMENT:
                    // Protocol version 0 frames go to the general route management handler and,
                    // only when a route manager exists and the frame did not arrive over the
                    // backbone, also update that route manager. Version 1 frames are used only
                    // when they are route management responses, for their RSSI values; any other
                    // version or frame type is dropped silently.
                    if (((RouteManagementHeader) frame.getHeader()).getProtocolVersion() == 0) {
                        HMIPRouteManagementHandler
                        .handleRouteManagementFrame(accessPoint, frame, vertx);

                        if (routeManager != null
                                && !incomingFrame.isBackbone()) {
                            HMIPRouteManagementHandler
                            .handleRouteManagementFrameInRouteManager(accessPoint, frame, vertx, routeManager);
                        }
                    } else if (((RouteManagementHeader) frame.getHeader()).getProtocolVersion() == 1 && frame.getFrameType() == HomeMaticIPFrameType.HMIP_ROUTE_MANAGEMENT_RESPONSE) {
                        HMIPRouteManagementHandler.handleRouteManagementFrameForRssiValue(accessPoint, (RouteManagementResponseFrame) frame, vertx);
                    }
                    break;
                default:
                    // other frame content types are not processed
                    break;
                }
            }
        } catch (InvalidEnumValueException e) {
            logger.trace("AP " + accessPoint.getID() + ": The incoming frame has enumeration parameter with an invalid value", e);
        } catch (InvalidParameterLengthException e) {
            if (logger.isTraceEnabled()) {
                logger.trace(
                        "AP " + accessPoint.getID() + ": The incoming frame " + ByteArrayUtils.getHexString(data) + " has parameter with an invalid length",
                        e);
            }
        } catch (InvalidApplicationFramePayloadException e) {
            // A frame whose application payload fails validation is still passed to the
            // application handler, using the application header carried by the exception together
            // with the frame's time stamp.
            HMIPApplicationHandler
            .handleApplicationFrameWithInvalidPayload(accessPoint, e.getApplicationHeader(), incomingFrame.getTimeStamp(), vertx);
            logger.trace("AP " + accessPoint.getID() + ": The incoming frame has payload with invalid data value or length", e);
        } catch (Exception ex) {
            // Catches everything else, including failures raised by routing, routeFrame or the
            // dispatch casts, and logs them at warn level so the exception does not propagate out
            // of handle.
            logger.warn("AP " + accessPoint.getID() + ": Error during frame handling", ex);
        }
    }

    /**
     * Check if frame needs to be routed/redirected
     *
     * @param incomingFrameDto
     * @param accessPoint
     * @param frame
     * @param routeManager
     * @return true if the frame was only redirected and must not be handled locally
     * @throws InvalidParameterLengthException
     * @throws InvalidEnumValueException
     * @throws InvalidApplicationFramePayloadException
     */
    private boolean handleRoutingOfFrames(IncomingFrameDTO incomingFrameDto, ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame,
            ShareableRouteManager routeManager)
                    throws InvalidParameterLengthException, InvalidEnumValueException, InvalidApplicationFramePayloadException {
        // Response managers are created lazily, one per access point ID, and stored back into the
        // shared map so later frames for that access point reuse the same instance.
        ShareableRoutingResponseManager routingResponseManager = this.routingResponseManagerMap.get(accessPoint.getID());
        if (routingResponseManager == null) {
            routingResponseManager = new ShareableRoutingResponseManager(accessPoint.getID());
            this.routingResponseManagerMap.put(accessPoint.getID(), routingResponseManager);
        }
        // Stays false unless a unicast branch below acts on the frame; multicast forwards leave it
        // false, so such frames are also processed locally. Routing only happens with a route
        // manager and only for frames whose MAC source and IP source both differ from the access
        // point's address, except OTAU update data, which is considered even when sent by the
        // access point.
        boolean redirectOnly = false;
        // skip frames sent by the access point itself, except OTAU update data
        if (routeManager != null &&
                (!(Arrays.equals(frame.getHeader().getSource(), accessPoint.getAddressBytes())
                        || Arrays.equals(frame.getHeader().getIpSource(), accessPoint.getAddressBytes()))
                        || frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DATA)) {

            // An "all devices" frame whose local hop limit is above 1 is readdressed in both MAC
            // and IP destination. The change is made on the shared frame object, so it affects the
            // multicast checks below, the destinations copied by routeFrame and the local
            // handlers; a frame with hop limit 1 keeps its address.
            if (Arrays.equals(frame.getHeader().getIpDestination(), MacHeader.MULTICAST_ADDRESS_ALL_DEVICES)
                    && frame.getHeader().getLocalHopLimit() > 1) {
                // we change "all devices" address to "all wired devices"
                frame.getHeader().setDestination(MacHeader.MULTICAST_ADDRESS_ALL_WIRED_DEVICES);
                frame.getHeader().setIPDestination(MacHeader.MULTICAST_ADDRESS_ALL_WIRED_DEVICES);
                if (logger.isTraceEnabled()) {
                    logger.trace("AP {}: Change IP destination from 'all devices' to 'all wired devices'; Frametype: {} from {}",
                            accessPoint.getID(), frame.getFrameType(),
                            ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                            ByteArrayUtils.getHexString(frame.getHeader().getSource()));
                }
            }

            // Looks up the device behind the MAC source, the last hop rather than the originator;
            // for an address with no device it is null and the frame is treated like one from an
            // ordinary device.
            IDevice sendingDevice = DeviceAddressingUtil.getDeviceForAddress(accessPoint, frame.getHeader().getSource());

            // Frames heard directly, not over the backbone, from a backbone router are neither
            // recorded nor routed; since redirectOnly stays false they still go to local dispatch.
            if (!incomingFrameDto.isBackbone() && sendingDevice != null && DeviceAddressingUtil
                    .isBackboneRouter(sendingDevice.getDeviceType().getId(), sendingDevice.getDeviceType().getManufacturerCode())) {
                // frames of backbone routers are ignored for the adapter routing table
                logger.debug("AP {}: ignore incoming frame LAN Router {} for adapter routing table", accessPoint.getID(),
                        sendingDevice.getID());
            } else {

                // Only frames received over the adapter feed the direct-reachable entries;
                // backbone frames go straight to the routing decision.
                if (!incomingFrameDto.isBackbone()) {

                    // The MAC source, with the RSSI of this reception, is offered to the route
                    // manager as a directly reachable entry.
                    BackboneRouteEntry routeEntry = new BackboneRouteEntry(frame.getHeader().getSource());
                    routeEntry.setRssi(incomingFrameDto.getRssi());
                    // true if the routing table needs to be updated
                    boolean forceRoutingTableUpdate = routeManager.updateDirectReachableEntry(routeEntry, false);
                    // Collects the hex addresses whose entries were offered, one for a direct
                    // frame and two for a relayed one, to send with the update request.
                    JsonArray addresses = new JsonArray();
                    addresses.add(ByteArrayUtils.getHexString(frame.getHeader().getSource()));

                    // frame was relayed: also record the original sender via the relaying device
                    if (!Arrays.equals(frame.getHeader().getSource(), frame.getHeader().getIpSource())) {
                        BackboneRouteEntry routedRouteEntry = new BackboneRouteEntry(frame.getHeader().getIpSource());
                        routedRouteEntry.setNextHopEntry(routeEntry);
                        // Distance is 8 minus the remaining local hop limit, e.g. a limit of 5
                        // gives distance 3 and a limit of 7 gives 1; the byte cast keeps only the
                        // low eight bits of the result.
                        int distance = 7 - frame.getHeader().getLocalHopLimit() + 1;
                        routedRouteEntry.setDistance((byte) distance);
                        // The |= keeps the update flag set if either of the two entries required
                        // it.
                        forceRoutingTableUpdate |= routeManager.updateDirectReachableEntry(routedRouteEntry, false);
                        addresses.add(ByteArrayUtils.getHexString(frame.getHeader().getIpSource()));
                    }

                    // The address list is sent to "out.hmip.backbone.route.management" only when
                    // some entry required an update; no reply is awaited here.
                    if (forceRoutingTableUpdate) {
                        vertx.eventBus().request("out.hmip.backbone.route.management",
                                new JsonObject()
                                .put("accesspoint.id", accessPoint.getID())
                                .put("list.device.addresses", addresses));
                    }
                }

                // Target is the IP destination, the final receiver, and next hop is the MAC
                // destination; both hex strings are compared with the address constants and the
                // access point's address below.
                String targetAddress = ByteArrayUtils.getHexString(frame.getHeader().getIpDestination());
                String nextHopAddress = ByteArrayUtils.getHexString(frame.getHeader().getDestination());

                // A multicast reported as a duplicate is neither forwarded nor marked
                // redirect-only, so it still reaches local dispatch.
                if (routeManager.isDuplicatedMulticast(frame)) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(
                                "AP {}: Don't Route Frame Frametype: {} from {} ({}) target {} ({}) duplicated multicast",
                                accessPoint.getID(), frame.getFrameType(),
                                ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                ByteArrayUtils.getHexString(frame.getHeader().getSource()), targetAddress, nextHopAddress);
                    }
                } else {

                    // Three mutually exclusive cases follow, all excluding network management
                    // frames: targets starting with E or F (such as ANY_ROUTER and the multicast
                    // constants) take the multicast path; unicast frames whose next hop is this
                    // access point or a router address are forwarded; unicast frames sent straight
                    // to their target are marked redirect-only. Frames targeting the access point
                    // itself get no routing action.
                    if (frame.getHeader().getFrameContentType() != FrameContentType.HM_IP_NETWORK_MANAGEMENT
                            && (targetAddress.startsWith("E")
                                    || targetAddress.startsWith("F"))) {

                        // MC/AC
                        if (routeManager.isMulticastDestinationReachable(frame, incomingFrameDto.isBackbone(), true)) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("AP {}: Route MC/AC Frame Frametype: {} from {} ({}) to target {} ({}) via backbone",
                                        accessPoint.getID(), frame.getFrameType(),
                                        ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                        ByteArrayUtils.getHexString(frame.getHeader().getSource()), targetAddress, nextHopAddress);
                            }

                            // Backbone copies use the wired permanent listener mode only for the
                            // all-wired target; every other multicast goes out as permanent
                            // listener. This backbone check passes true as its third argument, the
                            // adapter check below passes false.
                            ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;
                            if (targetAddress.equals(ALL_WIRED_MULTICAST)) {
                                listenerMode = ListenerMode.PERMANENT_LISTENER_WIRED;
                            }
                            // The post-increment hands the current ID to this transaction and
                            // advances the counter for the next one.
                            routeFrame(accessPoint, incomingFrameDto, frame, TargetInterfaceType.BACKBONE, listenerMode, routingRequestId++);
                        } else {
                            // don't log anything for frames that attempt to travel just one hop (local hop limit = 1)
                            if (logger.isTraceEnabled() && frame.getHeader().getLocalHopLimit() != 1) {
                                logger.trace("AP {}: Don't Route Frame to backbone Frametype: {} from {} ({}) target {} ({}) destination unreachable",
                                        accessPoint.getID(), frame.getFrameType(),
                                        ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                        ByteArrayUtils.getHexString(frame.getHeader().getSource()), targetAddress, nextHopAddress);
                            }
                        }


                        // we do not forward HMIP_APP_OTAU_UPDATE_DATA to the local adapter
                        if (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DATA) {
                            // The adapter copy is decided independently of the backbone copy
                            // above, so a multicast may be forwarded to both interfaces, one, or
                            // neither.
                            if (routeManager.isMulticastDestinationReachable(frame, incomingFrameDto.isBackbone(), false)) {

                                boolean multicastWired = targetAddress.equals(ALL_WIRED_MULTICAST);
                                boolean multicastRadio = targetAddress.equals(ALL_BURST_LISTENING_MULTICAST)
                                        || targetAddress.equals(ALL_TRIPLE_BURST_LISTENING_MULTICAST);

                                // With && binding tighter than ||, the frame goes to the adapter
                                // when the target is neither the wired nor a burst multicast, or
                                // is a burst multicast and the adapter is radio, or is the
                                // all-wired multicast and the adapter is wired. For example F00082
                                // is forwarded only when isLocalAdapterRadio is true.
                                if (!multicastRadio && !multicastWired
                                        || multicastRadio && routeManager.isLocalAdapterRadio()
                                        || multicastWired && routeManager.isLocalAdapterWired()) {

                                    if (logger.isTraceEnabled()) {
                                        logger.trace("AP {}: Route MC/AC Frame Frametype: {} from {} ({}) to target {} ({}) via local adapter",
                                                accessPoint.getID(), frame.getFrameType(),
                                                ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                                ByteArrayUtils.getHexString(frame.getHeader().getSource()), targetAddress,
                                                nextHopAddress);
                                    }

                                    // A non-radio adapter always gets the wired permanent listener
                                    // mode; on a radio adapter the mode follows the target, e.g.
                                    // F00083 gives TRIPLE_BURST_LISTENER while E00002 keeps
                                    // PERMANENT_LISTENER.
                                    ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;
                                    if (!routeManager.isLocalAdapterRadio()) {
                                        listenerMode = ListenerMode.PERMANENT_LISTENER_WIRED;
                                    } else if (targetAddress.equals(ALL_WIRED_MULTICAST)) {
                                        listenerMode = ListenerMode.PERMANENT_LISTENER_WIRED;
                                    } else if (targetAddress.equals(ALL_BURST_LISTENING_MULTICAST)) {
                                        listenerMode = ListenerMode.SINGLE_BURST_LISTENER;
                                    } else if (targetAddress.equals(ALL_TRIPLE_BURST_LISTENING_MULTICAST)) {
                                        listenerMode = ListenerMode.TRIPLE_BURST_LISTENER;
                                    }
                                    routeFrame(accessPoint, incomingFrameDto, frame, TargetInterfaceType.ADAPTER, listenerMode, routingRequestId++);
                                }
                            } else {
                                // don't log anything for frames that attempt to travel just one hop (local hop limit = 1)
                                if (logger.isTraceEnabled() && frame.getHeader().getLocalHopLimit() != 1) {
                                    logger.trace("AP {}: Don't Route Frame to RF Frametype: {} from {} ({}) target {} ({}) destination unreachable",
                                            accessPoint.getID(), frame.getFrameType(),
                                            ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                            ByteArrayUtils.getHexString(frame.getHeader().getSource()), targetAddress,
                                            nextHopAddress);
                                }
                            }
                        }
                    } else if (frame.getHeader().getFrameContentType() != FrameContentType.HM_IP_NETWORK_MANAGEMENT
                            && !targetAddress.equals(accessPoint.getAddress())
                            && (nextHopAddress.equals(accessPoint.getAddress())
                                    || nextHopAddress.equals(ALL_ROUTERS)
                                    || nextHopAddress.equals(ANY_ROUTER))) {

                        // A unicast whose next hop is the all-routers address first passes its IP
                        // destination to updateRoutingTableDestinationUnreach, with false as last
                        // argument, before the routing decision below.
                        if (nextHopAddress.equals(ALL_ROUTERS)) {
                            routeManager.updateRoutingTableDestinationUnreach(frame.getHeader().getIpDestination(), vertx,
                                    accessPoint.getID(), false);
                        }

                        // Set before the decision, so a unicast in this branch is never handled
                        // locally, whether it is forwarded, flooded or answered with destination
                        // unreachable.
                        redirectOnly = true;

                        // UC
                        if (routeManager.isRouteKnown(frame) && routeManager.isDestinationReachable(frame)) {

                            // Four outcomes follow: a known and reachable route is forwarded on
                            // any interface with response tracking; a known but unreachable route
                            // calls sendDestinationUnreachable with the frame's IP source and
                            // destination; an unknown route is flooded if the route manager allows
                            // it; otherwise sendDestinationUnreachable is called as well.
                            if (logger.isTraceEnabled()) {
                                logger.trace("AP {}: Route Frame Frametype: {} from {} ({}) target {} ({}) ",
                                        accessPoint.getID(), frame.getFrameType(),
                                        ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                        ByteArrayUtils.getHexString(frame.getHeader().getSource()), targetAddress, nextHopAddress);
                            }

                            // A target device known to the access point contributes its own
                            // listener mode; an address with no device keeps PERMANENT_LISTENER.
                            ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;
                            IDevice device = accessPoint.getDevice(targetAddress);
                            if (device != null) {
                                listenerMode = device.getListenerMode();
                            }

                            // The local variable shadows the field, so the same ID goes to both
                            // the response entry and the transaction while the field still
                            // advances by one.
                            int routingRequestId = this.routingRequestId++;
                            RoutingResponseEntry routingResponseEntry = new RoutingResponseEntry(routingRequestId,
                                    frame.getHeader().getIpSource(), frame.getHeader().getIpDestination());
                            // Waiting starts before the transaction is queued, so the response
                            // entry already exists when the routed frame is sent.
                            routingResponseManager.startWaitForResponse(routingResponseEntry);
                            routeFrame(accessPoint, incomingFrameDto, frame, TargetInterfaceType.ANY, listenerMode, routingRequestId);

                        } else if (routeManager.isRouteKnown(frame) && !routeManager.isDestinationReachable(frame)) {

                            if (logger.isTraceEnabled()) {
                                logger.trace(
                                        "AP {}: Don't Route Frame Frametype: {} from {} ({}) target {} ({}) destination unreachable (hop limit)",
                                        accessPoint.getID(), frame.getFrameType(),
                                        ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                        ByteArrayUtils.getHexString(frame.getHeader().getSource()), targetAddress, nextHopAddress);
                            }
                            // The hop limit for the unreachable message comes from
                            // getLocalHopLimit, which depends on the interface the frame arrived
                            // on.
                            CompressedICMPHandler.sendDestinationUnreachable(accessPoint, frame.getHeader().getIpSource(),
                                    frame.getHeader().getIpDestination(), vertx, getLocalHopLimit(frame, incomingFrameDto));

                        } else if (routeManager.isFloodingAllowed(frame)) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("AP {}: Route Frame Frametype: {} from {} ({}) target {} ({}) with flooding",
                                        accessPoint.getID(), frame.getFrameType(),
                                        ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                        ByteArrayUtils.getHexString(frame.getHeader().getSource()), targetAddress, nextHopAddress);
                            }
                            ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;
                            IDevice device = accessPoint.getDevice(targetAddress);
                            if (device != null) {
                                listenerMode = device.getListenerMode();
                            }

                            // For flooding, the MAC destination is set to the IP destination;
                            // routeFrame copies both destinations from this frame, so the flooded
                            // copy is addressed straight to the target.
                            frame.getHeader().setDestination(frame.getHeader().getIpDestination());
                            routeFrame(accessPoint, incomingFrameDto, frame, TargetInterfaceType.ANY, listenerMode, routingRequestId++);
                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace(
                                        "AP {}: Don't Route Frame Frametype: {} from {} ({}) target {} ({}) destination unreachable (flooding limit)",
                                        accessPoint.getID(), frame.getFrameType(),
                                        ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                        ByteArrayUtils.getHexString(frame.getHeader().getSource()), targetAddress, nextHopAddress);
                            }
                            CompressedICMPHandler.sendDestinationUnreachable(accessPoint, frame.getHeader().getIpSource(),
                                    frame.getHeader().getIpDestination(), vertx, getLocalHopLimit(frame, incomingFrameDto));
                        }

                    } else if (frame.getHeader().getFrameContentType() != FrameContentType.HM_IP_NETWORK_MANAGEMENT
                            && !targetAddress.equals(accessPoint.getAddress())
                            && targetAddress.equals(nextHopAddress)) {
                        // The target is also the next hop, so the two devices communicate
                        // directly; marking it redirect-only keeps the access point from both
                        // forwarding and processing it.
                        redirectOnly = true;
                        if (logger.isTraceEnabled()) {
                            logger.trace(
                                    "AP {}: Don't route Frame Frametype: {} from {} ({}) target {} ({}) because it's a direct communication",
                                    accessPoint.getID(), frame.getFrameType(),
                                    ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                    ByteArrayUtils.getHexString(frame.getHeader().getSource()), targetAddress, nextHopAddress);
                        }
                    }
                }
            }
        }
        // False for every frame not handled by a unicast branch: no route manager, the access
        // point's own frames, backbone-router frames, duplicates, multicasts and frames addressed
        // to the access point.
        return redirectOnly;
    }

    /**
     * Calculate the local hop limit
     *
     * @param frame
     * @param incomingFrameDto
     * @return the local hop limit for the answer frame
     */
    private byte getLocalHopLimit(IHomeMaticIPFrame frame, IncomingFrameDTO incomingFrameDto) {
        // Backbone frames always get 6; otherwise the first IP destination byte decides, e.g. 0xF0
        // (240) gives 6 and 0x30 (48) gives 4. The mask turns the signed byte into 0 to 255 so
        // bytes from 0x80 up compare as large values, not negative ones.
        if (incomingFrameDto.isBackbone()) {
            return 6;
        } else if ((frame.getHeader().getIpDestination()[0] & 0xFF) > 176) {
            // destination addresses above 0xB0 get the longer hop limit
            return 6;
        }
        return 4;
    }

    /**
     * Send the frame via requested interface to the addressed device
     *
     * @param accessPoint       Access point that receives the frame
     * @param incomingFrameDto  The incoming frame as DTO
     * @param frame             The received Frame that needs to be routed
     * @param targetInterface   The target interface via the frame will be send to the addressed device
     * @param listenerMode      Listener mode of the addressed device
     * @param routingRequestId  Id of the routing request
     * @throws InvalidEnumValueException
     * @throws InvalidParameterLengthException
     * @throws InvalidApplicationFramePayloadException
     */
    private void routeFrame(ShareableHMIPAccessPoint accessPoint, IncomingFrameDTO incomingFrameDto, IHomeMaticIPFrame frame,
            TargetInterfaceType targetInterface, ListenerMode listenerMode, int routingRequestId)
                    throws InvalidEnumValueException, InvalidParameterLengthException, InvalidApplicationFramePayloadException {
        // The routed copy is reparsed from the received bytes, so of the header changes made to
        // frame only the two destinations copied below carry over; a parse failure here ends
        // handling of the incoming frame in the catch blocks of handleIncomingFrame.
        IHomeMaticIPFrame routedFrame = HomeMaticIPFrameFactory.parseFrameData(incomingFrameDto.getFrameData());
        routedFrame.getHeader().setDestination(frame.getHeader().getDestination());
        routedFrame.getHeader().setIPDestination(frame.getHeader().getIpDestination());
        routedFrame.getHeader().setCyclicMessageControl(false);
        // Backbone frames count as coming from BACKBONE and all others from ADAPTER, independent
        // of the chosen target interface.
        TargetInterfaceType sourceInterface = incomingFrameDto.isBackbone() ? TargetInterfaceType.BACKBONE : TargetInterfaceType.ADAPTER;

        // The request ID matches a response entry only for known unicast routes, which register
        // one in handleRoutingOfFrames; multicast and flooded frames use IDs with no entry.
        HmipTransaction routedFrameTransaction = TransactionTaskFactory.createRoutedFrameTransaction(accessPoint, routedFrame, listenerMode,
                true, targetInterface, routingRequestId, sourceInterface);

        TransactionManagement.queueTransaction(vertx, routedFrameTransaction);
    }

    @Override
    public void start() throws Exception {
        // Registers this instance for "rf.in.hmip", binds the three shared maps by their fixed
        // names and reads the notification flags. Boolean.parseBoolean yields true only for "true"
        // in any letter case, so any other configured value turns a flag off.
        super.start();
        // get the messages that need to be handled by this processor instance
        vertx.eventBus()
        .consumer("rf.in.hmip", this);

        this.accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        this.routeManagerMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.route.management");
        this.routingResponseManagerMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.routint.response.management");

        this.notifyUnchangedStatus = Boolean
                .parseBoolean(ServiceProperties.get("Notify.Unchanged.Status", "true"));
        this.notifyChannelStatusAtomic = Boolean
                .parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true"));
        this.notifyChannelStatusTransaction = Boolean
                .parseBoolean(ServiceProperties.get("Notify.Channel.Status.Transaction", "false"));

        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
    }

}
