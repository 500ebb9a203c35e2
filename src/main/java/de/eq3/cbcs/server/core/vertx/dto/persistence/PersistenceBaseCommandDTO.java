/*
 * Root of the persistence command DTOs: holds the command type and converts it to and from the
 * command element by its value string, through getValue and getByValue. Subclasses call init and
 * toJson here first and then add their own elements.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class PersistenceBaseCommandDTO implements IPersistenceCommandDTO {

    /**
     * Starts as UNKNOWN so a command built without arguments still has a type for toJson.
     */
    private PersistenceCommandType commandType = PersistenceCommandType.UNKNOWN;

    public PersistenceBaseCommandDTO() {

        super();
    }

    public PersistenceBaseCommandDTO(final PersistenceCommandType commandType) {

        this.commandType = commandType;
    }

    @Override
    public PersistenceCommandType getCommandType() {

        return this.commandType;
    }

    @Override
    public void init(final JsonObject object) {

        // A missing element reaches getByValue as an empty string rather than null.
        this.commandType = PersistenceCommandType.getByValue(object.getString(EventBusObjectIdentifier.JSON_ELEMENT_PERSISTENCE_COMMAND, ""));
    }

    @Override
    public JsonObject toJson() {

        final JsonObject jsonObject = new JsonObject();

        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_PERSISTENCE_COMMAND, this.commandType.getValue());

        return jsonObject;
    }
}
