package de.eq3.cbcs.legacy.bidcos.rpc.internal;

/**
 * Names and descriptions of the links between a sender and a receiver channel, persisted beside the persistence
 * folder.
 */
public final class LinkUtil {

    private static final LegacyDataStore STORE = new LegacyDataStore("links");

    private LinkUtil() {
    }

    /**
     * @return the name and description of the link; empty ones if none were set
     */
    public static LinkData getLinkInfo(String senderDeviceId, int senderChannelIndex, String receiverDeviceId, int receiverChannelIndex) {
        Object data = STORE.get(key(senderDeviceId, senderChannelIndex, receiverDeviceId, receiverChannelIndex));
        return data instanceof LinkData ? (LinkData) data : new LinkData("", "");
    }

    public static void setLinkInfo(String senderDeviceId, int senderChannelIndex, String receiverDeviceId, int receiverChannelIndex, String name,
            String description) {
        STORE.put(key(senderDeviceId, senderChannelIndex, receiverDeviceId, receiverChannelIndex),
                new LinkData(name == null ? "" : name, description == null ? "" : description));
    }

    public static void removeLinkInfo(String senderDeviceId, int senderChannelIndex, String receiverDeviceId, int receiverChannelIndex) {
        STORE.remove(key(senderDeviceId, senderChannelIndex, receiverDeviceId, receiverChannelIndex));
    }

    private static String key(String senderDeviceId, int senderChannelIndex, String receiverDeviceId, int receiverChannelIndex) {
        return senderDeviceId + ":" + senderChannelIndex + "->" + receiverDeviceId + ":" + receiverChannelIndex;
    }
}
