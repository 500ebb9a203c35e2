package de.eq3.throttling.interfacedefinition.endpoints.throttlemanager.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link BucketStatusGet} response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BucketStatusGetResponse {

    /**
     * Fixed topic. The legacy constant differs only by its leading slash.
     */
    public static final String ENDPOINT = "throttling/bucket/status/get/response/v1";

    /**
     * @deprecated Use {@link #ENDPOINT}.
     */
    @Deprecated
    public static final String ENDPOINT_LEGACY = "/throttling/bucket/status/get/response/v1";

    /**
     * Throttling aspect name, e.g. {@code "cloudserver.client.rest.api"}.
     */
    public final String throttlingAspect;

    /**
     * Instance ID, e.g. {@code "de.eq3.prod:12:1"}.
     */
    public final String instanceId;

    /**
     * Bucket identifier (e.g. HmIP access point, Greenhouse SGTIN, HTTP client IP address).
     */
    public final String bucketId;

    /**
     * Bucket status keys and values.
     * <p>
     * TBD check if and how to handle additional implementation-specific status values.
     */
    public final Map<String, Number> status;

    /**
     * Reached only reflectively by Jackson. If status is missing from the JSON, the example
     * entries below remain.
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private BucketStatusGetResponse() {
        // for example and JSON (de-)serialisation only
        this.throttlingAspect = "cloudserver.client.rest.api";
        this.instanceId = "de.eq3.prod:12:1";
        this.bucketId = "3014F711A00003D3C995000";
        this.status = new HashMap<>();
        // Values mix Long and Double. After JSON parsing an integer may arrive as another Number
        // subtype, so read them with longValue() or doubleValue(), not casts.
        status.put("remainingTokens.ShortCycle", 50L);
        status.put("remainingTokens.LongCycle", 100L);
        status.put("forwardedRequests.OneMinute", 50.);
        status.put("forwardedRequests.FiveMinutes", 50.);
        status.put("forwardedRequests.FifteenMinutes", 50.);
    }

    /**
     * ctor
     *
     * @param throttlingAspect throttling aspect, e.g. {@code "cloudserver.client.rest.api"}
     * @param instanceId       instance ID, e.g. {@code "de.eq3.prod:12:1"}.
     * @param bucketId         bucket ID (e.g. HmIP access point, Greenhouse SGTIN, HTTP client IP address)
     * @param status           bucket status keys and values
     *                         <p>
     *                         TBD check if and how to handle additional implementation-specific status values.
     */
    public BucketStatusGetResponse(final String throttlingAspect, final String instanceId, final String bucketId, final Map<String, Number> status) {
        this.throttlingAspect = throttlingAspect;
        this.instanceId = instanceId;
        this.bucketId = bucketId;
        // The caller's map is kept by reference, so it stays shared and mutable.
        this.status = status;
    }
}
