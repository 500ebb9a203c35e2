/*
 * Handles inclusion key-exchange requests arriving on "keyserver.out.hmip" and posts answers to
 * "keyserver.in.hmip". handle decodes each message into a request DTO and decides from the key
 * exchange version, the KeyServer.Mode property and the locally known keys whether to compute the
 * device-encrypted network key itself with the CbcMacAes helpers or to pass the request to a
 * KeyServerOperation. A remote result comes back through update, because the operation is given
 * this worker as its Observer. A per-SGTIN timestamp map, written in handle and cleared in update,
 * keeps a second remote request for the same device from being sent within five seconds.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.server.core.internal.DeviceKeyMapUtil;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerResponseDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.util.core.ServicePropertyHelper;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as the event-bus handler for incoming requests and as the Observer for remote results,
 * and both callbacks read or write keyServerRequestTimestamps.
 */
public class KeyServerWorker extends AbstractVerticle implements Observer, Handler<Message<JsonObject>>
{

    /**
     * Key exchange version values compared with the request. Version 0 is always processed locally
     * whatever the mode. Versions 2 and 3 take the extended path with authentication data, and any
     * other value takes the productive path.
     */
    public static final int POST_PRODUCTIVE_PROCEDURE = 0;

    public static final int PRODUCTIVE_PROCEDURE = 1;

    public static final int EXTENDED_PRODUCTIVE_PROCEDURE = 2;

    public static final int EXTENDED_PRODUCTIVE_PROCEDURE_BACKBONE = 3;

    /**
     * Window in milliseconds for dropping repeat remote requests. A request sent at t=1000 blocks
     * others until t=6000, where the test 1000 + 5000 > 6000 is false and the next request is let
     * through.
     */
    public static final long KEY_SERVER_REQUEST_TIMEOUT = 5000;

    /**
     * Substitute access point key used on local paths when Network.Key is configured, unless the
     * access point key came from the key-map hit in KEYSERVER_LOCAL mode.
     */
    public static byte DUMMY_AP_MASTER_KEY[] = new byte[] { 'B', 'B', 'B', 'B', 'B', 'B', 'B', 'B', 'B', 'B', 'B', 'B',
            'B', 'B', 'B', 'B' };

    static IEQ3Logger logger = EQ3LoggerFactory.getLogger(KeyServerWorker.class);

    /**
     * Keys indexed by hex SGTIN for devices and by connected access point id for access points.
     * The map is loaded in start, and handle reads it on every local path and in KEYSERVER_LOCAL
     * mode.
     */
    private LocalMap<String, byte[]> sgtinLocalKeyMap;

    /**
     * Produces the random 4-byte key server nonce for the local productive and extended
     * procedures.
     */
    private final SecureRandom r = new SecureRandom();

    /**
     * Maps a hex SGTIN to the time in milliseconds of the last remote request sent for it. An
     * entry whose reply never reaches update stops blocking only once the timeout has passed.
     */
    private final Map<String, Long> keyServerRequestTimestamps = new HashMap<>();


    /**
     * Registers the consumer, loads the key map, then validates the configuration for the chosen
     * mode. Problems are only logged and never stop startup. LOCAL needs a network key, KEYSERVER
     * needs a gateway URL, KEYSERVER_LOCAL needs both, and any other mode value is not checked.
     */
    @Override
    public void start() throws Exception
    {
        super.start();
        vertx.eventBus().consumer("keyserver.out.hmip", this);
        sgtinLocalKeyMap = DeviceKeyMapUtil.loadKeyMapIfNeeded(vertx);

        String keyServerMode = ServiceProperties.get("KeyServer.Mode", "KEYSERVER");
        // Checks the availability user network key
        if( keyServerMode.equals("LOCAL") )
        {
            checkConfiguredNetworkKeyForLocalKeyserverMode(keyServerMode);
        }
        else if( keyServerMode.equals("KEYSERVER_LOCAL") )
        {
            checkConfiguredNetworkKeyForLocalKeyserverMode(keyServerMode);
            // check configured key server url
            String frontendServer = ServiceProperties.get("KeyServer.Gateway.URL", "secgtw.homematic.com");
            // A blank value only logs an error, and the worker still starts.
            if( frontendServer == null || frontendServer.isEmpty() )
            {
                logger.error("Missing key server configuration parameter (KeyServer.Gateway.URL) for mode: "
                        + keyServerMode);
            }
        }
        else if( keyServerMode.equals("KEYSERVER") )
        {
            // check configured key server url
            String frontendServer = ServiceProperties.get("KeyServer.Gateway.URL", "secgtw.homematic.com");
            if( frontendServer == null || frontendServer.isEmpty() )
            {
                logger.error("Missing key server configuration parameter (KeyServer.Gateway.URL) for mode: "
                        + keyServerMode);
            }
        }

        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
    }


    /**
     * Reads Network.Key and Network.Key.Base, each of which may come from Network.Key.File with an
     * empty default, and warns when the pair is unusable. For example, an empty key together with
     * a 26-character base passes without a warning.
     */
    private void checkConfiguredNetworkKeyForLocalKeyserverMode(String keyServerMode)
    {
        String networkKeyBase = null;
        String networkKey = null;

        try
        {
            networkKey = ServicePropertyHelper.get("Network.Key", "Network.Key.File", "");
        }
        catch( IOException e )
        {
            // A failed read counts as a missing value instead of aborting startup.
            networkKey = null;
        }
        try
        {
            networkKeyBase = ServicePropertyHelper.get("Network.Key.Base", "Network.Key.File", "");
        }
        catch( IOException e )
        {
            networkKeyBase = null;
        }
        // Warns if both reads failed, if both values are empty, if a non-empty key is not 32
        // characters long, or if a non-empty base is not 26 characters long.
        if( (networkKeyBase == null && networkKey == null)
                || (networkKey != null && networkKeyBase != null && networkKeyBase.isEmpty() && networkKey.isEmpty())
                || (networkKey != null && !networkKey.isEmpty() && networkKey.length() != 32)
                || (networkKeyBase != null && !networkKeyBase.isEmpty() && networkKeyBase.length() != 26))
        {
            logger.warn(
                    "Missing or invalid key server configuration parameter (Network.Key / Network.Key.Base) for  mode: "
                            + keyServerMode);
        }
    }


    /**
     * Picks the local or the remote procedure, then dispatches to it. Local applies to version 0
     * in every mode, to every request in LOCAL mode, and in KEYSERVER_LOCAL mode when the request
     * carries a 16-byte device key or the key map holds the SGTIN. Only the map-hit case also sets
     * localAccessPointKey. All remaining cases, including every request in KEYSERVER mode, go to
     * the remote key server.
     */
    @Override
    public void handle(Message<JsonObject> message)
    {
        InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO();
        requestDTO.init(message.body());

        String keyServerMode = ServiceProperties.get("KeyServer.Mode", "KEYSERVER");
        boolean localKeyProcedure = false;
        boolean localAccessPointKey = false;

        if( requestDTO.getKeyExchangeVersion() == POST_PRODUCTIVE_PROCEDURE )
        {
            localKeyProcedure = true;
        }
        else if( keyServerMode.equals("LOCAL") )
        {
            localKeyProcedure = true;
        }
        else if( keyServerMode.equals("KEYSERVER_LOCAL") )
        {
            String jdSGTINStr = ByteArrayUtils.getHexString(requestDTO.getJoiningDeviceSgtin());
            // A 16-byte device key in the request is enough for local processing and needs no
            // key-map entry.
            if( requestDTO.getJoiningDeviceKey() != null && requestDTO.getJoiningDeviceKey().length == 16 )
            {
                localKeyProcedure = true;
            }
            else if( sgtinLocalKeyMap.get(jdSGTINStr) != null )
            {
                localKeyProcedure = true;
                localAccessPointKey = true;
            }
        }

        // The hex SGTIN is the key both for the key map and for the pending-request map.
        String jdSGTINStr = ByteArrayUtils.getHexString(requestDTO.getJoiningDeviceSgtin());
        if( logger.isDebugEnabled() )
        {
            logger.debug("AP {}: Inclusion {}: Step 3.0 KeyServerWorker Router {}", requestDTO.getAccessPointId(),
                    jdSGTINStr,
                    requestDTO.getJoiningDeviceRouterAddress() != null
                            ? ByteArrayUtils.getHexString(requestDTO.getJoiningDeviceRouterAddress()) : "null");
        }

        if( localKeyProcedure == false )
        {
            long currentMillis = System.currentTimeMillis();
            Long lastRequested = keyServerRequestTimestamps.get(jdSGTINStr);
            // While an earlier request for the same SGTIN is younger than the timeout, this one is
            // dropped and no answer is sent.
            if( lastRequested != null && (lastRequested + KEY_SERVER_REQUEST_TIMEOUT) > currentMillis )
            {
                // there is an open inclusion request, the current request will be skipped
                if( logger.isDebugEnabled() )
                {
                    logger.debug(
                            "AP {}: The inclusion for device {} is already in progress {}, skip this inclusion request",
                            requestDTO.getAccessPointId(), jdSGTINStr, lastRequested);
                }
            }
            else
            {
                if( logger.isDebugEnabled() && lastRequested != null )
                {
                    logger.debug(
                            "AP {}: The inclusion for device {} is already in progress {}, but the timestamp is expired",
                            requestDTO.getAccessPointId(), jdSGTINStr, lastRequested);
                }
                // The send time is recorded before executing, so a duplicate that arrives before
                // update clears the entry is suppressed.
                keyServerRequestTimestamps.put(jdSGTINStr, currentMillis);

                // The operation receives this worker as observer, and its result is answered in
                // update.
                KeyServerOperation keyServerOperation = new KeyServerOperation(vertx, this);
                // Versions 2 and 3 are both sent as version 2 together with the device and access
                // controller authentication data. Every other version is sent as the productive
                // procedure without that data.
                if( requestDTO.getKeyExchangeVersion() == EXTENDED_PRODUCTIVE_PROCEDURE
                        || requestDTO.getKeyExchangeVersion() == EXTENDED_PRODUCTIVE_PROCEDURE_BACKBONE )
                {
                    keyServerOperation.execute(EXTENDED_PRODUCTIVE_PROCEDURE,
                            requestDTO.getConnectedAccessPointId(), requestDTO.getAccessPointNonce(),
                            requestDTO.getJoiningDeviceSgtin(), requestDTO.getJoiningDeviceNonce(),
                            requestDTO.getJoiningDeviceMasterMic(), requestDTO.getEncryptedNetworkKey(),
                            requestDTO.getNetworkKeyMic(), requestDTO.getManufacturerFirmwareVersion(), requestDTO,
                            requestDTO.getJoiningDeviceAuthenticationData(),
                            requestDTO.getAccessControllerAuthenticationData());
                }
                else
                {
                    keyServerOperation.execute(PRODUCTIVE_PROCEDURE,
                            requestDTO.getConnectedAccessPointId(), requestDTO.getAccessPointNonce(),
                            requestDTO.getJoiningDeviceSgtin(), requestDTO.getJoiningDeviceNonce(),
                            requestDTO.getJoiningDeviceMasterMic(), requestDTO.getEncryptedNetworkKey(),
                            requestDTO.getNetworkKeyMic(), requestDTO.getManufacturerFirmwareVersion(), requestDTO);
                }
            }
        }
        else
        {
            // A 16-byte device key from the request overrides the map entry. With neither, the
            // request is refused.
            byte[] deviceKey = sgtinLocalKeyMap.get(jdSGTINStr);
            if( requestDTO.getJoiningDeviceKey() != null && requestDTO.getJoiningDeviceKey().length == 16 )
            {
                deviceKey = requestDTO.getJoiningDeviceKey();
            }
            if( deviceKey == null )
            {
                if( logger.isDebugEnabled() )
                {
                    logger.debug("AP {}: Inclusion {}: Step 3 KeyServerWorker cancel (Could not find key)",
                            requestDTO.getAccessPointId(), jdSGTINStr);
                }
                sendKeyServerNAK(requestDTO);
                return;
            }
            // The access point key is read from the same map as device keys, indexed by connected
            // access point id.
            byte[] accessPointKey = sgtinLocalKeyMap.get(requestDTO.getConnectedAccessPointId());
            String configuredNetworkKey = null;

            try
            {
                configuredNetworkKey = ServicePropertyHelper.get("Network.Key", "Network.Key.File", "");
            }
            catch( IOException e )
            {
                configuredNetworkKey = null;
            }

            // A configured network key swaps in the substitute key unless localAccessPointKey was
            // set. A null access point key after this step is refused.
            if( localAccessPointKey == false && configuredNetworkKey != null && !configuredNetworkKey.isEmpty() )
            {
                accessPointKey = DUMMY_AP_MASTER_KEY;
            }
            if( accessPointKey == null )
            {
                if( logger.isDebugEnabled() )
                {
                    logger.debug("AP {}: Inclusion {}: Step 3 KeyServerWorker cancel (Could not find AP key)",
                            requestDTO.getAccessPointId(), jdSGTINStr);
                }
                sendKeyServerNAK(requestDTO);
                return;
            }
            // Version 0 uses the post-productive scheme, versions 2 and 3 the extended scheme, and
            // every other version the plain local scheme.
            if( requestDTO.getKeyExchangeVersion() == POST_PRODUCTIVE_PROCEDURE )
            {
                handleLocalKeyPostProductiveKeyServerRequest(requestDTO, accessPointKey, deviceKey);
            }
            else if( requestDTO.getKeyExchangeVersion() == EXTENDED_PRODUCTIVE_PROCEDURE
                    || requestDTO.getKeyExchangeVersion() == EXTENDED_PRODUCTIVE_PROCEDURE_BACKBONE )
            {
                handleExtendedLocalKeyServerRequest(requestDTO, jdSGTINStr, deviceKey, accessPointKey);
            }
            else
            {
                handleLocalKeyServerRequest(requestDTO, jdSGTINStr, deviceKey, accessPointKey);
            }
        }
    }


    /**
     * Sends a negative answer built from the original request. No reply handler is attached.
     */
    private void sendKeyServerNAK(InclusionKeyServerRequestDTO requestDTO)
    {
        InclusionKeyServerResponseDTO responseDTO = new InclusionKeyServerResponseDTO(requestDTO, true);
        vertx.eventBus().request("keyserver.in.hmip", responseDTO.toJson());
    }


    /**
     * Decrypts the network key from the access point layer with accessPointKey, using a nonce
     * built from the SGTIN and the AP nonce. It recomputes the MIC and compares it with the
     * request's network key MIC, then re-encrypts the key under deviceKey with a fresh random
     * 4-byte nonceKS. The answer carries the ciphertext, the MIC and nonceKS. A MIC mismatch or a
     * length error from the helpers ends in a NAK.
     */
    private void handleLocalKeyServerRequest(InclusionKeyServerRequestDTO requestDTO, String jdSGTINStr,
            byte[] deviceKey, byte[] accessPointKey)
    {
        // The empty starting values are replaced on success. Every failure returns before they are
        // sent.
        byte nonceKS[] = new byte[4];
        byte jdEncNWK[] = new byte[0];
        byte[] jdEncNWKMIC = new byte[0];
        try
        {
            byte[] nonce = CbcMacAes.getNetworkKeyExchangeNonce(requestDTO.getJoiningDeviceSgtin(),
                    requestDTO.getAccessPointNonce());
            byte[] otkEncNWK = CbcMacAes.encryptOrDecrypt(accessPointKey, requestDTO.getEncryptedNetworkKey(), nonce);
            byte[] calculatedApEncNWKMIC = CbcMacAes.calculateMIC(accessPointKey, otkEncNWK, nonce);
            if( !Arrays.equals(calculatedApEncNWKMIC, requestDTO.getNetworkKeyMic()) )
            {
                if( logger.isDebugEnabled() )
                {
                    logger.debug("AP {}: Inclusion {}: Step 3 KeyServerMock cancel (wrong AC-ENC-MIC)",
                            requestDTO.getAccessPointId(), jdSGTINStr);
                }
                sendKeyServerNAK(requestDTO);
                return;
            }

            // A fresh nonce per request, so the device-side nonce is independent of the access
            // point nonce.
            r.nextBytes(nonceKS);
            nonce = CbcMacAes.getNetworkKeyExchangeNonce(requestDTO.getJoiningDeviceSgtin(), nonceKS);

            jdEncNWK = CbcMacAes.encryptOrDecrypt(deviceKey, otkEncNWK, nonce);
            // The MIC covers the intermediate value otkEncNWK, not the new ciphertext, just as in
            // the access point check above.
            jdEncNWKMIC = CbcMacAes.calculateMIC(deviceKey, otkEncNWK, nonce);
            if( logger.isDebugEnabled() )
            {
                logger.debug("AP {}: Inclusion {}: Step 3 KeyServerMock finished", requestDTO.getAccessPointId(),
                        jdSGTINStr);
            }
        }
        catch( InvalidParameterLengthException e )
        {
            logger.trace("One ore more parameters of the keyserver are invalid", e);
            sendKeyServerNAK(requestDTO);
            return;
        }

        InclusionKeyServerResponseDTO responseDTO = new InclusionKeyServerResponseDTO(requestDTO, jdEncNWK, jdEncNWKMIC,
                nonceKS, true);
        vertx.eventBus().request("keyserver.in.hmip", responseDTO.toJson());
    }


    /**
     * Follows the same flow as the plain local scheme. It first checks the joining device's own
     * MIC with its key, and it feeds the access controller authentication data into both
     * network-key MICs.
     */
    private void handleExtendedLocalKeyServerRequest(InclusionKeyServerRequestDTO requestDTO, String jdSGTINStr,
            byte[] deviceKey, byte[] accessPointKey)
    {
        byte nonceKS[] = new byte[4];
        byte jdEncryptedData[] = new byte[0];
        byte[] jdEncryptedDataMIC = new byte[0];
        try
        {
            byte[] deviceMic = requestDTO.getJoiningDeviceLocalMic();
            byte[] calculatedJoiningDeviceMIC = calculateLocalKeyJoiningDeviceMic(requestDTO, deviceKey);
            // The device MIC must match before any access point data is processed.
            if( !Arrays.equals(calculatedJoiningDeviceMIC, deviceMic) )
            {
                if( logger.isDebugEnabled() )
                {
                    logger.debug("AP {}: Inclusion {}: Step 3 KeyServerWorker (local) cancel (wrong JD-MIC)",
                            requestDTO.getAccessPointId(), jdSGTINStr);
                }
                sendKeyServerNAK(requestDTO);
                return;
            }

            byte[] accessControllerAuthenticationData = requestDTO.getAccessControllerAuthenticationData();
            byte[] nonce = CbcMacAes.getNetworkKeyExchangeNonce(requestDTO.getJoiningDeviceSgtin(),
                    requestDTO.getAccessPointNonce());
            byte[] otkEncryptedData = CbcMacAes.encryptOrDecrypt(accessPointKey, requestDTO.getEncryptedNetworkKey(),
                    nonce);
            // The authentication data is extra MIC input, so any change to it makes this
            // comparison fail.
            byte[] calculatedApEncryptedDataMIC = CbcMacAes.calculateMIC(accessPointKey, otkEncryptedData,
                    accessControllerAuthenticationData, nonce);
            if( !Arrays.equals(calculatedApEncryptedDataMIC, requestDTO.getNetworkKeyMic()) )
            {
                if( logger.isDebugEnabled() )
                {
                    logger.debug("AP {}: Inclusion {}: Step 3 KeyServerMock cancel (wrong AC-ENC-MIC)",
                            requestDTO.getAccessPointId(), jdSGTINStr);
                }
                sendKeyServerNAK(requestDTO);
                return;
            }

            r.nextBytes(nonceKS);
            nonce = CbcMacAes.getNetworkKeyExchangeNonce(requestDTO.getJoiningDeviceSgtin(), nonceKS);

            jdEncryptedData = CbcMacAes.encryptOrDecrypt(deviceKey, otkEncryptedData, nonce);
            // The device MIC uses the same authentication data that was checked on the access
            // point side.
            jdEncryptedDataMIC = CbcMacAes.calculateMIC(deviceKey, otkEncryptedData, accessControllerAuthenticationData,
                    nonce);
            if( logger.isDebugEnabled() )
            {
                logger.debug("AP {}: Inclusion {}: Step 3 KeyServerMock finished", requestDTO.getAccessPointId(),
                        jdSGTINStr);
            }
        }
        catch( InvalidParameterLengthException e )
        {
            logger.trace("One ore more parameters of the keyserver are invalid", e);
            sendKeyServerNAK(requestDTO);
            return;
        }

        InclusionKeyServerResponseDTO responseDTO = new InclusionKeyServerResponseDTO(requestDTO, jdEncryptedData,
                jdEncryptedDataMIC, nonceKS, true);
        vertx.eventBus().request("keyserver.in.hmip", responseDTO.toJson());
    }


    /**
     * Builds a 13-byte nonce from the SGTIN bytes after the first three, followed by the device
     * nonce, and computes a MIC over the device's authentication data. For example, a 12-byte
     * SGTIN contributes 9 bytes and a 4-byte device nonce fills the remaining 4.
     */
    private byte[] calculateLocalKeyJoiningDeviceMic(InclusionKeyServerRequestDTO requestDTO, byte[] deviceKey)
            throws InvalidParameterLengthException
    {
        byte[] joiningDeviceNonce = requestDTO.getJoiningDeviceNonce();
        byte[] sgtin = requestDTO.getJoiningDeviceSgtin();
        byte[] authenticationData = requestDTO.getJoiningDeviceAuthenticationData();

        byte[] nonce = new byte[13];
        int nonceIndex = 0;
        for( int i = 3; i < sgtin.length; i++ )
        {
            nonce[nonceIndex++] = sgtin[i];
        }
        for( int i = 0; i < joiningDeviceNonce.length; i++ )
        {
            nonce[nonceIndex++] = joiningDeviceNonce[i];
        }

        byte[] mic = CbcMacAes.calculateMIC(deviceKey, null, authenticationData, nonce);
        return mic;
    }


    /**
     * Handles version 0. It removes the access point layer with nonceAP and the access point key,
     * adds a device layer from the SGTIN, nonceB and deviceKey, and derives the authentication
     * value from the same inputs. No incoming MIC is checked. nonceB is taken from the request's
     * master MIC field.
     */
    private void handleLocalKeyPostProductiveKeyServerRequest(InclusionKeyServerRequestDTO requestDTO,
            byte[] accessPointKey, byte[] deviceKey)
    {
        byte[] jdSGTIN = requestDTO.getJoiningDeviceSgtin();
        byte[] apEncryptedNWK = requestDTO.getEncryptedNetworkKey();
        byte[] nonceAP = requestDTO.getAccessPointNonce();
        byte[] nonceB = requestDTO.getJoiningDeviceMasterMic();
        try
        {
            byte[] otkEncryptedNWK = CbcMacAes.xorDataWithEncryptedData(nonceAP, accessPointKey, apEncryptedNWK);
            byte[] twiceEncryptedNetworkKey = CbcMacAes.xorEncryptedNetworkKeyWithDeviceKey(jdSGTIN, nonceB,
                    deviceKey, otkEncryptedNWK);
            byte[] networkKeyAuthentication = CbcMacAes.calculateNetworkKeyAuthenthication(jdSGTIN, nonceB,
                    deviceKey, otkEncryptedNWK);
            if( logger.isDebugEnabled() )
            {
                logger.debug("AP {}: Inclusion {}: Step 3 KeyServerMock finished", requestDTO.getAccessPointId(),
                        ByteArrayUtils.getHexString(jdSGTIN));
            }

            // fixed key server nonce for the post productive procedure
            byte nonceKS[] = new byte[] { (byte) 0x01, (byte) 0x23, (byte) 0x45, (byte) 0x67 };
            // The response is built and sent inside the try, so a length error sends only the NAK.
            InclusionKeyServerResponseDTO responseDTO = new InclusionKeyServerResponseDTO(requestDTO,
                    twiceEncryptedNetworkKey, networkKeyAuthentication, nonceKS, true);
            vertx.eventBus().request("keyserver.in.hmip", responseDTO.toJson());
        }
        catch( InvalidParameterLengthException e )
        {
            logger.trace("One ore more parameters of the keyserver are invalid", e);
            sendKeyServerNAK(requestDTO);
            return;
        }
    }


    /**
     * Observer callback. arg must be a KeyServerReplyAndInclusionDataContainer, or the cast
     * throws. It clears the pending entry first, so a new request for the SGTIN is accepted at
     * once. An "error" field yields a response with flag false. A missing jdEncNWK, jdEncNWKMIC or
     * nonceKS yields one with flag true. Otherwise the three hex strings are decoded to bytes and
     * sent with flag false.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer) arg;
        JsonObject keyServerReply = container.getKeyServerReply();

        String jdSGTINStr = ByteArrayUtils.getHexString(container.getInclusionRequest().getJoiningDeviceSgtin());
        // remove current SGTIN from the pending requests
        keyServerRequestTimestamps.remove(jdSGTINStr);

        if( logger.isDebugEnabled() )
        {
            logger.debug("AP {}: Inclusion {}: Step 3.1 KeyServerWorker response Router {}",
                    container.getInclusionRequest().getAccessPointId(), jdSGTINStr,
                    container.getInclusionRequest().getJoiningDeviceRouterAddress() != null
                            ? ByteArrayUtils
                                    .getHexString(container.getInclusionRequest().getJoiningDeviceRouterAddress())
                            : "null");
        }

        InclusionKeyServerResponseDTO responseDTO;
        // check if we got an error
        if( keyServerReply.getString("error") != null )
        {
            responseDTO = new InclusionKeyServerResponseDTO(container.getInclusionRequest(), false);
        }
        // check if we received the needed parameters
        else if( keyServerReply.getString("jdEncNWK") == null || keyServerReply.getString("jdEncNWKMIC") == null
                || keyServerReply.getString("nonceKS") == null )
        {
            responseDTO = new InclusionKeyServerResponseDTO(container.getInclusionRequest(), true);
        }
        else
        {
            // create the json answer
            byte[] jdEncNWK = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWK"));
            byte[] jdEncNWKMIC = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWKMIC"));
            byte[] nonceKS = ByteArrayUtils.getBytes(keyServerReply.getString("nonceKS"));

            responseDTO = new InclusionKeyServerResponseDTO(container.getInclusionRequest(), jdEncNWK, jdEncNWKMIC,
                    nonceKS, false);
        }
        // Every path through update sends exactly one answer.
        vertx.eventBus().request("keyserver.in.hmip", responseDTO.toJson());
    }

}
