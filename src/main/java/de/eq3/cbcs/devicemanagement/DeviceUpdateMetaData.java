/*
 * Holds two mutable fields of a running firmware update, the requested address and whether the
 * update can be continued, with plain getters and setters and no validation or synchronization.
 */
package de.eq3.cbcs.devicemanagement;

/**
 * Progress data of a running firmware update of a device
 */
public class DeviceUpdateMetaData {

    private int requestedAddress;

    private boolean continuable;

    public int getRequestedAddress() {
        return this.requestedAddress;
    }

    public void setRequestedAddress(int requestedAddress) {
        this.requestedAddress = requestedAddress;
    }

    public boolean isContinuable() {
        return this.continuable;
    }

    public void setContinuable(boolean continuable) {
        this.continuable = continuable;
    }
}
