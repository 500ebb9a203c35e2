package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The metadata that the logic layer keeps for an object (device or channel address) with getMetadata and
 * setMetadata. It is persisted beside the persistence folder.
 */
public final class MetadataUtil {

    private static final LegacyDataStore STORE = new LegacyDataStore("metadata");

    private MetadataUtil() {
    }

    /**
     * @return the value, or null if none is set
     */
    public static Object getMetaData(String objectId, String dataId) {
        return STORE.get(key(objectId, dataId));
    }

    /**
     * Sets the value; null removes it. Maps are kept as copies.
     */
    public static void setMetaData(String objectId, String dataId, Object value) {
        if (value == null) {
            STORE.remove(key(objectId, dataId));
        } else if (value instanceof Map) {
            STORE.put(key(objectId, dataId), new HashMap<>((Map<?, ?>) value));
        } else if (value instanceof Serializable) {
            STORE.put(key(objectId, dataId), (Serializable) value);
        } else {
            throw new IllegalArgumentException("Metadata value of type " + value.getClass().getName() + " cannot be kept");
        }
    }

    /**
     * Removes the metadata of the object and of its channels (objectId:n).
     */
    public static void removeAllMetaData(String objectId) {
        STORE.removePrefix(objectId + "|");
        STORE.removePrefix(objectId + ":");
    }

    private static String key(String objectId, String dataId) {
        return objectId + "|" + dataId;
    }
}
