package de.eq3.cbcs.server.core.task.protocol;

import de.eq3.cbcs.hmipcommand.SendFrameCommand;

/**
 * Sends a frame and finishes with the answer of the target interface (or of the device, if the frame
 * asks for one).
 */
public class GenericSendFrameTask extends SendFrameTask {

    public GenericSendFrameTask(SendFrameCommand sendFrameCommand) {
        super(sendFrameCommand);
    }
}
