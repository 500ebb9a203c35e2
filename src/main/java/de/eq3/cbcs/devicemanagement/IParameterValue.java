package de.eq3.cbcs.devicemanagement;

/**
 * A value of a channel's state parameter together with the time it was received
 */
public interface IParameterValue {

    /**
     * @return the logical value
     */
    public Object getValue();

    /**
     * @return the timestamp in milliseconds at which the value was received
     */
    public long getTimestamp();
}
