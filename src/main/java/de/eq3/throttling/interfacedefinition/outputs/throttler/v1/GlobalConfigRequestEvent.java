/*
 * Immutable JSON global configuration-request message for a throttling aspect on one instance,
 * with no bucket id, sent under OUTPUT; unknown properties are skipped on reading.
 */
package de.eq3.throttling.interfacedefinition.outputs.throttler.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalConfigRequestEvent {

    public static final String OUTPUT = "throttling/global/config/request/event/v1";
    @Deprecated
    public static final String OUTPUT_LEGACY = "/" + OUTPUT;

    public final String throttlingAspect;
    public final String instanceId;

    @SuppressWarnings("unused")
    private GlobalConfigRequestEvent() {
        this.throttlingAspect = "cloudserver.client.rest.api";
        this.instanceId = "de.eq3.prod:12:1";
    }

    public GlobalConfigRequestEvent(final String aThrottlingAspect, final String aInstanceId) {
        this.throttlingAspect = aThrottlingAspect;
        this.instanceId = aInstanceId;
    }
}
