package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * The sequence number of a subsystem: each command gets the next number, and the TRX answers with the number of the
 * command it answers.
 */
public class SequenceCounter {

	private byte counter = 0;

	/**
	 * @return the sequence number of the last command sent
	 */
	public synchronized byte getCounter() {
		return counter;
	}

	/**
	 * Advances to the next sequence number and returns it.
	 */
	public synchronized byte next() {
		counter++;
		return counter;
	}
}
