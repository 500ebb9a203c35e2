/*
 * Starts loading all firmware updates once its startup prerequisites are met, by publishing a
 * single command on the event bus.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderCommandType;
import de.eq3.vertx.manager.contract.WaitForCondition;
import de.eq3.vertx.manager.contract.WaitForConditions;

import io.vertx.core.AbstractVerticle;

/**
 * Deploys only after persistent data is loaded, the adapter connector is open (fulfilled in
 * LocalServerAdapterInitialization.update) and the firmware update subsystem has started.
 */
@WaitForConditions({
    @WaitForCondition("persistent.data.loaded"),
    @WaitForCondition("connector.open"),
    @WaitForCondition("firmware.update.subsystem.started")
})
public class LocalServerFirmwareUpdateInitialization extends AbstractVerticle {
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServerFirmwareUpdateInitialization.class);

    @Override
    public void start() {
        FirmwareLoaderBaseCommandDTO initFirmwareUpdates = new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL);
        // Published, so every consumer of firmware.update.loader.command receives the LOAD_ALL
        // command; no reply is awaited.
        vertx.eventBus().publish("firmware.update.loader.command", initFirmwareUpdates.toJson());
        logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
    }

}
