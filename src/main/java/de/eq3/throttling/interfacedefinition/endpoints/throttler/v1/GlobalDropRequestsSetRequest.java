package de.eq3.throttling.interfacedefinition.endpoints.throttler.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request to initially or permanently set dropping behaviour for requests from throttled buckets.
 * If (default) true, drops requests from throttled buckets without sending rejection notification.
 * If false, sends rejection notification via /bucket/rejected/notification/request/v1 for each rejected request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalDropRequestsSetRequest {

    /**
     * UNICAST adds %INSTANCEID% to address one instance. ENDPOINT carries only %ASPECT%.
     */
    public static final String ENDPOINT_UNICAST = "throttling/%ASPECT%/%INSTANCEID%/global/droprequests/set/request/v1";
    public static final String ENDPOINT = "throttling/%ASPECT%/global/droprequests/set/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT_UNICAST}.
     */
    @Deprecated
    public static final String ENDPOINT_UNICAST_LEGACY = "/throttling/%ASPECT%/%INSTANCEID%/global/droprequests/set/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT}.
     */
    @Deprecated
    public static final String ENDPOINT_LEGACY = "/throttling/%ASPECT%/global/droprequests/set/request/v1";

    /**
     * True to drop requests, false to reject and send rejection notification.
     */
    public final boolean dropRequests;

    /**
     * Jackson-only constructor. If dropRequests is absent from the JSON it stays true, matching
     * the documented default.
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private GlobalDropRequestsSetRequest() {
        // for example and JSON (de-)serialisation only
        this.dropRequests = true;
    }

    /**
     * ctor
     *
     * @param dropRequests true to drop requests, false to reject and send rejection notification
     */
    public GlobalDropRequestsSetRequest(final boolean dropRequests) {
        this.dropRequests = dropRequests;
    }
}
