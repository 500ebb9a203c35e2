/*
 * Sends a network management frame and decides when it is done, adding checks on top of the parent
 * frame-sending task. When the sent frame is an inclusion accept, it logs the send and tells
 * InclusionHandling on finish that the send is over. Such a frame succeeds only once the device
 * named by the transaction answers with an inclusion confirmation. An exclude request succeeds
 * when the device it was addressed to reports exclude ready, and an acknowledged exclude conclude
 * is passed to ExclusionHandling. Responses not settled here go to the parent's evaluation.
 */
package de.eq3.cbcs.server.core.task.protocol;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPHeader;
import de.eq3.cbcs.protocol.hmip.networkmanagement.AbstractInclusionAcceptFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.internal.ExclusionHandling;
import de.eq3.cbcs.server.core.internal.InclusionHandling;
import de.eq3.cbcs.server.core.task.targetinterface.TargetSuccessTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.TaskRoutedTaskResponse;
import de.eq3.cbcs.transaction.task.ITaskResponse;
import de.eq3.cbcs.transaction.task.IdentifiedTaskResponse;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskResult;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

public class NetworkManagementTask extends SendFrameTask {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(NetworkManagementTask.class);

    /**
     * Constructor.
     */
    public NetworkManagementTask(SendFrameCommand sendFrameCommand) {
        super(sendFrameCommand);
    }

    @Override
    protected void executeAsynchronously() {
        // The debug check keeps the hex conversions of the addresses from running when debug
        // logging is off.
        if (logger.isDebugEnabled()) {
            if (getSendFrameCommand().getFrame() instanceof AbstractInclusionAcceptFrame) {
                IHomeMaticIPHeader header = getSendFrameCommand().getFrame().getHeader();
                // The transaction is expected to name a single affected device, which is logged as
                // the inclusion's device id.
                String deviceId = getTransaction().getSingleAffectedDevice();
                logger.debug("AP {}: Inclusion {}: Step 4.3 Send Inclusion Accept to {} ({})",
                        getAccessPointId(), deviceId, ByteArrayUtils.getHexString(header.getDestination()),
                        ByteArrayUtils.getHexString(header.getIpDestination()));
            }
        }

        super.executeAsynchronously();
    }

    @Override
    public void finish() {
        IHomeMaticIPFrame sentFrame = getSendFrameCommand().getFrame();

        // The inclusion handler is notified before super.finish() runs, and only for inclusion
        // accept frames; other frame types just finish normally.
        if (sentFrame instanceof AbstractInclusionAcceptFrame) {
            String deviceId = getTransaction().getSingleAffectedDevice();
            InclusionHandling.handleSendInclusionAcceptFinished(getAccessPointId(), deviceId, getVertx());
        }

        super.finish();
    }

    /**
     * Succeeds once the target device answers with the network management frame that matches the sent frame.
     */
    @Override
    public TaskResult evaluateTaskResponse(ITaskResponse receivedResponse) {
        IHomeMaticIPFrame sentFrame = getSendFrameCommand().getFrame();

        // Both acknowledgement types cause side effects only: no result is returned here, so the
        // outcome still comes from the parent's evaluation at the end.
        if ((receivedResponse instanceof TargetSuccessTaskResponse)
                || (receivedResponse instanceof TaskRoutedTaskResponse)) {

            // The cast treats both response types as IdentifiedTaskResponse, and only
            // acknowledgements carrying this task's own id are acted on.
            if (getId() == ((IdentifiedTaskResponse) receivedResponse).getTaskId()) {
                // If the frame originally sent was an Inclusion Accept Frame
                if (logger.isDebugEnabled() && (sentFrame instanceof AbstractInclusionAcceptFrame)) {
                    logger.debug("AP {}: Inclusion {}: Step 4.4 Inclusion Accept Response sent",
                            getAccessPointId(), getTransaction().getSingleAffectedDevice());
                }

                // If the frame originally sent was a Device Exclude Conclude Frame
                if (sentFrame.getFrameType() == HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_CONCLUDE) {
                    ExclusionHandling.handleDeviceExcludeConcludeSent(sentFrame, getVertx(), getAccessPoint());
                }
            }

        } else if (receivedResponse instanceof NetworkManagementTaskResponse) {
            NetworkManagementTaskResponse taskResponse = (NetworkManagementTaskResponse) receivedResponse;

            byte[] senderAddress = taskResponse.getDeviceAddress();
            if (sentFrame != null) {
                ShareableHMIPAccessPoint accessPoint = getAccessPoint();
                IDevice targetDevice = DeviceAddressingUtil.getDeviceForAddress(accessPoint, senderAddress);

                switch (taskResponse.getReceivedFrameType()) {
                    // A confirmation counts only when an inclusion accept was sent, and the device
                    // is matched by ID against the transaction's device.
                    case HMIP_NM_DEVICE_INCLUSION_CONFIRMATION: {
                        if (sentFrame instanceof AbstractInclusionAcceptFrame) {
                            IDevice taskDevice = getDevice(getTransaction().getSingleAffectedDevice());
                            // An unknown sender, an unknown task device or a different device
                            // returns Ignore directly, so the parent never evaluates such a
                            // confirmation.
                            if ((targetDevice == null) || (taskDevice == null) || !targetDevice.getID().equals(taskDevice.getID())) {
                                // We cannot decide
                                return new TaskResult(TaskAction.Ignore);
                            }

                            if (targetDevice.getID().equals(taskDevice.getID())) {
                                return createSuccessResult("Inclusion confirmation", null);
                            }
                        }
                        // A confirmation received while some other frame type was sent breaks out
                        // here and is handed to the parent.
                        break;
                    }

                    case HMIP_NM_DEVICE_EXCLUDE_READY: {
                        // For exclude ready, the expected device comes from the IP destination of
                        // the sent frame, not from the transaction.
                        byte[] destinationAddress = sentFrame.getHeader().getIpDestination();
                        IDevice taskDevice = DeviceAddressingUtil.getDeviceForAddress(accessPoint, destinationAddress);
                        if ((targetDevice == null) || (taskDevice == null) || !targetDevice.getID().equals(taskDevice.getID())) {
                            // We cannot decide
                            return new TaskResult(TaskAction.Ignore);
                        }

                        // Success needs the sent frame to be an exclude request; an exclude ready
                        // from the right device for any other frame type falls through to the
                        // parent.
                        if ((sentFrame.getFrameType() == HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_REQUEST)
                                && targetDevice.getID().equals(taskDevice.getID())) {
                            return createSuccessResult("Exclude ready", null);
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        }

        // All other response types, and the cases above that neither succeeded nor were ignored,
        // end here.
        return super.evaluateTaskResponse(receivedResponse);
    }

}
