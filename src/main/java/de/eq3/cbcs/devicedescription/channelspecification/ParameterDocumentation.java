/*
 * Marks an identifier field with a text. Because retention is SOURCE, the compiler drops it and it
 * cannot be read by reflection.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a parameter identifier.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface ParameterDocumentation {

    String text();
}
