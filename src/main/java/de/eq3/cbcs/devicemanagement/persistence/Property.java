package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter as a stored property. An embedded property is read by calling the subproperty method on the
 * value the getter returns.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
    int order();

    String name();

    String type();

    boolean embedded() default false;

    String subproperty() default "";
}
