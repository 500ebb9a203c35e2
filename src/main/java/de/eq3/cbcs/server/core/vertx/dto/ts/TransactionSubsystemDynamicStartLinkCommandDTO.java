/*
 * Adds a second device and its channel to the dynamic start command, for commands that involve a
 * pair of channels. Both constructors pass the first device's data up to the superclass, and only
 * the second one adds a list index; otherwise listIndex stays null. init and toJson call the
 * superclass first and then read or write the two extra fields, so the keys of both levels share
 * one JSON object.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class TransactionSubsystemDynamicStartLinkCommandDTO extends TransactionSubsystemDynamicStartCommandDTO {

    private String secondDeviceId;

    private int secondChannelIndex;

    public TransactionSubsystemDynamicStartLinkCommandDTO() {

        super();
    }

    public TransactionSubsystemDynamicStartLinkCommandDTO(final String accessPointId, final String deviceId, final TransactionSubsystemCommandType commandType, final String callerId, final int requestId, final int channelIndex, final String secondDeviceId, final int secondChannelIndex) {

        // This constructor leaves listIndex null and both range bounds at 0.
        super(accessPointId, deviceId, commandType, callerId, requestId, channelIndex);
        this.secondDeviceId = secondDeviceId;
        this.secondChannelIndex = secondChannelIndex;
    }

    public TransactionSubsystemDynamicStartLinkCommandDTO(final String accessPointId, final String deviceId, final TransactionSubsystemCommandType commandType, final String callerId, final int requestId, final int channelIndex, final String secondDeviceId, final int secondChannelIndex, final int listIndex) {

        super(accessPointId, deviceId, commandType, callerId, requestId, channelIndex, listIndex);
        this.secondDeviceId = secondDeviceId;
        this.secondChannelIndex = secondChannelIndex;
    }

    public String getSecondDeviceId() {

        return this.secondDeviceId;
    }

    public int getSecondChannelIndex() {

        return this.secondChannelIndex;
    }

    @Override
    public void init(final JsonObject object) {

        super.init(object);

        this.secondDeviceId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_II_ID);
        // An absent channel key yields 0, so a missing second channel cannot be told apart from
        // channel 0; a missing device id stays null.
        this.secondChannelIndex = object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX, 0);
    }

    @Override
    public JsonObject toJson() {

        final JsonObject jsonObject = super.toJson();

        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_II_ID, this.secondDeviceId);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX, this.secondChannelIndex);

        return jsonObject;
    }
}
