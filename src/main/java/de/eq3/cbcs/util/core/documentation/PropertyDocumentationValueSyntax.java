/*
 * Lists the value types a documented property may take, with display names returned by value().
 */
package de.eq3.cbcs.util.core.documentation;

public enum PropertyDocumentationValueSyntax {
	INT("Int"),
	STR("String"),
	BOOL("Boolean"),
	URL("URL");

	private final String valueType;

	PropertyDocumentationValueSyntax(final String valueType) {
		this.valueType = valueType;
	}

	public String value() {
		return this.valueType;
	}
}
