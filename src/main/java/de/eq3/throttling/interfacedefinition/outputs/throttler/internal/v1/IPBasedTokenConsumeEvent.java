/*
 * Immutable JSON message holding a throttling aspect and a bucket id, published under OUTPUT;
 * Jackson can rebuild it and skips unknown properties.
 */
package de.eq3.throttling.interfacedefinition.outputs.throttler.internal.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IPBasedTokenConsumeEvent {

    public static final String OUTPUT = "throttling/bucket/internal/ip/token/consume/event/v1";
    @Deprecated
    public static final String OUTPUT_LEGACY = "/" + OUTPUT;

    public final String throttlingAspect;
    public final String bucketId;

    @SuppressWarnings("unused")
    private IPBasedTokenConsumeEvent() {
        this.throttlingAspect = "ip.client.rest.api";
        this.bucketId = "127.112.14.45";
    }

    public IPBasedTokenConsumeEvent(final String aThrottlingAspect, final String aBucketId) {
        this.throttlingAspect = aThrottlingAspect;
        this.bucketId = aBucketId;
    }

}
