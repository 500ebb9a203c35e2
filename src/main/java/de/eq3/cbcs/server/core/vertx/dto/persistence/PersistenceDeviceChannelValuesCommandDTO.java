/*
 * Persistence command that carries a map of named values for one device channel, nested as a JSON
 * object under the device values element after the channel command's elements.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;
import java.util.HashMap;
import java.util.Map;

public class PersistenceDeviceChannelValuesCommandDTO extends PersistenceDeviceChannelCommandDTO {

    private Map<String, Object> values;

    public PersistenceDeviceChannelValuesCommandDTO() {

        super();
    }

    public PersistenceDeviceChannelValuesCommandDTO(final PersistenceCommandType commandType, final String deviceId, final int channelIndex, final Map<String, Object> values) {

        super(commandType, deviceId, channelIndex);
        this.values = values;
    }

    public Map<String, Object> getValues() {

        return this.values;
    }

    @Override
    public void init(final JsonObject object) {

        super.init(object);

        // Copies the JSON object's backing map into a new HashMap, so the DTO does not share the
        // map with the received message; an absent element gives an empty map. The copy is
        // shallow, so nested values are shared.
        this.values = new HashMap<>(object.getJsonObject(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES, new JsonObject()).getMap());
    }

    @Override
    public JsonObject toJson() {

        final JsonObject jsonObject = super.toJson();

        // Writes a copy so the message does not share the DTO's map; requires values to be
        // non-null, as the HashMap copy needs a map.
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES, new JsonObject(new HashMap<>(this.values)));

        return jsonObject;
    }
}
