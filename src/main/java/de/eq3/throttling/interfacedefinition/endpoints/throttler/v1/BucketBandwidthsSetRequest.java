package de.eq3.throttling.interfacedefinition.endpoints.throttler.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.eq3.throttling.interfacedefinition.model.BandwidthConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Request to initially or permanently set bandwidth configurations for a specific bucket.
 * Overwrites any previously set values, including those set temporarily via /bandwidths/set/request/v1.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BucketBandwidthsSetRequest {

    /**
     * %ASPECT% and %INSTANCEID% are placeholder tokens, not literal segments. The UNICAST form
     * names one instance, while ENDPOINT names only the aspect. The legacy forms add just a
     * leading slash.
     */
    public static final String ENDPOINT_UNICAST = "throttling/%ASPECT%/%INSTANCEID%/bucket/bandwidths/set/request/v1";
    public static final String ENDPOINT = "throttling/%ASPECT%/bucket/bandwidths/set/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT_UNICAST}.
     */
    @Deprecated
    public static final String ENDPOINT_UNICAST_LEGACY = "/throttling/%ASPECT%/%INSTANCEID%/bucket/bandwidths/set/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT}.
     */
    @Deprecated
    public static final String ENDPOINT_LEGACY = "/throttling/%ASPECT%/bucket/bandwidths/set/request/v1";

    /**
     * Bucket identifier (e.g. HmIP access point, Greenhouse SGTIN, HTTP client IP address).
     */
    public final String bucketId;

    /**
     * Bandwidth limit configurations to set for this bucket.
     */
    public final Set<BandwidthConfig> bandwidths;

    /**
     * Jackson-only constructor. An omitted bandwidths keeps the two example configs rather than
     * becoming empty or null.
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private BucketBandwidthsSetRequest() {
        // for example and JSON (de-)serialisation only
        this.bucketId = "3014F711A00003D3C995000";
        // 60 * 60 * 24 is 86400.
        this.bandwidths = new HashSet<>(Arrays.asList(
                new BandwidthConfig("shortCycle", 15, 3),
                new BandwidthConfig("longCycle", 300, 60 * 60 * 24)
        ));
    }

    /**
     * ctor
     *
     * @param bucketId   bucket ID (e.g. HmIP access point, Greenhouse SGTIN, HTTP client IP address)
     * @param bandwidths bandwidth limit configurations to set for this bucket
     */
    public BucketBandwidthsSetRequest(final String bucketId, final Set<BandwidthConfig> bandwidths) {
        this.bucketId = bucketId;
        // Stored by reference, and null is accepted.
        this.bandwidths = bandwidths;
    }

}
