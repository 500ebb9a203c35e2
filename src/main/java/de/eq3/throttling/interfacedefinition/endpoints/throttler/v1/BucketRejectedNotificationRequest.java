package de.eq3.throttling.interfacedefinition.endpoints.throttler.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Notification for throttling servies upon a rejection of an external request due to an exceeded rate limit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BucketRejectedNotificationRequest {

    /**
     * Only a unicast topic exists, so each notification carries a single %INSTANCEID%.
     */
    public static final String ENDPOINT_UNICAST = "throttling/%ASPECT%/%INSTANCEID%/bucket/rejected/notification/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT_UNICAST}.
     */
    @Deprecated
    public static final String ENDPOINT_UNICAST_LEGACY = "/throttling/%ASPECT%/%INSTANCEID%/bucket/rejected/notification/request/v1";

    /**
     * Bucket identifier (e.g. HmIP access point, Greenhouse SGTIN, HTTP client IP address).
     */
    public final String bucketId;

    /**
     * Identifier of the rejecting throttling aspect.
     */
    public final String throttlingAspect;

    /**
     * Rejection reason message.
     */
    public final String message;

    /**
     * Jackson-only constructor. Omitted properties keep the example strings.
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private BucketRejectedNotificationRequest() {
        // for example and JSON (de-)serialisation only
        this.bucketId = "3014F711A00003D3C995000";
        // TODO format, add reason code enum instead of message?
        this.throttlingAspect = "cloudserver.client.rest.api";
        // Free text with no fixed format.
        this.message = "Request to path /hmip/home/getCurrentState was dropped - Long Cycle exceeded";
    }

    /**
     * ctor
     *
     * @param bucketId         bucket ID (e.g. HmIP access point, Greenhouse SGTIN, HTTP client IP address)
     * @param throttlingAspect identifier of the rejecting throttling aspect
     * @param message          rejection reason message
     */
    public BucketRejectedNotificationRequest(final String bucketId, final String throttlingAspect, final String message) {
        this.bucketId = bucketId;
        this.throttlingAspect = throttlingAspect;
        // All three values are stored unchecked.
        this.message = message;
    }
}
