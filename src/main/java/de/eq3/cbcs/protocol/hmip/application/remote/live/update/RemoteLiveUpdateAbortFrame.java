/*
 * Represents the remote live update abort: it passes REMOTE_UPDATE_ABORT to the inherited
 * constructor and reports HMIP_APP_REMOTE_LIVE_UPDATE_ABORT, adding no fields and no content
 * handling of its own.
 */
package de.eq3.cbcs.protocol.hmip.application.remote.live.update;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;

/**
 * Aborts a remote live update. No content.
 */
public class RemoteLiveUpdateAbortFrame extends RemoteLiveUpdateFrame {

    public RemoteLiveUpdateAbortFrame(ApplicationHeader header) {
        super(header, RemoteLiveUpdateFrameType.REMOTE_UPDATE_ABORT);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_REMOTE_LIVE_UPDATE_ABORT;
    }
}
