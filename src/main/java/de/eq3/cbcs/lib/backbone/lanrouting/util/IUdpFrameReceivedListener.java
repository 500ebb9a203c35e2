package de.eq3.cbcs.lib.backbone.lanrouting.util;

/**
 * Listener for frames received over UDP.
 */
public interface IUdpFrameReceivedListener {

    /**
     * Receives incoming Frames from UDP devices.
     *
     * @param sourceHost  String Source host
     * @param sourcePort  int Source Port
     * @param frameData byte[]
     */
    public void onFrameReceived( String sourceHost, int sourcePort, byte[] frameData );
}
