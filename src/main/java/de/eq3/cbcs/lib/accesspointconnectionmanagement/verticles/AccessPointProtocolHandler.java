package de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDAccessPointCheckConnectionEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDAccessPointConnectedEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDDeviceCheckIncludedEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.internal.AccessPointConnectionCommAdapter;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.internal.CheckConnectionTimeoutHandler;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.identifier.TopicIdentifierUtil;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.IncomingAccessPointFrameEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.OutgoingAccessPointFrameRequest;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The protocol spoken over the websocket connection of an access point: each binary message is one HomeMatic IP
 * frame as the radio module receives or sends it; an empty message is a connection check, sent by the server and
 * answered by the access point with an empty message.
 *
 * <p> Incoming frames of all supported protocol versions (queues of {@link TopicIdentifierUtil}) go to "rf.in.hmip"
 * for the primary access point of the compound, as the frames of the local radio module do; an empty message only
 * refreshes the connection's last incoming time.
 *
 * <p> On "/rfd/access.point/connected/event" the primary access point of the compound joins the server as the local
 * radio module does: it is put (new: and persisted) into "devicemanagement.hmip.accesspoints", connected, with an
 * {@link AccessPointConnectionCommAdapter} in "localserver.hmip.trx.comm.adapter" that writes the frames of the writer
 * worker to the connection, and ACCESS_POINT_CONNECTED is published. An access point without a radio address gets a
 * random one, as a local radio module without a configured address does.
 *
 * <p> A remote access point extends the local system: it joins with the local radio module's access point as its master,
 * so that "the first master access point" (install mode, service mode, listBidcosInterfaces' default interface, ...)
 * stays the local module (the websocket opens once the local module is set up).
 *
 * <p> On "/rfd/access.point/checkconnection/event" the access point is sent a connection check; a connection that
 * does not answer within {@link CheckConnectionTimeoutHandler#CHECK_CONNECTION_TIMEOUT} is closed.
 *
 * <p> "/rfd/device/checkincluded/event" (the watchdog's question before it checks an idle connection of protocol
 * version 4) is answered with success for an access point or device known to this server, else with a failure.
 */
@WaitForCondition("backend.ready")
public class AccessPointProtocolHandler extends AbstractVerticle {

    private static final String[] PROTOCOL_VERSIONS = { "1", "2", "3", "4" };

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointProtocolHandler.class);

    @Override
    public void start() throws Exception {
        super.start();
        for (String protocolVersion : PROTOCOL_VERSIONS) {
            vertx.eventBus().consumer(TopicIdentifierUtil.getVersionedAccessPointIncomingQueue(protocolVersion), incomingFrameHandler);
        }
        vertx.eventBus().consumer("/rfd/access.point/connected/event", connectedHandler);
        vertx.eventBus().consumer("/rfd/access.point/checkconnection/event", checkConnectionHandler);
        vertx.eventBus().consumer("/rfd/device/checkincluded/event", checkIncludedHandler);
        logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
    }

    private Handler<Message<JsonObject>> incomingFrameHandler = message -> {
        IncomingAccessPointFrameEvent event = message.body().mapTo(IncomingAccessPointFrameEvent.class);
        if (event.frameData == null || event.frameData.length == 0) {
            logger.trace("AP {}: connection check answered", event.connectedAccessPointId);
            message.reply(true);
            return;
        }
        IncomingFrameDTO frameDTO = new IncomingFrameDTO(event.primaryAccessPointId, event.frameData, System.currentTimeMillis(), false);
        vertx.eventBus().request("rf.in.hmip", frameDTO.toJson());
        message.reply(true);
    };

    private Handler<Message<JsonObject>> connectedHandler = message -> {
        RFDAccessPointConnectedEvent event = message.body().mapTo(RFDAccessPointConnectedEvent.class);
        String accessPointId = event.primaryAccessPointId;
        LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
        boolean added = accessPoint == null;
        if (added) {
            accessPoint = new ShareableHMIPAccessPoint(accessPointId);
            accessPointMap.put(accessPointId, accessPoint);
        }
        if (accessPoint.getAddress() == null) {
            // a random radio address, as LocalServerAdapterInitialization gives a module without one
            accessPoint.setAddress(String.format("%06X", 0xB00000 | (ThreadLocalRandom.current().nextInt() & 0xFFFFF)));
        }
        accessPoint.setConnected(true);
        LocalMap<String, ICommunicationAdapter> commAdapterMap = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
        commAdapterMap.putIfAbsent(accessPointId, new AccessPointConnectionCommAdapter(vertx));
        String localAccessPointId = getLocalAccessPointId();
        if (!accessPoint.hasMaster() && localAccessPointId != null) {
            accessPoint.setMasterId(localAccessPointId);
        }

        PersistenceAccessPointCommandDTO persistenceCommand = new PersistenceAccessPointCommandDTO(added
                ? PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT : PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPointId);
        vertx.eventBus().request("persistence.hmip", persistenceCommand.toJson());
        AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPointId, getClass().getName(), -1,
                BackendNotificationType.ACCESS_POINT_CONNECTED);
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
        logger.info("AP {}: connected over access point {} (address {})", accessPointId, event.accessPointId, accessPoint.getAddress());
    };

    /**
     * @return the access point of the local radio module (one with a comm adapter of its own, not an access point
     * connection, and without a master), or null while there is none
     */
    private String getLocalAccessPointId() {
        LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        LocalMap<String, ICommunicationAdapter> commAdapterMap = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
        for (Map.Entry<String, ICommunicationAdapter> entry : commAdapterMap.entrySet()) {
            ShareableHMIPAccessPoint accessPoint = accessPointMap.get(entry.getKey());
            if (!(entry.getValue() instanceof AccessPointConnectionCommAdapter) && accessPoint != null && !accessPoint.hasMaster()) {
                return entry.getKey();
            }
        }
        return null;
    }

    private Handler<Message<JsonObject>> checkIncludedHandler = message -> {
        String deviceId = message.body().mapTo(RFDDeviceCheckIncludedEvent.class).deviceId;
        if (vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").get(deviceId) != null
                || vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").get(deviceId) != null) {
            message.reply(true);
        } else {
            message.fail(1, "access point " + deviceId + " is not included");
        }
    };

    private Handler<Message<JsonObject>> checkConnectionHandler = message -> {
        RFDAccessPointCheckConnectionEvent event = message.body().mapTo(RFDAccessPointCheckConnectionEvent.class);
        logger.debug("AP {}: checking the connection (primary access point {})", event.connectedAccessPointId, event.primaryAccessPointId);
        CheckConnectionTimeoutHandler.startCheckConnectionTimeoutTimer(vertx, event);
        OutgoingAccessPointFrameRequest check = new OutgoingAccessPointFrameRequest(event.connectedAccessPointId, new byte[0]);
        vertx.eventBus().request("access.point.outgoing.raw", JsonObject.mapFrom(check));
    };
}
