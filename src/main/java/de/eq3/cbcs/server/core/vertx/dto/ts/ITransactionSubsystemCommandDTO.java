/*
 * Contract for transaction subsystem commands: each names an access point, a device and a command
 * type, and converts itself to and from JSON.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import io.vertx.core.json.JsonObject;

/**
 * A command to the transaction subsystem ("transaction.subsystem").
 */
public interface ITransactionSubsystemCommandDTO {

    String getAccessPointId();

    String getDeviceId();

    TransactionSubsystemCommandType getCommandType();

    void init(JsonObject object);

    JsonObject toJson();
}
