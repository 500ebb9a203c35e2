package de.eq3.cbcs.lib.accesspointconnectionmanagement.model;

import io.vertx.core.shareddata.Shareable;

/**
 * An access point on the black list ("shared.map.accesspointid.blacklist"): its websocket connections are refused
 * until the item is removed (by its timer, if it has one).
 */
public class ShareableAccessPointBlackListItem implements Shareable {

    public enum BlackListReason {
        MIGRATION
    }

    private final String accessPointId;
    private final long timestamp;
    private final long timerId;
    private final BlackListReason reason;
    private volatile String reasonData;

    public ShareableAccessPointBlackListItem(String accessPointId, long timestamp, long timerId, BlackListReason reason) {
        this.accessPointId = accessPointId;
        this.timestamp = timestamp;
        this.timerId = timerId;
        this.reason = reason;
    }

    /**
     * @return the id of the timer that removes the item, 0 if there is none
     */
    public long getTimerId() {
        return timerId;
    }

    public BlackListReason getReason() {
        return reason;
    }

    public void setReasonData(String reasonData) {
        this.reasonData = reasonData;
    }

    @Override
    public String toString() {
        return accessPointId + " " + reason + (reasonData != null ? " (" + reasonData + ")" : "") + " since " + timestamp;
    }
}
