/*
 * Declares the key of a service property that may be changed while the service runs, with its
 * documentation metadata attached as a ServicePropertyDocumentation annotation.
 */
package de.eq3.cbcs.util.core;

import de.eq3.cbcs.util.core.documentation.PropertyDocumentationSection;
import de.eq3.cbcs.util.core.documentation.PropertyDocumentationSubject;
import de.eq3.cbcs.util.core.documentation.PropertyDocumentationValueSyntax;
import de.eq3.cbcs.util.core.documentation.PropertyDocumentationVisibility;
import de.eq3.cbcs.util.core.documentation.ServicePropertyDocumentation;

public interface RuntimeChangeableServicePropertyIdentifier {
	/**
	 * With the documented default of 1000, the described ten percent allowance for
	 * highest-priority transactions works out to 100 more, 1100 in all. Changes belong to the
	 * subtopic Transaction.Management.
	 */
	@ServicePropertyDocumentation(
		visibility = PropertyDocumentationVisibility.PARTNER,
		subject = {PropertyDocumentationSubject.LOCAL, PropertyDocumentationSubject.CLOUD},
		section = PropertyDocumentationSection.COMMON,
		syntax = PropertyDocumentationValueSyntax.INT,
		description = "Maximum number of queued transactions per user (10% above that are allowed with highest priority)",
		defaultsTo="1000",
		optional=true,
		runtimeChangeable = true,
		changeSubtopic = "Transaction.Management"
	)
	public static final String TRANSACTION_MAX_QUEUE_SIZE = "Transaction.Queue.Size.Max";
}
