package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Takes the routing control commands of "routing.control.hmip" ("accesspoint.id", "access.point.command") and hands
 * them to the radio module of the access point: "access.point.command.enable.routing" (sent when the module of a
 * LAN routing primary access point restarted its application) switches the radio routing and the backbone routing of
 * the module on again.
 */
public class RoutingNotificationHandler extends AbstractVerticle
{
    private static final String COMMAND_ENABLE_ROUTING = "access.point.command.enable.routing";

    /** the module's answers to these commands belong to no transaction */
    private static final int NO_TRANSACTION = -1;

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RoutingNotificationHandler.class);

    private LocalMap<String, ICommunicationAdapter> commAdapterMap;

    @Override
    public void start() throws Exception
    {
        super.start();
        commAdapterMap = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
        vertx.eventBus().consumer("routing.control.hmip", routingControlHandler);
        logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
    }

    private Handler<Message<JsonObject>> routingControlHandler = message ->
    {
        String accessPointId = message.body().getString("accesspoint.id");
        String command = message.body().getString("access.point.command");
        if( !COMMAND_ENABLE_ROUTING.equals(command) )
        {
            logger.warn("AP {}: unknown routing control command {}", accessPointId, command);
            message.fail(1, "unknown routing control command " + command);
            return;
        }
        ICommunicationAdapter adapter = commAdapterMap.get(accessPointId);
        if( !(adapter instanceof HomeMaticIPTRXCommAdapter) )
        {
            logger.warn("AP {}: cannot enable routing, no radio module for the access point", accessPointId);
            message.fail(2, "no radio module for access point " + accessPointId);
            return;
        }
        try
        {
            HomeMaticIPTRXCommAdapter trxAdapter = (HomeMaticIPTRXCommAdapter) adapter;
            trxAdapter.enableRouting(true, accessPointId, NO_TRANSACTION);
            trxAdapter.enableBackboneRouting(true, accessPointId, NO_TRANSACTION);
            logger.info("AP {}: routing of the radio module enabled", accessPointId);
            message.reply(true);
        }
        catch( Exception e )
        {
            logger.error("AP " + accessPointId + ": could not enable routing", e);
            message.fail(3, "could not enable routing: " + e.getMessage());
        }
    };
}
