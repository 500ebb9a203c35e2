/*
 * Once persistent data, the connector and the legacy API worker conditions are met, sends one
 * load-legacy-interfaces message to "legacy.interface.registration" when it starts.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.vertx.manager.contract.WaitForCondition;
import de.eq3.vertx.manager.contract.WaitForConditions;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

/**
 * Trigger the registration of the legacy interfaces.
 *
 */
@WaitForConditions(value = {
        @WaitForCondition("persistent.data.loaded"), @WaitForCondition("connector.open"), @WaitForCondition("legacy.api.worker")
})
public class LegacyInitializion extends AbstractVerticle {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyInitializion.class);

    @Override
    public void start() {
        JsonObject reinitiObject = LegacyEventBusUtil.createLoadLegacyInterfaces();
        // No reply handler is passed, so any answer to this request is ignored, and the message is
        // sent only once per deployment.
        vertx
                .eventBus()
                .request("legacy.interface.registration", reinitiObject);
        logger.info("SYSTEM: {} Verticle or Worker started", this
                .getClass()
                .getSimpleName());
    }
}
