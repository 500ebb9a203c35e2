/*
 * Gives out transaction ids as multiples of 100, with task ids placed in the last two digits so
 * either id can be recovered from the other.
 */
package de.eq3.cbcs.transaction;

abstract public class IdGenerator {

	static private final int TRANSACTION_ID_STEP = 100;

	static private final int MIN_TRANSACTION_ID = 100;

	static private final int MAX_TRANSACTION_ID = 1000000000;

	static public final int MAX_NUMBER_OF_TASKS = TRANSACTION_ID_STEP - 1;

	static private Integer currentTansactionId = 0;

	/**
	 * Locked on the class so concurrent callers never get the same id. The ids run 100, 200, ...,
	 * 1000000000, then start again at 100.
	 */
	static public int getNextTransactionId() {

		synchronized (IdGenerator.class) {

			// check for overflow
			if (currentTansactionId >= MAX_TRANSACTION_ID) {
				currentTansactionId = MIN_TRANSACTION_ID;
			} else {
				currentTansactionId = currentTansactionId + TRANSACTION_ID_STEP;
			}
			return currentTansactionId;
		}

	}

	static public int getTaskId(int transactionId, int taskIndex) {

		// Task indexes 0 to 98 are allowed. For transaction 300, index 0 gives 301 and index 98
		// gives 399.
		if (taskIndex > (MAX_NUMBER_OF_TASKS - 1)) {
			throw new IndexOutOfBoundsException("The task index (" + taskIndex + ") is higher than allowed by the maximum number of tasks (" + MAX_NUMBER_OF_TASKS + ")");
		}
		return transactionId + taskIndex + 1;

	}

	static public int getTransactionIdFromTaskId(int taskId) {
		// Dropping the last two digits gives the transaction, so 399 maps to 300.
		return (taskId / 100) * 100;
	}

	static public int getTaskIndexFromTaskId(int taskId) {
		// For 399: 99 - 1 = 98, the original index.
		return (taskId % 100) - 1;
	}

	static public int getNextTaskId(int taskId) {
		return taskId + 1;
	}

	static public boolean isTransactionId(int id) {
		return id % 100 == 0;
	}

	static public boolean isTaskId(int id) {
		return (id % 100) != 0;
	}

}
