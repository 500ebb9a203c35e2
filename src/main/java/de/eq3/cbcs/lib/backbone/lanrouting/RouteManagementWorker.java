/*
 * Advertises routing information for each access point both on the backbone and over RF, as a
 * Vert.x verticle that starts once the connector is open. Two event-bus consumers take requests. A
 * backbone request packs the access point's route entries into frames and hands them to the
 * backbone sender, and it can also queue addresses for a later RF announcement. An RF request
 * either answers one address at once or adds addresses to a per-access-point pending set that a
 * randomized timer later sends to all routers. Periodic timers re-trigger the backbone
 * advertisement, tick every route manager and send ICMP advertisements. Route managers live in a
 * shared map keyed by access point ID, and each method creates one if it is missing.
 */
package de.eq3.cbcs.lib.backbone.lanrouting;

import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneFrameContentType;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneHeader;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponse;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.impl.ConcurrentHashSet;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Route Management Worker handles advertisement of routing information in the backbone and in the rf network
 **/
@WaitForCondition(value = "connector.open")
public class RouteManagementWorker extends AbstractVerticle {
    /**
     * Period of the self-sent backbone advertisement request, 30 000 ms.
     */
    private static final long ROUTING_TABLE_INTERVAL = 30 * 1000L;
    /**
     * Period of the route manager tick, 1 000 ms.
     */
    private static final long ROUTE_MANAGER_AGE_INTERVAL = 1 * 1000L;
    /**
     * Three-byte multicast destination used for every ICMP advertisement.
     */
    private static final byte[] ALL_DEVICES = new byte[] { (byte) 0xf0, 0x00, 0x01 };
    /**
     * Three-byte multicast destination used by default for backbone routing tables and always for
     * the routing table request.
     */
    private static final byte[] ALL_ROUTER = new byte[] { (byte) 0xf0, 0x00, 0x02 };
    /**
     * ICMP advertisements are scheduled every 15 minutes, and each access point's send is delayed
     * by a random 0 to under 2 minutes.
     */
    private static final long ICMP_INTERVAL = 15 * 60 * 1000L;
    private static final long ICMP_INTERVAL_RANDOM = 2 * 60 * 1000L;
    /**
     * RF announcements wait at least 50 s plus a random share of 20 s, so a random value of 123456
     * gives 50000 + 123456 % 20000 = 53456 ms.
     */
    private static final long MIN_RF_ROUTEMANAGEMENT_DELAY = 50 * 1000;
    private static final long RF_ROUTEMANAGEMENT_DELAY_RANDOM = 20 * 1000;
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RouteManagementWorker.class);
    private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
    private LocalMap<String, ShareableRouteManager> routeManagerMap;
    private SecureRandom random = new SecureRandom();
    /**
     * Maps an access point ID to the device address strings waiting for the next RF announcement.
     * Both consumers add to it, and createAndSendRoutingTableToRf swaps in an empty set when it
     * sends, so duplicate addresses collapse into one entry.
     */
    private ConcurrentHashMap<String, Set<String>> accessPointNextRfRoutingInformationMap = new ConcurrentHashMap<>();

    /**
     * @see io.vertx.core.AbstractVerticle#start()
     */
    @Override
    public void start() throws Exception {
        super.start();
        // Both maps are Vert.x shared local maps, so other verticles in the same instance see the
        // same access points and route managers.
        this.accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        this.routeManagerMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.route.management");
        // Backbone requests carry accesspoint.id, an optional deviant.address and an optional
        // list.device.addresses.
        vertx.eventBus().consumer("out.hmip.backbone.route.management", (Message<JsonObject> message) -> {
            JsonObject event = message.body();
            String accessPointId = event.getString("accesspoint.id");
            byte[] destination = null;
            Set<String> filterAddresses = null;
            // A deviant address replaces the ALL_ROUTER multicast as the frame destination.
            if (event.containsKey("deviant.address")) {
                destination = ByteArrayUtils.getBytes(event.getString("deviant.address"));
            }
            // An address list does two things: it filters the backbone table, and it also
            // schedules the same addresses for an RF announcement.
            if (event.containsKey("list.device.addresses")) {
                JsonArray filterArray = event.getJsonArray("list.device.addresses");
                filterAddresses = new HashSet<>();
                for (int i = 0; i < filterArray.size(); i++) {
                    filterAddresses.add(filterArray.getString(i));
                }
                // If there is no pending set for this access point yet, one is created; otherwise
                // the new addresses join what is already waiting.
                Set<String> previousEntries = accessPointNextRfRoutingInformationMap.get(accessPointId);
                if (previousEntries == null) {
                    previousEntries = new ConcurrentHashSet<>();
                    this.accessPointNextRfRoutingInformationMap.put(accessPointId, previousEntries);
                }
                previousEntries.addAll(filterAddresses);
                long delay = MIN_RF_ROUTEMANAGEMENT_DELAY + (Math.abs(random.nextLong()) % RF_ROUTEMANAGEMENT_DELAY_RANDOM);

                // Each message starts its own timer. After the first timer fires, the pending set
                // has been replaced by an empty one, so later timers that find it empty send
                // nothing.
                vertx.setTimer(delay, (event1) -> {
                    createAndSendRoutingTableToRf(accessPointId);
                });
            }
            // Runs for every backbone request. Without a list the filter stays null, and without a
            // deviant address the frames go to all routers.
            createAndSendRoutingTableToBackbone(accessPointId, destination, filterAddresses);
        });
        vertx.eventBus().consumer("out.hmip.rf.route.management", (Message<JsonObject> message) -> {
            JsonObject event = message.body();
            String accessPointId = event.getString("accesspoint.id");
            JsonArray filterArray = event.getJsonArray("list.device.addresses");
            Set<String> filterAddresses = new HashSet<>();
            for (int i = 0; i < filterArray.size(); i++) {
                filterAddresses.add(filterArray.getString(i));
            }

            // With a deviant address the route responses go straight to that address and skip the
            // pending set. Without one, the addresses wait for the delayed multicast to all
            // routers.
            if (event.containsKey("deviant.address")) {
                byte[] destination = ByteArrayUtils.getBytes(event.getString("deviant.address"));
                ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(accessPointId);
                // Nothing is sent when the address list is empty or the access point is not in the
                // shared map.
                if (filterAddresses != null && filterAddresses.size() > 0 && accessPoint != null) {
                    ShareableRouteManager routeManager = this.routeManagerMap.get(accessPoint.getID());
                    if (routeManager == null) {
                        routeManager = new ShareableRouteManager(ByteArrayUtils.getBytes(accessPoint.getAddress()), accessPoint);
                        routeManagerMap.put(accessPoint.getID(), routeManager);
                    }
                    sendRoutingEntriesToRf(accessPointId, filterAddresses, accessPoint, routeManager, destination);
                }
            } else {
                // Same accumulate-and-delay logic as the backbone consumer, so addresses from both
                // kinds of request are announced together.
                Set<String> previousEntries = accessPointNextRfRoutingInformationMap.get(accessPointId);
                if (previousEntries == null) {
                    previousEntries = new ConcurrentHashSet<>();
                    this.accessPointNextRfRoutingInformationMap.put(accessPointId, previousEntries);
                }
                previousEntries.addAll(filterAddresses);
                long delay = MIN_RF_ROUTEMANAGEMENT_DELAY + (Math.abs(random.nextLong()) % RF_ROUTEMANAGEMENT_DELAY_RANDOM);

                vertx.setTimer(delay, (event1) -> {
                    createAndSendRoutingTableToRf(accessPointId);
                });
            }
        });
        // emit every 30 seconds a request to present your local nets to all nodes
        vertx.setPeriodic(ROUTING_TABLE_INTERVAL, (event) -> {
            for (String accessPointId : this.accessPointMap.keySet()) {
                // The request carries only the access point ID, so the consumer sends the full
                // table to ALL_ROUTER and schedules no RF announcement.
                vertx.eventBus().request("out.hmip.backbone.route.management", new JsonObject().put("accesspoint.id", accessPointId));
            }
        });
        vertx.setPeriodic(ROUTE_MANAGER_AGE_INTERVAL, event -> {
            // Only route managers that some method has already created receive the one-second
            // tick.
            for (String accessPointId : this.routeManagerMap.keySet()) {
                ShareableRouteManager routeManager = this.routeManagerMap.get(accessPointId);
                routeManager.handleTimerTick();
            }
        });
        // send periodic ICMP advertisements
        vertx.setPeriodic(ICMP_INTERVAL, (event) -> {
            for (String accessPointId : this.accessPointMap.keySet()) {
                // Gives each access point its own random delay so they do not all send at once;
                // for example, 250000 % 120000 = 10000 ms.
                long delay = Math.abs(random.nextLong()) % ICMP_INTERVAL_RANDOM;
                vertx.setTimer(delay, (randomEvent) -> {
                    // The access point is looked up again when the timer fires, not when it was
                    // scheduled.
                    sendICMPAdvertisements(this.accessPointMap.get(accessPointId));
                });
            }
        });

        // Five seconds after start, every access point gets one ICMP round and one routing table
        // request. A length exception for one access point is logged, and the loop goes on with
        // the rest.
        vertx.setTimer(5 * 1000L, event -> {
            for (String accessPointId : this.accessPointMap.keySet()) {
                try {
                    sendICMPAdvertisements(this.accessPointMap.get(accessPointId));
                    createAndSendRoutingTableRequestToBackbone(accessPointId);
                } catch (InvalidParameterLengthException e) {
                    logger.error("AP " + accessPointId + ": could not initialize routing table", e);
                }
            }
        });
        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
    }

    /**
     * Looks up or creates the route manager, asks it for the backbone entries (filtered when a
     * list is given) and sends nothing when there are no entries. Otherwise the entries are packed
     * into 200-byte payloads that each begin with command byte 0x09, so a long table goes out as
     * several frames sharing one header.
     */
    private void createAndSendRoutingTableToBackbone(String accessPointId, byte[] destination, Set<String> filterAddresses) {
        try {
            ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(accessPointId);
            if (accessPoint != null) {
                ShareableRouteManager routeManager = this.routeManagerMap.get(accessPoint.getID());
                if (routeManager == null) {
                    routeManager = new ShareableRouteManager(ByteArrayUtils.getBytes(accessPoint.getAddress()), accessPoint);
                    routeManagerMap.put(accessPoint.getID(), routeManager);
                }
                List<BackboneRouteEntry> ownBackboneRouteEntries = routeManager.getRoutingTableForBackbone(accessPoint, filterAddresses);
                if (ownBackboneRouteEntries.size() > 0) {
                    BackboneHeader backboneHeader = new BackboneHeader();
                    backboneHeader.setFrameContentType(BackboneFrameContentType.HM_IP_BACKBONE_ROUTE_MANAGEMENT);
                    // A local hop limit of 1 keeps the frame to the directly reachable backbone
                    // neighbours.
                    backboneHeader.setLocalHopLimit((byte) 1);
                    if (destination != null) {
                        backboneHeader.setDestination(destination);
                    } else {
                        backboneHeader.setDestination(ALL_ROUTER);
                    }
                    backboneHeader.setSource(DeviceAddressingUtil.getAccessPointBackboneAddress(accessPoint));
                    byte VERSION_COMMAND = 0x09;
                    ByteBuffer buffer = ByteBuffer.allocate(200);
                    buffer.put(VERSION_COMMAND);
                    boolean atLeastOneSend = false;
                    StringBuilder sb = null;
                    // The trace text is built only when trace logging is on, and sb stays null
                    // otherwise.
                    if (logger.isTraceEnabled()) {
                        sb = new StringBuilder();
                        sb.append("AP ");
                        sb.append(accessPointId);
                        sb.append(": send routing table to: ");
                        sb.append(ByteArrayUtils.getHexString(backboneHeader.getDestination()));
                        sb.append(" crRFD ");
                        sb.append(ByteArrayUtils.getHexString(accessPoint.getAddressBytes()));
                        sb.append(" Routing entries: ");
                    }
                    for (BackboneRouteEntry entry : ownBackboneRouteEntries) {
                        // Before each entry, the buffer is flushed if fewer than 30 bytes remain,
                        // or fewer than 60 for a next-hop entry. With 45 bytes left, a plain entry
                        // is still added, but a next-hop entry first forces a send.
                        if (buffer.remaining() < 30 || (entry.isNextHop() && buffer.remaining() < (30 + 30))) {
                            atLeastOneSend = true;
                            byte[] payload = ByteArrayUtils.getUsedData(buffer);
                            sendBackboneFrameToBackbone(accessPoint, payload, backboneHeader);
                            // clear() resets the position to zero, and the command byte is written
                            // again so every frame begins with it.
                            buffer.clear();
                            buffer.put(VERSION_COMMAND);
                        }
                        if (sb != null) {
                            sb.append(ByteArrayUtils.getHexString(entry.getIpDestinationPrefix().getAddress()));
                            sb.append(", ");
                        }
                        entry.addToBuffer(buffer);
                    }
                    if (logger.isTraceEnabled()) {
                        logger.trace(sb.toString());
                    }
                    // Sends the remaining entries, or the single frame when no earlier flush
                    // happened.
                    if (buffer.position() > 1 || !atLeastOneSend) {
                        byte[] payload = ByteArrayUtils.getUsedData(buffer);
                        sendBackboneFrameToBackbone(accessPoint, payload, backboneHeader);
                    }
                }
            }
        } catch (InvalidParameterLengthException | InvalidEnumValueException e) {
            logger.error("AP " + accessPointId + ": could not send routing table Parsing Exception", e);
        } catch (Exception e) {
            logger.error("AP " + accessPointId + ": could not send routing table other Exception", e);
        }
    }

    /**
     * Sends a short routing table request to all routers. Length exceptions go to the caller,
     * which logs them.
     */
    private void createAndSendRoutingTableRequestToBackbone(String accessPointId) throws InvalidParameterLengthException {
        ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(accessPointId);
        if (accessPoint != null) {
            ShareableRouteManager routeManager = this.routeManagerMap.get(accessPoint.getID());
            // The route manager is created here even though the request does not use it, so the
            // one-second tick covers this access point from now on.
            if (routeManager == null) {
                routeManager = new ShareableRouteManager(ByteArrayUtils.getBytes(accessPoint.getAddress()), accessPoint);
                routeManagerMap.put(accessPoint.getID(), routeManager);
            }
            BackboneHeader backboneHeader = new BackboneHeader();
            backboneHeader.setFrameContentType(BackboneFrameContentType.HM_IP_BACKBONE_ROUTE_MANAGEMENT);
            backboneHeader.setLocalHopLimit((byte) 1);
            backboneHeader.setDestination(ALL_ROUTER);
            backboneHeader.setSource(DeviceAddressingUtil.getAccessPointBackboneAddress(accessPoint));
            // The payload is six bytes, command byte 0x08 followed by 00 00 00 00 07, and
            // getUsedData trims the 200-byte buffer down to them.
            byte VERSION_COMMAND = 0x08;
            ByteBuffer buffer = ByteBuffer.allocate(200);
            buffer.put(VERSION_COMMAND);
            buffer.put((byte) 0x00);
            buffer.put((byte) 0x00);
            buffer.put((byte) 0x00);
            buffer.put((byte) 0x00);
            buffer.put((byte) 0x07);
            byte[] payload = ByteArrayUtils.getUsedData(buffer);
            sendBackboneFrameToBackbone(accessPoint, payload, backboneHeader);
        }
    }

    /**
     * Sends the pending RF addresses of one access point to the RF all-routers multicast address.
     * It does nothing if the set is missing or empty, or if the access point is gone.
     */
    private void createAndSendRoutingTableToRf(String accessPointId) {
        Set<String> routingEntries = accessPointNextRfRoutingInformationMap.get(accessPointId);
        ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(accessPointId);
        if (routingEntries != null && routingEntries.size() > 0 && accessPoint != null) {
            ShareableRouteManager routeManager = this.routeManagerMap.get(accessPoint.getID());
            if (routeManager == null) {
                routeManager = new ShareableRouteManager(ByteArrayUtils.getBytes(accessPoint.getAddress()), accessPoint);
                routeManagerMap.put(accessPoint.getID(), routeManager);
            }
            // The pending set is replaced before sending. The old set is still held in
            // routingEntries, and addresses that arrive during the send wait for the next round.
            this.accessPointNextRfRoutingInformationMap.put(accessPointId, new ConcurrentHashSet<>());

            sendRoutingEntriesToRf(accessPointId, routingEntries, accessPoint, routeManager, MacHeader.MULTICAST_ADDRESS_ALL_ROUTERS);
        }
    }

    /**
     * Turns each address into a route response from the route manager and sends them to
     * destination as queued transactions, at most five per transaction. For 12 addresses that all
     * give a response, three transactions hold 5, 5 and 2 responses.
     */
    private void sendRoutingEntriesToRf(String accessPointId, Set<String> routingEntries, ShareableHMIPAccessPoint accessPoint, ShareableRouteManager routeManager, byte[] destination) {
        StringBuilder sb = null;
        if (logger.isTraceEnabled()) {
            sb = new StringBuilder();
            sb.append("AP ");
            sb.append(accessPointId);
            sb.append(": send routing entries via RF to ");
            sb.append(ByteArrayUtils.getHexString(destination));
            sb.append(": ");
        }
        List<RouteResponse> routeResponses = new ArrayList<>();
        for (String entry : routingEntries) {
            try {
                byte[] entryDestination = ByteArrayUtils.getBytes(entry);
                // The access point's own RF and backbone addresses are never announced, and
                // addresses whose route response is null are skipped too.
                if (!entry.equals(accessPoint.getAddress()) && !entry.equals(accessPoint.getBackboneAddress())) {
                    RouteResponse routeResponse = routeManager.getRouteResponse(accessPoint, entryDestination);
                    if (routeResponse != null) {
                        if (sb != null) {
                            sb.append(entry);
                            sb.append(", ");
                        }
                        routeResponses.add(routeResponse);
                        if (routeResponses.size() == 5) {

                            TransactionManagement.queueTransaction(
                                    vertx,
                                    TransactionTaskFactory.createRouteResponseTransaction(accessPoint, routeResponses, "event", destination)
                            );
                            // A new list is started instead of clearing the old one, so the list
                            // already handed to the queued transaction is not changed afterwards.
                            routeResponses = new ArrayList<>();
                        }
                    }
                }
            } catch (InvalidParameterLengthException e) {
                logger.debug("AP {}: could not parse or send routing entry for address {}", accessPointId, entry);
            }
        }
        // Sends the leftover responses that did not fill a batch of five.
        if (routeResponses.size() > 0) {
            try {
                TransactionManagement.queueTransaction(
                        vertx,
                        TransactionTaskFactory.createRouteResponseTransaction(accessPoint, routeResponses, "event", destination)
                );
            } catch (InvalidParameterLengthException e) {
                logger.debug("AP {}: could not send routing entries", accessPointId);
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace(sb.toString());
        }
    }

    /**
     * Hands the payload and the serialized header to the backbone sender over the event bus. The
     * header is serialized on each call, so callers can reuse one header for several frames.
     */
    private void sendBackboneFrameToBackbone(ShareableHMIPAccessPoint accessPoint, byte[] payload, BackboneHeader backboneHeader) throws InvalidParameterLengthException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("accesspoint.id", accessPoint.getID());
        jsonObject.put("frame.data", payload);
        jsonObject.put("frame.data.raw", ByteArrayUtils.getUsedData(backboneHeader.getRawHeaderData()));
        vertx.eventBus().request("rf.out.hmip.backbone.precompiled", jsonObject);
    }

    /**
     * Queues four ICMP transactions to ALL_DEVICES: neighbor advertisements to the adapter with
     * operation mode 0xc0 and to the backbone with 0xcc, and router advertisements to both
     * interfaces without an operation mode.
     */
    private void sendICMPAdvertisements(ShareableHMIPAccessPoint accessPoint) {
        byte operationModeRf = (byte) 0xc0;
        HmipTransaction neighborAdapterTransaction = TransactionTaskFactory.createIcmpTransaction(accessPoint, ALL_DEVICES, ICMPType.NEIGHBOR_ADVERTISEMENT, true, "ICMP_NEIGHBOR_ADVERTISEMENT", operationModeRf, (byte) 1, TargetInterfaceType.ADAPTER);
        TransactionManagement.queueTransaction(vertx, neighborAdapterTransaction);
        byte operationModeBb = (byte) 0xcc;
        HmipTransaction neighborBackboneTransaction = TransactionTaskFactory.createIcmpTransaction(accessPoint, ALL_DEVICES, ICMPType.NEIGHBOR_ADVERTISEMENT, true, "ICMP_NEIGHBOR_ADVERTISEMENT", operationModeBb, (byte) 1, TargetInterfaceType.BACKBONE);
        TransactionManagement.queueTransaction(vertx, neighborBackboneTransaction);
        HmipTransaction routerAdapterTransaction = TransactionTaskFactory.createIcmpTransaction(accessPoint, ALL_DEVICES, ICMPType.ROUTER_ADVERTISEMENT, true, "ICMP_NEIGHBOR_ADVERTISEMENT", null, (byte) 1, TargetInterfaceType.ADAPTER);
        TransactionManagement.queueTransaction(vertx, routerAdapterTransaction);
        HmipTransaction routerBackboneTransaction = TransactionTaskFactory.createIcmpTransaction(accessPoint, ALL_DEVICES, ICMPType.ROUTER_ADVERTISEMENT, true, "ICMP_NEIGHBOR_ADVERTISEMENT", null, (byte) 1, TargetInterfaceType.BACKBONE);
        TransactionManagement.queueTransaction(vertx, routerBackboneTransaction);
    }
}
