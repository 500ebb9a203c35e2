package de.eq3.cbcs.transaction;

import java.util.List;

/**
 * Decides whether a transaction may join the queue of a transaction manager.
 */
public interface IQueueingConstraint {

    /**
     * @param transaction the transaction to be queued
     * @param existingTransactions the transactions already queued
     * @return {@code true} if the transaction may be queued
     */
    boolean isQueueingPossible(Transaction transaction, List<Transaction> existingTransactions);
}
