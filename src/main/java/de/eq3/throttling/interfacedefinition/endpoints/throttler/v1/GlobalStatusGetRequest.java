package de.eq3.throttling.interfacedefinition.endpoints.throttler.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request current global status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalStatusGetRequest {

    /**
     * UNICAST adds %INSTANCEID% to address one instance. ENDPOINT carries only %ASPECT%.
     */
    public static final String ENDPOINT_UNICAST = "throttling/%ASPECT%/%INSTANCEID%/global/status/get/request/v1";
    public static final String ENDPOINT = "throttling/%ASPECT%/global/status/get/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT_UNICAST}.
     */
    @Deprecated
    public static final String ENDPOINT_UNICAST_LEGACY = "/throttling/%ASPECT%/%INSTANCEID%/global/status/get/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT}.
     */
    @Deprecated
    public static final String ENDPOINT_LEGACY = "/throttling/%ASPECT%/global/status/get/request/v1";

    /**
     * With no fields, an empty JSON object is a complete request. Instances come only from
     * reflection.
     */
    private GlobalStatusGetRequest() {
        // for example and JSON (de-)serialisation only
    }
}
