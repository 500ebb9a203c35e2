package de.eq3.cbcs.server.core.transaction;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Numbers the deployed transaction management verticles (0, 1, ...) and assigns each access point to
 * one of them; all transaction management messages for an access point go to the addresses with the
 * number of its verticle.
 */
public final class TransactionManagementVerticleRegistry {

    private static final TreeSet<Integer> verticleIds = new TreeSet<>();

    private static final Map<String, Integer> verticleIdsByAccessPoint = new ConcurrentHashMap<>();

    private TransactionManagementVerticleRegistry() {
    }

    /**
     * @return the lowest free verticle ID, now taken by the calling verticle
     */
    public static synchronized int registerVerticle() {
        int verticleId = 0;
        while (verticleIds.contains(verticleId)) {
            verticleId++;
        }
        verticleIds.add(verticleId);
        return verticleId;
    }

    /**
     * Frees the verticle ID; the access points assigned to it are assigned anew on their next message.
     */
    public static synchronized void unregisterVerticle(int verticleId) {
        verticleIds.remove(verticleId);
        verticleIdsByAccessPoint.values().removeIf(id -> id == verticleId);
    }

    /**
     * @param sgtin the access point's SGTIN
     * @return the ID of the verticle that manages the access point's transactions; an access point not
     *         assigned yet goes to the verticle with the fewest access points
     */
    public static synchronized int getVerticleIdFromSgtin(String sgtin) {
        Integer verticleId = verticleIdsByAccessPoint.get(sgtin);
        if (verticleId != null) {
            return verticleId;
        }
        if (verticleIds.isEmpty()) {
            return 0;
        }
        int leastUsedId = verticleIds.first();
        long leastUsage = Long.MAX_VALUE;
        for (int id : verticleIds) {
            long usage = verticleIdsByAccessPoint.values().stream().filter(value -> value == id).count();
            if (usage < leastUsage) {
                leastUsage = usage;
                leastUsedId = id;
            }
        }
        verticleIdsByAccessPoint.put(sgtin, leastUsedId);
        return leastUsedId;
    }

    /**
     * Forgets the assignments of the access points.
     */
    public static synchronized void reset() {
        verticleIdsByAccessPoint.clear();
    }
}
