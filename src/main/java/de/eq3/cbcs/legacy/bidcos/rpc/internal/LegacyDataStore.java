/*
 * Lazily loads the whole map from a Java-serialized file on first access. After every change that
 * alters the map, it rewrites the whole file. All operations are synchronized on the instance, so
 * for one store a load and a save never interleave. A read failure is logged and leaves an empty
 * map, which the next save writes over the file.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A map of the legacy interface's own data (metadata, link names) that is kept in a file beside the persistence
 * folder ("Persistence.Home"/../LegacyService.&lt;name&gt;). Without a persistence folder the data is kept in memory only.
 */
final class LegacyDataStore {

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyDataStore.class);

    private final String name;
    /**
     * Null until the first load; after that it is never null and is the map that save writes.
     */
    private HashMap<String, Serializable> data;
    /**
     * Stays null when no persistence folder is configured, which turns save into a no-op.
     */
    private File file;

    LegacyDataStore(String name) {
        this.name = name;
    }

    synchronized Serializable get(String key) {
        return load().get(key);
    }

    synchronized void put(String key, Serializable value) {
        load().put(key, value);
        save();
    }

    synchronized void remove(String key) {
        // A key mapped to null also returns null here, so removing it is not written to the file.
        if (load().remove(key) != null) {
            save();
        }
    }

    /** Removes every key that starts with the prefix. */
    synchronized void removePrefix(String prefix) {
        // removeIf reports true only when a key was removed, so an unmatched prefix writes
        // nothing, while an empty prefix matches and clears every key.
        if (load().keySet().removeIf(key -> key.startsWith(prefix))) {
            save();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Serializable> load() {
        if (data != null) {
            return data;
        }
        data = new HashMap<>();
        if (ServiceProperties.isInitialized() && !ServiceProperties.get("Persistence.Home").isEmpty()) {
            // Example: Persistence.Home "/data/persist" and name "links" give the file
            // "/data/LegacyService.links".
            file = new File(new File(ServiceProperties.get("Persistence.Home")).getAbsoluteFile().getParentFile(), "LegacyService." + name);
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    // An unchecked cast; a file holding another type fails with the
                    // ClassCastException caught below.
                    data = (HashMap<String, Serializable>) in.readObject();
                } catch (IOException | ClassNotFoundException | ClassCastException e) {
                    logger.error("The legacy data file " + file + " could not be read", e);
                }
            }
        }
        return data;
    }

    private void save() {
        if (file == null) {
            return;
        }
        // FileOutputStream truncates the existing file, so each save replaces the file's content
        // with the current map.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data);
        } catch (IOException e) {
            logger.error("The legacy data file " + file + " could not be written", e);
        }
    }
}
