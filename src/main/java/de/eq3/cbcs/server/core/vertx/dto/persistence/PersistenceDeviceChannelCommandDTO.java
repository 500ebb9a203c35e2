/*
 * Persistence command for one channel of a device, adding a channel index after the device
 * command's type and device id.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class PersistenceDeviceChannelCommandDTO extends PersistenceDeviceCommandDTO {

    private int channelIndex;

    public PersistenceDeviceChannelCommandDTO() {

        super();
    }

    public PersistenceDeviceChannelCommandDTO(final PersistenceCommandType commandType, final String deviceId, final int channelIndex) {

        super(commandType, deviceId);
        this.channelIndex = channelIndex;
    }

    public int getChannelIndex() {

        return this.channelIndex;
    }

    @Override
    public void init(final JsonObject object) {

        super.init(object);

        // An absent index reads as 0, so a message without the element is handled like one that
        // names channel 0.
        this.channelIndex = object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0);
    }

    @Override
    public JsonObject toJson() {

        final JsonObject jsonObject = super.toJson();

        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, this.channelIndex);

        return jsonObject;
    }
}
