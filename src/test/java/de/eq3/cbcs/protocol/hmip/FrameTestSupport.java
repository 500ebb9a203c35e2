package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * Builds the bytes of a frame and parses them back as the receiving side does.
 */
final class FrameTestSupport {

    static final byte[] ACCESS_POINT = { 0x00, 0x12, 0x34 };
    static final byte[] DEVICE = { 0x01, 0x23, 0x45 };

    private FrameTestSupport() {
    }

    /**
     * Only the used part of the buffer is taken, so spare capacity never enters a comparison or a
     * parse.
     */
    static byte[] bytes(IHomeMaticIPFrame frame) throws Exception {
        return ByteArrayUtils.getUsedData(frame.getRawFrameData());
    }

    /**
     * The cast is unchecked. If the caller's target type differs from the parsed class, a
     * ClassCastException is thrown where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    static <T extends IHomeMaticIPFrame> T roundTrip(IHomeMaticIPFrame frame) throws Exception {
        return (T) HomeMaticIPFrameFactory.parseFrameData(bytes(frame));
    }
}
