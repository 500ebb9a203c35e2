/*
 * Carries a router access point through its network-key exchange once the request for its
 * encrypted network key has answered. The reply's key is combined with the nonce and MIC stored
 * for the router in shared exchange metadata and sent to a key server. The server's answer comes
 * back through the Observer callback and overwrites the key's second network-key fields. The key
 * data and the router are then persisted, and an inner handler counts the persistence replies
 * before it publishes a success notification. Every failure path publishes a rejection instead.
 * handle must run before update, because update writes into the key that handle stored.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Observable;
import java.util.Observer;

public class GetRouterEncryptedNetworkkeyResponseHandler implements Handler<AsyncResult<Message<JsonObject>>>, Observer {

    private final Vertx vertx;
    private final HMIPAccessPoint mainAccessPoint;
    private final HMIPAccessPoint routerAccessPoint;
    private final String callerID;
    private final int requestID;

    /**
     * Null until handle has read a reply, then changed in place by update before it is persisted.
     */
    private EncryptedNetworkKey encryptedNetworkKey;
    private final LocalMap<String, AccessPointExchangeMetaData> accessPointExchangeMetadatas;
    private final LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints;

    /**
     * persistenceCounter is only ever incremented by the inner handler, and
     * handleNetworkKeyExchange sets expectedPersistenceCounter to 1 or 2.
     */
    private int persistenceCounter = 0;
    private int expectedPersistenceCounter = 0;

    public GetRouterEncryptedNetworkkeyResponseHandler(Vertx vertx, HMIPAccessPoint mainAccessPoint, HMIPAccessPoint routerAccessPoint, String callerID,
	    int requestID) {
	super();
	this.vertx = vertx;

	this.mainAccessPoint = mainAccessPoint;
	this.routerAccessPoint = routerAccessPoint;
	this.callerID = callerID;
	this.requestID = requestID;
	// Both maps are fetched by name from the Vert.x shared data, so this handler sees entries that
	// other code in the same Vert.x instance put under these names, keyed by access point ID.
	this.accessPointExchangeMetadatas = vertx.sharedData().getLocalMap("server.hmip.core.access.point.exchange.metadata");
	this.blackListAccessPoints = vertx.sharedData().getLocalMap("shared.map.accesspointid.blacklist");
    }

    @Override
    public void handle(AsyncResult<Message<JsonObject>> responseMessage) {
	// A failed request rejects at once, leaving the key and the router untouched.
	if (responseMessage.failed()) {
	    this.sendBackendNAKResponseObject();
	    return;
	}
	AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
	keyExchangeDTO.init(responseMessage.result().body());

	encryptedNetworkKey = keyExchangeDTO.getEncryptedNetworkKey();

	// Without stored metadata for the router there is no nonce or MIC for the key-server request,
	// so the exchange is rejected.
	if (this.accessPointExchangeMetadatas.get(this.routerAccessPoint.getID()) != null) {
	    AccessPointExchangeMetaData exchangeMetaData = this.accessPointExchangeMetadatas.get(this.routerAccessPoint.getID());

	    InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(this.mainAccessPoint.getID(),
		    ByteArrayUtils.getBytes(this.routerAccessPoint.getID()), exchangeMetaData.getNonce(), exchangeMetaData.getMic(),
		    this.encryptedNetworkKey.getMicNwk2(), this.encryptedNetworkKey.getEncNwk2(), this.encryptedNetworkKey.getMicNwk(),
		    this.encryptedNetworkKey.getOtk(), this.encryptedNetworkKey.getNonceNwk2(), 0, 1);

	    // Passing this as the observer makes the key-server reply arrive in update.
	    KeyServerOperation keyServerOperation = new KeyServerOperation(this.vertx, this);
	    keyServerOperation.execute(1, requestDTO.getAccessPointId(),
		    requestDTO.getAccessPointNonce(), requestDTO.getJoiningDeviceSgtin(), requestDTO.getJoiningDeviceNonce(),
		    requestDTO.getJoiningDeviceMasterMic(), requestDTO.getEncryptedNetworkKey(), requestDTO.getNetworkKeyMic(),
		    requestDTO.getManufacturerFirmwareVersion(), requestDTO);
	} else {
	    this.sendBackendNAKResponseObject();
	}
    }

    @Override
    public void update(Observable o, Object arg) {
	// The argument is cast without a check, so anything other than this container throws
	// ClassCastException.
	KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer)arg;
	JsonObject keyServerReply = container.getKeyServerReply();
	
	// Any one missing field rejects. For example, a reply that has jdEncNWK and jdEncNWKMIC but no
	// nonceKS is rejected, and because the operator is non-short-circuit, all three lookups still
	// run.
	boolean shouldNAK = keyServerReply.getString("jdEncNWK") == null | 
		keyServerReply.getString("jdEncNWKMIC") == null |
		keyServerReply.getString("nonceKS") == null;
	
	if(shouldNAK)
	    this.sendBackendNAKResponseObject();
	else {
	    byte[] jdEncNWK = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWK"));
	    byte[] jdEncNWKMIC = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWKMIC"));
	    byte[] nonceKS = ByteArrayUtils.getBytes(keyServerReply.getString("nonceKS"));
	    
	    // The state is set on the in-memory router object before the persistence requests below
	    // are sent.
	    this.routerAccessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED);
	    
	    // The key server's values replace the NWK2 fields, so the exchange data saved next carries
	    // them.
	    this.encryptedNetworkKey.setEncNwk2(jdEncNWK);
	    this.encryptedNetworkKey.setMicNwk2(jdEncNWKMIC);
	    this.encryptedNetworkKey.setNonceNwk2(nonceKS);
	    
	    this.handleNetworkKeyExchange(true);	    
	}
    }

    /**
     * Expects one reply for the access point save plus one if the key is stored: true gives 2 and
     * false gives 1. The counter is not reset, so a second call on the same instance continues
     * from the earlier total.
     */
    public void handleNetworkKeyExchange(boolean storeEncryptedNetworkKey) {
	this.expectedPersistenceCounter = storeEncryptedNetworkKey ? 1 : 0;
	this.expectedPersistenceCounter++;

	if (storeEncryptedNetworkKey) {
	    // speichere die Daten aus der KeyExchange-Operation
	    PersistenceAccessPointNetworkKeyExchangeCommandDTO storeKeyCommandDTO = new PersistenceAccessPointNetworkKeyExchangeCommandDTO(
		    PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, this.routerAccessPoint.getID(),
		    new AccessPointNetworkKeyExchangeDTO(this.encryptedNetworkKey));
	    // Both requests share persistenceResponseHandler, so their replies can arrive in either
	    // order.
	    this.vertx.eventBus().request("persistence.hmip", storeKeyCommandDTO.toJson(),
		    this.persistenceResponseHandler);
	}

	// setze Routerstatus
	this.routerAccessPoint.setLanRouterState(LanRouterState.WAIT_TO_INITIALIZE_COPROZESSOR);

	// speichere den veraenderten Accesspoint - LanRouterState.WAIT_TO_INITIALIZE_COPROZESSOR
	PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(
		PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, this.routerAccessPoint.getID());
	// The access point is saved on both paths, whatever storeEncryptedNetworkKey is.
	this.vertx.eventBus().request("persistence.hmip", saveCommandDTO.toJson(),
		this.persistenceResponseHandler);
    }

    private Handler<AsyncResult<Message<JsonObject>>> persistenceResponseHandler = new Handler<AsyncResult<Message<JsonObject>>>() {
	@Override
	public void handle(AsyncResult<Message<JsonObject>> event) {
	    persistenceCounter++;

	    // Success is published once the count reaches the expectation. With 2 expected, the first
	    // reply gives 1 and publishes nothing, and the second gives 2 and publishes. Because the
	    // test is >=, any later reply would publish again.
	    if (persistenceCounter >= expectedPersistenceCounter) {

		// Erfolgreich
		AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(mainAccessPoint.getID(),
			callerID, requestID, BackendNotificationType.RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_SUCCESSFULL,
			routerAccessPoint.getID());
		// publish delivers the notification to every consumer of the address, not just one.
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());

		// With ServerProxySupport on, the router's blacklist entry is left in place on success.
		if (!ServiceProperties.getBool("ServerProxySupport")) {
		    // remove accesspoint from blacklist when server proxy support is off
		    if (blackListAccessPoints.get(routerAccessPoint.getID()) != null) {
			// A timer ID of 0 is treated as no running timer.
			if (blackListAccessPoints.get(routerAccessPoint.getID()).getTimerId() != 0L) {
			    vertx.cancelTimer(blackListAccessPoints.get(routerAccessPoint.getID()).getTimerId());
			}
			blackListAccessPoints.remove(routerAccessPoint.getID());
		    }
		}
	    }
	}
    };

    /**
     * Unlike the success path, rejection removes the router's blacklist entry whatever the proxy
     * setting is.
     */
    private void sendBackendNAKResponseObject() {
	if (blackListAccessPoints.get(routerAccessPoint.getID()) != null) {
	    if (blackListAccessPoints.get(routerAccessPoint.getID()).getTimerId() != 0L) {
		vertx.cancelTimer(blackListAccessPoints.get(routerAccessPoint.getID()).getTimerId());
	    }
	    blackListAccessPoints.remove(routerAccessPoint.getID());
	}

	AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(mainAccessPoint.getID(), callerID,
		requestID, BackendNotificationType.RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_REJECTED, routerAccessPoint.getID());

	this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
    }
}
