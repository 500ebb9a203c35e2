/*
 * Runtime-retained method annotation that groups several Property entries on one getter.
 */
package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Several stored properties read from one getter
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Properties {
    Property[] value();
}
