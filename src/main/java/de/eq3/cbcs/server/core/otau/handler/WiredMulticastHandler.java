/*
 * Sends OTAU multicast data to wired devices of one device type. The class overrides two methods
 * of PermanentListenerMulticastHandler: one builds each data frame and one sends it. Because the
 * wired bus has no update interval to wait for, frames are paced with a Vert.x timer. The handler
 * state is checked again when the timer fires.
 */
package de.eq3.cbcs.server.core.otau.handler;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;

import java.util.Collection;

/**
 * Updates several wired devices of one device type at once: like the radio multicast, but the wired bus
 * has no OTAU interval, so the multicast data frames are sent directly, frameDelay ms apart.
 */
public class WiredMulticastHandler extends PermanentListenerMulticastHandler {

    /**
     * Pause in milliseconds before each data frame except the first; a value of 0 or less sends
     * every frame at once.
     */
    private final long frameDelay;

    public WiredMulticastHandler(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint,
            final FirmwareImage firmwareImage, final DeviceType deviceType, final Byte updateId,
            final Collection<HMIPDevice> devices, final int checkInterval, final long frameDelay) {
        super(vertx, accessPoint, firmwareImage, deviceType, updateId, devices, checkInterval);
        this.frameDelay = frameDelay;
    }

    @Override
    protected void sendMulticastData(final OTAUFrame frame, final boolean first) {
        // The first frame is not delayed. With frameDelay 50, every later frame starts 50 ms after
        // this method is called for it.
        if (first || frameDelay <= 0) {
            createAndStartTransaction(frame, true);
        } else {
            // The lambda captures the frame built before the delay, so that exact frame is sent
            // when the timer fires.
            vertx.setTimer(frameDelay, id -> {
                // sending may have stopped meanwhile
                if (getHandlerState() == HandlerState.SENDING) {
                    createAndStartTransaction(frame, true);
                }
            });
        }
    }

    @Override
    protected OTAUFrame createDataFrame(final HMIPDevice device) {
        // The frame is built from handler state only (updateId, currentAddress and the image chunk
        // at currentAddress), not from the device, since one multicast frame serves all devices.
        return HomeMaticIPFrameFactory.createOtauUpdateDataFrame(ByteArrayUtils.getBytes(accessPoint.getAddress()),
                MULTICAST_ADDRESS, false, accessPoint.getApplicationSequenceNumber(), updateId, false, currentAddress,
                firmwareImage.getImageChunk(currentAddress), ListenerMode.PERMANENT_LISTENER_WIRED, false);
    }
}
