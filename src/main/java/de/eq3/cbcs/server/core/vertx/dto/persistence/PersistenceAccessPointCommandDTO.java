/*
 * Persistence command addressed to one access point, adding its id to the command type held by
 * PersistenceBaseCommandDTO. init and toJson call the base first, so the command element and the
 * access point id share one JSON object.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class PersistenceAccessPointCommandDTO extends PersistenceBaseCommandDTO {

    private String accessPointId;

    public PersistenceAccessPointCommandDTO() {

        super();
    }

    public PersistenceAccessPointCommandDTO(final PersistenceCommandType commandType, final String accessPointId) {

        super(commandType);
        this.accessPointId = accessPointId;
    }

    public String getAccessPointId() {

        return this.accessPointId;
    }

    @Override
    public void init(final JsonObject object) {

        super.init(object);

        // null when the element is absent.
        this.accessPointId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
    }

    @Override
    public JsonObject toJson() {

        final JsonObject jsonObject = super.toJson();

        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);

        return jsonObject;
    }
}
