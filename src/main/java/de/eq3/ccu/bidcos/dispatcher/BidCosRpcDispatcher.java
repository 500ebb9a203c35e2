package de.eq3.ccu.bidcos.dispatcher;

import de.eq3.cbcs.legacy.bidcos.rpc.IServiceApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcException;
import de.eq3.cbcs.legacy.communication.rpc.RpcFactory;
import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.ccu.bidcos.dispatcher.internal.BidCosInterface;
import de.eq3.ccu.bidcos.dispatcher.internal.IBackendApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Routes per-address RPC calls to the client of the owning interface. Callbacks from the
 * interfaces keep the address mapping and cache in step, then are passed on to the registered
 * listeners.
 */
public class BidCosRpcDispatcher implements IBackendApi {

    private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(BidCosRpcDispatcher.class);

    /**
     * Maps an address to its remoteClients key, and every per-address call routes through it. An
     * address absent here counts as an unknown device.
     */
    private Map<String, String> deviceToInterfaceMapping;

    private java.util.Map<String, IServiceApi> remoteClients;

    private List<IBidCosEventListener> eventListener;

    private List<IBidCosNewDevicesListener> newDevicesListener;

    private List<IBidCosDeleteDevicesListener> deleteDevicesListener;

    private List<IBidCosUpdateDeviceListener> updateDeviceListener;

    private List<IBidCosReplaceDeviceListener> replaceDeviceListener;

    private List<IBidCosReaddedDeviceListener> readdedDeviceListener;

    /**
     * Instance of the BidCosCache object
     */
    private BidCosCache bidCosCache = new BidCosCache();

    /**
     * Only creates the clients. Nothing is fetched or registered until initBidCosCache and
     * registerClients are called.
     */
    public BidCosRpcDispatcher(String configFilePath, String encoding) {
        // A configFilePath of "/etc/config" reads "/etc/config/InterfacesList.xml" on Unix.
        List<BidCosInterface> interfaces = BidCosInterface.getInterfacesFromXml(configFilePath + File.separator
                + "InterfacesList.xml");

        deviceToInterfaceMapping = new HashMap<>();
        remoteClients = new HashMap<>();

        // create client objects for each interface
        for (BidCosInterface bidCosInterface : interfaces) {
            log.debug("add " + bidCosInterface.getName() + " to remoteClients list.");
            // The key is the interface name plus "_java", so "A" becomes "A_java". The address
            // mapping stores this key, not the bare name. A repeated name replaces the earlier
            // client.
            remoteClients.put(bidCosInterface.getName() + "_java", RpcFactory.httpClient(RpcType.XmlRpc,
                    IServiceApi.class, bidCosInterface.getHttpUrl(), encoding));
        }

        // create listeners list
        eventListener = new ArrayList<>();
        newDevicesListener = new ArrayList<>();
        deleteDevicesListener = new ArrayList<>();
        updateDeviceListener = new ArrayList<>();
        replaceDeviceListener = new ArrayList<>();
        readdedDeviceListener = new ArrayList<>();

    }

    /**
     *
     * @return true success in caching device info, else false
     */
    public boolean initBidCosCache() {
        try {
            // Called for its side effects: it rebuilds the cache and refreshes the address mapping
            // from every interface. Only RpcIOException yields false; other exceptions propagate.
            listDevices();
            return true;
        } catch (RpcIOException ex) {
            log.error("BidCosCache could not be initialized");
            log.error(ex.getMessage());
        }
        return false;
    }

    /////////////////////
    // EVENT LISTENER API
    /////////////////////

    /**
     * Add listeners
     */
    public void addEventListener(IBidCosEventListener listener) {
        // Listeners are called in the order they were added; adding the same one twice means it is
        // called twice.
        eventListener.add(listener);
    }

    public void addNewDevicesListener(IBidCosNewDevicesListener listener) {
        newDevicesListener.add(listener);
    }

    public void addDeleteDevicesListener(IBidCosDeleteDevicesListener listener) {
        deleteDevicesListener.add(listener);
    }

    public void addUpdateDeviceListener(IBidCosUpdateDeviceListener listener) {
        updateDeviceListener.add(listener);
    }

    public void addReplaceDeviceListener(IBidCosReplaceDeviceListener listener) {
        replaceDeviceListener.add(listener);
    }

    public void addReaddedDeviceListener(IBidCosReaddedDeviceListener listener) {
        readdedDeviceListener.add(listener);
    }

    /////////////////////
    // IBackendApi methods
    /////////////////////

    @Override
    @RpcMethod("listDevices")
    public DeviceDescription[] listDevices(String interfaceId) {
        log.debug("listDevices called: {} ", interfaceId);
        // Always answers with an empty array, whatever interfaceId is given.
        return new DeviceDescription[0];
    }

    @Override
    @RpcMethod("event")
    public void event(String interfaceId, String address, String valueKey, Object value) {
        log.debug("event interface: {} device {}: key:{} = {}", interfaceId, address, valueKey, value);
        // Listeners run synchronously on the calling thread, in registration order. A failing
        // listener is logged and the rest still run.
        for (IBidCosEventListener listener : eventListener) {
            try {
                listener.event(address, valueKey, value);
            } catch (Exception e) {
                log.error("event: Error for listener " + listener.toString() + ":", e);
            }
        }
    }

    @Override
    @RpcMethod("newDevices")
    public void newDevices(String interfaceId, final DeviceDescription[] deviceDescriptions) {
        // A null array throws here, before any state changes.
        log.debug("NewDevices called from interface {}: {} device descriptions", interfaceId,
                deviceDescriptions.length);

        for (DeviceDescription deviceDescription : deviceDescriptions) {
            String address = deviceDescription.getAddress();
            // Populate DeviceDescription Cache
            deviceToInterfaceMapping.put(address, interfaceId);
            DeviceInfo info = new DeviceInfo(deviceDescription);
            bidCosCache.addDeviceInfo(address, info);
        }
        for (final IBidCosNewDevicesListener listener : newDevicesListener) {
            try {
                // Each listener runs on its own new thread, and all of them share the same array.
                // The catch only covers starting the thread, so exceptions thrown inside a
                // listener's newDevices are not logged here. This method returns without waiting
                // for them.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listener.newDevices(deviceDescriptions);
                    }
                }).start();
            } catch (Exception e) {
                log.error("newDevices: Error for listener " + listener.toString() + ":", e);
            }
        }
    }

    @Override
    @RpcMethod("deleteDevices")
    public void deleteDevices(String interfaceId, String[] addresses) {
        log.debug("DeleteDevices called from interface {}: {} addresses", interfaceId, addresses.length);
        for (String address : addresses) {
            // Mapping and cache entries are removed before the listeners run, so listener calls
            // for these addresses no longer find an interface.
            deviceToInterfaceMapping.remove(address);
            // Remove device from Cache
            bidCosCache.removeDeviceFromCache(address);
        }
        for (IBidCosDeleteDevicesListener listener : deleteDevicesListener) {
            try {
                listener.deleteDevices(addresses);
            } catch (Exception e) {
                log.error("deleteDevices: Error for listener " + listener.toString() + ":", e);
            }
        }
    }

    @Override
    @RpcMethod("updateDevice")
    public void updateDevice(String interfaceId, String address, int hint) {
        log.debug("UpdateDevice called from interface {}: {} {}", interfaceId, address, hint);
        // Only hints 0 and 1 refresh the cached link state. Every hint is still forwarded to the
        // listeners.
        if (hint == 0 || hint == 1) {
            // Any RpcException from getLinks other than an unknown-device fault escapes
            // updateDevice here, before any listener is called.
            if (!address.contains(":")) {
                updateBidCosCacheLinkInfo(address);
            } else {
                // Link state is cached under the device part of a channel address, so "ABC:1"
                // refreshes "ABC". getLinks caches only addresses without ':'.
                String[] splittedAddress = address.split(":");
                // split drops trailing empty strings, so the address ":" yields an empty array and
                // nothing is refreshed.
                if (splittedAddress.length > 0) {
                    updateBidCosCacheLinkInfo(splittedAddress[0]);
                }
            }
        }
        for (IBidCosUpdateDeviceListener listener : updateDeviceListener) {
            try {
                listener.updateDevice(address, hint);
            } catch (Exception e) {
                log.error("updateDevice: Error for listener " + listener.toString() + ":", e);
            }
        }
    }

    @Override
    @RpcMethod("replaceDevice")
    public void replaceDevice(String interfaceId, String oldDevice, String newDevice) {
        log.debug("ReplaceDevice called from interface {}: {} old {} new", interfaceId, oldDevice, newDevice);
        // The new address becomes routable before the listeners run. The old one stays routable
        // until they return; only then are its mapping and cache entry dropped. No cache entry is
        // created for the new device; getDeviceInfo loads it on first use.
        deviceToInterfaceMapping.put(newDevice, interfaceId);
        for (IBidCosReplaceDeviceListener listener : replaceDeviceListener) {
            try {
                listener.replaceDevice(oldDevice, newDevice);
            } catch (Exception e) {
                log.error("replaceDevice: Error for listener " + listener.toString() + ":", e);
            }
        }
        deviceToInterfaceMapping.remove(oldDevice);
        // Remove replaced device from cache
        bidCosCache.removeDeviceFromCache(oldDevice);
    }

    @Override
    @RpcMethod("readdedDevice")
    public void readdedDevice(String interfaceId, String[] addresses) {
        log.debug("ReaddedDevice called: {} addresses", addresses.length);
        for (String address : addresses) {
            // Readded devices only get their routing back. The cache is not touched, so
            // getDeviceInfo reloads them on demand.
            deviceToInterfaceMapping.put(address, interfaceId);
        }
        for (IBidCosReaddedDeviceListener listener : readdedDeviceListener) {
            try {
                listener.readdedDevice(addresses);
            } catch (Exception e) {
                log.error("readdedDevice: Error for listener " + listener.toString() + ":", e);
            }
        }
    }

    @Override
    @RpcMethod("firmwareUpdateStatusChanged")
    public void firmwareUpdateStatusChanged(String interfaceId, String address, int status) {
    }

    /**
     * Register at configured remote clients with timer
     *
     * @param ownAddress
     *            the own callback address
     */
    public void registerClients(final String ownAddress) {

        for (final String interfaceName : remoteClients.keySet()) {
            try {
                final IServiceApi rpcClient = remoteClients.get(interfaceName);
                // create a new timer for each registration
                Timer timer = new Timer();
                TimerTask registerClientsTask = new TimerTask() {

                    @Override
                    public void run() {
                        try {
                            // The id sent is the remoteClients key (name plus "_java"). Routing of
                            // later callbacks works only when their interfaceId equals such a key.
                            rpcClient.registerCallback(ownAddress, interfaceName);
                            // Cancels only this task after the first success, so each call
                            // registers once per interface. The Timer object itself is not
                            // cancelled.
                            cancel();
                        } catch (RpcIOException ex) {
                            log.error("Could not register " + interfaceName);
                        }
                    }
                };
                // Delay 0 makes the first attempt immediately, then retries every 5 * 1000L = 5000
                // ms while registerCallback throws RpcIOException. Any other exception escaping
                // run() ends this Timer's thread, and with it the retries for this interface.
                timer.schedule(registerClientsTask, 0, 5 * 1000L);

            } catch (RpcException ex) {
                log.error(String.format("Could not register on client %s", interfaceName), ex);
            }
        }
    }

    /**
     * List devices und channels at the configured remote clients
     *
     * @return a list of device and channel descriptions
     * @throws RpcException
     */
    public List<DeviceDescription> listDevicesAndChannels() throws RpcException {
        HashMap<String, DeviceInfo> deviceAddressToDeviceDescriptionKeyMap = new HashMap<>();
        List<DeviceDescription> allDevices = new ArrayList<>();
        // Mapping entries are added or overwritten but never removed, so addresses gone from every
        // interface stay routable. If one client fails, the mapping is left partly updated and the
        // cache is unchanged.
        for (String interfaceId : remoteClients.keySet()) {
            IServiceApi client = remoteClients.get(interfaceId);
            for (DeviceDescription deviceDescription : client.listDevices()) {
                String address = deviceDescription.getAddress();
                deviceToInterfaceMapping.put(address, interfaceId);
                allDevices.add(deviceDescription);
                DeviceInfo info = new DeviceInfo(deviceDescription);
                deviceAddressToDeviceDescriptionKeyMap.put(address, info);
            }
        }
        if (bidCosCache != null) {
            // Replaces the cached device infos as a whole rather than merging, so the cache holds
            // exactly the devices and channels of this listing.
            bidCosCache.setDeviceInfos(deviceAddressToDeviceDescriptionKeyMap);
        }
        return allDevices;
    }

    /**
     * List devices
     *
     * @return a list of device descriptions
     * @throws RpcException
     */
    public List<DeviceDescription> listDevices() throws RpcException {
        List<DeviceDescription> allDevices = new ArrayList<>();
        for (DeviceDescription deviceDescription : listDevicesAndChannels()) {
            if (deviceDescription.isDevice()) {
                allDevices.add(deviceDescription);
            }
        }
        return allDevices;
    }

    /**
     * List channels
     *
     * @return a list of channel descriptions
     * @throws RpcException
     */
    public List<DeviceDescription> listChannels() throws RpcException {
        List<DeviceDescription> allChannels = new ArrayList<>();
        for (DeviceDescription deviceDescription : listDevicesAndChannels()) {
            if (!deviceDescription.isDevice()) {
                allChannels.add(deviceDescription);
            }
        }
        return allChannels;
    }

    /**
     * Return the device description for the given address
     * <p>
     * Returns null with no exception if the address is unknown.
     *
     * @param address
     *            the address
     * @return the device description
     * @throws RpcException
     */
    public DeviceDescription getDeviceDescription(String address) throws RpcException {
        // Returns null for an unmapped address or a -2 fault. Other remote faults are logged and
        // rethrown; I/O failures propagate without logging.
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId == null) {
            return null;
        }
        try {
            IServiceApi client = remoteClients.get(interfaceId);
            return client.getDeviceDescription(address);
        } catch (RpcRemoteException ex) {
            if (isUnknownDeviceException(ex)) {
                log.info("Unknown device: " + address);
                return null;
            } else {
                log.error(ex.getMessage());
                throw ex;
            }
        }
    }

    /**
     * Get the parameter set description
     *
     * @param address
     *            the address of the device
     * @param parameterSetType
     *            the parameter set type
     * @return the parameter set description, or null of an error occurs
     */
    public ParamsetDescription getParameterSetDescription(String address, String parameterSetType) {
        // Never throws RpcException: an unknown address and any RPC failure both give null.
        try {
            String interfaceId = deviceToInterfaceMapping.get(address);
            if (interfaceId == null) {
                log.error("Could not get parameter set description, Unknown device or channel");
                return null;
            }
            IServiceApi client = remoteClients.get(interfaceId);
            return new ParamsetDescription(client.getParamsetDescription(address, parameterSetType));
        } catch (RpcException ex) {
            log.error("Could not get parameter set description", ex);
            return null;
        }
    }

    /**
     * Returns the parameter set Id of a device or a channel
     *
     * @param address
     *            the address of the device or channel
     * @param type
     *            the parameter set type
     * @return the parameter set Id
     * @throws RpcException
     */
    public String getParameterSetId(String address, String type) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId != null) {
            IServiceApi client = remoteClients.get(interfaceId);
            return client.getParameterSetId(address, type);
        } else {
            // An unmapped address raises fault code -2, the same code isUnknownDeviceException
            // tests on remote faults. The other routed methods below do the same.
            throw new RpcRemoteException("Unknown device or channel", "-2", -2);
        }
    }

    /**
     * Get a parameter set
     *
     * @param address
     *            the address of the device
     * @param paramSetType
     *            the parameter set type
     * @return the parameter set
     * @throws RpcException
     */
    public Paramset getParameterSet(String address, String paramSetType) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId != null) {
            IServiceApi client = remoteClients.get(interfaceId);
            // Mode 0 is passed when none is given; getValue does the same.
            return new Paramset(client.getParameterSet(address, paramSetType, 0));
        } else {
            throw new RpcRemoteException("Unknown device or channel", "-2", -2);
        }
    }

    /**
     * Get a parameter set
     *
     * @param address
     *            the address of ghe device
     * @param paramSetType
     *            the parameter set type
     * @param mode
     *            the mode passed on to the remote client
     * @return the parameter set
     * @throws RpcException
     */
    public Paramset getParameterSet(String address, String paramSetType, int mode) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId != null) {
            IServiceApi client = remoteClients.get(interfaceId);
            return new Paramset(client.getParameterSet(address, paramSetType, mode));
        } else {
            throw new RpcRemoteException("Unknown device or channel", "-2", -2);
        }
    }

    /**
     * Set a parameter set
     *
     * @param address
     *            the address of the device
     * @param parameterSetKey
     *            the key of the parameter set
     * @param parameterSetDescription
     *            the parameter set
     * @throws RpcException
     */
    public void putParameterSet(String address, String parameterSetKey, Paramset parameterSetDescription)
            throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId != null) {
            IServiceApi client = remoteClients.get(interfaceId);
            client.putParameterSet(address, parameterSetKey, parameterSetDescription);
        } else {
            throw new RpcRemoteException("Unknown device or channel", "-2", -2);
        }
    }

    /**
     * Get the value of the given key
     *
     * @param address
     *            the address of the device
     * @param key
     *            the key of the value
     * @return the value
     * @throws RpcException
     */
    public Object getValue(String address, String key) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId != null) {
            IServiceApi client = remoteClients.get(interfaceId);
            return client.getValue(address, key, 0);
        } else {
            throw new RpcRemoteException("Unknown device or channel", "-2", -2);
        }
    }

    /**
     * Get the value of the given key
     *
     * @param address
     *            the address of the device
     * @param key
     *            the key of the value
     * @param mode
     *            the mode passed on to the remote client
     * @return the value
     * @throws RpcException
     */
    public Object getValue(String address, String key, int mode) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId != null) {
            IServiceApi client = remoteClients.get(interfaceId);
            return client.getValue(address, key, mode);
        } else {
            throw new RpcRemoteException("Unknown device or channel", "-2", -2);
        }
    }

    /**
     * Sets value for given key
     *
     * @param address
     *            - address of device/channel
     * @param value_key
     *            - Name of Value
     * @param value
     *            - Value set to
     */
    public void setValue(String address, String value_key, Object value) {
        // Never throws RpcException. An unmapped address or a remote failure is only logged at
        // debug level, so callers cannot tell that a write failed.
        try {
            String interfaceId = deviceToInterfaceMapping.get(address);
            if (interfaceId != null) {
                IServiceApi client = remoteClients.get(interfaceId);
                log.debug("setValue called for address " + address + ", value_key " + value_key + ", value " + value);
                client.setValue(address, value_key, value);
            } else {
                log.debug("RpcRemoteException in setValue of BidCosRpcDispatcher! Unknown device or channel");
            }
        } catch (RpcException ex) {
            log.debug("RpcRemoteException in setValue of BidCosRpcDispatcher! ", ex);
        }
    }

    /**
     * Return the link information of the device at the given address
     *
     * @param address
     *            the address of the device
     * @param flags
     *            the filter
     * @return the link information
     * @throws RpcException
     */
    public LinkInfo[] getLinks(String address, Integer flags) throws RpcException {
        // Returns null for an unmapped address or a -2 fault; other remote faults are rethrown.
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId == null) {
            return null;
        }
        IServiceApi client = remoteClients.get(interfaceId);
        LinkInfo[] result = null;
        try {
            result = client.getLinks(address, flags);
        } catch (RpcRemoteException ex) {
            if (isUnknownDeviceException(ex)) {
                log.info("Unknown device: " + address);
                return null;
            } else {
                log.error(ex.getMessage());
                throw ex;
            }
        }
        // The linked flag is cached only for device addresses (no ':'), and a null or empty result
        // counts as not linked. Channel queries leave the cache unchanged.
        if (bidCosCache != null && !address.contains(":")) {
            LinkInfoShort linkInfoShort = new LinkInfoShort();
            if (result == null || result.length == 0) {
                linkInfoShort.setLinked(false);
                bidCosCache.addLinkInfo(address, linkInfoShort);
            } else {
                linkInfoShort.setLinked(true);
                bidCosCache.addLinkInfo(address, linkInfoShort);
            }
        }
        return result;
    }

    /**
     * Add a new link
     *
     * @param sender
     *            the address of the sending device
     * @param receiver
     *            the address of the receiving device
     * @param name
     *            the name of the link
     * @param description
     *            the description of the link
     * @throws RpcException
     */
    public void addLink(String sender, String receiver, String name, String description) throws RpcException {
        // Routing uses the sender's interface only; the receiver is passed through unchecked.
        String interfaceId = deviceToInterfaceMapping.get(sender);
        if (interfaceId != null) {
            IServiceApi client = remoteClients.get(interfaceId);
            log.debug("add link " + sender + " to " + receiver);
            client.addLink(sender, receiver, name, description);
        } else {
            throw new RpcRemoteException("Unknown device or channel", "-2", -2);
        }
    }

    /**
     * Remove a link
     *
     * @param sender
     *            the address of the sending device
     * @param receiver
     *            the address of the receiving device
     * @throws RpcException
     */
    public void removeLink(String sender, String receiver) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(sender);
        if (interfaceId != null) {
            IServiceApi client = remoteClients.get(interfaceId);
            client.removeLink(sender, receiver);
        } else {
            throw new RpcRemoteException("Unknown device or channel", "-2", -2);
        }
    }

    /**
     * Set the description of a link
     *
     * @param sender
     *            the address of the sending device
     * @param receiver
     *            the address of the receiving device
     * @param name
     *            the name of the link
     * @param description
     *            the description of the link
     * @throws RpcException
     */
    public void setLinkInfo(String sender, String receiver, String name, String description) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(sender);
        if (interfaceId != null) {
            IServiceApi client = remoteClients.get(interfaceId);
            client.setLinkInfo(sender, receiver, name, description);
        } else {
            throw new RpcRemoteException("Unknown device or channel", "-2", -2);
        }
    }

    /**
     * Get the link information
     *
     * @param sender
     *            the address of the sending device
     * @param receiver
     *            the address of the receiving device
     * @return the link information
     * @throws RpcException
     */
    public LinkShortInfo getLinkInfo(String sender, String receiver) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(sender);
        if (interfaceId != null) {
            IServiceApi client = remoteClients.get(interfaceId);
            return client.getLinkInfo(sender, receiver);
        } else {
            throw new RpcRemoteException("Unknown device or channel", "-2", -2);
        }
    }

    /**
     * Get the link peers of the device at the given address
     *
     * @param address
     *            the address of the linking device
     * @return the link peers
     * @throws RpcException
     */
    public String[] getLinkPeers(String address) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId != null) {
            IServiceApi client = remoteClients.get(interfaceId);
            return client.getLinkPeers(address);
        } else {
            throw new RpcRemoteException("Unknown device or channel", "-2", -2);
        }
    }

    /**
     * Get all Device Addresses from BidCosCache
     *
     * @return the cached device addresses
     */
    public Set<String> getAllExistingDeviceAddresses() {
        return bidCosCache.getAllExistingDeviceAddress();
    }

    /**
     * Get all DeviceInfo from BidCosCache
     *
     * @return the cached device infos
     */
    public List<DeviceInfo> getAllExistingDeviceInfos() {
        return bidCosCache.getAllDevices();
    }

    ////////////////
    // CACHE ACCESS
    ////////////////

    /**
     * Get an array of channel addresses by given device address
     *
     * @param deviceAddress
     *            the address of the device
     * @return array of channel addresses
     */
    public String[] getAllChannelAddresses(String deviceAddress) {
        // From Cache
        String[] channelAddresses = null;
        // The cache is tried first. A result from the RPC fallback is returned but not stored.
        // Returns null when neither source knows the device.
        if (bidCosCache != null) {
            channelAddresses = bidCosCache.getChannelAddresses(deviceAddress);
        }
        if (channelAddresses != null) {
            return channelAddresses;
        }

        // From RPC
        DeviceDescription deviceDesc = getDeviceDescription(deviceAddress);
        if (deviceDesc != null) {
            return deviceDesc.getChildren();
        } else {
            return null;
        }
    }

    /**
     * Get the DeviceInfo object (returns null if not existing)
     *
     * @param address
     *            the address of the device
     * @return the device info, or null
     */
    public DeviceInfo getDeviceInfo(String address) {
        DeviceInfo deviceInfo = null;
        if (bidCosCache != null) {
            deviceInfo = bidCosCache.getDeviceInfo(address);
        }
        if (deviceInfo != null) {
            return deviceInfo;
        }
        DeviceDescription deviceDesc = getDeviceDescription(address);
        if (deviceDesc != null) {
            // A cache miss is filled from RPC and the cached entry is returned, so later calls hit
            // the cache.
            bidCosCache.addDeviceInfo(address, new DeviceInfo(deviceDesc));
            return bidCosCache.getDeviceInfo(address);
        }
        return null;
    }

    /************************
     * Link stuff
     ************************/
    public LinkInfoShort getLinkInfo(String deviceAddress) {
        if (bidCosCache != null) {
            LinkInfoShort linkInfoShort = bidCosCache.getLinkInfo(deviceAddress);
            if (linkInfoShort != null) {
                return linkInfoShort;
            } else {
                // getLinks caches only mapped addresses without ':', so for a channel or unmapped
                // address this second read stays null.
                updateBidCosCacheLinkInfo(deviceAddress);
                return bidCosCache.getLinkInfo(deviceAddress);
            }
        } else {
            try {
                LinkInfoShort linkInfoShort = new LinkInfoShort();
                LinkInfo[] linkInfos = getLinks(deviceAddress, 0);
                if (linkInfos == null || linkInfos.length <= 0) {
                    linkInfoShort.setLinked(false);
                } else {
                    linkInfoShort.setLinked(true);
                }
                return linkInfoShort;
            } catch (RpcRemoteException e) {
                log.error("Could not retrieve links of device: " + deviceAddress, e);
            }
            return null;
        }
    }

    private void updateBidCosCacheLinkInfo(String address) {
        // The return value is discarded; only the cache write inside getLinks matters.
        getLinks(address, 0);
    }

    private boolean isUnknownDeviceException(RpcRemoteException exception) {
        // equals(-2) compares against a boxed Integer, so only an Integer -2 matches; a Long or
        // the string "-2" does not. A missing faultCode entry gives null and throws a
        // NullPointerException.
        return exception.getFailureDescription().get("faultCode").equals(-2);
    }

}
