package de.eq3.throttling.interfacedefinition.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * A bandwidth limit: at most {@link #limit} requests per {@link #periodSeconds} seconds, named e.g. {@code "shortCycle"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BandwidthConfig {

    /**
     * Name of the limit, e.g. {@code "shortCycle"}.
     */
    public final String name;

    /**
     * Number of requests allowed per period.
     */
    public final int limit;

    /**
     * Length of the period in seconds.
     */
    public final int periodSeconds;

    @SuppressWarnings("unused")
    private BandwidthConfig() {
        // for example and JSON (de-)serialisation only
        this("shortCycle", 15, 3);
    }

    /**
     * ctor
     *
     * @param name          name of the limit
     * @param limit         number of requests allowed per period
     * @param periodSeconds length of the period in seconds
     */
    public BandwidthConfig(final String name, final int limit, final int periodSeconds) {
        this.name = name;
        this.limit = limit;
        this.periodSeconds = periodSeconds;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BandwidthConfig)) {
            return false;
        }
        final BandwidthConfig other = (BandwidthConfig) obj;
        return this.limit == other.limit && this.periodSeconds == other.periodSeconds && Objects.equals(this.name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.limit, this.periodSeconds);
    }
}
