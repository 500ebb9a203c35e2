package de.eq3.throttling.interfacedefinition.endpoints.throttler.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Request to initially or permanently set additional servce-specific costs for requests beyond the default of 1.
 * Overwrites any previously set values, including those set temporarily via /costs/set/request/v1.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalCostsSetRequest {

    /**
     * UNICAST adds %INSTANCEID% to address one instance. ENDPOINT carries only %ASPECT%.
     */
    public static final String ENDPOINT_UNICAST = "throttling/%ASPECT%/%INSTANCEID%/global/costs/set/request/v1";
    public static final String ENDPOINT = "throttling/%ASPECT%/global/costs/set/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT_UNICAST}.
     */
    @Deprecated
    public static final String ENDPOINT_UNICAST_LEGACY = "/throttling/%ASPECT%/%INSTANCEID%/global/costs/set/request/v1";

    /**
     * @deprecated Use {@link #ENDPOINT}.
     */
    @Deprecated
    public static final String ENDPOINT_LEGACY = "/throttling/%ASPECT%/global/costs/set/request/v1";

    /**
     * Costs by client request path patterns (glob, JMS selector compatible).
     */
    public final Map<String, Integer> costs;

    /**
     * Jackson-only constructor. A missing costs keeps the two sample entries.
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private GlobalCostsSetRequest() {
        // for example and JSON (de-)serialisation only
        this.costs = new HashMap<>();
        // Sample values, e.g. 10 and 3 against the default cost of 1 named in the class comment.
        this.costs.put("/hmip/home/getCurrentState", 10);
        this.costs.put("/hmip/client/setClientLabel", 3);
    }

    /**
     * ctor
     *
     * @param costs costs by client request path patterns (glob, JMS selector compatible)
     */
    public GlobalCostsSetRequest(final Map<String, Integer> costs) {
        // Stored by reference, and null is accepted.
        this.costs = costs;
    }
}
