/*
 * Marks the end of a remote live update with a frame that has no content.
 */
package de.eq3.cbcs.protocol.hmip.application.remote.live.update;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;

/**
 * Ends a remote live update. No content.
 */
public class RemoteLiveUpdateEndFrame extends RemoteLiveUpdateFrame {

    /**
     * Uses the base class's empty writeContent and readContent, so the payload is the single type
     * byte 0x04, and any bytes after it are ignored on parsing.
     */
    public RemoteLiveUpdateEndFrame(ApplicationHeader header) {
        super(header, RemoteLiveUpdateFrameType.REMOTE_UPDATE_END);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_REMOTE_LIVE_UPDATE_END;
    }
}
