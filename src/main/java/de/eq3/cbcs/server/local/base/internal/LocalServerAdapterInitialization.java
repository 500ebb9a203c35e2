/*
 * Opens the serial adapters listed in the service properties, numbered from 1, and starts their
 * identification. start walks Adapter.1.Type, Adapter.2.Type and so on, and stops at the first
 * index that is missing. For each HMIP_CCU2 entry it gathers the address, the network and backbone
 * keys, the duty-cycle flag and the first-connect timestamp, then builds a shareable adapter over
 * a serial device and sends getSGTIN(0). The HMIPTRXInitialResponseListener it attaches gets this
 * verticle as observer, and its call to update publishes a connected notification. Messages on
 * adapter.notification.hmip repeat this setup for one access point, and stop closes every adapter
 * in adapterList.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.AccessPointErrorType;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.server.local.base.AdapterConfigurationException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.util.core.ServicePropertyHelper;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointErrorNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;
import de.eq3.vertx.manager.contract.WaitForCondition;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 * Implements Observer so that the response listeners created here can report back through update.
 */
@WaitForCondition("persistent.data.loaded")
public class LocalServerAdapterInitialization extends AbstractVerticle implements Observer {

    /**
     * Sent as the caller id in every notification this class publishes.
     */
    private static final String CALLER_ID = "localAdapterInitialization";
    /**
     * Flag key read with default false, both in start and in reinitializeAdapter.
     */
    private static final String ADAPTER_DUTY_CYCLE_INACTIVE = "Adapter.DutyCycleInactive";

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServerAdapterInitialization.class);

    /**
     * Holds adapters in the order start created them, so list index 0 belongs to Adapter.1.
     * reinitializeAdapter maps a list position back to a configuration index, and stop closes each
     * entry.
     */
    List<ShareableHomeMaticIPTRXCommAdapter> adapterList = new ArrayList<>();
    
    /**
     * Passed to every response listener, both at start and on reinitialization.
     */
    private boolean accessPointExchangeEnabled = true;

    @Override
    public void start() {

        try {

            // A failed reinitialization is only logged here, so one bad access point id does not
            // throw out of the consumer.
            vertx.eventBus().consumer("adapter.notification.hmip", message -> {
                JsonObject body = (JsonObject) message.body();
                String accessPointId = body.getString("accesspoint.id");
                try {
                    reinitializeAdapter(accessPointId);
                } catch (Exception e1) {
                    logger.error("AP "+accessPointId+" could not be reinitialized",e1);
                }
                
            });

            //
            // Determine whether access point exchange is enabled or not;
            // it is disabled as soon as a second adapter is configured
            //
            accessPointExchangeEnabled = true;

            // Whether Adapter.2.Type is present is enough to disable exchange; its type value is
            // not checked here.
            if (ServiceProperties.has("Adapter.{0}.Type", 2)) {
                accessPointExchangeEnabled = false;
            }
            
            boolean stop = false;
            // The first missing index ends the loop, so gaps stop the scan. With Adapter.1 and
            // Adapter.3 configured but no Adapter.2, only Adapter.1 is opened.
            for (int i = 1; !stop; i++) {
                if (ServiceProperties.has("Adapter.{0}.Type", i)) {
                    String type = ServiceProperties.get("Adapter.{0}.Type", i);
                    // The type is compared ignoring case. A null or different type goes to the
                    // else branch, which publishes an error and throws
                    // AdapterConfigurationException; the outer catch turns that into a fatal
                    // deployment error.
                    if (type != null && type.equalsIgnoreCase("HMIP_CCU2")) {
                        String port = ServiceProperties.get("Adapter.{0}.Port", i);
                        try {

                            //
                            // read the ap address
                            //
                            int apIPaddress = getAdapterAddress(i);

                            //
                            // Read the network key and check its length of 16 bytes
                            //
                            byte[] networkKey = getNetworkKey();

                            // Like the network key, this is null when nothing is configured.
                            byte[] backboneKey = getBackboneKey();
                            
                            boolean dutyCycleInactive = ServiceProperties.getBool(ADAPTER_DUTY_CYCLE_INACTIVE, false);
                            // A timestamp that cannot be parsed raises ParseException, which the
                            // generic catch below wraps as a configuration error.
                            long defaultFirstConnectTimestamp = getDefaultFirstConnectionTimestamp(i);

                            // The adapter is added to the list only after the serial device opens.
                            // If opening fails, nothing is added and stop has nothing to close for
                            // this index.
                            ShareableHomeMaticIPTRXCommAdapter hmip_adapter = new ShareableHomeMaticIPTRXCommAdapter(getSerialComDevice(port), vertx);
                            adapterList.add(hmip_adapter);
                            // Passing this as observer is how the listener later reaches update.
                            HMIPTRXInitialResponseListener<ShareableHomeMaticIPTRXCommAdapter> responseListener = new HMIPTRXInitialResponseListener<>(hmip_adapter, vertx, apIPaddress, networkKey, backboneKey, dutyCycleInactive, defaultFirstConnectTimestamp, this, accessPointExchangeEnabled);
                            hmip_adapter.addResponseListener(responseListener);
                            hmip_adapter.addIdentifyReceivedListener(responseListener);
                            // The route listener is set only here; reinitializeAdapter leaves it
                            // as it is.
                            hmip_adapter.setRouteToDestinationListener(new RouteManagerBackboneSubsystemHandler(vertx));
                            logger.debug("Identify application");
                            // This request starts the identify exchange, and its answer goes to
                            // the listener registered above. start does not wait for it.
                            hmip_adapter.getSGTIN(0);

                            logger.debug("Added HMIP Adapter");

                        } catch (CommDeviceException e) {
                            // A port failure is not fatal: the cause picks the error type, a
                            // notification goes out and the loop moves on to the next index. A
                            // NoSuchPortException cause gives LOCAL_ADAPTER_NO_SUCH_PORT; any
                            // other cause, or none, keeps the generic type.
                            AccessPointErrorType errorType = AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR;

                            if (e.getCause() != null) {
                                if (e.getCause() instanceof NoSuchPortException) {
                                    errorType = AccessPointErrorType.LOCAL_ADAPTER_NO_SUCH_PORT;
                                } else if (e.getCause() instanceof PortInUseException) {
                                    errorType = AccessPointErrorType.LOCAL_ADAPTER_PORT_IN_USE;
                                }
                            }

                            logger.error("Error '" + errorType.name() + "' while trying to open port '" + port + "':", e);
                            sendErrorNotification(errorType);

                        } catch (Exception e) {
                            // Other failures, such as a key of the wrong length, an invalid
                            // address or a bad timestamp, publish an error here and again at the
                            // outer catch, so two notifications go out.
                            sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR);
                            throw new AdapterConfigurationException(type, i, e);
                        }

                    } else {
                        sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR);
                        throw new AdapterConfigurationException(type, i);
                    }

                } else {
                    stop = true;
                }
            }
        } catch (AdapterConfigurationException ex) {
            logger.error("FATAL: could not initialize adapter", ex);
            sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR);
            // Propagates out of start, so the started message below is not logged.
            throw new FatalDeploymentException("Fatal exception while trying to initialize local adapter", ex);
        }

        logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
    }

	/**
	 * Reinitializes the adapter registered for the given access point.
	 * @param accessPointId id of the access point
	 */
	private void reinitializeAdapter(String accessPointId) throws FileNotFoundException, InvalidParameterLengthException,
			IOException, Exception {
		// Stays 1 unless the adapter is found at list position 1 or later.
		int i=1;
		
		
		LocalMap<String, ICommunicationAdapter> commAdapterMap = vertx.sharedData()
                .getLocalMap("localserver.hmip.trx.comm.adapter");
		// The shared map is keyed by access point id.
		ShareableHomeMaticIPTRXCommAdapter hmip_adapter = ((ShareableHomeMaticIPTRXCommAdapter) commAdapterMap.get(accessPointId));
	
		
		// adapter indices in the configuration start at 1
		int index = adapterList.indexOf(hmip_adapter);
		// Position 1 gives i=2. Position 0, and an adapter that is not in the list (-1), leave
		// i=1, which is Adapter.1's index.
		if(index > 0) {
			i=index+1;
		}

		// read the ap address
		int apIPaddress = getAdapterAddress(i);

		// Read the network key and check its length of 16 bytes
		byte[] networkKey = getNetworkKey();
		
		
		byte[] backboneKey = getBackboneKey();

		boolean dutyCycleInactive = ServiceProperties.getBool(ADAPTER_DUTY_CYCLE_INACTIVE, false);
		
		long defaultFirstConnectTimestamp = getDefaultFirstConnectionTimestamp(i);

		// Runs before the new listener is added to the same adapter.
		hmip_adapter.unregisterListenerForReinitialization();
		// Built with the same arguments as in start, using the current accessPointExchangeEnabled
		// value.
		HMIPTRXInitialResponseListener<ShareableHomeMaticIPTRXCommAdapter> responseListener = new HMIPTRXInitialResponseListener<>(hmip_adapter, vertx, apIPaddress, networkKey, backboneKey, dutyCycleInactive, defaultFirstConnectTimestamp, this, accessPointExchangeEnabled);
	    hmip_adapter.addResponseListener(responseListener);
	    hmip_adapter.addIdentifyReceivedListener(responseListener);
		
		logger.debug("Identify application");
		hmip_adapter.getSGTIN(0);

		logger.debug("Added HMIP Adapter");
	}

    /**
     * Returns the current time unless Adapter.i.DefaultFirstConnectionTimestamp is set.
     */
    private long getDefaultFirstConnectionTimestamp(int i) throws ParseException {
        long defaultFirstConnectTimestamp = System.currentTimeMillis();
        String defaultFirstConnectTimestampString = ServiceProperties.get("Adapter.{0}.DefaultFirstConnectionTimestamp", i);
        if (defaultFirstConnectTimestampString != null) {
            // The text must match this pattern and is read in the JVM default time zone; text that
            // does not match throws ParseException.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date parsedDate = dateFormat.parse(defaultFirstConnectTimestampString);
            defaultFirstConnectTimestamp = parsedDate.getTime();
        }
        return defaultFirstConnectTimestamp;
    }

    /**
     * Reads Network.Key directly or through Network.Key.File, with an empty default. An empty
     * value returns null; otherwise the converted bytes must be exactly 16 long, or
     * InvalidParameterLengthException is thrown.
     */
    private byte[] getNetworkKey() throws IOException, InvalidParameterLengthException {
        byte[] networkKey = null;
        String configuredNetworkKey = ServicePropertyHelper.get("Network.Key", "Network.Key.File", "");
        if (configuredNetworkKey != null && !configuredNetworkKey.isEmpty()) {
            networkKey = ByteArrayUtils.getBytes(configuredNetworkKey);
            ByteArrayUtils.validateParameterLength(networkKey, 16, "Adapter network key");
        }
        return networkKey;
    }

	/**
	 * Follows the same rules as getNetworkKey: empty gives null, otherwise the key must be 16
	 * bytes.
	 */
	private byte[] getBackboneKey() throws IOException, InvalidParameterLengthException {
		byte[] backboneKey = null;
		
		String configuredBackboneKey = ServicePropertyHelper.get("Backbone.Key", "Network.Key.File", "");
		if (configuredBackboneKey != null && !configuredBackboneKey.isEmpty()) {
			backboneKey = ByteArrayUtils.getBytes(configuredBackboneKey);
			ByteArrayUtils.validateParameterLength(backboneKey, 16, "Adapter backbone key");
		}
		return backboneKey;
	}

    /**
     * Resolves the address in order. It tries the Adapter.i.Address property, then the same key in
     * the properties file named by Adapter.i.Address.File, with a default path. Failing both, it
     * generates a random address and writes it to that file. The range check at the end applies to
     * every result.
     */
    private int getAdapterAddress(int i) throws InvalidParameterLengthException, FileNotFoundException, IOException,
            Exception {
        String configAddress;
        int apIPaddress = 0x782100;
        configAddress = ServiceProperties.get("Adapter.{0}.Address", i);
        //lets see if deprecated AP addresses are allowed
        boolean allowDeprecatedAddress = ServiceProperties.getBool("Adapter.Deprecated.Address", false);
        if (configAddress != null && !configAddress.isEmpty()) {
            byte[] addressBytes = ByteArrayUtils.getBytes(configAddress);
            // All bytes of the configured value are read into a single int.
            apIPaddress = ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length);
        } else {
            String addressConfigFilePath = ServiceProperties.get("Adapter.{0}.Address.File", i, "/etc/config/hmip_address.conf");

            File addressFile = new File(addressConfigFilePath);

            Properties addressProperties = new Properties();
            // A missing file leaves the properties empty, which leads to random generation.
            if (addressFile.exists()) {
                FileInputStream is = new FileInputStream(addressFile);
                addressProperties.load(is);
                is.close();
            }

            configAddress = addressProperties.getProperty(MessageFormat.format("Adapter.{0}.Address", i));
            if (configAddress != null && !configAddress.isEmpty()) {
                byte[] addressBytes = ByteArrayUtils.getBytes(configAddress);
                apIPaddress = ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length);

            } else {
                boolean addressIsValid = false;
                SecureRandom r = new SecureRandom();
                // create a random address and store it in the address file
                apIPaddress = 0xB00000 | (r.nextInt() & 0xFFFFF);
                while (!addressIsValid) {
                    addressIsValid = true;
                    //check that the address lies in the valid range
                    if (apIPaddress < 0xC00000 && apIPaddress >= 0x200000) {
                        //valid address
                        addressIsValid = true;
                    } else { //try again as the address is out of range
                        apIPaddress = 0xB00000 | (r.nextInt() & 0xFFFFF);
                        addressIsValid = false;
                    }
                }
                try {
                    // Stored as six uppercase hex digits, so 0xB12345 becomes "B12345". Rewriting
                    // the loaded Properties keeps the other entries already in the file.
                    addressProperties.put(MessageFormat.format("Adapter.{0}.Address", i), String.format("%06X", apIPaddress));

                    // Creating parent directories lets the first run write a file at a path that
                    // does not exist yet.
                    addressFile.getParentFile().mkdirs();
                    FileOutputStream os = new FileOutputStream(addressFile);
                    addressProperties.store(os, "Create random address");
                    os.close();
                    logger.info(String.format("SYSTEM: New random address (0x%6X) was written to %s", apIPaddress, addressFile.getAbsolutePath()));
                } catch (FileNotFoundException e) {
                    logger.warn(String.format("SYSTEM: New random address (0x%6X) could not be written to %s", apIPaddress, addressFile.getAbsolutePath()), e);
                }
            }

        }
        // With the flag set, 0x001234 only logs a warning and is accepted; with the flag unset it
        // throws. Values below 0x100 are always rejected.
        if (apIPaddress < 0x200000 && apIPaddress >= 0x100 && allowDeprecatedAddress) {
            logger.warn("SYSTEM: deprecated adapter address, new address should always be between 0x200000 and 0xBFFFFF");
        } else if (apIPaddress >= 0xC00000 || apIPaddress < 0x200000) {
            logger.error("SYSTEM: invalid adapter address, address must be between 0x200000 and 0xBFFFFF");
            throw new Exception("Invalid adapter address: " + apIPaddress);
        }
        return apIPaddress;
    }

    /**
     * Publishes with a null access point id and -1, so every consumer of backend.notification.hmip
     * receives it.
     */
    private void sendErrorNotification(AccessPointErrorType errorType) {
        AccessPointNotificationDTO notification = new AccessPointErrorNotificationDTO(null, errorType.name(), CALLER_ID, -1,
                BackendNotificationType.ACCESS_POINT_ERROR);
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
    }

    /**
     * Exceptions thrown while opening the port reach start's CommDeviceException or generic catch.
     */
    public ICommDevice getSerialComDevice(String port) throws Exception {
        return new SerialCommDevice(port);
    }

    @Override
    @EnsuresCondition("connector.open")
    public void update(Observable o, Object arg) {
        // arg is cast to String and used as the access point id in the connected notification.
        AccessPointNotificationDTO notification = new AccessPointNotificationDTO((String) arg, CALLER_ID, -1,
                BackendNotificationType.ACCESS_POINT_CONNECTED);
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
        logger.info("HMIPTRXInitialResponseListener said that Adapter was initialized");
        // Marks the condition fulfilled on every call, one call for each adapter that reports
        // back.
        Condition.fulfilled(this);
    }

    @Override
    public void stop() throws Exception {
        logger.info("HMIPTRXInitialResponseListener stop rxtx adapter");

        // A close failure is logged without its exception, and the remaining adapters are still
        // closed.
        for (ShareableHomeMaticIPTRXCommAdapter adapter : adapterList) {
            try {
                adapter.close();
            } catch (Exception e) {
                logger.error("Unable to close rxtx adapter");
            }
        }
        super.stop();
    }

}
