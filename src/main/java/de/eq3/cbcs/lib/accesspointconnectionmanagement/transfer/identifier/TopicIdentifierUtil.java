package de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.identifier;

/**
 * Event bus addresses whose name depends on the HAP protocol version of an access point connection.
 */
public final class TopicIdentifierUtil {

    private static final String QUEUE_ACCESS_POINT_INCOMING = "access.point.incoming.v";

    private TopicIdentifierUtil() {
    }

    /**
     * @return the queue that takes the {@link de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.IncomingAccessPointFrameEvent}s
     *         of connections with the given protocol version
     */
    public static String getVersionedAccessPointIncomingQueue(String protocolVersion) {
        return QUEUE_ACCESS_POINT_INCOMING + protocolVersion;
    }
}
