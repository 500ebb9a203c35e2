package de.eq3.cbcs.server.core.transaction.constraint;

import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.transaction.hmip.HmipTransactionPriority;

/**
 * A transaction without tasks that is only checked against the queueing constraints: it asks whether a
 * configuration transaction for the device is already queued (see {@link PendingConfigQueueingConstraint}).
 */
public class PendingConfigConstraintDummyTransaction extends HmipTransaction {

    public PendingConfigConstraintDummyTransaction(String accessPointId, String deviceId) {
        super(accessPointId, HmipTransactionPriority.BACKGROUND, null);
        withDevice(deviceId);
    }
}
