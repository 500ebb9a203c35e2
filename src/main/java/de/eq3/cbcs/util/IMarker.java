/*
 * Named tag attached to log output; exposes only its name.
 */
package de.eq3.cbcs.util;

public interface IMarker {

	String getName();
}
