package de.eq3.cbcs.devicemanagement;

/**
 * The partner of a link: a channel of another (or the same) device or of the central device. Two link partners are
 * equal if they name the same device and channel.
 */
public class LinkPartner {

    private static final String CENTRAL_DEVICE_ID = "CENTRAL_DEVICE";

    private String linkPartnerID;

    private int channelIndex;

    private String address;

    private LinkState state = LinkState.ESTABLISHED;

    private LinkPartner() {
        // for deserialization
    }

    /**
     * @param linkPartnerID id of the partner device, "CENTRAL_DEVICE" for the central device
     * @param channelIndex channel index on the partner device
     * @param address HmIP address of the partner device
     */
    public LinkPartner(String linkPartnerID, int channelIndex, String address) {
        this.linkPartnerID = linkPartnerID;
        this.channelIndex = channelIndex;
        this.address = address;
    }

    public String getLinkPartnerID() {
        return this.linkPartnerID;
    }

    public int getChannelIndex() {
        return this.channelIndex;
    }

    public String getAddress() {
        return this.address;
    }

    public LinkState getState() {
        return this.state;
    }

    public void setState(LinkState state) {
        this.state = state;
    }

    /**
     * @return true if the partner is the central device
     */
    public boolean isCentralDeviceLink() {
        return CENTRAL_DEVICE_ID.equals(this.linkPartnerID);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LinkPartner)) {
            return false;
        }
        LinkPartner other = (LinkPartner) obj;
        return this.channelIndex == other.channelIndex
                && (this.linkPartnerID == null ? other.linkPartnerID == null : this.linkPartnerID.equals(other.linkPartnerID));
    }

    @Override
    public int hashCode() {
        return 31 * (this.linkPartnerID == null ? 0 : this.linkPartnerID.hashCode()) + this.channelIndex;
    }

    @Override
    public String toString() {
        return this.linkPartnerID + ":" + this.channelIndex + " (" + this.address + ", " + this.state + ")";
    }
}
