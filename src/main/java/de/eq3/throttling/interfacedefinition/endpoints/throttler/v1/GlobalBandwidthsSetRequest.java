package de.eq3.throttling.interfacedefinition.endpoints.throttler.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.eq3.throttling.interfacedefinition.model.BandwidthConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Request to initially or permanently set global bandwidth configurations.
 * Overwrites any previously set values, including those set temporarily via /bandwidths/set/request/v1.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalBandwidthsSetRequest {

    /**
     * UNICAST adds %INSTANCEID% to address one instance. ENDPOINT carries only %ASPECT%.
     */
    public static final String ENDPOINT_UNICAST = "throttling/%ASPECT%/%INSTANCEID%/global/bandwidths/set/request/v1";
    public static final String ENDPOINT = "throttling/%ASPECT%/global/bandwidths/set/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT_UNICAST}.
     */
    @Deprecated
    public static final String ENDPOINT_UNICAST_LEGACY = "/throttling/%ASPECT%/%INSTANCEID%/global/bandwidths/set/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT}.
     */
    @Deprecated
    public static final String ENDPOINT_LEGACY = "/throttling/%ASPECT%/global/bandwidths/set/request/v1";

    /**
     * Global bandwidth limit configurations to set.
     */
    public final Set<BandwidthConfig> bandwidths;

    /**
     * Jackson-only constructor. An omitted bandwidths keeps the two example configs below; 60 * 60
     * * 24 is 86400.
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private GlobalBandwidthsSetRequest() {
        // for example and JSON (de-)serialisation only
        this.bandwidths = new HashSet<>(Arrays.asList(
                new BandwidthConfig("shortCycle", 15, 3),
                new BandwidthConfig("longCycle", 300, 60 * 60 * 24)
        ));
    }

    /**
     * ctor
     *
     * @param bandwidths global bandwidth limit configurations to set
     */
    public GlobalBandwidthsSetRequest(final Set<BandwidthConfig> bandwidths) {
        // Stored by reference, and null is accepted.
        this.bandwidths = bandwidths;
    }

}
