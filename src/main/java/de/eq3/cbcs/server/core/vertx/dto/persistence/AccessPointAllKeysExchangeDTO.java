/*
 * Bundles an access point's encrypted network key and optional backbone key, nesting one
 * AccessPointNetworkKeyExchangeDTO object per key in its JSON. Each key is written and read
 * through that helper, so the helper's null handling decides presence. A null key becomes an empty
 * nested object, and a nested object without the encrypted element reads back as null.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.EncryptedNetworkKey;
import io.vertx.core.json.JsonObject;

/**
 * The encrypted network key and, if there is one, the encrypted backbone key of an access point to exchange.
 */
public class AccessPointAllKeysExchangeDTO {

    private static final String JSON_ELEMENT_NETWORK_KEY = "key.exchange.network.key";

    private static final String JSON_ELEMENT_BACKBONE_KEY = "key.exchange.backbone.key";

    private EncryptedNetworkKey encryptedNetworkKey;

    private EncryptedNetworkKey encryptedBackboneKey;

    public EncryptedNetworkKey getEncryptedNetworkKey() {

        return this.encryptedNetworkKey;
    }

    public void setEncryptedNetworkKey(final EncryptedNetworkKey encryptedNetworkKey) {

        this.encryptedNetworkKey = encryptedNetworkKey;
    }

    public EncryptedNetworkKey getEncryptedBackboneKey() {

        return this.encryptedBackboneKey;
    }

    public void setEncryptedBackboneKey(final EncryptedNetworkKey encryptedBackboneKey) {

        this.encryptedBackboneKey = encryptedBackboneKey;
    }

    public boolean hasBackboneKey() {

        // True only when a backbone key was set or init found a nested backbone object containing
        // the encrypted element.
        return this.encryptedBackboneKey != null;
    }

    public void init(final JsonObject object) {

        final AccessPointNetworkKeyExchangeDTO networkKey = new AccessPointNetworkKeyExchangeDTO();
        // getJsonObject returns null for an absent element; the helper's init turns that into a
        // null key rather than failing.
        networkKey.init(object.getJsonObject(JSON_ELEMENT_NETWORK_KEY));
        this.encryptedNetworkKey = networkKey.getEncryptedNetworkKey();

        final AccessPointNetworkKeyExchangeDTO backboneKey = new AccessPointNetworkKeyExchangeDTO();
        // Same path as the network key, so a message without a backbone element leaves
        // encryptedBackboneKey null.
        backboneKey.init(object.getJsonObject(JSON_ELEMENT_BACKBONE_KEY));
        this.encryptedBackboneKey = backboneKey.getEncryptedNetworkKey();
    }

    public JsonObject toJson() {

        final JsonObject jsonObject = new JsonObject();

        jsonObject.put(JSON_ELEMENT_NETWORK_KEY, new AccessPointNetworkKeyExchangeDTO(this.encryptedNetworkKey).toJson());
        // Always written, even for a null backbone key: the empty object produced then reads back
        // as null, so hasBackboneKey stays false after a round trip.
        jsonObject.put(JSON_ELEMENT_BACKBONE_KEY, new AccessPointNetworkKeyExchangeDTO(this.encryptedBackboneKey).toJson());

        return jsonObject;
    }
}
