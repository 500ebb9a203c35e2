package de.eq3.ccu.measurement.http.service;

import de.eq3.ccu.measurement.http.service.intern.HttpDiagram;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sums a series up per hour, so that a long period shows one point an hour: the sum of the hour's values over
 * the measurement points of an hour (a rate in W becomes the hour's Wh).
 */
public class DiagramSummedUp {

    /**
     * @param deviceData
     *            pairs of time ("yyyy-MM-dd hh:mmaa") and value, in time order
     * @return one pair per hour, at the hour's first time
     */
    public List<Object[]> getSummarizedDeviceData(List<Object[]> deviceData) {
        Map<String, Object[]> hours = new LinkedHashMap<String, Object[]>();
        for (Object[] point : deviceData) {
            String time = (String) point[0];
            String hour = time.substring(0, 13) + time.substring(time.length() - 2);
            Object[] sum = hours.get(hour);
            if (sum == null) {
                hours.put(hour, new Object[] { time, (Double) point[1] });
            } else {
                sum[1] = (Double) sum[1] + (Double) point[1];
            }
        }
        List<Object[]> result = new ArrayList<Object[]>();
        for (Object[] sum : hours.values()) {
            result.add(new Object[] { sum[0], (Double) sum[1] / HttpDiagram.measurementPointsPerHour });
        }
        return result;
    }
}
