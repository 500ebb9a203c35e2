package de.eq3.throttling.interfacedefinition.endpoints.throttlemanager.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link GlobalStatusGet} response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalStatusGetResponse {

    /**
     * Fixed topic. The legacy constant differs only by its leading slash.
     */
    public static final String ENDPOINT = "throttling/global/status/get/response/v1";

    /**
     * @deprecated Use {@link #ENDPOINT}.
     */
    @Deprecated
    public static final String ENDPOINT_LEGACY = "/throttling/global/status/get/response/v1";

    /**
     * Throttling aspect name, e.g. {@code "cloudserver.client.rest.api"}.
     */
    public final String throttlingAspect;

    /**
     * Instance ID, e.g. {@code "de.eq3.prod:12:1"}.
     */
    public final String instanceId;

    /**
     * Global status keys and values.
     */
    public final Map<String, Number> status;

    /**
     * Jackson-only constructor. A status missing from the JSON keeps the three example entries.
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private GlobalStatusGetResponse() {
        // for example and JSON (de-)serialisation only
        this.throttlingAspect = "cloudserver.client.rest.api";
        this.instanceId = "de.eq3.prod:12:1";
        this.status = new HashMap<>();
        // Use Number accessors when reading, since parsed JSON may yield a subtype other than
        // Double.
        status.put("rejectedRequests.OneMinute", 50.);
        status.put("rejectedRequests.FiveMinutes", 50.);
        status.put("rejectedRequests.FifteenMinutes", 50.);
    }

    /**
     * ctor
     *
     * @param throttlingAspect throttling aspect, e.g. {@code "cloudserver.client.rest.api"}
     * @param instanceId       instance ID, e.g. {@code "de.eq3.prod:12:1"}.
     * @param status           global status keys and values
     */
    public GlobalStatusGetResponse(final String throttlingAspect, final String instanceId, final Map<String, Number> status) {
        this.throttlingAspect = throttlingAspect;
        this.instanceId = instanceId;
        // The map is kept by reference, unchecked.
        this.status = status;
    }
}
