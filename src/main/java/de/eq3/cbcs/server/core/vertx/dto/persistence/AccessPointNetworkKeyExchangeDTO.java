/*
 * Converts one EncryptedNetworkKey to and from a flat JSON object of six binary elements. The
 * encrypted nwk2 element decides presence: init builds a key only when that element is there, and
 * toJson writes the six elements only for a non-null key, leaving an empty object otherwise. It is
 * used on its own and nested inside the other key exchange DTOs.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.EncryptedNetworkKey;
import io.vertx.core.json.JsonObject;

/**
 * The encrypted network (or backbone) key of an access point that is exchanged or added as router.
 */
public class AccessPointNetworkKeyExchangeDTO {

    private static final String JSON_ELEMENT_ENC_NWK2 = "key.exchange.nwk2.encrypted";

    private static final String JSON_ELEMENT_MIC_NWK2 = "key.exchange.nwk2.mic";

    private static final String JSON_ELEMENT_MIC_NWK = "key.exchange.nwk.mic";

    private static final String JSON_ELEMENT_NONCE_NWK = "key.exchange.nwk.nonce";

    private static final String JSON_ELEMENT_NONCE_NWK2 = "key.exchange.nwk2.nonce";

    private static final String JSON_ELEMENT_OTK = "key.exchange.otk";

    private EncryptedNetworkKey encryptedNetworkKey;

    public AccessPointNetworkKeyExchangeDTO() {

        super();
    }

    public AccessPointNetworkKeyExchangeDTO(final EncryptedNetworkKey encryptedNetworkKey) {

        this.encryptedNetworkKey = encryptedNetworkKey;
    }

    /**
     * @return the key, null if none was given or read
     */
    public EncryptedNetworkKey getEncryptedNetworkKey() {

        return this.encryptedNetworkKey;
    }

    public void init(final JsonObject object) {

        // A null object and one without the encrypted element both mean no key; the other five
        // elements are then ignored even if present.
        if (object == null || !object.containsKey(JSON_ELEMENT_ENC_NWK2)) {
            this.encryptedNetworkKey = null;
            return;
        }
        // Only the encrypted element is checked; any of the other five that is absent is passed as
        // null, since getBinary returns null for a missing key.
        this.encryptedNetworkKey = new EncryptedNetworkKey(object.getBinary(JSON_ELEMENT_ENC_NWK2), object.getBinary(JSON_ELEMENT_MIC_NWK2),
                object.getBinary(JSON_ELEMENT_MIC_NWK), object.getBinary(JSON_ELEMENT_NONCE_NWK), object.getBinary(JSON_ELEMENT_NONCE_NWK2),
                object.getBinary(JSON_ELEMENT_OTK));
    }

    public JsonObject toJson() {

        final JsonObject jsonObject = new JsonObject();

        // With no key the result is an empty object, which init reads back as null, so absence
        // survives a round trip.
        if (this.encryptedNetworkKey != null) {
            jsonObject.put(JSON_ELEMENT_ENC_NWK2, this.encryptedNetworkKey.getEncNwk2());
            jsonObject.put(JSON_ELEMENT_MIC_NWK2, this.encryptedNetworkKey.getMicNwk2());
            jsonObject.put(JSON_ELEMENT_MIC_NWK, this.encryptedNetworkKey.getMicNwk());
            jsonObject.put(JSON_ELEMENT_NONCE_NWK, this.encryptedNetworkKey.getNonceNwk());
            jsonObject.put(JSON_ELEMENT_NONCE_NWK2, this.encryptedNetworkKey.getNonceNwk2());
            jsonObject.put(JSON_ELEMENT_OTK, this.encryptedNetworkKey.getOtk());
        }

        return jsonObject;
    }
}
