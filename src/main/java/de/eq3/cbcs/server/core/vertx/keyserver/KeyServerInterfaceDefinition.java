/*
 * Declares how a key server request for a joining device is issued. Both overloads take the access
 * point and device nonces, the device MIC, the encrypted network key with its MIC, the firmware
 * version and the request DTO. The second overload also takes authentication bytes of the joining
 * device and of the access point.
 */
package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;

/**
 * A request to the key server for the network key of a joining device.
 */
public interface KeyServerInterfaceDefinition {

    void execute(int protocolVersion, String accessPointID, byte[] accessPointNonce, byte[] joiningDeviceID,
            byte[] joiningDeviceNonce, byte[] joiningDeviceMIC, byte[] networkKeyEncrypted, byte[] networkKeyMIC,
            int firmwareVersion, InclusionKeyServerRequestDTO requestDTO);

    void execute(int protocolVersion, String accessPointID, byte[] accessPointNonce, byte[] joiningDeviceID,
            byte[] joiningDeviceNonce, byte[] joiningDeviceMIC, byte[] networkKeyEncrypted, byte[] networkKeyMIC,
            int firmwareVersion, InclusionKeyServerRequestDTO requestDTO, byte[] joiningDeviceAuthentication,
            byte[] accessPointAuthentication);
}
