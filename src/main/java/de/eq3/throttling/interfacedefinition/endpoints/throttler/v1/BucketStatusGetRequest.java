package de.eq3.throttling.interfacedefinition.endpoints.throttler.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request current status of a specific bucket.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BucketStatusGetRequest {

    /**
     * UNICAST adds %INSTANCEID% to address one instance. ENDPOINT carries only %ASPECT%.
     */
    public static final String ENDPOINT_UNICAST = "throttling/%ASPECT%/%INSTANCEID%/bucket/status/get/request/v1";
    public static final String ENDPOINT = "throttling/%ASPECT%/bucket/status/get/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT_UNICAST}.
     */
    @Deprecated
    public static final String ENDPOINT_UNICAST_LEGACY = "/throttling/%ASPECT%/%INSTANCEID%/bucket/status/get/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT}.
     */
    @Deprecated
    public static final String ENDPOINT_LEGACY = "/throttling/%ASPECT%/bucket/status/get/request/v1";

    /**
     * Bucket identifier (e.g. HmIP access point, Greenhouse SGTIN, HTTP client IP address).
     */
    public final String bucketId;

    /**
     * Jackson-only constructor. An omitted bucketId keeps this example id instead of null.
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private BucketStatusGetRequest() {
        // for example and JSON (de-)serialisation only
        this.bucketId = "3014F711A00003D3C995000";
    }

    /**
     * ctor
     *
     * @param bucketId Bucket ID (e.g. HmIP access point, Greenhouse SGTIN, HTTP client IP address)
     */
    public BucketStatusGetRequest(final String bucketId) {
        // No validation, so null or empty ids pass through.
        this.bucketId = bucketId;
    }
}
