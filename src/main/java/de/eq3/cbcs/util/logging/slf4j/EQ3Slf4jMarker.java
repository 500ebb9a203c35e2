/*
 * Wraps an SLF4J marker obtained by name from MarkerFactory and exposes only that marker's name.
 */
package de.eq3.cbcs.util.logging.slf4j;

import de.eq3.cbcs.util.IMarker;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class EQ3Slf4jMarker implements IMarker {

	private final Marker marker;

	public EQ3Slf4jMarker(final String name) {
		marker = MarkerFactory.getMarker(name);
	}

	@Override
	public String getName() {
		return marker.getName();
	}
}
