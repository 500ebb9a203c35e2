/*
 * Immutable JSON message reporting a rejected request for one bucket, carrying throttling aspect,
 * instance id, bucket id and free-text message, published under OUTPUT; unknown properties are
 * skipped on reading.
 */
package de.eq3.throttling.interfacedefinition.outputs.throttler.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BucketRejectedEvent {

    public static final String OUTPUT = "throttling/bucket/rejected/event/v1";
    /**
     * The legacy name is OUTPUT with a leading slash: "/throttling/bucket/rejected/event/v1".
     */
    @Deprecated
    public static final String OUTPUT_LEGACY = "/" + OUTPUT;

    public final String throttlingAspect;
    public final String instanceId;
    public final String bucketId;
    public final String message;

    @SuppressWarnings("unused")
    private BucketRejectedEvent() {
        this.throttlingAspect = "cloudserver.client.rest.api";
        this.instanceId = "de.eq3.prod:12:1";
        this.bucketId = "3014F711A00003D3C995000";
        this.message = "Request to path /hmip/home/getCurrentState was dropped - Long Cycle exceeded";
    }

    public BucketRejectedEvent(final String aThrottlingAspect, final String aInstanceId, final String aBucketId, final String aMessage) {
        this.throttlingAspect = aThrottlingAspect;
        this.instanceId = aInstanceId;
        this.bucketId = aBucketId;
        this.message = aMessage;
    }
}
