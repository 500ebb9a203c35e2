/*
 * Persistence command addressed to one device, adding its id after the base command element; the
 * channel commands build on it.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class PersistenceDeviceCommandDTO extends PersistenceBaseCommandDTO {

    private String deviceId;

    public PersistenceDeviceCommandDTO() {

        super();
    }

    public PersistenceDeviceCommandDTO(final PersistenceCommandType commandType, final String deviceId) {

        super(commandType);
        this.deviceId = deviceId;
    }

    public String getDeviceId() {

        return this.deviceId;
    }

    @Override
    public void init(final JsonObject object) {

        super.init(object);

        // null when the element is absent.
        this.deviceId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID);
    }

    @Override
    public JsonObject toJson() {

        final JsonObject jsonObject = super.toJson();

        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);

        return jsonObject;
    }
}
