/*
 * Verticle that maintains the shared map from access point id to compound information, the same
 * named map the connection check reads. Init stores a new entry under the primary id; add stores
 * the primary's entry under the member id as well and publishes an added event one second later;
 * remove drops the member key, publishes a removed event at once and, if that member held the
 * active connection, terminates it and clears the active fields. Each handler uses the map field
 * that start() sets before registering the consumers.
 */
package de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementAddRequest;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementAddedEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementInitRequest;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementRemoveRequest;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementRemovedEvent;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Consumed addresses:
 *
 * <p> /rfd/access.point/compound.management/init/request
 *
 * <p> /rfd/access.point/compound.management/add/request
 *
 * <p> /rfd/access.point/compound.management/remove/request
 *
 * Produced observable output addresses:
 *
 * <p> /rfd/access.point/compound.management/added/event
 *
 * <p> /rfd/access.point/compound.management/removed/event
 */
public class AccessPointCompoundManagementHandler extends AbstractVerticle {

    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());

    /**
     * Keys are both primary and member access point ids; a member key holds the entry found under
     * its primary at add time.
     */
    private LocalMap<String, AccessPointCompoundInformation> accessPointIdToCompoundInformationMap;

    @Override
    public void start() throws Exception {
        super.start();

        accessPointIdToCompoundInformationMap =  vertx.sharedData().getLocalMap("shared.map.accesspointid.compoundinformation");

        vertx.eventBus().consumer("/rfd/access.point/compound.management/init/request", initCompoundHandler);
        vertx.eventBus().consumer("/rfd/access.point/compound.management/add/request", addMemberToCompoundHandler);
        vertx.eventBus().consumer("/rfd/access.point/compound.management/remove/request", removeMemberFromCompoundHandler);

        logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());

    }

    Handler<Message<JsonObject>> initCompoundHandler = message -> {
        AccessPointCompoundManagementInitRequest initRequest = message.body().mapTo(AccessPointCompoundManagementInitRequest.class);

        AccessPointCompoundInformation accessPointCompoundInformation = new AccessPointCompoundInformation(initRequest.primaryAccessPointId);
        // Overwrites any entry already stored for this primary; member keys added before keep
        // whatever entry they were given then.
        accessPointIdToCompoundInformationMap.put(initRequest.primaryAccessPointId, accessPointCompoundInformation);

        logger.info("AP {}: Accesspoint compound management - created new compound information for access point {}",
                initRequest.primaryAccessPointId,
                initRequest.primaryAccessPointId
                );

        message.reply(true);
    };

    Handler<Message<JsonObject>> addMemberToCompoundHandler = message -> {
        AccessPointCompoundManagementAddRequest addRequest = message.body().mapTo(AccessPointCompoundManagementAddRequest.class);
        AccessPointCompoundInformation accessPointCompoundInformation = accessPointIdToCompoundInformationMap.get(addRequest.primaryAccessPointId);
        // An unknown primary leaves the map unchanged, sends no reply and publishes no event.
        if(accessPointCompoundInformation == null) {
            return;
        }
        // Written before the reply, so a lookup by member id after the requester gets its answer
        // finds the compound entry.
        accessPointIdToCompoundInformationMap.put(addRequest.compoundMemberAccessPointId, accessPointCompoundInformation);

        // The added event goes out 1000 ms after the map update, and the reply below is sent
        // before it.
        vertx.setTimer(1000, event -> {
            AccessPointCompoundManagementAddedEvent addedEvent = new AccessPointCompoundManagementAddedEvent(addRequest.compoundMemberAccessPointId, addRequest.primaryAccessPointId);
            vertx.eventBus().publish("/rfd/access.point/compound.management/added/event", JsonObject.mapFrom(addedEvent));
        });

        logger.info("AP {}: Accesspoint compound management - added new compound member with access point id {}",
                addRequest.primaryAccessPointId,
                addRequest.compoundMemberAccessPointId);

        message.reply(null);
    };

    Handler<Message<JsonObject>> removeMemberFromCompoundHandler = message -> {
        AccessPointCompoundManagementRemoveRequest removeRequest = message.body().mapTo(AccessPointCompoundManagementRemoveRequest.class);
        // Returns the entry stored under the member id, or null if there was none.
        AccessPointCompoundInformation accessPointCompoundInformation = accessPointIdToCompoundInformationMap.remove(removeRequest.compoundMemberAccessPointId);

        AccessPointCompoundManagementRemovedEvent removedEvent = new AccessPointCompoundManagementRemovedEvent(removeRequest.compoundMemberAccessPointId, removeRequest.primaryAccessPointId);
        // Published whether or not an entry existed for the member, and before the
        // active-connection check below.
        vertx.eventBus().publish("/rfd/access.point/compound.management/removed/event", JsonObject.mapFrom(removedEvent));
        logger.info("AP {}: Accesspoint compound management - removed compound member with access point id {}",
                removeRequest.primaryAccessPointId,
                removeRequest.compoundMemberAccessPointId);
        // Fall back to the compound information of the primary access point
        if(accessPointCompoundInformation == null) {
            // If neither key has an entry, the handler stops after the event with no disconnect.
            accessPointCompoundInformation = accessPointIdToCompoundInformationMap.get(removeRequest.primaryAccessPointId);
            if(accessPointCompoundInformation == null) {
                return;
            }
        }
        // Example: with active SGTIN "A", removing member "A" terminates that connection; removing
        // member "B" leaves it alone.
        if(removeRequest.compoundMemberAccessPointId.equals( accessPointCompoundInformation.getActiveAccessPointSGTIN())) {
            logger.info("AP {}: Accesspoint compound management - removed compound member had the active connection, will force disconnect",
                    removeRequest.primaryAccessPointId,
                    removeRequest.compoundMemberAccessPointId);
            AccessPointConnectionHandler.terminateConnection(accessPointCompoundInformation.getActiveAccessPointSGTIN(), accessPointCompoundInformation.getActiveAccessPointHandlerId(), -1, vertx);
            // Clearing the active fields makes a later connection-check timeout for this member
            // fail its active SGTIN comparison, so no second disconnect is requested.
            accessPointCompoundInformation.setActiveAccessPointHandlerId(null);
            accessPointCompoundInformation.setActiveAccessPointSGTIN(null);
        }

    };



}
