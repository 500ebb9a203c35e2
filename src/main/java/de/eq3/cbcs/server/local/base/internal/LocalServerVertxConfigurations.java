/*
 * Builds JSON configuration objects for the persistence, legacy and firmware update verticles from
 * service properties, with defaults where a property is absent. Each getter builds a new
 * JsonObject on every call, and the class keeps no state.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.json.JsonObject;

public class LocalServerVertxConfigurations {

    public JsonObject getPersistenceConfig() {
        JsonObject persistenceConfig = new JsonObject();

        persistenceConfig.put("directory", ServiceProperties.get("Persistence.Home"));

        return persistenceConfig;
    }

    public JsonObject getLegacyConfig() {
        JsonObject legacyConfig = new JsonObject();

        legacyConfig.put("Legacy.Encoding", ServiceProperties.get("Legacy.Encoding", "UTF-8"));
        // Fixed retry count; no property can change it.
        legacyConfig.put("maxRetry", 10);
        // The handler file lies one directory above Persistence.Home.
        legacyConfig.put("handlerFile", ServiceProperties.get("Persistence.Home") + "/../LegacyService.handlers");
        // Parsed as a long with a default of 40; a non-numeric value throws NumberFormatException.
        legacyConfig.put("Legacy.ResponseTimeout", Long.parseLong(ServiceProperties.get("Legacy.ResponseTimeout", "40")));

        legacyConfig.put("Legacy.ReplacementURL", ServiceProperties.get("Legacy.ReplacementURL", "127.0.0.1"));

        return legacyConfig;
    }

    public JsonObject getFirmwareUpdateLoaderConfig() {
        JsonObject firmwareUpdateConfig = new JsonObject();

        String firmwareUpdateDir = ServiceProperties.get("FirmwareUpdate.BG.OTAU.Home");
        // When the property is unset the directory key is left out and an empty object is
        // returned.
        if (firmwareUpdateDir != null) {
            firmwareUpdateConfig.put("directory", firmwareUpdateDir);
        }

        return firmwareUpdateConfig;
    }

    public JsonObject getFirmwareSubsystemConfig() {
        JsonObject firmwareSubsystemConfig = new JsonObject();

        firmwareSubsystemConfig.put("FirmwareUpdate.BG.OTAU.Multicast.Enabled",
                ServiceProperties.getBool("FirmwareUpdate.BG.OTAU.Multicast.Enabled", true));
        firmwareSubsystemConfig.put("FirmwareUpdate.BG.OTAU.handlers.max.permanent",
                ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.handlers.max.permanent", 50));
        firmwareSubsystemConfig.put("FirmwareUpdate.BG.OTAU.handlers.max.event",
                ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.handlers.max.event", 50));
        firmwareSubsystemConfig.put("FirmwareUpdate.BG.OTAU.handlers.event.register.threshold",
                ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.handlers.event.register.threshold", 40));
        firmwareSubsystemConfig.put("FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval",
                ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval", 50));

        return firmwareSubsystemConfig;
    }
}
