/*
 * Audience of a property's documentation; each constant carries its display label, which value()
 * returns.
 */
package de.eq3.cbcs.util.core.documentation;

public enum PropertyDocumentationVisibility {
	PARTNER("Partner");

	private final String visibility;

	PropertyDocumentationVisibility(final String visibility) {
		this.visibility = visibility;
	}

	public String value() {
		return this.visibility;
	}
}
