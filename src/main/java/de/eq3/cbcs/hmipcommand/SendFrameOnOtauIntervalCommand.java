package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

/**
 * Sends a frame in the adapter's OTAU interval (the time slots of an over-the-air update),
 * optionally starting a new interval.
 */
public class SendFrameOnOtauIntervalCommand extends SendFrameCommand {

    private final boolean startNewOtauInterval;

    public SendFrameOnOtauIntervalCommand(boolean startNewOtauInterval, IHomeMaticIPFrame frame, ListenerMode sentMode,
            boolean responseExpected) {
        super(CommunicationAdapterCommandType.SEND_FRAME_ON_OTAU_INTERVAL, frame, sentMode, responseExpected,
                TargetInterfaceType.ADAPTER);
        this.startNewOtauInterval = startNewOtauInterval;
    }

    public boolean isStartNewOtauInterval() {
        return startNewOtauInterval;
    }

    /** The OTAU interval is the update's own use of the radio. */
    @Override
    public boolean isAllowedDuringLiveUpdate(byte[] updatingDeviceAddress) {
        return true;
    }
}
