/*
 * Transaction subsystem command that also names a caller, a request and a device channel. It adds
 * these three elements after the base command's, with the defaults the other DTOs use: -1 for an
 * absent request id and 0 for an absent channel index.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class TransactionSubsystemDynamicCommandDTO extends TransactionSubsystemBaseCommandDTO {

    private String callerId;

    private int requestId;

    private int channelIndex;

    public TransactionSubsystemDynamicCommandDTO() {

        super();
    }

    public TransactionSubsystemDynamicCommandDTO(final String accessPointId, final String deviceId, final TransactionSubsystemCommandType commandType, final String callerId, final int requestId, final int channelIndex) {

        super(accessPointId, deviceId, commandType);
        this.callerId = callerId;
        this.requestId = requestId;
        this.channelIndex = channelIndex;
    }

    public String getCallerId() {

        return this.callerId;
    }

    public int getRequestId() {

        return this.requestId;
    }

    public int getChannelIndex() {

        return this.channelIndex;
    }

    @Override
    public void init(final JsonObject object) {

        super.init(object);

        // null when the caller element is absent; a null caller id is written back by toJson as a
        // JSON null and read again as null.
        this.callerId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_CALLER_ID);
        // -1 marks a request id missing from the message; a constructor caller could also pass -1,
        // and the two cannot be told apart.
        this.requestId = object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, -1);
        // An absent index reads as 0, the same as an explicit channel 0.
        this.channelIndex = object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0);
    }

    @Override
    public JsonObject toJson() {

        final JsonObject jsonObject = super.toJson();

        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_CALLER_ID, this.callerId);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, this.requestId);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, this.channelIndex);

        return jsonObject;
    }
}
