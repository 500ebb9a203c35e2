package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

/**
 * Sends a HomeMatic IP frame to a device, with the burst its listener mode needs.
 */
public class SendFrameCommand extends AbstractCommand {

    /** How often the adapter tries to send a frame unless told otherwise. */
    public static final int DEFAULT_ADAPTER_ATTEMPTS = 3;

    private static final long PERMANENT_LISTENER_TIMEOUT = 5000L;
    private static final long BURST_LISTENER_TIMEOUT = 10000L;
    private static final long SLEEPING_LISTENER_TIMEOUT = 60000L;

    private final IHomeMaticIPFrame frame;
    private final ListenerMode sentMode;
    private final boolean responseExpected;
    private final TargetInterfaceType targetInterfaceType;
    private int adapterAttempts = DEFAULT_ADAPTER_ATTEMPTS;

    /** A frame whose answer is expected if its application header requests one. */
    public SendFrameCommand(IHomeMaticIPFrame frame, ListenerMode sentMode) {
        this(frame, sentMode, isResponseRequested(frame));
    }

    public SendFrameCommand(IHomeMaticIPFrame frame, ListenerMode sentMode, boolean responseExpected) {
        this(frame, sentMode, responseExpected, TargetInterfaceType.ANY);
    }

    public SendFrameCommand(IHomeMaticIPFrame frame, ListenerMode sentMode, boolean responseExpected,
            TargetInterfaceType targetInterfaceType) {
        this(CommunicationAdapterCommandType.SEND_FRAME, frame, sentMode, responseExpected, targetInterfaceType);
    }

    protected SendFrameCommand(CommunicationAdapterCommandType commandType, IHomeMaticIPFrame frame, ListenerMode sentMode,
            boolean responseExpected, TargetInterfaceType targetInterfaceType) {
        super(commandType, timeoutFor(sentMode), false);
        this.frame = frame;
        this.sentMode = sentMode == null ? ListenerMode.PERMANENT_LISTENER : sentMode;
        this.responseExpected = responseExpected;
        this.targetInterfaceType = targetInterfaceType == null ? TargetInterfaceType.ANY : targetInterfaceType;
    }

    private static boolean isResponseRequested(IHomeMaticIPFrame frame) {
        if (frame.getHeader() instanceof ApplicationHeader) {
            return ((ApplicationHeader) frame.getHeader()).isApplicationResponseRequested();
        }
        return true;
    }

    private static long timeoutFor(ListenerMode mode) {
        if (mode == null || !mode.isNonPermanentListener()) {
            return PERMANENT_LISTENER_TIMEOUT;
        }
        switch (mode) {
            case SINGLE_BURST_LISTENER:
            case TRIPLE_BURST_LISTENER:
                return BURST_LISTENER_TIMEOUT;
            default:
                return SLEEPING_LISTENER_TIMEOUT;
        }
    }

    public IHomeMaticIPFrame getFrame() {
        return frame;
    }

    /** @return the listener mode of the destination, which tells the burst to send with */
    public ListenerMode getSentMode() {
        return sentMode;
    }

    public ListenerMode getListenerMode() {
        return sentMode;
    }

    /** @return whether the destination answers the frame */
    public boolean isResponseExpected() {
        return responseExpected;
    }

    public TargetInterfaceType getTargetInterfaceType() {
        return targetInterfaceType;
    }

    public int getAdapterAttempts() {
        return adapterAttempts;
    }

    public void setAdapterAttempts(int adapterAttempts) {
        this.adapterAttempts = adapterAttempts;
    }

    /** @return the frame bytes as they go on the air */
    public byte[] getData() throws InvalidParameterLengthException {
        return ByteArrayUtils.getUsedData(frame.getRawFrameData());
    }

    /**
     * During a live update only frames to the device under update may be sent.
     */
    @Override
    public boolean isAllowedDuringLiveUpdate(byte[] updatingDeviceAddress) {
        return frame.getHeader() != null && Arrays.equals(frame.getHeader().getIpDestination(), updatingDeviceAddress);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + frame.getFrameType() + ", " + sentMode + ", " + targetInterfaceType + "]";
    }
}
