/*
 * Turns state-restore responses received on "/rfd/device/state/restore/event" into device
 * value-set commands sent to "backend.command.hmip". One command is built for each channel that
 * has values. start registers the handler and reads an optional delay, and each command waits that
 * long when the delay is positive, otherwise it goes out at once.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.statemanagement.restore.interfacedefinition.events.RFDStateRestoreResponse;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.Map;

@WaitForCondition("transaction.management.ready")
public class StatemanagementResponseHandler extends AbstractVerticle
{

    private static final String CALLER_ID = "RESTORE_STATE";

    /**
     * Incremented for every command built, so each command in this verticle gets its own request
     * id.
     */
    private int requestId = 666;

    private long delay;

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(StatemanagementResponseHandler.class);

    /**
     * Handler on message event bus available for incoming restore state response messages.
     */
    private Handler<Message<JsonObject>> stateRestoreResponseHandler = (message) ->
    {
        RFDStateRestoreResponse stateRestoreResponse = message.body().mapTo(RFDStateRestoreResponse.class);
        for( Integer channelIndex : stateRestoreResponse.getTargetStateParameters().keySet() )
        {
            // Channels with an empty value map produce no command.
            Map<String, Object> values = (Map) stateRestoreResponse.getTargetStateParameters().get(channelIndex);
            if( values.size() > 0 )
            {
                DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(
                        stateRestoreResponse.getAccessPointId(), stateRestoreResponse.getDeviceId(), channelIndex,
                        CALLER_ID, requestId++, BackendCommandType.DEVICE_VALUE_SET, values);

                logger.trace("AP {}: sending commands to restore state for device {}", commandDTO.getAccessPointId(),
                        commandDTO.getDeviceId());

                // send the command, delayed if a restore delay is configured
                if( delay > 0 )
                {
                    // Each command gets its own timer with the same delay. All commands of one
                    // response therefore fire at about the same time rather than spread out.
                    vertx.setTimer(delay,
                            handler -> vertx.eventBus().request("backend.command.hmip", commandDTO.toJson()));
                }
                else
                {
                    vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
                }
            }
        }
    };


    @Override
    public void start() throws Exception
    {
        super.start();
        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());

        vertx.eventBus().consumer("/rfd/device/state/restore/event", stateRestoreResponseHandler);

        // The default of 0 sends immediately. A positive value is passed to vertx.setTimer as
        // milliseconds.
        delay = ServiceProperties.getInt("Statemanagement.Restore.Delay", 0);
    }

}
