/*
 * Carries the final part of a firmware data page as raw bytes: writeContent emits dataPageEnd
 * unchanged and readContent takes every byte from index to the end of the payload.
 */
package de.eq3.cbcs.protocol.hmip.application.remote.live.update;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * The last part of a firmware data page, answered by the module. Content: the data page end.
 */
public class RemoteLiveUpdateDataPageEndFrame extends RemoteLiveUpdateFrame {

    /**
     * Starts empty, so an unset frame writes no content.
     */
    private byte[] dataPageEnd = new byte[0];

    public void setDataPageEnd(byte[] dataPageEnd) {
        this.dataPageEnd = dataPageEnd;
    }

    public RemoteLiveUpdateDataPageEndFrame(ApplicationHeader header) {
        super(header, RemoteLiveUpdateFrameType.REMOTE_UPDATE_DATA_PAGE_END);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        bb.put(dataPageEnd);
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        // No length is checked here; a payload ending at index yields an empty data page end.
        dataPageEnd = ByteArrayUtils.readToEnd(payload, index);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_REMOTE_LIVE_UPDATE_DATA_PAGE_END;
    }
}
