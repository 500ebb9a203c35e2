/*
 * Builds the command messages sent to "legacy.interface.registration": each puts its action under
 * "legacy.command", and the add and remove commands also carry the interface id, with the URL only
 * when adding.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import io.vertx.core.json.JsonObject;

/**
 * Messages for "legacy.interface.registration" (see {@link InterfaceInitializer}).
 */
public final class LegacyEventBusUtil {

    private LegacyEventBusUtil() {
    }

    public static JsonObject createLoadLegacyInterfaces() {
        return new JsonObject().put("legacy.command", "load.interfaces");
    }

    public static JsonObject createAddLegacyInterface(String interfaceId, String httpUrl) {
        return new JsonObject().put("legacy.command", "add.interface").put("legacy.interface.id", interfaceId).put("legacy.interface.url", httpUrl);
    }

    /**
     * LegacyNotificationHandler sends this once a client's retry count exceeds maxRetry.
     */
    public static JsonObject createRemoveLegacyInterface(String interfaceId) {
        return new JsonObject().put("legacy.command", "remove.interface").put("legacy.interface.id", interfaceId);
    }
}
