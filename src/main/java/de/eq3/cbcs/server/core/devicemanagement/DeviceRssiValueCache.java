package de.eq3.cbcs.server.core.devicemanagement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Several LAN routers report the RSSI of the same device. The cache keeps the recent report of each router per device
 * and answers with the best (lowest) value that is still valid.
 */
public class DeviceRssiValueCache {

    /** How long a router's report is taken into account */
    private static final long VALIDITY_MILLIS = 5 * 60 * 1000L;

    /** device address -> router address -> report */
    private final Map<String, Map<String, long[]>> reports = new ConcurrentHashMap<>();

    /**
     * Stores the RSSI a router reported for a device and returns the best RSSI of all valid reports for that device.
     *
     * @param deviceAddress address of the device
     * @param routerAddress address of the reporting router
     * @param rssi the reported RSSI as positive number (lower is better)
     * @param timestamp time of the report in milliseconds
     * @return the best RSSI value of the device
     */
    public int getRssiValue(String deviceAddress, String routerAddress, int rssi, long timestamp) {
        Map<String, long[]> deviceReports = this.reports.computeIfAbsent(deviceAddress, k -> new ConcurrentHashMap<>());
        deviceReports.put(routerAddress, new long[] { rssi, timestamp });

        int best = rssi;
        for (Map.Entry<String, long[]> entry : deviceReports.entrySet()) {
            long[] report = entry.getValue();
            if (timestamp - report[1] > VALIDITY_MILLIS) {
                deviceReports.remove(entry.getKey());
            } else if (report[0] < best) {
                best = (int) report[0];
            }
        }
        return best;
    }
}
