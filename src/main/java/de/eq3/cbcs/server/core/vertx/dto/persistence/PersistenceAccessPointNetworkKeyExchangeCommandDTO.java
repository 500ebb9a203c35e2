/*
 * Persistence command for one access point that also carries a network key exchange, nested as its
 * own object under the exchange element next to the command and access point id.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

public class PersistenceAccessPointNetworkKeyExchangeCommandDTO extends PersistenceAccessPointCommandDTO {

    private AccessPointNetworkKeyExchangeDTO networkKeyExchangeDTO;

    public PersistenceAccessPointNetworkKeyExchangeCommandDTO() {

        super();
    }

    public PersistenceAccessPointNetworkKeyExchangeCommandDTO(final PersistenceCommandType commandType, final String accessPointId, final AccessPointNetworkKeyExchangeDTO networkKeyExchangeDTO) {

        super(commandType, accessPointId);
        this.networkKeyExchangeDTO = networkKeyExchangeDTO;
    }

    public AccessPointNetworkKeyExchangeDTO getNetworkKeyExchangeDTO() {

        return this.networkKeyExchangeDTO;
    }

    @Override
    public void init(final JsonObject object) {

        super.init(object);

        this.networkKeyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
        // A fresh helper is always created, so getNetworkKeyExchangeDTO is non-null after init; an
        // absent element reaches the helper as null and leaves its key null.
        this.networkKeyExchangeDTO.init(object.getJsonObject("accesspoint.network.key.exchange"));
    }

    @Override
    public JsonObject toJson() {

        final JsonObject jsonObject = super.toJson();

        // Requires a non-null exchange DTO, as given to the full constructor or set by init; the
        // no-argument constructor alone leaves it null.
        jsonObject.put("accesspoint.network.key.exchange", this.networkKeyExchangeDTO.toJson());

        return jsonObject;
    }
}
