package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.AccessPointUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyBackendClient;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyBackendNotificationHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyEventBusUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyNotificationHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.MetadataUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.NotificationUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.ShareableResponseQueue;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.VirtualRemoteControl;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.UndefinedValue;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderCommandType;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.NotImplementedException;

/**
 * Implementation of the Exposed Services of the CentralServer.
 */
@SuppressWarnings({
    "checkstyle:finalclass",
    "checkstyle:magicnumber"
})
public class LegacyServiceHandler
        implements IServiceApi {

    // Loopback host that `registerCallback` looks for in callback URLs and swaps for
    // `localReplacementURL`. It is also that property's default, so with no configuration the swap
    // leaves the URL unchanged.
    private static final String LOCAL_URL = "127.0.0.1";

    /**
     * Class logger instance.
     */
    private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(LegacyServiceHandler.class);

    // Log texts written at trace level just before a checked exception is turned into an RPC
    // remote exception. Being public, other classes can reuse the same wording.
    public static final String STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS = "No device known with that address";
    public static final String THE_WAITING_FOR_THE_ANSWER_WAS_INTERRUPTED = "The waiting for the answer was interrupted";
    public static final String NO_ACCESS_POINT_KNOWN_DEVICE_VALUE_COULD_NOT_BE_SET = "No access point known, device value could not be set";

    // Metadata entry id under which `reportValueUsage` keeps, per address, a map from value id to
    // the last reported reference counter.
    private static final String META_DATA_ID_REPORT_VALUE = "reportValueUsageData";
    private final Map<String, String> urlInterfaceIds = new HashMap<>();

    protected final Vertx vertx;
    // Interface id to Vert.x deployment id of its `LegacyBackendNotificationHandler` verticle.
    // Entries are added only inside the asynchronous deploy callback, so just after `init` returns
    // the entry may not exist yet. `registerCallback` removes the entry to undeploy the verticle.
    private final Map<String, String> interfaceToBackendNotificationHandlerVerticleMap = new HashMap<>();

    /** Timeout value in seconds. */
    protected final long responseTimeout;

    // Ersetzung des lokalen Interfaces (127.0.0.1) durch die hier konfigurierte URL.
    private final String localReplacementURL;

    // Shared response queues keyed by request id. Because Vert.x local maps with the same name are
    // shared inside one Vert.x instance, other code holding `legacy.response.queue` can reach the
    // queue for a pending request. Key -1 is used as an extra alias by the `INSTALL_TEST` and
    // `CURRENT_ILLUMINATION` flows.
    protected LocalMap<Integer, ShareableResponseQueue> queueMap;
    // Counter behind `getNextRequestID`. It starts at 1 and is incremented before use, so the
    // first id handed out is 2.
    protected int lastRequestID = 1;

    // Stays null when the access point lookup in the constructor fails. Otherwise it is created
    // once and also published in a shared local map.
    private VirtualRemoteControl virtualRemoteControl;

    /**
     * Constructor.
     * 
     * @param pVertx
     *            Vert.x
     */
    public LegacyServiceHandler(final Vertx pVertx) {
        this.vertx = pVertx;

        // Number of seconds passed to every `q.poll` call in this class, 25 unless the
        // `Legacy.ResponseTimeout` property says otherwise.
        this.responseTimeout = ServiceProperties.getInt("Legacy.ResponseTimeout",
                                                        25);

        // Host written into callback URLs in place of 127.0.0.1. Because the default is the
        // loopback address itself, nothing changes unless the property is set.
        this.localReplacementURL = ServiceProperties.get("Legacy.ReplacementURL",
                                                         LegacyServiceHandler.LOCAL_URL);

        // The id and address of the first master access point seed the virtual remote control.
        // That means the access point must already be known when this handler is built.
        IAccessPoint ap;
        try {
            ap = AccessPointUtil.getFirstMasterAccessPoint(pVertx);
            this.virtualRemoteControl
                    = new VirtualRemoteControl(ap.getID(), ap.getAddress(), this.vertx);
            // Publishing the instance under a fixed key lets other code in the same Vert.x
            // instance reach this same virtual remote control through shared data.
            this.vertx.sharedData().getLocalMap("LegacyAPIVirtualRemoteControlMap")
                    .put("LegacyAPIVirtualRemoteControlInstanceKey",
                         this.virtualRemoteControl);
        } catch (AccessPointNotFoundException e) {
            // A missing access point is only logged. Construction goes on without a virtual remote
            // control, and the response queue map is still set up below.
            if (LegacyServiceHandler.log.isErrorEnabled()) {
                LegacyServiceHandler.log.error("Unable to fetch information for initialization of VirtualRemoteControl",
                                               e);
            }
        } catch (NullPointerException npe) {
            // A NullPointerException raised anywhere while looking up the access point or building
            // the control is handled the same way: logged, not rethrown.
            if (LegacyServiceHandler.log.isErrorEnabled()) {
                LegacyServiceHandler.log.error("Unable to fetch information for initialization of VirtualRemoteControl",
                                               npe);
            }
        }

        // Taken after the virtual remote control setup so it is assigned even when that setup
        // fails. Every handler built on the same Vert.x instance shares this map.
        this.queueMap = this.vertx.sharedData().getLocalMap("legacy.response.queue");
    }

    /**
     * Triggers the listing of registered Legacy backends
     */
    public void startReinitialization() {

        // Builds a load-interfaces message and sends it as a request on
        // `legacy.interface.registration`. No reply handler is attached, so any answer or failure
        // is not seen here.
        final JsonObject jsonObject
                = LegacyEventBusUtil.createLoadLegacyInterfaces();
        this.vertx.eventBus().request("legacy.interface.registration",
                                      jsonObject);
    }

    /**
     * Method registers a service notification destination client. Requests for this service can be received during the restart of the RPC Server.
     * 
     * @param url
     *            the url on which XML-RPC-Server is listening
     * @param interfaceId
     *            the interfaceId of the CCU2/CCU3
     */
    @Override
    @RpcMethod("init")
    public void registerCallback(final String url,
                                 final String interfaceId) {
        // The same RPC both registers and unregisters a callback: a non-empty `interfaceId`
        // registers, while a null or empty one removes whatever was registered for this URL.
        LegacyServiceHandler.log.info("(un)registerCallback on LegacyServiceHandler called from url: " + url);
        String httpUrl = getUrlAshttpUrl(url);

        if (httpUrl.contains(LegacyServiceHandler.LOCAL_URL)) {
            httpUrl = httpUrl.replaceAll(LegacyServiceHandler.LOCAL_URL,
                                         this.localReplacementURL);
        }

        // Unregister branch. It does nothing when no interface id was recorded for the normalized
        // URL, so repeated unregister calls are harmless.
        if (interfaceId == null || interfaceId.isEmpty()) {
            // The recorded id selects which notification verticle to undeploy and which interface
            // to announce as removed.
            final String oldInterfaceId = this.urlInterfaceIds.get(httpUrl);
            if (oldInterfaceId != null) {
                final String deploymentId = this.interfaceToBackendNotificationHandlerVerticleMap
                        .remove(oldInterfaceId);
                // Undeploys the interface's notification handler verticle. If the deploy callback
                // has not yet stored a deployment id, the map returns null here.
                this.vertx.undeploy(deploymentId);
                if (LegacyServiceHandler.log.isInfoEnabled()) {
                    LegacyServiceHandler.log.info("Removed InterfaceId: " + oldInterfaceId);
                }
                // Forgets the URL so a later empty-id call for it finds nothing to remove.
                this.urlInterfaceIds.remove(httpUrl);

                // Tells the interface registration service that this interface id is gone, as a
                // request on `legacy.interface.registration`.
                final JsonObject jsonObject
                        = LegacyEventBusUtil.createRemoveLegacyInterface(oldInterfaceId);
                this.vertx.eventBus().request("legacy.interface.registration",
                                              jsonObject);
            }
        } else {
            // A new id for a URL replaces the old entry without undeploying the old interface's
            // verticle; only the URL-to-id mapping changes.
            this.urlInterfaceIds.put(httpUrl,
                                     interfaceId);

            // A final copy of the possibly rewritten URL, needed because the lambda below can only
            // capture effectively final locals.
            final String finalHttpUrl = httpUrl;
            // The handler listens on a queue name derived from the interface id, so each
            // registered interface gets its own notification consumer.
            final LegacyBackendNotificationHandler lbNotificationHandler
                    = new LegacyBackendNotificationHandler(LegacyNotificationHandler
                            .getInterfacSpecificLegacyBackendNotificationQueueName(interfaceId));


            // Deployment is asynchronous. The add-interface message is sent only from the success
            // callback, so an interface is announced only once its notification handler is
            // running.
            this.vertx.deployVerticle(lbNotificationHandler,
                                      createDeploymentOptions(interfaceId),
                                      event -> {
                                          if (event.succeeded()) {
                                              if (LegacyServiceHandler.log.isDebugEnabled()) {
                                                  LegacyServiceHandler.log.debug("Deployed LegacyBackendNotificationHandler for" + " interfaceId " + interfaceId);
                                              }
                                              // The deployment id returned by Vert.x is what the
                                              // unregister branch later passes to `undeploy`.
                                              final String newDeploymentId = event.result();

                                              this.interfaceToBackendNotificationHandlerVerticleMap
                                                      .put(interfaceId,
                                                           newDeploymentId);

                                              // Announces the interface together with its
                                              // normalized callback URL, so notifications for this
                                              // interface can be sent back to that URL.
                                              final JsonObject addInterfaceObject
                                                      = LegacyEventBusUtil.createAddLegacyInterface(interfaceId,
                                                                                                    finalHttpUrl);
                                              this.vertx.eventBus()
                                                      .request("legacy.interface.registration",
                                                               addInterfaceObject);
                                              LegacyServiceHandler.log.info("init finished");
                                          } else {
                                              // A failed deployment is only logged. The URL-to-id
                                              // entry made above remains, but no deployment id and
                                              // no add message exist for it.
                                              if (LegacyServiceHandler.log.isWarnEnabled()) {
                                                  LegacyServiceHandler.log.warn("Unable to deploy LegacyBackendNotificationHandler for" + " " + interfaceId);
                                              }
                                          }
                                      });
        }
    }

    // One worker instance per interface, running on its own pool of two threads named after the
    // interface, for example `ifA_WorkerPool` for `ifA`. Interfaces therefore do not share worker
    // threads.
    private DeploymentOptions createDeploymentOptions(final String interfaceId) {
        final DeploymentOptions deploymentOptions = new DeploymentOptions();
        deploymentOptions.setInstances(1);
        deploymentOptions.setWorker(true);
        deploymentOptions.setWorkerPoolSize(2);
        deploymentOptions.setWorkerPoolName(interfaceId + "_WorkerPool");
        return deploymentOptions;
    }

    /**
     * Returns all devices paired to the CcuBackend
     */
    @Override
    @RpcMethod("listDevices")
    public DeviceDescription[] listDevices() {

        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: listDevices called");
            }

            // Real devices come first. When the virtual remote control is enabled, its device and
            // channel descriptions are appended after them.
            final List<DeviceDescription> devices = DeviceUtil.listDevices(this.vertx);

            // Before appending the virtual device, `handleVRCMigrationGate` is given the real
            // device list and the control, so it can adjust either one before the virtual entries
            // are added.
            if (this.virtualRemoteControl.isVirtualRemoteControlEnabled()) {

                // Add hoc Migration Gate Handling: Set Migration Gate:
                DeviceUtil.handleVRCMigrationGate(this.vertx,
                                                  this.virtualRemoteControl,
                                                  devices);

                devices.add(this.virtualRemoteControl.getDeviceDescription());
                devices.addAll(this.virtualRemoteControl.getChannelDescriptions());
            }

            final DeviceDescription[] devicesArray = new DeviceDescription[devices.size()];

            // The presized array is filled in place by `toArray` and returned in list order.
            return devices.toArray(devicesArray);
        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, device list could not be retrieved");
            // Without an access point no device list can be built; the caller gets an RPC remote
            // exception instead.
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * Gets the Description for the Device with the requested Address.
     */
    @Override
    @RpcMethod("getDeviceDescription")
    public DeviceDescription getDeviceDescription(final String address) {

        if (LegacyServiceHandler.log.isTraceEnabled()) {
            LegacyServiceHandler.log.trace("RPCMethod: getDeviceDescription called for " + address);
        }

        // Re-routing for virtual devices:
        if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && this.virtualRemoteControl.isIdMatching(address)) {
            // Addresses owned by the enabled virtual remote control are answered locally, without
            // asking `DeviceUtil`.
            return this.virtualRemoteControl.getDeviceDescription(address);
        }

        try {
            // The lookup can return several descriptions, such as a device and its channels. The
            // first one, in list order, whose address equals the request or is a suffix of it is
            // returned.
            final List<DeviceDescription> devices = DeviceUtil.getDeviceDescriptions(address,
                                                                                     this.vertx);
            for (final DeviceDescription deviceDescription : devices) {
                // Suffix matching means a description for `ABC` also answers a request for `XABC`.
                // Keep this in mind when addresses might share endings.
                if (deviceDescription.getAddress().equals(address)
                        || address.endsWith(deviceDescription.getAddress())) {

                    if (LegacyServiceHandler.log.isTraceEnabled()) {
                        LegacyServiceHandler.log.trace("RPCMethod: getDeviceDescription called finished for " + address);
                    }
                    return deviceDescription;
                }
            }

            // When the lookup succeeds but nothing matches, the RPC result is null, not an error.
            return null;
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * Gets a Set of Parameter descriptions
     * 
     * @param address
     *            the Device address or the address of a channel to select the desired device/channel
     * @param paramSetType
     *            should always be 'MASTER'. See RPC Definition.
     */
    @Override
    @RpcMethod("getParamsetDescription")
    public RpcStruct getParamsetDescription(final String address,
                                            final String paramSetType) {

        // Virtual remote control addresses get their description from the control itself; the
        // paramset type is passed through unchanged.
        if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && this.virtualRemoteControl.isIdMatching(address)) {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: getParamsetDescription called " + address + " -> " + paramSetType);
            }
            return this.virtualRemoteControl.getParamsetDescription(address,
                                                                   paramSetType);
        }

        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: getParamsetDescription called " + address + " -> " + paramSetType);
            }

            // The description comes straight from `DeviceUtil`; an unknown address surfaces as
            // `DeviceNotFoundException` and becomes an RPC remote exception.
            final RpcStruct paramsetDescription = DeviceUtil
                    .getParamsetDescription(address,
                                            paramSetType,
                                            this.vertx);

            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: getParamsetDescription called finished" + address + " -> " + paramSetType);
            }
            return paramsetDescription;
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * Gets the Parameter Set id
     * 
     * @param address
     *            the Device address or the address of a channel to select the desired device/channel
     * @param type
     *            the parameter set type
     */
    @Override
    @RpcMethod("getParamsetId")
    public String getParameterSetId(final String address,
                                    final String type) {
        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: getParamsetId called " + address + " -> " + type);
            }

            // Id lookup needs no backend round trip in either branch, so no request id or queue is
            // used.
            if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && this.virtualRemoteControl.isIdMatching(address)) {
                return this.virtualRemoteControl.getParamsetId(address,
                                                               type);
            } else {
                return DeviceUtil.getParamsetID(address,
                                                type,
                                                this.vertx);
            }
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * Returns the requested Parameter Set
     * 
     * @param address
     *            the Device address or the address of a channel to select the desired device/channel
     * @param paramSetType
     *            should always be 'MASTER'. See RPC Definition.
     * @return a Map, where keys are Strings for the parameter Type and the values are Objects. The returned objects depend on the Parameter Type. Can be Boolean,Int,Double or
     *         String.
     */
    @Override
    @RpcMethod("getParamset")
    public RpcStruct getParameterSet(final String address,
                                     final String paramSetType,
                                     final Integer mode) {
        // The id is taken before the `try` so that the `finally` block can always remove exactly
        // this queue entry.
        final int requestID = getNextRequestID();

        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log
                        .trace("RPCMethod: getParamset called for address {}; paramSetType: {}; requestId: {}",
                               address,
                               paramSetType,
                               requestID);
            }
            // The queue is registered before the request is sent, so a fast reply already finds
            // its queue in the shared map.
            final ShareableResponseQueue q = new ShareableResponseQueue();
            this.queueMap.put(requestID,
                              q);

            // A null mode is treated as 0. Mode 1 switches conversion to `UndefinedValue`-wrapped
            // results, both here and for the status values added below.
            int internalMode = 0;

            if (mode != null) {
                internalMode = mode.intValue();
            }

            boolean crRFDCalled = true;
            // The control handles the call when it is enabled and owns the address, or when
            // `paramSetType` matches its id. The second test does not check the enabled flag, and
            // `paramSetType` can carry a peer address, as `getLinks` passes one.
            if ((this.virtualRemoteControl.isVirtualRemoteControlEnabled() && this.virtualRemoteControl.isIdMatching(address)) || this.virtualRemoteControl
                    .isIdMatching(paramSetType)) {
                // The control reports whether it actually sent a backend request. If it did not,
                // no answer will arrive and the method returns an empty struct instead of polling.
                crRFDCalled = this.virtualRemoteControl.getParamset(address,
                                                                    paramSetType,
                                                                    requestID,
                                                                    this.vertx);
            } else {
                // The real-device path always sends a request, so `crRFDCalled` stays true and the
                // queue is polled.
                DeviceUtil.getParameterSet(address,
                                           paramSetType,
                                           requestID,
                                           this.vertx);
            }

            if (crRFDCalled) {
                // Only the first answer is read here; the `SERVICE` and `ROUTING_TABLE` branches
                // below may read more from the same queue.
                JsonObject result = null;

                // Depending on the ParamSetType, we expect multiple answers
                result = q.poll(this.responseTimeout,
                                TimeUnit.SECONDS);

                // `SERVICE` data arrives as a sequence of `RESPONSE_SERVICE_DATA` parts followed
                // by one `RESPONSE_SERVICE_DATA_FINISHED`. All parts are merged into one values
                // object, and later parts overwrite earlier keys.
                if (paramSetType.equals("SERVICE") && NotificationUtil.getNotificationType(result) == BackendNotificationType.RESPONSE_SERVICE_DATA) {

                    final JsonObject deviceValues = new JsonObject();

                    // Keeps polling as long as partial data arrives. For parts {A:1}, {B:2} and a
                    // finished message {C:3}, `deviceValues` ends as {A:1, B:2, C:3}.
                    while (NotificationUtil.getNotificationType(result) == BackendNotificationType.RESPONSE_SERVICE_DATA) {

                        final JsonObject partValues = result.getJsonObject("device.parameters.values");

                        for (final String field : partValues.fieldNames()) {
                            deviceValues.put(field,
                                             partValues.getValue(field));
                        }

                        result = q.poll(this.responseTimeout,
                                        TimeUnit.SECONDS);
                    }

                    // Only a finished message gets the merged values written into it. If the
                    // sequence ends with any other notification, the collected parts are dropped
                    // and that notification is judged as it is.
                    if (NotificationUtil.getNotificationType(result) == BackendNotificationType.RESPONSE_SERVICE_DATA_FINISHED) {
                        final JsonObject partValues = result.getJsonObject("device.parameters.values");

                        for (final String field : partValues.fieldNames()) {
                            deviceValues.put(field,
                                             partValues.getValue(field));
                        }

                        // Replacing the values field makes `getParameterset` below see the whole
                        // merged set rather than just the last part.
                        result.put("device.parameters.values",
                                   deviceValues);
                    }

                } else if (paramSetType.equals("ROUTING_TABLE")) {
                    // Poll the queue up to 4 more times until a response arrives
                    for (int counter = 0; result == null && counter < 4; counter++) {
                        // Extra polls happen only while nothing has arrived. With the default
                        // timeout of 25 seconds, a routing table request can wait through five
                        // polls, up to 125 seconds.
                        result = q.poll(this.responseTimeout,
                                        TimeUnit.SECONDS);
                    }
                }

                // Covers every paramset type. A missing answer or an error notification is turned
                // into an RPC remote exception built from that result.
                if (!NotificationUtil.isResponseSuccessful(result)) {
                    throw NotificationUtil.getRpcRemoteException(result);
                }

                // Raw values from the answer are converted per address and paramset type, either
                // with undefined markers (mode 1) or as plain values.
                final RpcStruct values = NotificationUtil.getParameterset(result);
                RpcStruct convertedValues = null;

                if (internalMode == 1) {
                    // Add undefined information
                    convertedValues = DeviceUtil.getUndefinedValueParamset(address,
                                                                           paramSetType,
                                                                           values,
                                                                           this.vertx);
                } else {
                    convertedValues = DeviceUtil.convertValues(address,
                                                               paramSetType,
                                                               values,
                                                               this.vertx);
                }

                // Channel 0 `VALUES` of a real device get two extra status keys that are not part
                // of the backend answer. They are computed from the device object, so they reflect
                // current local state.
                if (paramSetType.equals("VALUES") && DeviceUtil.getChannelIndex(address) == 0) {
                    LegacyServiceHandler.log.trace("add special status values");
                    // The access point itself is skipped: it is recognized by its device id being
                    // equal to its own access point id.
                    final IDevice device = DeviceUtil.getDevice(address,
                                                                this.vertx);

                    // Ignore Access Point Values:
                    if (device != null && !device.getID().equals(device.getAccessPoint().getID())) {

                        // CONFIG_PENDING
                        final Boolean cfgPendingValue = device.isAnyConfigurationTransmissionPending();
                        // `UPDATE_PENDING` is true when the update state is `DO_UPDATE_PENDING`,
                        // `PERFORMING_UPDATE` or `READY_FOR_UPDATE`, and false for any other
                        // state, including null.
                        final Boolean updatePendingValue
                                = Boolean.valueOf(HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING.equals(device.getUpdateState())
                                        || HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE.equals(device.getUpdateState())
                                        || HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE.equals(device.getUpdateState()));

                        // In mode 1 both flags are wrapped the same way as the converted values,
                        // marked as defined, so a client sees one consistent value shape.
                        if (internalMode == 1) {
                            UndefinedValue undefinedValue = new UndefinedValue();
                            undefinedValue.setUndefined(false);
                            undefinedValue.setValue(cfgPendingValue);
                            convertedValues.put("CONFIG_PENDING",
                                                undefinedValue);

                            // UPDATE_PENDING
                            undefinedValue = new UndefinedValue();
                            undefinedValue.setUndefined(false);
                            undefinedValue.setValue(updatePendingValue);
                            convertedValues.put("UPDATE_PENDING",
                                                undefinedValue);
                        } else {
                            // In the default mode the flags are plain Booleans, matching the plain
                            // values from `convertValues`.
                            convertedValues.put("CONFIG_PENDING",
                                                cfgPendingValue);
                            convertedValues.put("UPDATE_PENDING",
                                                updatePendingValue);
                        }
                    }

                } else if (paramSetType.equals("MASTER") && DeviceUtil.getChannelIndex(address) == 0) {
                    // Adds virtual Configuration Parameter if necessary
                    DeviceUtil.addVirtualConfigurationParameter(address,
                                                                convertedValues,
                                                                internalMode,
                                                                this.vertx);
                }
                // Reaching this log means the whole answer was accepted. For channel 0 `MASTER`,
                // `addVirtualConfigurationParameter` has already had its chance to change
                // `convertedValues` in place.
                if (LegacyServiceHandler.log.isTraceEnabled()) {
                    LegacyServiceHandler.log
                            .trace("RPCMethod: getParamset called finished for address {}; paramSetType: {}; requestId: {}",
                                   address,
                                   paramSetType,
                                   requestID);
                }

                // The converted struct is returned, not the raw backend values.
                return convertedValues;
            } else {
                // No backend request was sent, so an empty paramset is returned
                return new RpcStruct();
            }
        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, device value could not be set");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final InterruptedException e) {
            LegacyServiceHandler.log.trace("The waiting for the answer was interrupted",
                                           e);
            // Restore interrupted state...
            Thread.currentThread().interrupt();
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            // Runs on success, error and interrupt alike, so no response queue is left in the
            // shared map for this id.
            this.queueMap.remove(Integer.valueOf(requestID));
        }
    }

    /**
     * Sets the Parameter Set
     * 
     * @param address
     *            the Device address or the address of a channel to select the desired device/channel
     * @param parameterSetType
     *            should always be 'MASTER'. See RPC Definition.
     * @param parameterSet
     *            a dictionary with keys and values
     */
    @Override
    @RpcMethod("putParamset")
    public void putParameterSet(final String address,
                                final String parameterSetType,
                                final RpcStruct parameterSet) {
        // As in `getParameterSet`, the id exists before the `try` so the `finally` block can
        // remove its queue.
        final int requestID = getNextRequestID();

        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log
                        .trace("RPCMethod: putParamset called for address: {}; paramSetType: {}; requestId: {}",
                               address,
                               parameterSetType,
                               requestID);
            }

            JsonObject result = null;
            // Stays true for real devices. The virtual remote control may set it to false when it
            // handled the write without a backend request.
            boolean crRFDCalled = true;

            // Registered before either branch sends anything, so an early answer cannot be lost.
            final ShareableResponseQueue q = new ShareableResponseQueue();
            this.queueMap.put(requestID,
                              q);

            // Unlike `getParameterSet`, both address checks here require the control to be enabled
            // before it takes the write.
            if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && (this.virtualRemoteControl.isIdMatching(address)
                    || this.virtualRemoteControl.isIdMatching(parameterSetType))) {
                // Returns whether a backend request went out; when it did not, the method ends
                // without waiting.
                crRFDCalled = this.virtualRemoteControl.putParamset(address,
                                                                    parameterSetType,
                                                                    parameterSet,
                                                                    requestID,
                                                                    this.vertx);
            } else {
                // Real-device writes always send a request, and the answer is awaited below.
                DeviceUtil.putParameterSet(address,
                                           parameterSetType,
                                           parameterSet,
                                           requestID,
                                           this.vertx);
            }

            if (crRFDCalled) {
                // A single answer settles a write; there is no multi-part handling as in
                // `getParameterSet`.
                result = q.poll(this.responseTimeout,
                                TimeUnit.SECONDS);
                // A failed write on `VALUES` always gives the generic exception. For other
                // paramsets a pending transmission gets its own exception type; any other failure
                // falls through to the generic one.
                if (!NotificationUtil.isResponseSuccessful(result)) {
                    // If the param set was "VALUES", we always produce an error
                    if ("VALUES".equalsIgnoreCase(parameterSetType)) {
                        throw NotificationUtil.getRpcRemoteException(result);
                    } else if (NotificationUtil.isTransmissionPendingResult(result)) {
                        // If the error result was caused by a transmission pending event, we provide a
                        // specific error
                        throw NotificationUtil.createTransmissionPendingRpcRemoteException();
                    }

                    throw NotificationUtil.getRpcRemoteException(result);
                }

                if (LegacyServiceHandler.log.isTraceEnabled()) {
                    LegacyServiceHandler.log
                            .trace("RPCMethod: putParamset called finished for address: {}; paramSetType: {}; requestId: {}",
                                   address,
                                   parameterSetType,
                                   requestID);
                }
            }

        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, device value could not be set");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final InterruptedException e) {
            LegacyServiceHandler.log.trace("The waiting for the answer was interrupted",
                                           e);
            // Restore interrupted state...
            Thread.currentThread().interrupt();
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            this.queueMap.remove(Integer.valueOf(requestID));
        }
    }

    /**
     * Gets a Parameter value depending on address and value_key.
     * 
     * @param address
     *            the Device address or the address of a channel to select the desired device/channel
     * @param key
     *            the name of the parameter
     * @return an Object. Type depending on this parameter
     */
    @Override
    @RpcMethod("getValue")
    public Object getValue(final String address,
                           final String key,
                           final Integer mode) {

        // Virtual remote control values are answered directly. This happens before an id is taken,
        // so that path never touches the queue map.
        if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && this.virtualRemoteControl.isIdMatching(address)) {
            return this.virtualRemoteControl.getValue(address,
                                                      key,
                                                      mode);
        }

        final int requestID = getNextRequestID();

        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: getValue called " + address + " -> " + key);
            }

            // A null mode is treated as 0; mode 1 asks for undefined-aware values, as in
            // `getParameterSet`.
            int internalMode = 0;

            if (mode != null) {
                internalMode = mode.intValue();
            }

            // The queue is registered for every key, although only `INSTALL_TEST` and
            // `CURRENT_ILLUMINATION` poll it; other keys are read through `DeviceUtil.getValue`,
            // which gets no request id.
            ShareableResponseQueue q = new ShareableResponseQueue();
            this.queueMap.put(requestID,
                              q);
            // The same queue is also put under key -1, so messages delivered under that shared key
            // land in this call's queue too. The `finally` block removes both keys.
            this.queueMap.put(Integer.valueOf(-1),
                              q);

            // must be async, because we have to wait for
            // 1. The ACK of the CCU
            // 2. The value on the event-bus with the same id+channel
            if ("INSTALL_TEST".equals(key)) {
                // `askValue` sends the request and returns the channel index whose status data
                // must come back; that index is then used to recognize the right notification.
                final int channelIndex = DeviceUtil.askValue(address,
                                                             key,
                                                             requestID,
                                                             this.vertx);
                // now wait for value

                JsonObject result = null;
                boolean found = false;
                // Keeps reading until a `RECEIVED_STATUS_DATA` notification matches both this
                // channel and this device id. Other successful notifications, such as the
                // acknowledgement, are read and skipped, and any unsuccessful one ends the call
                // with an exception.
                while (!found) {
                    result = q.poll(this.responseTimeout,
                                    TimeUnit.SECONDS);

                    final BackendNotificationType backendNotificationType = NotificationUtil.getNotificationType(result);

                    if (!NotificationUtil.isResponseSuccessful(result)) {
                        throw NotificationUtil.getRpcRemoteException(result);
                    } else if (backendNotificationType == BackendNotificationType.RECEIVED_STATUS_DATA) {
                        // A missing channel field defaults to -1, which never equals a channel
                        // index, so such messages are skipped. The device id is looked up again
                        // for each candidate message.
                        if (result.getInteger("device.channel",
                                              Integer.valueOf(-1)).intValue() == channelIndex
                                && DeviceUtil.getDeviceID(address, this.vertx).equals(result.getString("device.id"))) {
                            found = true;
                            // we have received the correct status data
                        }
                    }
                }
                // For the install test only the arrival of matching status data matters; the value
                // itself is not read and the result is always true.
                return Boolean.valueOf(true);
            } else if ("CURRENT_ILLUMINATION".equals(key)) {

                // Special Data Point: We request the data point and we POLL for the provided result
                final int channelIndex = DeviceUtil.askValue(address,
                                                             key,
                                                             requestID,
                                                             this.vertx);

                // Same wait loop as for `INSTALL_TEST`. Here, though, the matching notification's
                // values are kept and returned.
                JsonObject result = null;
                boolean found = false;

                while (!found) {
                    result = q.poll(this.responseTimeout,
                                    TimeUnit.SECONDS);

                    final BackendNotificationType backendNotificationType = NotificationUtil.getNotificationType(result);

                    if (!NotificationUtil.isResponseSuccessful(result)) {
                        throw NotificationUtil.getRpcRemoteException(result);
                    } else if (backendNotificationType == BackendNotificationType.RECEIVED_STATUS_DATA) {
                        if (result.getInteger("device.channel",
                                              Integer.valueOf(-1)).intValue() == channelIndex
                                && DeviceUtil.getDeviceID(address, this.vertx).equals(result.getString("device.id"))) {
                            found = true;
                            // we have received the correct status data
                        }
                    }
                }

                RpcStruct convertedValues = null;
                // Values come from the status data notification that ended the loop, not from the
                // first acknowledgement.
                final RpcStruct values = NotificationUtil.getParameterset(result);

                // If the fresh status data does not contain the requested key, the last value
                // known to `DeviceUtil` is returned instead of failing.
                if (!values.containsKey(key)) {
                    // Fall back to the last known value
                    return DeviceUtil.getValue(address,
                                               key,
                                               internalMode,
                                               this.vertx);
                }
                // The channel's values are converted as a `VALUES` paramset, and only the
                // requested key is picked out of the result.
                if (internalMode == 1) {
                    // Add undefined information
                    convertedValues = DeviceUtil.getUndefinedValueParamset(address,
                                                                           "VALUES",
                                                                           values,
                                                                           this.vertx);
                } else {
                    convertedValues = DeviceUtil.convertValues(address,
                                                               "VALUES",
                                                               values,
                                                               this.vertx);
                }
                return convertedValues.get(key);
            }
            // Every other key is answered from `DeviceUtil` without waiting on the queue.
            return DeviceUtil.getValue(address,
                                       key,
                                       internalMode,
                                       this.vertx);
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.NO_ACCESS_POINT_KNOWN_DEVICE_VALUE_COULD_NOT_BE_SET);
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final InterruptedException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.THE_WAITING_FOR_THE_ANSWER_WAS_INTERRUPTED,
                                           e);
            // Restore interrupted state...
            Thread.currentThread().interrupt();
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            this.queueMap.remove(Integer.valueOf(requestID));
            // Removes the -1 alias added above, so later messages under that key no longer reach
            // this finished call.
            this.queueMap.remove(Integer.valueOf(-1));
        }
    }

    /**
     * Sets a Parameter value depending on address, value_key and a value.
     * 
     * @param address
     *            the Device address or the address of a channel to select the desired device/channel
     * @param valueKey
     *            the name of the parameter to change
     * @param value
     *            the desired value of the parameter. Type depends on the parameter
     */
    @Override
    @RpcMethod("setValue")
    public void setValue(final String address,
                         final String valueKey,
                         final Object value) {

        // The id is taken for both branches; the virtual remote control branch also receives it.
        final int requestID = getNextRequestID();

        // Real devices: either the control is disabled or the address is not one of its addresses.
        if (!this.virtualRemoteControl.isVirtualRemoteControlEnabled() || !this.virtualRemoteControl.isIdMatching(address)) {

            try {
                if (LegacyServiceHandler.log.isTraceEnabled()) {
                    LegacyServiceHandler.log
                            .trace("RPCMethod: setValue called for address: {}; value_key: {}; value: {}; requestID: {}",
                                   address,
                                   valueKey,
                                   value,
                                   requestID);
                }

                // Registered before any request is sent, for every key, because all three
                // real-device paths below may wait on it.
                final ShareableResponseQueue q = new ShareableResponseQueue();
                this.queueMap.put(requestID,
                                  q);

                // must be async, because we have to wait for
                // 1. The ACK of the CCU
                // 2. The value on the event-bus with the same id+channel
                if ("INSTALL_TEST".equals(valueKey)) {
                    // As in `getValue`, the install test also listens under key -1. The `finally`
                    // block of this method removes only the request id entry.
                    this.queueMap.put(Integer.valueOf(-1),
                                      q);
                    // Setting `INSTALL_TEST` is carried out as a value request; the call returns
                    // once status data for the returned channel of this device arrives.
                    final int channelIndex = DeviceUtil.askValue(address,
                                                                 valueKey,
                                                                 requestID,
                                                                 this.vertx);
                    // now wait for value

                    JsonObject result = null;
                    boolean found = false;
                    while (!found) {
                        result = q.poll(this.responseTimeout,
                                        TimeUnit.SECONDS);

                        final BackendNotificationType backendNotificationType = NotificationUtil.getNotificationType(result);

                        // Any failed notification aborts the wait with an exception. Successful
                        // notifications that are not matching status data are skipped.
                        if (!NotificationUtil.isResponseSuccessful(result)) {
                            throw NotificationUtil.getRpcRemoteException(result);
                        } else if (backendNotificationType == BackendNotificationType.RECEIVED_STATUS_DATA) {
                            if (result.getInteger("device.channel",
                                                  Integer.valueOf(-1)).intValue() == channelIndex
                                    && DeviceUtil.getDeviceID(address, this.vertx).equals(result.getString("device.id"))) {
                                found = true;
                                // we have received the correct status data
                            }
                        }
                    }
                    // Nothing is returned to the caller; reaching this line means the matching
                    // status data arrived.
                    return;
                } else if ("DALI_ADDRESS".equals(valueKey)) {
                    // must be async, because we have to wait for
                    // 1. The ACK of the CCU
                    // 2. The CONFIG_DATA from the requested device

                    final int channelNumber = DeviceUtil.askConfiguration(address,
                                                                          requestID,
                                                                          this.vertx);
                    // `askConfiguration` has already sent the request and returned how many
                    // channels will answer; that count sets how many config data notifications
                    // must arrive.
                    LegacyServiceHandler.log.debug("RPCMethod: setValue called to request configuration data for address: {}",
                                                   address);
                    // if we reach this code, then we have sent the required request, now we wait for the results
                    JsonObject result = null;
                    int counter = 0;
                    // Counts only `RESPONSE_CONFIG_DATA` notifications; other successful ones are
                    // skipped. For a count of 3 the loop ends after the third one, and for 0 it
                    // never polls.
                    while (counter < channelNumber) {
                        result = q.poll(this.responseTimeout,
                                        TimeUnit.SECONDS);

                        final BackendNotificationType backendNotificationType = NotificationUtil.getNotificationType(result);

                        if (!NotificationUtil.isResponseSuccessful(result)) {
                            throw NotificationUtil.getRpcRemoteException(result);
                        } else if (backendNotificationType == BackendNotificationType.RESPONSE_CONFIG_DATA) {
                            counter++;
                        }
                    }
                    // `DALI_ADDRESS` is never forwarded as a normal value write; the given `value`
                    // is not used on this path.
                    return;
                }

                // `DeviceUtil.setValue` returns false when it decided not to send anything; in
                // that case no answer is expected and none is awaited.
                if (!DeviceUtil.setValue(address,
                                         valueKey,
                                         value,
                                         requestID,
                                         this.vertx)) {

                    // If the value should not be sent, we return immediately:
                    return;
                }

                // One answer decides the outcome of a plain value write.
                final JsonObject result = q.poll(this.responseTimeout,
                                                 TimeUnit.SECONDS);

                if (!NotificationUtil.isResponseSuccessful(result)) {
                    throw NotificationUtil.getRpcRemoteException(result);
                }

                if (LegacyServiceHandler.log.isTraceEnabled()) {
                    LegacyServiceHandler.log
                            .trace("RPCMethod: setValue called finished for address: {}; value_key: {}; requestID: {}",
                                   address,
                                   valueKey,
                                   requestID);
                }
            } catch (final AccessPointNotFoundException e) {
                LegacyServiceHandler.log.trace(LegacyServiceHandler.NO_ACCESS_POINT_KNOWN_DEVICE_VALUE_COULD_NOT_BE_SET);
                throw NotificationUtil.getRpcRemoteException(e);
            } catch (final InterruptedException e) {
                LegacyServiceHandler.log.trace(LegacyServiceHandler.THE_WAITING_FOR_THE_ANSWER_WAS_INTERRUPTED,
                                               e);
                // Restore interrupted state...
                Thread.currentThread().interrupt();
                throw NotificationUtil.getRpcRemoteException(e);
            } catch (final DeviceNotFoundException e) {
                LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
                throw NotificationUtil.getRpcRemoteException(e);
            } finally {
                // Only the request id entry is removed here.
                this.queueMap.remove(Integer.valueOf(requestID));
            }
        } else {
            // Virtual Remote Control:
            try {
                // Virtual remote control writes get the request id but no queue; only a
                // `DeviceNotFoundException` is turned into an RPC error on this path.
                this.virtualRemoteControl.setValue(address,
                                                   valueKey,
                                                   value,
                                                   requestID,
                                                   this.vertx);
            } catch (DeviceNotFoundException e) {
                throw NotificationUtil.getRpcRemoteException(e);
            }
        }
    }

    /**
     * Returns Links.
     * 
     * @param address
     *            the Device address or the address of a channel to select the desired device/channel
     * @param flags
     *            flags to indicate which information in the links shall be included (0x01:= reserved must be 0, 0x02: = include parameter set sender+receiver, 0x04 = include parameter
     *            set receiver + sender, 0x08 = include sender description, 0x10 = include receiver description
     * @return a dictionary with links. According to the flags parameter not requested information may be omitted.
     */
    @Override
    @RpcMethod("getLinks")
    public LinkInfo[] getLinks(final String address,
                               final Integer flags) {
        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: getLinks called " + address + " -> " + flags);
            }

            // A null `flags` is treated as 0, meaning no extra data; the raw `flags` value is
            // still passed to `DeviceUtil`.
            int internalFlags = 0;

            if (flags != null) {
                internalFlags = flags.intValue();
            }

            LinkInfo[] links = null;

            // A null or blank address lists all links; otherwise only the links of that address
            // are listed.
            if (address == null || address.trim().isEmpty()) {
                links = DeviceUtil.getAllLinks(flags,
                                               this.vertx,
                                               this.virtualRemoteControl);
            } else {
                links = DeviceUtil.getLinks(address,
                                            flags,
                                            this.vertx,
                                            this.virtualRemoteControl);
            }

            // Each flag bit adds data to every link. For example 0x0A (0x02 | 0x08) adds the
            // sender paramset and the sender description, while 0x01 alone adds nothing.
            if (internalFlags != 0) {

                for (int i = 0; i < links.length; i++) {
                    // Bit 0x02 adds the sender-side link paramset. While the control is enabled,
                    // senders whose address starts with `CENTRAL_DEVICE` get an empty struct
                    // instead of a backend query.
                    if ((internalFlags & 0x02) != 0) {
                        if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && links[i].getSender().startsWith("CENTRAL_DEVICE")) {
                            links[i].setSenderParameter(new RpcStruct());
                        } else {
                            // Every paramset query uses its own id and queue, and the inner
                            // `finally` removes it at once, so nothing is left behind between
                            // links. A failed query aborts the whole `getLinks` call.
                            final int requestID = getNextRequestID();
                            try {
                                if (LegacyServiceHandler.log.isTraceEnabled()) {
                                    LegacyServiceHandler.log
                                            .trace("RPCMethod: getLinks: get Sender parameter set for address {}; flags: {}; requestID: {} ",
                                                   address,
                                                   flags,
                                                   requestID);
                                }
                                final ShareableResponseQueue q = new ShareableResponseQueue();
                                this.queueMap.put(requestID,
                                                  q);

                                // The receiver address is passed as the paramset type, so the
                                // backend is asked for the link paramset of the sender toward that
                                // peer.
                                DeviceUtil.getParameterSet(links[i].getSender(),
                                                           links[i].getReceiver(),
                                                           requestID,
                                                           this.vertx);
                                final JsonObject result = q.poll(this.responseTimeout,
                                                                 TimeUnit.SECONDS);
                                if (!NotificationUtil.isResponseSuccessful(result)) {
                                    throw NotificationUtil.getRpcRemoteException(result);
                                }
                                // Stores the raw paramset from the answer; unlike
                                // `getParameterSet`, no value conversion is applied here.
                                links[i].setSenderParameter(NotificationUtil.getParameterset(result));
                            } finally {
                                this.queueMap.remove(Integer.valueOf(requestID));
                            }
                        }
                    }

                    // Bit 0x04 does the same for the receiver side, with the roles swapped. There
                    // is no `CENTRAL_DEVICE` shortcut here.
                    if ((internalFlags & 0x04) != 0) {
                        final int requestID = getNextRequestID();

                        try {
                            if (LegacyServiceHandler.log.isTraceEnabled()) {
                                LegacyServiceHandler.log
                                        .trace("RPCMethod: getLinks: get Receiver parameter set for address {}; flags: {}; requestID: {} ",
                                               address,
                                               flags,
                                               requestID);
                            }

                            final ShareableResponseQueue q = new ShareableResponseQueue();
                            this.queueMap.put(requestID,
                                              q);

                            // Receiver address first, sender as the peer, giving the receiver's
                            // link paramset toward the sender.
                            DeviceUtil.getParameterSet(links[i].getReceiver(),
                                                       links[i].getSender(),
                                                       requestID,
                                                       this.vertx);
                            final JsonObject result = q.poll(this.responseTimeout,
                                                             TimeUnit.SECONDS);
                            if (!NotificationUtil.isResponseSuccessful(result)) {
                                throw NotificationUtil.getRpcRemoteException(result);
                            }
                            links[i].setReceiverParameter(NotificationUtil.getParameterset(result));
                        } finally {
                            this.queueMap.remove(Integer.valueOf(requestID));
                        }
                    }

                    // Bit 0x08 adds the sender's description. Virtual `CENTRAL_DEVICE` senders are
                    // described by the control while it is enabled.
                    if ((internalFlags & 0x08) != 0) {
                        if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && links[i].getSender().startsWith("CENTRAL_DEVICE")) {
                            links[i].setSenderDesription(this.virtualRemoteControl.getDeviceDescription(links[i]
                                    .getSender()));
                        } else {
                            try {
                                // Only an exact address match counts here, unlike the suffix match
                                // in `getDeviceDescription`; with no match the description stays
                                // unset.
                                final List<DeviceDescription> devices = DeviceUtil.getDeviceDescriptions(links[i]
                                        .getSender(),
                                                                                                         this.vertx);
                                for (final DeviceDescription deviceDescription : devices) {
                                    if (deviceDescription.getAddress().equals(links[i].getSender())) {
                                        links[i].setSenderDesription(deviceDescription);
                                        break;
                                    }
                                }

                            } catch (final DeviceNotFoundException e) {
                                // An unknown sender does not fail the call; it is logged and the
                                // link is returned without a description.
                                LegacyServiceHandler.log.debug("Could not determine sender description from " + links[i]);
                            }
                        }
                    }

                    // Bit 0x10 adds the receiver's description by exact address match; it has no
                    // virtual remote control special case.
                    if ((internalFlags & 0x10) != 0) {
                        try {
                            final List<DeviceDescription> devices = DeviceUtil.getDeviceDescriptions(links[i]
                                    .getReceiver(),
                                                                                                     this.vertx);
                            for (final DeviceDescription deviceDescription : devices) {
                                if (deviceDescription.getAddress().equals(links[i].getReceiver())) {
                                    links[i].setReceiverDesription(deviceDescription);
                                    break;
                                }
                            }

                        } catch (final DeviceNotFoundException e) {
                            // An unknown receiver is likewise only logged.
                            LegacyServiceHandler.log.debug("Could not determine receiver description from " + links[i]);
                        }
                    }
                }
            }

            // The control gets to adjust the finished array after all enrichment, whether or not
            // any flag was set.
            if (this.virtualRemoteControl.isVirtualRemoteControlEnabled()) {
                this.virtualRemoteControl.patchLinks(links);
            }

            return links;
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final InterruptedException e) {
            LegacyServiceHandler.log.trace("The waiting for the answer was interrupted",
                                           e);
            // Restore interrupted state...
            Thread.currentThread().interrupt();
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, links could not be retrieved");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * Adds a link between actuator and sensor.
     * 
     * @param sender
     *            the Device address of sensor
     * @param receiver
     *            the Device address of actuator
     * @param name
     *            Name of the link
     * @param description
     *            Description of the link
     */
    @Override
    @RpcMethod("addLink")
    public void addLink(final String sender,
                        final String receiver,
                        final String name,
                        final String description) {

        final int requestID = getNextRequestID();
        // Set only when the control handles the link. The `finally` block then refreshes its link
        // cache whether the call succeeded, failed or returned early.
        boolean virtualRemoteControlNeedsLinkCacheUpdate = false;

        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: addLink called for sender {}; receiver {}; requestID: {}",
                                               sender,
                                               receiver,
                                               requestID);
            }

            JsonObject result = null;
            final ShareableResponseQueue q = new ShareableResponseQueue();
            this.queueMap.put(requestID,
                              q);

            // The number of answers the backend will send: 2 means a second answer must be read;
            // any other value finishes after the first.
            int expectedResponses;

            // The control takes the link if either end belongs to it, provided it is enabled.
            if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && (this.virtualRemoteControl.isIdMatching(sender) || this.virtualRemoteControl.isIdMatching(receiver))) {
                expectedResponses = this.virtualRemoteControl.addLink(sender,
                                                                      receiver,
                                                                      name,
                                                                      description,
                                                                      requestID,
                                                                      this.vertx);
                virtualRemoteControlNeedsLinkCacheUpdate = true;
            } else {
                expectedResponses = DeviceUtil.addLink(sender,
                                                       receiver,
                                                       name,
                                                       description,
                                                       requestID,
                                                       this.vertx);
            }

            // The first answer must succeed before the link name and description are stored.
            result = q.poll(this.responseTimeout,
                            TimeUnit.SECONDS);
            if (!NotificationUtil.isResponseSuccessful(result)) {
                // A pending transmission is reported with its own exception type, while any other
                // failure uses the generic one.
                if (NotificationUtil.isTransmissionPendingResult(result)) {
                    throw NotificationUtil.createTransmissionPendingRpcRemoteException();
                }
                throw NotificationUtil.getRpcRemoteException(result);
            }

            // Name and description are stored after the first successful answer, before the second
            // one is awaited. A failure on the second answer therefore still leaves them stored.
            if ((this.virtualRemoteControl.isVirtualRemoteControlEnabled() && (this.virtualRemoteControl.isIdMatching(sender)
                    || this.virtualRemoteControl.isIdMatching(receiver)))) {
                this.virtualRemoteControl.setLinkInfo(sender,
                                                      receiver,
                                                      name,
                                                      description,
                                                      this.vertx);
            } else {
                DeviceUtil.setLinkInfo(sender,
                                       receiver,
                                       name,
                                       description,
                                       this.vertx);
            }

            // If nothing more needs to be sent, we return immediately
            if (expectedResponses != 2) {
                // The `finally` block still runs, removing the queue and refreshing the control's
                // link cache when needed.
                return;
            }

            // The second answer uses the same queue and the same success and pending checks as the
            // first.
            result = q.poll(this.responseTimeout,
                            TimeUnit.SECONDS);
            if (!NotificationUtil.isResponseSuccessful(result)) {
                if (NotificationUtil.isTransmissionPendingResult(result)) {
                    throw NotificationUtil.createTransmissionPendingRpcRemoteException();
                }
                throw NotificationUtil.getRpcRemoteException(result);
            }
        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, device link could not be created");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final InterruptedException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.THE_WAITING_FOR_THE_ANSWER_WAS_INTERRUPTED,
                                           e);
            // Restore interrupted state...
            Thread.currentThread().interrupt();
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            // The queue is removed before the cache refresh, so a failing refresh cannot leave it
            // behind.
            this.queueMap.remove(Integer.valueOf(requestID));

            if (virtualRemoteControlNeedsLinkCacheUpdate) {
                this.virtualRemoteControl.updateLinkCache(this.vertx);
            }
        }
    }

    /**
     * Removes a link between actuator and sensor.
     * 
     * @param sender
     *            the Device address of sensor
     * @param receiver
     *            the Device address of actuator
     */
    @Override
    @RpcMethod("removeLink")
    public void removeLink(final String sender,
                           final String receiver) {
        final int requestID = getNextRequestID();
        // As in `addLink`, this flag makes the `finally` block refresh the control's link cache on
        // every exit path.
        boolean virtualRemoteControlNeedsLinkCacheUpdate = false;

        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: removeLink called for sender: {}; receiver: {}; requestID: {}",
                                               sender,
                                               receiver,
                                               requestID);
            }

            JsonObject result = null;
            final ShareableResponseQueue q = new ShareableResponseQueue();
            this.queueMap.put(requestID,
                              q);

            int expectedResponses;

            // The control handles the removal if it is enabled and either end belongs to it.
            if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && (this.virtualRemoteControl.isIdMatching(sender) || this.virtualRemoteControl.isIdMatching(receiver))) {
                expectedResponses = this.virtualRemoteControl.removeLink(sender,
                                                                         receiver,
                                                                         requestID,
                                                                         this.vertx);
                virtualRemoteControlNeedsLinkCacheUpdate = true;
            } else {
                expectedResponses = DeviceUtil.removeLink(sender,
                                                          receiver,
                                                          requestID,
                                                          this.vertx);
            }

            // First answer, checked like in `addLink`; unlike there, no link info is changed on
            // removal.
            result = q.poll(this.responseTimeout,
                            TimeUnit.SECONDS);
            if (!NotificationUtil.isResponseSuccessful(result)) {
                if (NotificationUtil.isTransmissionPendingResult(result)) {
                    throw NotificationUtil.createTransmissionPendingRpcRemoteException();
                }
                throw NotificationUtil.getRpcRemoteException(result);
            }

            // If nothing more needs to be sent, we return immediately
            if (expectedResponses != 2) {
                // When only one answer is expected the call ends here, and the `finally` block
                // still cleans up.
                return;
            }

            // The second answer, when the removal produced two.
            result = q.poll(this.responseTimeout,
                            TimeUnit.SECONDS);
            if (!NotificationUtil.isResponseSuccessful(result)) {
                if (NotificationUtil.isTransmissionPendingResult(result)) {
                    throw NotificationUtil.createTransmissionPendingRpcRemoteException();
                }
                throw NotificationUtil.getRpcRemoteException(result);
            }

        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, device link could not be removed");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final InterruptedException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.THE_WAITING_FOR_THE_ANSWER_WAS_INTERRUPTED,
                                           e);
            // Restore interrupted state...
            Thread.currentThread().interrupt();
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            this.queueMap.remove(Integer.valueOf(requestID));

            // Keeps the control's link cache in step even when the removal failed.
            if (virtualRemoteControlNeedsLinkCacheUpdate) {
                this.virtualRemoteControl.updateLinkCache(this.vertx);
            }
        }
    }

    /**
     * Set link information.
     * 
     * @param sender
     *            address of sender
     * @param receiver
     *            address of receiver
     * @param name
     *            Name of the link
     * @param description
     *            Description of the link
     */
    @Override
    @RpcMethod("setLinkInfo")
    public void setLinkInfo(final String sender,
                            final String receiver,
                            final String name,
                            final String description) {
        if (LegacyServiceHandler.log.isTraceEnabled()) {
            LegacyServiceHandler.log.trace("RPCMethod: setLinkInfo called " + sender + " <-> " + receiver);
        }

        try {
            // Only the stored name and description change; there is no request id and no backend
            // round trip on either path.
            if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && (this.virtualRemoteControl.isIdMatching(sender) || this.virtualRemoteControl.isIdMatching(receiver))) {
                this.virtualRemoteControl.setLinkInfo(sender,
                                                      receiver,
                                                      name,
                                                      description,
                                                      this.vertx);
            } else {
                DeviceUtil.setLinkInfo(sender,
                                       receiver,
                                       name,
                                       description,
                                       this.vertx);
            }
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * Returns the link information.
     * 
     * @param sender
     *            address of sender
     * @param receiver
     *            address of receiver
     * @return a dictionary with name and description of the link
     */
    @Override
    @RpcMethod("getLinkInfo")
    public LinkShortInfo getLinkInfo(final String sender,
                                     final String receiver) {
        if (LegacyServiceHandler.log.isTraceEnabled()) {
            LegacyServiceHandler.log.trace("RPCMethod: getLinkInfo called " + sender + " <-> " + receiver);
        }

        try {
            // Read from stored link info, from the control when it is enabled and either end
            // belongs to it, otherwise from `DeviceUtil`.
            if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && (this.virtualRemoteControl.isIdMatching(sender) || this.virtualRemoteControl.isIdMatching(receiver))) {
                return this.virtualRemoteControl.getLinkInfo(sender,
                                                             receiver,
                                                             this.vertx);
            } else {
                return DeviceUtil.getLinkInfo(sender,
                                              receiver,
                                              this.vertx);
            }

        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * Return the meta data for a object identified by objectId.
     * 
     * @param objectId
     *            id of the object
     * @param dataId
     *            id of the meta data entry
     */
    @Override
    @RpcMethod("getMetadata")
    public Object getMetadata(final String objectId,
                              final String dataId) {
        if (LegacyServiceHandler.log.isTraceEnabled()) {
            LegacyServiceHandler.log.trace("RPCMethod: getMetadata called " + objectId + " <-> " + dataId);
        }

        // Delegated without exception handling; whatever `DeviceUtil.getMetaData` throws reaches
        // the RPC layer unchanged.
        return DeviceUtil.getMetaData(objectId,
                                      dataId);
    }

    /**
     * Set the meta data of an object specified by objectId.
     * 
     * @param objectId
     *            id of the object
     * @param dataId
     *            id of the meta data entry
     * @param value
     *            value of the meta data entry
     */
    @Override
    @RpcMethod("setMetadata")
    public void setMetadata(final String objectId,
                            final String dataId,
                            final Object value) {
        if (LegacyServiceHandler.log.isTraceEnabled()) {
            LegacyServiceHandler.log.trace("RPCMethod: setMetadata called " + objectId + " <-> " + dataId + " <-> " + value);
        }

        // Same direct delegation as `getMetadata`, with no request id and no queue.
        DeviceUtil.setMetaData(objectId,
                               dataId,
                               value);
    }

    /**
     * Activates a link (for testing only).
     * 
     * @param address
     *            address of sender
     * @param peerAddress
     *            address of receiver
     * @param longPress
     */
    @Override
    @RpcMethod("activateLinkParamset")
    public void activateLinkParameterSet(final String address,
                                         final String peerAddress,
                                         final Boolean longPress) {
        // Every call fails with an RPC remote exception that wraps a `NotImplementedException`
        // named after the RPC method; the arguments are ignored.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("activateLinkParamset"));
    }

    /**
     * Determines a parameter of a channel.
     * 
     * @param address
     *            address of the channel
     * @param paramsetKey
     *            e.g. "LINK"
     * @param parameterId
     *            id of the parameter
     */
    @Override
    @RpcMethod("determineParameter")
    public void determineParameter(final String address,
                                   final String paramsetKey,
                                   final String parameterId) {
        // Same unsupported pattern; no parameter is determined.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("determineParameter"));
    }

    /**
     * Remove device from device list.
     * <p>
     * Sends a RESET command to the device, so that it can be reused.
     * 
     * @param address
     *            address of the device
     * @param flags
     *            the not generally known flags are only used for HMIPDevices. Acceptable values: 1= Ignore device type, force reset even if device is not known. 2 = Ignore message, if
     *            device can not be reached.
     */
    @Override
    @RpcMethod("deleteDevice")
    public void deleteDevice(final String address,
                             final Integer flags) {

        // Deleting the virtual remote control is refused; the RPC exception is built from an empty
        // JSON result.
        if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && this.virtualRemoteControl.isIdMatching(address)) {

            // The virtual remote control cannot be deleted
            throw NotificationUtil.getRpcRemoteException(new JsonObject());
        }

        try {

            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: deleteDevice called " + address + " -> " + flags);
            }

            // The first attempt always asks for the exclude to be sent; `doDeleteDevice` may retry
            // without it.
            doDeleteDevice(address,
                           flags,
                           true);
        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, device link could not be removed");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final InterruptedException e) {
            LegacyServiceHandler.log.trace( "The waiting for the answer was interrupted",
                                            e);
            // Restore interrupted state...
            Thread.currentThread().interrupt();
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    // At most two attempts. The first sends the exclude; if it fails and `flags` has bit 2 set, a
    // second attempt is made with `sendExclude` false, and if that fails too the call throws. For
    // flags 3 (3 & 2 = 2) a retry happens, while flags 1 throws right away.
    private void doDeleteDevice(final String address,
                                final Integer flags,
                                final boolean sendExclude) throws AccessPointNotFoundException,
                                                           InterruptedException,
                                                           DeviceNotFoundException {

        // Each attempt, including the retry, gets its own id and queue, both removed in its own
        // `finally`.
        final int requestID = getNextRequestID();

        if (LegacyServiceHandler.log.isTraceEnabled()) {
            LegacyServiceHandler.log
                    .trace("RPCMethod: doDeleteDevice called for address: {}; flags: {}; sendExclude: {}; requestID: {}",
                           address,
                           flags,
                           Boolean.valueOf(sendExclude),
                           requestID);
        }

        // Registered before `excludeDevice` sends anything, so its answer is not lost.
        final ShareableResponseQueue q = new ShareableResponseQueue();
        this.queueMap.put(requestID,
                          q);

        try {
            DeviceUtil.excludeDevice(address,
                                     flags,
                                     requestID,
                                     this.vertx,
                                     sendExclude);
            final JsonObject result = q.poll(this.responseTimeout,
                                             TimeUnit.SECONDS);

            // One successful answer ends the deletion with no further attempts.
            if (NotificationUtil.isResponseSuccessful(result)) {
                return;
            }

            // The retry already ran without the exclude, so its failure is final and ends the
            // recursion.
            if (!sendExclude) {
                throw NotificationUtil.createDeleteDeviceRpcRemoteException(result);
            }

            // `flags` is read only after the first attempt has failed; bit 2 means an unreachable
            // device may still be deleted.
            if ((flags.intValue() & 2) == 0) {
                throw NotificationUtil.createDeleteDeviceRpcRemoteException(result);
            }

            // Retries while the current attempt's queue is still registered; the inner call uses a
            // new id, so the two do not mix.
            doDeleteDevice(address,
                           flags,
                           false);

        } finally {
            this.queueMap.remove(Integer.valueOf(requestID));
        }
    }

    /**
     * Aborts a process of DeleteDevice. The request must arrive while the device is still trying to send its configuration (config pending). There is no guarantee that this will permit
     * success. This command will be ignored in abnormal states.
     * 
     * @param address
     *            address of device
     */
    @Override
    @RpcMethod("abortDeleteDevice")
    public void abortDeleteDevice(final String address) {
        // Aborting a delete is not supported; every call fails with a wrapped
        // `NotImplementedException`.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("abortDeleteDevice"));
    }

    /**
     * Set Install mode.
     * 
     * @param on
     *            true to put into Install mode
     * @param time
     *            int secs to be install mode on. security shut off. Set on=FALSE to set install mode off earlier. Default: 60
     */
    @Override
    @RpcMethod("setInstallMode")
    public void setInstallMode(final Boolean on,
                               final Integer time,
                               final String address) {
        try {

            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: setInstallMode called " + address + " -> " + time);
            }

            // 60 seconds when no time is given. `on` is unboxed below, so it must not be null.
            int internalTime = 60;

            if (time != null) {
                internalTime = time.intValue();
            }

            // Delegates to `AccessPointUtil` with the optional address; the call returns without
            // waiting for any answer.
            AccessPointUtil.setInclusionMode(on.booleanValue(),
                                             Integer.valueOf(internalTime),
                                             address,
                                             this.vertx);

        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, install mode could not be set");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    // Like `setInstallMode`, but passes a whitelist array instead of an address and uses the same
    // 60-second default when `time` is null.
    @Override
    @RpcMethod("setInstallModeWithWhitelist")
    public void setInstallModeWithWhitelist(final Boolean on,
                                            final Integer time,
                                            final RpcStruct[] whitelistValues) {
        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: setInstallMode called " + whitelistValues + " -> " + time);
            }

            int internalTime = 60;

            if (time != null) {
                internalTime = time.intValue();
            }

            // `on` and `internalTime` are handed over as they are; there is no request id or
            // queue.
            AccessPointUtil.setInclusionMode(on,
                                             internalTime,
                                             whitelistValues,
                                             this.vertx);

        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, install mode could not be set");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * mode = 1: normal install mode (incl. key exchange) mode = {2|3}: immediate activation of aes encryption (meaningless for current cbcs releases) mode = 4: activating inclusion mode
     * with white list (use RPC "setInstallModeWithWhitelist")
     * 
     * @return Current install Mode.
     */
    @Override
    @RpcMethod("getInstallMode")
    public int getInstallMode() {
        if (LegacyServiceHandler.log.isTraceEnabled()) {
            LegacyServiceHandler.log.trace("RPCMethod: getInstallMode called");
        }

        try {
            // The current mode value comes straight from `AccessPointUtil`; a missing access point
            // becomes an RPC error.
            return AccessPointUtil.getInclusionMode(this.vertx);
        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, install mode could not be set");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * Always returns an empty address, no key mismatch device is tracked.
     * 
     * @return Empty string.
     */
    @Override
    @RpcMethod("getKeyMismatchDevice")
    public String getKeyMissmatchDevice(final boolean reset) {
        // The `reset` flag is ignored and the result is always the empty string.
        return "";
    }

    /**
     * Sets key for aes.
     * 
     * @param passPhrase
     *            ASCII passphrase.
     */
    @Override
    @RpcMethod("setTempKey")
    public void setTempKey(final String passPhrase) {
        // Temporary keys are not supported; every call fails with a wrapped
        // `NotImplementedException`.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("setTempKey"));
    }

    /**
     * Adds a device to the list of known devices.
     * 
     * @param serialNumber
     *            serialNumber of device
     */
    @Override
    @RpcMethod("addDevice")
    public DeviceDescription addDevice(final String serialNumber) {
        // Adding by serial number is not supported here; every call fails.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("addDevice"));
    }

    /**
     * Searches for HM devices and returns the number of the devices that have not yet been added in addition.
     * 
     * @return respond-string.
     */
    @Override
    @RpcMethod("searchDevices")
    public int countNewDevices() {
        // Device search is not supported; the RPC name `searchDevices` is reported in the
        // exception.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("searchDevices"));
    }

    /**
     * Changes the key of the network.
     * 
     * @param passPhrase
     */
    @Override
    @RpcMethod("changeKey")
    public void changeKey(final String passPhrase) {
        // Network key changes are not supported; every call fails.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("changeKey"));
    }

    /**
     * Returns all team channels paired to the CcuBackend
     */
    @Override
    @RpcMethod("listTeams")
    public DeviceDescription[] listTeams() {
        // Teams are not supported; every call fails.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("listTeams"));
    }

    /**
     * Assigns the desired channel to the team.
     * 
     * @param channelAddress
     *            Address of the channel that should be assigned
     * @param teamAddress
     *            Address of the team to which the channel be assigned. If set to "None", it will be removed from its previous team and will no longer be a member of the team.
     */
    @Override
    @RpcMethod("setTeam")
    public void setTeam(final String channelAddress,
                        final String teamAddress) {
        // Team assignment is not supported; every call fails.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("setTeam"));
    }

    /**
     * Sends parameters to the device which where backed up in Central Office,
     * 
     * @param address
     *            Address of the device which should be updated
     */
    @Override
    @RpcMethod("restoreConfigToDevice")
    public void restoreConfigToDevice(final String address) {
        // Configuration restore is not supported; every call fails.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("restoreConfigToDevice"));
    }

    /**
     * Cleans parameters and other data from the device which caches in Central Office,
     * 
     * @param address
     *            Address of the device which should be updated
     */
    @Override
    @RpcMethod("clearConfigCache")
    public void clearConfigCache(final String address) {
        // Cache clearing is not supported; every call fails.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("clearConfigCache"));
    }

    // RSSI information is not supported; every call fails with a wrapped
    // `NotImplementedException`.
    @Override
    @RpcMethod("rssiInfo")
    public RpcStruct rssiInfo() {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("rssiInfo"));
    }

    /**
     * Uploading a firmware is not supported.
     */
    @Override
    @RpcMethod("updateFirmware")
    public boolean updateFirmware(final String device) {
        // Firmware upload is not supported; `installFirmware` below works only with firmware that
        // is already present.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("updateFirmware"));
    }

    @Override
    @RpcMethod("refreshDeployedDeviceFirmwareList")
    public void refreshDeployedDeviceFirmwareList() {
        // Publishes a load-all command, so every subscriber of `firmware.update.loader.command`
        // receives it. It does not wait for or check any answer.
        final FirmwareLoaderBaseCommandDTO initFirmwareUpdates
                = new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL);
        this.vertx.eventBus().publish("firmware.update.loader.command",
                                      initFirmwareUpdates.toJson());

    }

    /**
     * Installs a firmware that has been previously uploaded
     */
    @Override
    @RpcMethod("installFirmware")
    public boolean installFirmware(final String device) {

        // The id is taken first, but the queue is registered only after the installability check.
        // An early false return leaves nothing to clean up, and the `finally` removal is then
        // harmless.
        final int requestID = getNextRequestID();

        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: installFirmware called for device: {}; requestID: {}",
                                               device,
                                               requestID);
            }
            // Returns false without sending anything when `DeviceUtil` reports that no update can
            // be installed on this device.
            if (!DeviceUtil.isUpdateInstallable(device,
                                                this.vertx)) {
                return false;
            }

            final ShareableResponseQueue q = new ShareableResponseQueue();
            this.queueMap.put(requestID,
                              q);

            // The install request carries the id under which the answer must come back.
            DeviceUtil.installUpdate(device,
                                     requestID,
                                     this.vertx);

            // Wait for the response to the install request
            final JsonObject result = q.poll(this.responseTimeout,
                                             TimeUnit.SECONDS);

            // Success gives true. A failure is looked at further only for non-permanent listeners
            // and smoke detectors; for any other device it gives false.
            if (NotificationUtil.isResponseSuccessful(result)) {
                return true;
            } else if (DeviceUtil.isDeviceNonPermanentListener(device,
                                                               this.vertx) || DeviceUtil.isDeviceSmokeDetector(device,
                                                                                                               this.vertx)) {
                // Only a pending transmission, which these devices can report, leads to the
                // emulated event and the pending exception. Any other failure returns false.
                if (NotificationUtil.isTransmissionPendingResult(result)) {
                    // Emulate a firmware update pending status event for every registered interface
                    final LocalMap<String, LegacyBackendClient> backendClients
                            = this.vertx.sharedData().getLocalMap("legacy.clients");

                    // Resolved once outside the loop; the event below targets the device's channel
                    // 0 address built from this id.
                    final String deviceId = DeviceUtil.getDeviceID(device,
                                                                   this.vertx);

                    // One `UPDATE_PENDING = true` event goes to each interface id in the shared
                    // `legacy.clients` map, through that interface's own notification queue. Each
                    // client thus sees the pending update before the pending exception is thrown.
                    for (final String interfaceId : backendClients.keySet()) {
                        final JsonObject updatePendingMsg = new JsonObject();
                        updatePendingMsg.put("INTERFACE_ID",
                                             interfaceId);
                        updatePendingMsg.put("NOTIFICATION_TYPE",
                                             "SIMPLE_EVENT");
                        updatePendingMsg.put("device.id",
                                             DeviceUtil.getChannelAddress(deviceId,
                                                                          0));
                        updatePendingMsg.put("device.parameter.name",
                                             "UPDATE_PENDING");
                        updatePendingMsg.put("device.parameter.value",
                                             true);

                        // Sent point-to-point to the interface-specific queue name, the same one
                        // the handler deployed in `registerCallback` listens on.
                        this.vertx.eventBus().send(LegacyNotificationHandler.getInterfacSpecificLegacyBackendNotificationQueueName(interfaceId),
                                                   updatePendingMsg);
                    }
                    // After the events are sent, the caller still gets the transmission-pending
                    // error rather than true.
                    throw NotificationUtil.createTransmissionPendingRpcRemoteException();
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace("No device known, the update could not be installed");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, the update could not be installed");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final InterruptedException e) {
            LegacyServiceHandler.log.trace("The waiting for the answer was interrupted",
                                           e);
            // Restore interrupted state...
            Thread.currentThread().interrupt();
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            this.queueMap.remove(Integer.valueOf(requestID));
        }
    }

    /**
     * Gets the link peers for a certain device
     */
    @Override
    @RpcMethod("getLinkPeers")
    public String[] getLinkPeers(final String address) {

        // An id is taken and removed in `finally`, but no queue is registered and nothing is sent
        // with it; the peers come from a direct lookup.
        final int requestID = getNextRequestID();

        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: getLinkPeers called for device: {}; requestID: {}",
                                               address,
                                               requestID);
            }

            // Virtual remote control addresses get their peers from the control; all others come
            // from `DeviceUtil`.
            if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && this.virtualRemoteControl.isIdMatching(address)) {
                return this.virtualRemoteControl.getLinkPeers(address,
                                                              this.vertx);
            } else {
                return DeviceUtil.getLinkPeers(address,
                                               this.vertx);
            }
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace("No device known, the link peers could not be determined");
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            this.queueMap.remove(Integer.valueOf(requestID));
        }
    }

    // Both log level methods share the `logLevel` RPC name, one reading and one writing, and
    // neither is supported.
    @Override
    @RpcMethod("logLevel")
    public int getLogLevel() {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("logLevel"));
    }

    @Override
    @RpcMethod("logLevel")
    public void setLogLevel(final int level) {
        // Setting the log level is not supported either; the given level is ignored.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("logLevel"));
    }

    @SuppressWarnings("unchecked")
    @Override
    @RpcMethod("reportValueUsage")
    public boolean reportValueUsage(final String address,
                                    final String valueId,
                                    final Integer refCounter) {
        // Virtual remote control values are always reported as used, with no counting and no
        // backend call.
        if (this.virtualRemoteControl.isVirtualRemoteControlEnabled() && this.virtualRemoteControl.isIdMatching(address)) {
            return true;
        }
        // A null counter is rejected before any id is taken or any metadata is touched.
        if (refCounter == null) {
            log.debug("reportValueUsage called with refCounter null");
            throw NotificationUtil.getRpcRemoteException(new IllegalArgumentException("Parameter refCounter must not be null."));
        }

        final int requestID = getNextRequestID();

        try {
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace(String.format("RPCMethod: reportValueUsage(address=%s, valueId=%s, refCounter=%d) called ",
                                                             address,
                                                             valueId,
                                                             refCounter));
            }

            // The reference counters per value are persisted as meta data of the address
            final Object dataObj = MetadataUtil.getMetaData(address,
                                                            META_DATA_ID_REPORT_VALUE);

            // Stored metadata is reused when it is a Map; anything else, including no entry,
            // starts a new map. The counter given replaces the stored one for this value id; it is
            // not added to it.
            int newRefCounter = refCounter.intValue();

            // Has this address been processed before?
            final Map<String, Integer> dataMap = dataObj instanceof Map ? (Map<String, Integer>)dataObj : new HashMap<>();

            // The map is saved before the total is taken, and the total sums every stored counter.
            // With {STATE:1, LEVEL:2}, reporting LEVEL=0 gives total 1 and keeps the central link;
            // a later STATE=0 gives total 0 and deletes it. Negative counters also count, so {A:2,
            // B:-3} gives -1.
            dataMap.put(valueId,
                        refCounter);

            // Update metadata map for this address
            MetadataUtil.setMetaData(address,
                                     META_DATA_ID_REPORT_VALUE,
                                     dataMap);

            // Get new refCount value:
            newRefCounter = dataMap.values().stream().mapToInt(Integer::valueOf).sum();

            // The total logged is the sum over all value ids of this address, not the counter
            // passed in.
            if (LegacyServiceHandler.log.isTraceEnabled()) {
                LegacyServiceHandler.log.trace("RPCMethod: reportValueUsage - Total refcount for all params is: %d",
                                               newRefCounter);
            }

            // Registered before either central link call, since both may send a request that gets
            // an answer.
            final ShareableResponseQueue q = new ShareableResponseQueue();
            this.queueMap.put(requestID,
                              q);

            final boolean waitForResponse;
            // `Math.max(0, total) > 0` holds exactly when the total is positive. A positive total
            // creates the central link, while zero or a negative total deletes it.
            if (Math.max(0,
                         newRefCounter) > 0) {
                waitForResponse = DeviceUtil.createCentralLink(address,
                                                               requestID,
                                                               this.vertx);
            } else {
                waitForResponse = DeviceUtil.deleteCentralLink(address,
                                                               requestID,
                                                               this.vertx);
            }

            // Each central link call reports whether it sent anything; if not, there is no answer
            // to wait for and the call succeeds.
            if (waitForResponse) {
                // Process result
                final JsonObject result = q.poll(this.responseTimeout,
                                                 TimeUnit.SECONDS);

                // A pending transmission gets its own exception type; any other failure uses the
                // generic one. Either way the metadata update above has already been saved.
                if (!NotificationUtil.isResponseSuccessful(result)) {
                    if (NotificationUtil.isTransmissionPendingResult(result)) {
                        throw NotificationUtil.createTransmissionPendingRpcRemoteException();
                    }
                    throw NotificationUtil.getRpcRemoteException(result);
                }
            }

            // True means the counters were stored and, when a request was sent, the backend
            // confirmed it.
            return true;
        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, device link could not be removed");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final DeviceNotFoundException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.STRING_NO_DEVICE_KNOWN_WITH_THAT_ADDRESS);
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (final InterruptedException e) {
            LegacyServiceHandler.log.trace(LegacyServiceHandler.THE_WAITING_FOR_THE_ANSWER_WAS_INTERRUPTED,
                                           e);
            // Restore interrupted state...
            Thread.currentThread().interrupt();
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            this.queueMap.remove(Integer.valueOf(requestID));
        }
    }

    @Override
    @RpcMethod("setBidcosInterface")
    public void setBidcosInterface(final String deviceAddress,
                                   final String interfaceAddress,
                                   final Boolean roaming) {
        // Changing a device's interface is not supported; every call fails.
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("setBidcosInterface"));
    }

    @Override
    @RpcMethod("listBidcosInterfaces")
    public InterfaceInfo[] listBidcosInterfaces() {
        try {
            // The interface list comes from `AccessPointUtil`; without an access point the call
            // fails with an RPC error.
            return AccessPointUtil.getInterfaceInfo(this.vertx);
        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, the interface list could not be retrieved");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    @Override
    @RpcMethod("getServiceMessages")
    public Object[][] getServiceMessages() {
        LegacyServiceHandler.log.trace("call getServiceMessages");

        // Always the same single-row table, made of an address string, the message key `UNREACH`
        // and true; no device state is looked up.
        final Object[][] services = new Object[1][3];
        services[0][0] = "0001D3C98DD4B6:3";
        services[0][1] = "UNREACH";
        services[0][2] = Boolean.valueOf(true);
        return services;
    }

    @Override
    @RpcMethod("getVersion")
    public String getVersion() {
        // Fallback result, kept when the file cannot be read, has no matching line, or reading
        // throws.
        String version = "1.0.8";

        // The file path comes from `Legacy.VersionFilename`, default `/VERSION`. A missing or
        // unreadable file skips parsing without any error.
        final String versionFile = ServiceProperties.get("Legacy.VersionFilename",
                                                         "/VERSION");
        final File file = new File(versionFile);

        if (file.canRead()) {
            try (FileReader fileReader = new FileReader(file);
                 BufferedReader reader = new BufferedReader(fileReader)) {
                // Lines are read until the first usable `VERSION` line; later lines are never
                // read.
                String s = reader.readLine();
                while (null != s) {
                    s = s.trim();
                    // Matching is by prefix, so any line starting with `VERSION` is a candidate,
                    // and lines without `=` are skipped.
                    if (s.startsWith("VERSION")) {
                        // Splitting with a limit of 2 keeps further `=` signs in the value. For
                        // example `VERSION = 2.3` gives `2.3`, and `VERSION=a=b` gives `a=b`.
                        final String[] tokens = s.split("=",
                                                        2);
                        if (tokens != null && tokens.length == 2) {
                            s = tokens[1].trim();
                            version = s;
                            break;
                        }
                    }
                    s = reader.readLine();
                }
            } catch (final Exception e) {
                // Any read error is logged only; the version found so far, usually the fallback,
                // is returned.
                LegacyServiceHandler.log.error("getVersion(): Caught Exception",
                                               e);
            }
        }

        return version;
    }

    // Setting the interface clock is not supported; every call fails.
    @Override
    @RpcMethod("setInterfaceClock")
    public boolean setInterfaceClock(final int utcSeconds,
                                     final int offsetMinutes) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("setInterfaceClock"));
    }

    // Device replacement is not supported; every call fails.
    @Override
    @RpcMethod("replaceDevice")
    public boolean replaceDevice(final String oldDeviceAddress,
                                 final String newDeviceAddress) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("replaceDevice"));
    }

    // Both overloads share the `listReplaceableDevices` RPC name and differ only in the replace
    // level argument; neither is supported.
    @Override
    @RpcMethod("listReplaceableDevices")
    public DeviceDescription[] listReplaceableDevices(final String addressNewDevice,
                                                      final int deviceReplaceLevel) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("listReplaceableDevices"));
    }

    @Override
    @RpcMethod("listReplaceableDevices")
    public DeviceDescription[] listReplaceableDevices(final String newDeviceAddress) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("listReplaceableDevices"));
    }

    /**
     * Sends a pong for the given caller.
     */
    @Override
    @RpcMethod("ping")
    public boolean ping(final String callerID) {
        try {
            // Sends a pong with a fresh request id and does not wait for any answer, so true only
            // means the send was attempted.
            AccessPointUtil.sendPong(this.vertx,
                                       callerID,
                                       getNextRequestID());
            return true;
        } catch (final AccessPointNotFoundException e) {
            LegacyServiceHandler.log.trace("No access point known, the pong could not be sent");
            // A missing access point is reported as false rather than as an RPC error, unlike the
            // other methods.
            return false;
        }
    }

    private String getUrlAshttpUrl(final String url) {
        String httpUrl = "http://";

        final String[] urlParts = url.split("//");

        if (urlParts.length == 2) {
            httpUrl = httpUrl + urlParts[1];
        } else {
            httpUrl = httpUrl + url;
        }

        return httpUrl;
    }

    // Ids start at 2 and go up by one per call. When the increment overflows to
    // `Integer.MIN_VALUE`, the check resets it to 1, so ids are always positive and never equal
    // the -1 alias key.
    protected int getNextRequestID() {
        this.lastRequestID++;

        if (this.lastRequestID <= 0) {
            this.lastRequestID = 1;
        }

        return this.lastRequestID;
    }

}
