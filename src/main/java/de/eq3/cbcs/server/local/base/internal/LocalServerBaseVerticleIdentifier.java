/*
 * Exposes the fully qualified class names of the local server's base verticles and of the Kryo
 * persistence worker as string constants for use as deployment identifiers.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.persistence.kryo.KryoPersistenceWorker;

public interface LocalServerBaseVerticleIdentifier {
    public static final String VERTICLE_ADAPTER_INITIALIZATION = LocalServerAdapterInitialization.class.getName();
    public static final String VERTICLE_PERSISTENT_DATA_LOADER_LOCAL = LocalServerPersistentDataLoader.class.getName();
    public static final String VERTICLE_FIRMWARE_UPDATE_INITIALIZATION = LocalServerFirmwareUpdateInitialization.class.getName();

    public static final String WORKER_LOCAL_PERSISTENCE = KryoPersistenceWorker.class.getName();
}
