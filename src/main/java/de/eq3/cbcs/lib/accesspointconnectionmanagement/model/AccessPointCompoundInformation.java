package de.eq3.cbcs.lib.accesspointconnectionmanagement.model;

import io.vertx.core.shareddata.Shareable;

/**
 * The compound of a primary access point and its members (router access points), shared under the SGTIN of each of
 * them in "shared.map.accesspointid.compoundinformation". At most one access point of a compound holds the active
 * websocket connection.
 */
public class AccessPointCompoundInformation implements Shareable {

    private final String primaryAccessPointId;

    private volatile String activeAccessPointSGTIN;
    private volatile String activeAccessPointHandlerId;
    private volatile String activeAccessPointProtocolVersion;
    private volatile long lastIncomingTimestamp;
    private volatile long lastConnectionCheckTimestamp;

    public AccessPointCompoundInformation(String primaryAccessPointId) {
        this.primaryAccessPointId = primaryAccessPointId;
    }

    public String getPrimaryAccessPointId() {
        return primaryAccessPointId;
    }

    public String getActiveAccessPointSGTIN() {
        return activeAccessPointSGTIN;
    }

    public void setActiveAccessPointSGTIN(String activeAccessPointSGTIN) {
        this.activeAccessPointSGTIN = activeAccessPointSGTIN;
    }

    public String getActiveAccessPointHandlerId() {
        return activeAccessPointHandlerId;
    }

    public void setActiveAccessPointHandlerId(String activeAccessPointHandlerId) {
        this.activeAccessPointHandlerId = activeAccessPointHandlerId;
    }

    public String getActiveAccessPointProtocolVersion() {
        return activeAccessPointProtocolVersion;
    }

    public void setActiveAccessPointProtocolVersion(String activeAccessPointProtocolVersion) {
        this.activeAccessPointProtocolVersion = activeAccessPointProtocolVersion;
    }

    /**
     * @return the time (ms) the last frame of the active connection arrived
     */
    public long getLastIncomingTimestamp() {
        return lastIncomingTimestamp;
    }

    public void setLastIncomingTimestamp(long lastIncomingTimestamp) {
        this.lastIncomingTimestamp = lastIncomingTimestamp;
    }

    /**
     * @return the time (ms) the last connection check was started
     */
    public long getLastConnectionCheckTimestamp() {
        return lastConnectionCheckTimestamp;
    }

    public void setLastConnectionCheckTimestamp(long lastConnectionCheckTimestamp) {
        this.lastConnectionCheckTimestamp = lastConnectionCheckTimestamp;
    }
}
