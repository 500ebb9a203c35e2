/*
 * Root implementation of the transaction subsystem commands: holds access point id, device id and
 * command type, and writes them as three JSON elements. The type travels as its value string
 * through getValue and getByValue. Subclasses call init and toJson here first and then add their
 * own elements, so all levels share one JSON object.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class TransactionSubsystemBaseCommandDTO implements ITransactionSubsystemCommandDTO {

    private String accessPointId;

    private String deviceId;

    /**
     * UNKNOWN until set, so toJson can call getValue on an object built without arguments.
     */
    private TransactionSubsystemCommandType commandType = TransactionSubsystemCommandType.UNKNOWN;

    public TransactionSubsystemBaseCommandDTO() {

        super();
    }

    public TransactionSubsystemBaseCommandDTO(final String accessPointId, final String deviceId, final TransactionSubsystemCommandType commandType) {

        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
        this.commandType = commandType;
    }

    @Override
    public String getAccessPointId() {

        return this.accessPointId;
    }

    @Override
    public String getDeviceId() {

        return this.deviceId;
    }

    @Override
    public TransactionSubsystemCommandType getCommandType() {

        return this.commandType;
    }

    @Override
    public void init(final JsonObject object) {

        this.accessPointId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
        this.deviceId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID);
        // An absent command element is passed to getByValue as an empty string, not null.
        this.commandType = TransactionSubsystemCommandType.getByValue(object.getString(EventBusObjectIdentifier.JSON_ELEMENT_SUBSYSTEM_COMMAND, ""));
    }

    @Override
    public JsonObject toJson() {

        final JsonObject jsonObject = new JsonObject();

        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_SUBSYSTEM_COMMAND, this.commandType.getValue());

        return jsonObject;
    }
}
