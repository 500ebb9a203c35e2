package de.eq3.throttling.interfacedefinition.endpoints.throttler.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request to set whitelist state of a bucket - either permanently or temporarily.
 * Whitelisted buckets are considered unlimited, but still accounted for throttling statistics.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BucketWhitelistSetRequest {

    /**
     * UNICAST adds %INSTANCEID% to address one instance. ENDPOINT carries only %ASPECT%.
     */
    public static final String ENDPOINT_UNICAST = "throttling/%ASPECT%/%INSTANCEID%/bucket/whitelist/set/request/v1";
    public static final String ENDPOINT = "throttling/%ASPECT%/bucket/whitelist/set/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT_UNICAST}.
     */
    @Deprecated
    public static final String ENDPOINT_UNICAST_LEGACY = "/throttling/%ASPECT%/%INSTANCEID%/bucket/whitelist/set/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT}.
     */
    @Deprecated
    public static final String ENDPOINT_LEGACY = "/throttling/%ASPECT%/bucket/whitelist/set/request/v1";

    /**
     * Bucket identifier (e.g. HmIP access point, Greenhouse SGTIN, HTTP client IP address).
     */
    public final String bucketId;

    /**
     * True to whitelist, false to unlist bucket.
     */
    public final boolean whitelist;

    /**
     * Jackson-only constructor. Omitted properties keep these example values.
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private BucketWhitelistSetRequest() {
        // for example and JSON (de-)serialisation only
        this.bucketId = "3014F711A00003D3C995000";
        // If whitelist is absent from the JSON it stays false, which unlists the bucket.
        this.whitelist = false;
    }

    /**
     * ctor
     *
     * @param bucketId    bucket ID (e.g. HmIP access point, Greenhouse SGTIN, HTTP client IP address)
     * @param whitelist true to whitelist, false to unlist bucket
     */
    public BucketWhitelistSetRequest(final String bucketId, final boolean whitelist) {
        this.bucketId = bucketId;
        // Stored as given, without checks.
        this.whitelist = whitelist;
    }
}
