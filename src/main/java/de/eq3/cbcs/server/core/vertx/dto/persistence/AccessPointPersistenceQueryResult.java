package de.eq3.cbcs.server.core.vertx.dto.persistence;

/**
 * Whether the persistence holds an access point: as a primary access point, as a device of another access point, or not at all.
 */
public enum AccessPointPersistenceQueryResult {

    IN_PERSISTENCE_PRIMARY,

    IN_PERSISTENCE_SECONDARY,

    NOT_IN_PERSISTENCE;
}
