package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * The default temperature and end time (minutes after midnight) of one week program switching point.
 */
public class ClimateCalendarDefaultValuePair {

    private final double temperature;
    private final int endTime;

    public ClimateCalendarDefaultValuePair(double temperature, int endTime) {
        this.temperature = temperature;
        this.endTime = endTime;
    }

    public double getTemperature() {
        return temperature;
    }

    public int getEndTime() {
        return endTime;
    }
}
