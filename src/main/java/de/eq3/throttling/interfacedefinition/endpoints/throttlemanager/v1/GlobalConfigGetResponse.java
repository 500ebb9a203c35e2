package de.eq3.throttling.interfacedefinition.endpoints.throttlemanager.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.eq3.throttling.interfacedefinition.model.BandwidthConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * {@link GlobalConfigGet} response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalConfigGetResponse {

    /**
     * Fixed topic. The legacy constant differs only by its leading slash.
     */
    public static final String ENDPOINT = "throttling/global/config/get/response/v1";

    /**
     * @deprecated Use {@link #ENDPOINT}.
     */
    @Deprecated
    public static final String ENDPOINT_LEGACY = "/throttling/global/config/get/response/v1";

    /**
     * Throttling aspect name, e.g. {@code "cloudserver.client.rest.api"}.
     */
    public final String throttlingAspect;

    /**
     * Instance ID, e.g. {@code "de.eq3.prod:12:1"}.
     */
    public final String instanceId;

    /**
     * Whether to drop or reject requests on global or bucket limit exceeded.
     */
    public final boolean dropRequests;

    /**
     * Global (default) bandwidth limit configurations for all buckets (except whitelisted ones).
     */
    public final Set<BandwidthConfig> bandwidthConfigs;

    /**
     * Implementation-specific request costs by request paths.
     */
    public final Map<String, Integer> costs;

    /**
     * Jackson-only constructor. Properties missing from the JSON keep these values, so an absent
     * dropRequests reads as true and an absent costs reads as the two sample entries.
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private GlobalConfigGetResponse() {
        // for example and JSON (de-)serialisation only
        this.throttlingAspect = "cloudserver.client.rest.api";
        this.instanceId = "de.eq3.prod:12:1";
        this.dropRequests = true;
        // Set order is unspecified. 60 * 60 * 24 is 86400.
        this.bandwidthConfigs = new HashSet<>(Arrays.asList(
                new BandwidthConfig("shortCycle", 15, 3),
                new BandwidthConfig("longCycle", 300, 60 * 60 * 24)
        ));
        // Sample costs keyed by request path, e.g. getCurrentState counts 10 and setClientLabel 3.
        this.costs = new HashMap<>();
        this.costs.put("/hmip/home/getCurrentState", 10);
        this.costs.put("/hmip/client/setClientLabel", 3);
    }

    /**
     * ctor
     *
     * @param throttlingAspect throttling aspect, e.g. {@code "cloudserver.client.rest.api"}
     * @param instanceId       instance ID, e.g. {@code "de.eq3.prod:12:1"}.
     * @param dropRequests     whether to drop or reject requests on global or bucket limit exceeded
     * @param bandwidthConfigs global (default) bandwidth limit configurations for all buckets (except whitelisted ones)
     * @param costs            implementation-specific request costs by request paths
     */
    public GlobalConfigGetResponse(
            final String throttlingAspect,
            final String instanceId,
            final boolean dropRequests,
            final Set<BandwidthConfig> bandwidthConfigs,
            final Map<String, Integer> costs
    ) {
        this.throttlingAspect = throttlingAspect;
        this.instanceId = instanceId;
        this.dropRequests = dropRequests;
        this.bandwidthConfigs = bandwidthConfigs;
        // The set and map are stored by reference without copies or null checks.
        this.costs = costs;
    }

}
