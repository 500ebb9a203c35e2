/*
 * Names the kinds of server a property applies to, with display text returned by value().
 */
package de.eq3.cbcs.util.core.documentation;

public enum PropertyDocumentationSubject {
	LOCAL("Local Server"),
	CLOUD("Cloud Server"),
	LOCAL_PLATFORM("Local Platform Server");
	;
	private final String subject;

	PropertyDocumentationSubject(final String subject) {
		this.subject = subject;
	}

	public String value() {
		return this.subject;
	}
}
