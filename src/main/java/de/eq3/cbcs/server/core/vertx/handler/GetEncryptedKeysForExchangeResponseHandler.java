/*
 * Carries out the swap of an old access point for a new one once the encrypted keys for the
 * exchange arrive. handle reads the network key and the optional backbone key, and
 * sendKeyExchangeRequest sends one key at a time to the key server through a KeyServerOperation.
 * update writes each reply back into its key object, going from the network key (counter 0) to the
 * backbone key (counter 1). handleNetworkKeyExchange then moves devices and router links to the
 * new access point, copies its settings, and sends persistence requests whose replies
 * persistenceResponseHandler counts before it publishes success. The counters are fields that are
 * never reset, so one instance drives a single exchange.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementAddRequest;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementRemoveRequest;
import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.internal.AccessPointConfigurationUtil;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointAllKeysExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the event-bus reply handler for the encrypted-keys request and as the Observer that
 * update uses to receive key server replies.
 */
public class GetEncryptedKeysForExchangeResponseHandler implements Handler<AsyncResult<Message<JsonObject>>>, Observer{
	
	private final Vertx vertx;
	private final HMIPAccessPoint oldAccessPoint;
	private final HMIPAccessPoint newAccessPoint;
	private final String callerID;
	private final int requestID;
	/**
	 * Set in handle. update later overwrites the Nwk2 fields of this object, and the same object
	 * is what gets persisted.
	 */
	private EncryptedNetworkKey encryptedNetworkKey;
	/**
	 * Stays null when the reply carries no backbone key, and that null is what lets update skip
	 * the second key server round.
	 */
	private EncryptedNetworkKey encryptedBackboneKey;
	/**
	 * Keyed by access point ID. An entry for the new access point must exist before any key server
	 * request is built, because it supplies the nonce and MIC.
	 */
	private final LocalMap<String, AccessPointExchangeMetaData> accessPointExchangeMetadatas;
	private final LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints;
	private final LocalMap<String, ShareableHMIPDevice> deviceMap;
	/**
	 * Incremented once per persistence reply and compared against expectedPersistenceCounter,
	 * which handleNetworkKeyExchange sets before sending any request.
	 */
	private int persistenceCounter = 0;
	private int expectedPersistenceCounter = 0;
	/**
	 * 0 while the network key is at the key server, 1 while the backbone key is. update reads it
	 * to decide which key a reply belongs to.
	 */
	private int keyExchangeCounter = 0;
	
	public GetEncryptedKeysForExchangeResponseHandler(final Vertx vertx, final HMIPAccessPoint oldAccessPoint, final HMIPAccessPoint newAccessPoint, final String callerID, final int requestID) {
		this.vertx = vertx;
		this.oldAccessPoint = oldAccessPoint;
		this.newAccessPoint = newAccessPoint;
		this.callerID = callerID;
		this.requestID = requestID;
		// Vert.x local maps are shared by name within one Vert.x instance, so these fixed names
		// must match the ones used by the code that fills the maps.
		this.accessPointExchangeMetadatas = this.vertx.sharedData().<String, AccessPointExchangeMetaData>getLocalMap("server.hmip.core.access.point.exchange.metadata");
		this.blackListAccessPoints = this.vertx.sharedData().<String, ShareableAccessPointBlackListItem>getLocalMap("shared.map.accesspointid.blacklist");
		this.deviceMap = this.vertx.sharedData().<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices");
	}

	@Override
	public void handle(final AsyncResult<Message<JsonObject>> responseMessage) {
		// A failed AsyncResult yields a null result(), so failures and replies without a body both
		// end in a rejection notification.
		if(responseMessage != null && responseMessage.result() != null && responseMessage.result().body() != null) {
			final AccessPointAllKeysExchangeDTO keyExchangeDTO = new AccessPointAllKeysExchangeDTO();
			keyExchangeDTO.init(responseMessage.result().body());
			this.encryptedNetworkKey = keyExchangeDTO.getEncryptedNetworkKey();
			if(keyExchangeDTO.hasBackboneKey()) {
				this.encryptedBackboneKey = keyExchangeDTO.getEncryptedBackboneKey();
			}else {
				this.encryptedBackboneKey = null;
			}
			// Without the new access point's metadata the request in sendKeyExchangeRequest could
			// not get its nonce and MIC, so the exchange is rejected instead.
			if(this.accessPointExchangeMetadatas.get(this.newAccessPoint.getID()) != null) {
				sendKeyExchangeRequest(this.encryptedNetworkKey, 0);			
			}else {
				this.sendBackendNAKResponseObject();
			}
		}else {
			this.sendBackendNAKResponseObject();
		}
	}
	
	private void sendKeyExchangeRequest(final EncryptedNetworkKey encryptedKey, final int keyExchangeCounter) {
		// Stored before the request goes out, so update can tell a network-key reply (0) from a
		// backbone-key reply (1).
		this.keyExchangeCounter = keyExchangeCounter;
		final AccessPointExchangeMetaData exchangeMetaData = this.accessPointExchangeMetadatas.get(this.newAccessPoint.getID());
		// The request reuses the inclusion request type, and execute reads the values back through
		// its getters. The constructor argument order therefore decides which key field reaches
		// which execute parameter.
		final InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO( 
				//Old AccessPoint ID
				this.oldAccessPoint.getID(), 
				//New AccessPoint ID
				ByteArrayUtils.getBytes(this.newAccessPoint.getID()), 
				//New AccessPoint Callback Nonce
				exchangeMetaData.getNonce(), 
				//New AccessPoint Callback Mic
				exchangeMetaData.getMic(),
				//Encrypted Network Key MIC (KS MIC)
				encryptedKey.getMicNwk2(), 
				//Encrypted Network Key (AP_KS_ENC)
				encryptedKey.getEncNwk2(), 
				//Encrypted Network Key MIC (AP_New Mic)
				encryptedKey.getMicNwk(), 
				//Encrypted Network Key (AP_KNOWN_ENC) aka OTKey
				encryptedKey.getOtk(), 
				//Nonce (OldAP Nonce for KS)
				encryptedKey.getNonceNwk2(), 
				//Level
				0, 
				//Slotcounter
				1);
		// This handler is passed in so that the key server's reply can reach update.
		final KeyServerOperation keyServerOperation = new KeyServerOperation(this.vertx, this);
		keyServerOperation.execute(
				1,						//keyServerCommand
				requestDTO.getAccessPointId(),
				requestDTO.getAccessPointNonce(),
				requestDTO.getJoiningDeviceSgtin(), 
				requestDTO.getJoiningDeviceNonce(),
				requestDTO.getJoiningDeviceMasterMic(), 
				requestDTO.getEncryptedNetworkKey(), 
				requestDTO.getNetworkKeyMic(), 
				requestDTO.getManufacturerFirmwareVersion(),
				requestDTO
		);		
	}

	@Override
	public void update(final Observable o, final Object arg) {
		
		// Assumes the notified argument is always this container type. Any other object throws
		// ClassCastException here.
		final KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer)arg;
		
		final JsonObject keyServerReply = container.getKeyServerReply();

		// All three fields are required. If any is missing the exchange is rejected, and neither
		// key object nor the exchange state is changed for this reply.
		if (	keyServerReply.getString("jdEncNWK")	== null |
				keyServerReply.getString("jdEncNWKMIC")== null |
				keyServerReply.getString("nonceKS") 				== null) {
			sendBackendNAKResponseObject();
		}else if(this.keyExchangeCounter == 0){
		
			// Network-key reply. The key server's values replace the Nwk2 fields that were sent,
			// and ByteArrayUtils turns the reply strings into bytes.
			final byte[] jdEncNWK 		= ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWK"));
			final byte[] jdEncNWKMIC 	= ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWKMIC"));
			final byte[] nonceKS 		= ByteArrayUtils.getBytes(keyServerReply.getString("nonceKS"));
			
			// Marked before persistence starts, so the saved key-exchange data goes with a state
			// that says the key still has to be restored on the access point.
			newAccessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED);

			this.encryptedNetworkKey.setEncNwk2(jdEncNWK);
			this.encryptedNetworkKey.setMicNwk2(jdEncNWKMIC);
			this.encryptedNetworkKey.setNonceNwk2(nonceKS);

			// For example, with a backbone key present the path is handle, send(network, 0),
			// update, send(backbone, 1), update, and then handleNetworkKeyExchange(true, true).
			// Without one, the path stops here with (true, false).
			if(this.encryptedBackboneKey == null) {
				handleNetworkKeyExchange(true, false);
			}else {
				sendKeyExchangeRequest(this.encryptedBackboneKey, 1);	
			}
		}else {
			// Backbone-key reply (counter 1). It is handled like the network key, but the bbk
			// state is set and both keys are persisted.
			final byte[] jdEncNWK 		= ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWK"));
			final byte[] jdEncNWKMIC 	= ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWKMIC"));
			final byte[] nonceKS 		= ByteArrayUtils.getBytes(keyServerReply.getString("nonceKS"));
			
			newAccessPoint.setBbkExchangeState(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED);

			this.encryptedBackboneKey.setEncNwk2(jdEncNWK);
			this.encryptedBackboneKey.setMicNwk2(jdEncNWKMIC);
			this.encryptedBackboneKey.setNonceNwk2(nonceKS);
			handleNetworkKeyExchange(true, true);
		}
	}
	
	/**
	 * Counts every persistence reply it expects before sending anything, so early replies are
	 * compared against the final target. For example, with both keys and 5 entries in the old
	 * device map: 1 + 1 + 5 + 2 = 9 replies. The router remove and add requests have no reply
	 * handler and are not counted.
	 */
	public void handleNetworkKeyExchange(final boolean storeEncryptedNetworkKey, final boolean storeBackboneKey) {
		this.expectedPersistenceCounter = storeEncryptedNetworkKey?1:0;
		this.expectedPersistenceCounter += storeBackboneKey?1:0;
		this.expectedPersistenceCounter += this.oldAccessPoint.getDeviceMap().size();
		this.expectedPersistenceCounter += 2;//we store the access point and delete the old one as well
		if(storeEncryptedNetworkKey) {
			final PersistenceAccessPointNetworkKeyExchangeCommandDTO storeKeyCommandDTO = new PersistenceAccessPointNetworkKeyExchangeCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, 
					this.newAccessPoint.getID(), 
					new AccessPointNetworkKeyExchangeDTO(this.encryptedNetworkKey)
			);
			// Every persistence request shares persistenceResponseHandler, so each one adds
			// exactly one to persistenceCounter.
			this.vertx.eventBus().<JsonObject>request("persistence.hmip", storeKeyCommandDTO.toJson(), this.persistenceResponseHandler);

		}
		if(storeBackboneKey) {
			final PersistenceAccessPointNetworkKeyExchangeCommandDTO storeKeyCommandDTO = new PersistenceAccessPointNetworkKeyExchangeCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_BACKBONE_KEY_EXCHANGE_DATA, 
					this.newAccessPoint.getID(), 
					new AccessPointNetworkKeyExchangeDTO(this.encryptedBackboneKey)
			);
			this.vertx.eventBus().<JsonObject>request("persistence.hmip", storeKeyCommandDTO.toJson(), this.persistenceResponseHandler);	
		}
		
		//Now we need to persist all the devices and the new accesspoint and delete the old accesspoint
		
		final List<HMIPDevice> devices = new ArrayList<>(this.oldAccessPoint.getDeviceMap().values());
		
		for (final HMIPDevice device : devices) {
			//Mark the old access point's own device entry as to be excluded
			if(device.getID().equals(this.oldAccessPoint.getID())) {
				device.setInclusionState(InclusionState.TO_BE_EXCLUDED);
				final PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
				this.vertx.eventBus().<JsonObject>request("persistence.hmip", commandDTO.toJson(), this.persistenceResponseHandler);	
			}else {
				this.oldAccessPoint.getDeviceMap().remove(device.getAddress());
				this.newAccessPoint.addDevice(device);
				final PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
				this.vertx.eventBus().<JsonObject>request("persistence.hmip", commandDTO.toJson(), this.persistenceResponseHandler);	
			}
		}
		
		// Remove requests are sent without a reply handler, so their outcome does not affect the
		// success notification.
		if(this.oldAccessPoint.getRouterIds() != null) {
			//We have to remove the old AP as router from every router device
			for (final String routerId : this.oldAccessPoint.getRouterIds() ) {
				final AccessPointCompoundManagementRemoveRequest removeRequest = new AccessPointCompoundManagementRemoveRequest(routerId, this.oldAccessPoint.getID());
				this.vertx.eventBus().<JsonObject>request("/rfd/access.point/compound.management/remove/request", JsonObject.mapFrom(removeRequest));
			}
		}
		
		if(this.oldAccessPoint.getRouterIds() != null) {
			//Now get the new AP as router for every router device
			this.newAccessPoint.setRouterIds(this.oldAccessPoint.getRouterIds());
			for (final String routerId : this.newAccessPoint.getRouterIds() ) {
				final ShareableHMIPDevice device = this.deviceMap.get(routerId);
				if(device != null) {
					if(device.getChannel(0).getConfigurationParameter("UPDATE_SERVER_URL") != null) {
						AccessPointConfigurationUtil.setConfigurationSpecificAPConfiguration(this.vertx, this.newAccessPoint.getID(), routerId);
					}
				}
				final AccessPointCompoundManagementAddRequest addRequest = new AccessPointCompoundManagementAddRequest(routerId, this.newAccessPoint.getID());
				this.vertx.eventBus().<JsonObject>request("/rfd/access.point/compound.management/add/request", JsonObject.mapFrom(addRequest));
			}
		}
		
		//Copy the settings of the old accesspoint to the new one
		
		this.newAccessPoint.setAddress(this.oldAccessPoint.getAddress());
		// The address, backbone address, first-connect timestamp, security counter offset and
		// firmware stage map are taken over from the old access point before the save request is
		// sent.
		this.newAccessPoint.setBackboneAddress(this.oldAccessPoint.getBackboneAddress());
		this.newAccessPoint.setFirstConnectTimestamp(this.oldAccessPoint.getFirstConnectTimestamp());
		this.newAccessPoint.setSecurityCounterOffset(this.oldAccessPoint.getSecurityCounterOffset());
		this.newAccessPoint.setFirmwareStageMap(this.oldAccessPoint.getFirmwareStageMap());
		
		// A new access point that replaces a PRIMARY keeps its own LAN router state. In every
		// other case it has to initialise its coprocessor first.
		if(this.oldAccessPoint.getLanRouterState() != LanRouterState.PRIMARY) {
			this.newAccessPoint.setLanRouterState(LanRouterState.WAIT_TO_INITIALIZE_COPROZESSOR);	
		}
		
		//Persist the new accesspoint and delete the old one
		final PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, this.newAccessPoint.getID());
		// The save and the delete are the two fixed entries added to expectedPersistenceCounter.
		this.vertx.eventBus().<JsonObject>request("persistence.hmip", saveCommandDTO.toJson(), this.persistenceResponseHandler);

		final PersistenceAccessPointCommandDTO deleteCommandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_ACESS_POINT, this.oldAccessPoint.getID());
		this.vertx.eventBus().<JsonObject>request("persistence.hmip", deleteCommandDTO.toJson(), this.persistenceResponseHandler);

		//Remove the old accesspoint from the shared accesspoint map
		final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		// Taken out of the shared map right away, without waiting for the delete to be confirmed.
		accessPointMap.remove(this.oldAccessPoint.getID());
	}
	
	//This is the handler to check if all the artifacts are stored, if that is done we send the success response to the caller.
	private Handler<AsyncResult<Message<JsonObject>>> persistenceResponseHandler = 	 new Handler<AsyncResult<Message<JsonObject>>>() {
		@Override
		public void handle(AsyncResult<Message<JsonObject>> event) {
			// The reply itself is not inspected, so a failed persistence reply counts the same as
			// a successful one. For example, with an expected count of 9, the ninth reply
			// publishes the success notification.
			persistenceCounter++;
			if(persistenceCounter >= expectedPersistenceCounter) {
				final AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(
						oldAccessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL, newAccessPoint.getID());
				vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
				// The blacklist is cleared here only when ServerProxySupport is false, while the
				// rejection path always clears it.
				if(!ServiceProperties.getBool("ServerProxySupport")) {
					//We need to remove both accesspoints from the blacklist.
					if(blackListAccessPoints.get(oldAccessPoint.getID()) != null) {
						// A timer ID of 0 is treated as no pending timer. Any other ID is
						// cancelled before the entry is removed.
						if(blackListAccessPoints.get(oldAccessPoint.getID()).getTimerId() != 0) {
							vertx.cancelTimer(blackListAccessPoints.get(oldAccessPoint.getID()).getTimerId());
						}
						blackListAccessPoints.remove(oldAccessPoint.getID());
					}
					if(blackListAccessPoints.get(newAccessPoint.getID()) != null) {
						if(blackListAccessPoints.get(newAccessPoint.getID()).getTimerId() != 0) {
							vertx.cancelTimer(blackListAccessPoints.get(newAccessPoint.getID()).getTimerId());
						}
						blackListAccessPoints.remove(newAccessPoint.getID());
					}
				}
			}
		}
	};
	
	/**
	 * Reached when the keys reply fails or is empty, when the new access point's metadata is
	 * missing, or when a key server reply lacks a field. Both access points always leave the
	 * blacklist, and REJECTED is published with the same IDs that a success notification would
	 * carry.
	 */
	private void sendBackendNAKResponseObject() {
		//Remove both accesspoints from the blacklist and report the rejection
		if(this.blackListAccessPoints.get(this.oldAccessPoint.getID()) != null) {
			if(this.blackListAccessPoints.get(this.oldAccessPoint.getID()).getTimerId() != 0) {
				this.vertx.cancelTimer(this.blackListAccessPoints.get(this.oldAccessPoint.getID()).getTimerId());
			}
			this.blackListAccessPoints.remove(this.oldAccessPoint.getID());
		}
		if(this.blackListAccessPoints.get(this.newAccessPoint.getID()) != null) {
			if(this.blackListAccessPoints.get(this.newAccessPoint.getID()).getTimerId() != 0) {
				this.vertx.cancelTimer(this.blackListAccessPoints.get(this.newAccessPoint.getID()).getTimerId());
			}
			this.blackListAccessPoints.remove(this.newAccessPoint.getID());
		}
		
		final AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(
				this.oldAccessPoint.getID(), this.callerID, this.requestID, BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, this.newAccessPoint.getID());
		this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}
}
