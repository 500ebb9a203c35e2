package de.eq3.throttling.interfacedefinition.endpoints.throttlemanager.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.eq3.throttling.interfacedefinition.model.BandwidthConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link BucketConfigGet} response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BucketConfigGetResponse {

    /**
     * Fixed topic with no placeholders. ENDPOINT_LEGACY differs only by its leading slash, so the
     * two strings are distinct exact-match names.
     */
    public static final String ENDPOINT = "throttling/bucket/config/get/response/v1";

    /**
     * @deprecated Use {@link #ENDPOINT}.
     */
    @Deprecated
    public static final String ENDPOINT_LEGACY = "/throttling/bucket/config/get/response/v1";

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
     * True if whitelisted (unlimited rate), false if unlisted.
     */
    public final boolean whitelist;

    /**
     * Effective bandwidth limit configurations (either bucket specific or global defaults)
     */
    public final Set<BandwidthConfig> bandwidthConfigs;

    /**
     * Only Jackson reaches this constructor, by reflection. It then writes incoming properties
     * into the final fields, so a property missing from the JSON keeps the example value set here.
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private BucketConfigGetResponse() {
        // for example and JSON (de-)serialisation only
        this.throttlingAspect = "cloudserver.client.rest.api";
        this.instanceId = "de.eq3.prod:12:1";
        this.bucketId = "3014F711A00003D3C995000";
        this.whitelist = false;
        // HashSet has no defined order, so the serialised array order can vary. 60 * 60 * 24 is
        // 86400.
        this.bandwidthConfigs = new HashSet<>(Arrays.asList(
                new BandwidthConfig("shortCycle", 15, 3),
                new BandwidthConfig("longCycle", 300, 60 * 60 * 24)
        ));
    }

    /**
     * ctor
     *
     * @param throttlingAspect  throttling aspect, e.g. {@code "cloudserver.client.rest.api"}
     * @param instanceId        instance ID, e.g. {@code "de.eq3.prod:12:1"}.
     * @param bucketId          bucket ID (e.g. HmIP access point, Greenhouse SGTIN, HTTP client IP address)
     * @param whitelist         true if whitelisted (unlimited rate), false if unlisted
     * @param bandwidthConfigs  effective bandwidth limit configurations (either bucket specific or global defaults)
     */
    public BucketConfigGetResponse(
            final String throttlingAspect,
            final String instanceId,
            final String bucketId,
            final boolean whitelist,
            final Set<BandwidthConfig> bandwidthConfigs
    ) {
        this.throttlingAspect = throttlingAspect;
        this.instanceId = instanceId;
        this.bucketId = bucketId;
        this.whitelist = whitelist;
        // The caller's set is stored by reference without a copy or null check.
        this.bandwidthConfigs = bandwidthConfigs;
    }

}
