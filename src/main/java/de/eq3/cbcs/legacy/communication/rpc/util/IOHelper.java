/*
 * Flushes and then closes a StAX writer and swallows XMLStreamException. A null writer is a no-op,
 * and if the flush fails the close is skipped.
 */
package de.eq3.cbcs.legacy.communication.rpc.util;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class IOHelper {

	private IOHelper() {
	}

	/**
	 * Flushes and closes the writer, ignoring errors.
	 */
	public static void safeClose(XMLStreamWriter writer) {
		if (writer == null) {
			return;
		}
		try {
			writer.flush();
			writer.close();
		} catch (XMLStreamException e) {
			// ignored
		}
	}
}
