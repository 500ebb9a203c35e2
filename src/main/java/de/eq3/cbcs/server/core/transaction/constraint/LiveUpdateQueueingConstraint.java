package de.eq3.cbcs.server.core.transaction.constraint;

import de.eq3.cbcs.transaction.IQueueingConstraint;
import de.eq3.cbcs.transaction.Transaction;
import de.eq3.cbcs.transaction.task.Task;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.List;

/**
 * A constraint that declines transactions containing live update constrained tasks which are not allowed
 * while a live update is in progress.
 */
public class LiveUpdateQueueingConstraint implements IQueueingConstraint {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LiveUpdateQueueingConstraint.class);

    private final String accessPointId;
    /*
     * A non-empty address means a live update is in progress for that device.
     */
    private byte[] liveUpdateDeviceAddress = new byte[0];

    public LiveUpdateQueueingConstraint(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public boolean isLiveUpdateInProgress() {
        // A null address, which the setter accepts, also counts as no live update in progress.
        return liveUpdateDeviceAddress != null && liveUpdateDeviceAddress.length > 0;
    }

    public byte[] getLiveUpdateDeviceAddress() {
        return liveUpdateDeviceAddress;
    }

    public void setLiveUpdateDeviceAddress(byte[] liveUpdateDeviceAddress) {
        // Stores the caller's array itself. Changing its contents later changes which device is
        // considered under live update.
        this.liveUpdateDeviceAddress = liveUpdateDeviceAddress;
    }

    @Override
    public boolean isQueueingPossible(Transaction transaction, List<Transaction> existingTransactions) {
        // Without a live update every transaction is accepted. existingTransactions is never
        // consulted by this constraint.
        if (isLiveUpdateInProgress()) {
            /*
             * Check if the task can be executed while a live update is in progress.
             */
            for (Task task : transaction.getTasks()) {
                // Tasks that do not implement ILiveUpdateConstrainedTask never block. A single
                // disallowed task declines the whole transaction.
                if (task instanceof ILiveUpdateConstrainedTask) {
                    ILiveUpdateConstrainedTask constrainedTask = (ILiveUpdateConstrainedTask)task;
                    if (!constrainedTask.isAllowedDuringLiveUpdate(getLiveUpdateDeviceAddress())) {
                        logger.debug("AP {}: Transaction {} will be declined because a live update is in progress "
                                             + "(Task {} of type {})", accessPointId, transaction.getId(), task
                                             .getId(), task.getClass().getSimpleName());
                        return false;
                    }
                }
            }
            logger.trace("AP {}: Transaction {} can be executed during live update", accessPointId,
                    transaction.getId());
        }
        return true;
    }
}
