package de.eq3.cbcs.transaction;

import java.util.List;

/**
 * Decides whether a queued transaction may be started now.
 */
public interface IStartingConstraint {

    /**
     * Called before the queued transactions are evaluated.
     *
     * @param queuedTransactions all transactions in the queue of the transaction manager
     */
    void updateConstraintConditions(List<Transaction> queuedTransactions);

    /**
     * @param transaction a queued, not yet started transaction
     * @return {@code null} if the transaction may start, otherwise the reason why it may not
     */
    String evaluateStarting(Transaction transaction);
}
