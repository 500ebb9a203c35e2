/*
 * Runtime annotation on service property key constants, so their documentation can be read by
 * reflection.
 */
package de.eq3.cbcs.util.core.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a service property key (the constant it annotates).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ServicePropertyDocumentation {

	PropertyDocumentationVisibility visibility();

	PropertyDocumentationSubject[] subject();

	PropertyDocumentationSection section();

	PropertyDocumentationValueSyntax syntax();

	String description();

	/**
	 * The last four members have defaults (empty string, false, false, empty string); the first
	 * five must be given.
	 */
	String defaultsTo() default "";

	boolean optional() default false;

	boolean runtimeChangeable() default false;

	String changeSubtopic() default "";
}
