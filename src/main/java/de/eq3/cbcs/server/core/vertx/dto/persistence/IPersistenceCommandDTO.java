package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A command to the persistence worker ("persistence.hmip").
 */
public interface IPersistenceCommandDTO {

    PersistenceCommandType getCommandType();

    void init(JsonObject object);

    JsonObject toJson();
}
