/*
 * Handles event bus commands that add, remove or reload legacy backend interfaces, held in a
 * shared map from interface id to client. Each change is written to a properties file that maps
 * interface id to URL. That file is read back by the reload command. Adding or reloading also
 * synchronizes the backend's devices through DeviceUtil.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Add and remove interface implementation
 */
public class InterfaceInitializer implements Handler<Message<JsonObject>> {

    public static final String STRING_THE_CONFIG_FILE_FOR_INTERFACES = "The config file for interfaces ";
    public static final String STRING_COULD_NOT_BE_CREATED = " could not be created";
    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(InterfaceInitializer.class);

    /**
     * Passed to every LegacyBackendClient built here.
     */
    private final String encoding;
    private final LocalMap<String, LegacyBackendClient> backendClients;
    private final Map<String, List<String>> deviceAddresses;
    private final String handlerListFile;
    /**
     * Passed straight through to DeviceUtil.synchronizedBackendDevices on add and reload.
     */
    private final boolean callDeleteDevicesForChangedDevices;
    private final Vertx vertx;

    public InterfaceInitializer(LocalMap<String, LegacyBackendClient> backendClients, Map<String, List<String>> deviceAddresses, String encoding, String handlerListFile, boolean callDeleteDevicesForChangedDevices, Vertx vertx) {
        this.backendClients = backendClients;
        this.deviceAddresses = deviceAddresses;
        this.encoding = encoding;
        this.handlerListFile = handlerListFile;
        this.vertx = vertx;
        this.callDeleteDevicesForChangedDevices = callDeleteDevicesForChangedDevices;
    }

    @Override
    public void handle(Message<JsonObject> message) {
        // A message without a command gives null here, and the string switch then throws
        // NullPointerException.
        String command = message.body().getString("legacy.command");
        // Id and URL default to empty strings, so an add without them still builds a client with
        // empty values.
        String interfaceId = message.body().getString("legacy.interface.id", "");
        String httpUrl = message.body().getString("legacy.interface.url", "");

        switch (command) {
            case "add.interface":

                LegacyBackendClient backendClient = new LegacyBackendClient(this.encoding, interfaceId, httpUrl);

                try {
                    logger.info("Added InterfaceId: " + interfaceId);
                    // Synchronization runs before the client is put in the map. If any of the
                    // three caught exceptions is thrown, the map and the file stay unchanged.
                    DeviceUtil.synchronizedBackendDevices(backendClient,
                            interfaceId,
                            this.deviceAddresses,
                            this.callDeleteDevicesForChangedDevices,
                            this.vertx);
                    this.backendClients.put(interfaceId, backendClient);
                    saveClients();
                } catch (RpcSerializationException ex) {
                    logger.error("Serialization Exception: Could not add interface: " + interfaceId, ex);
                } catch (RpcIOException ex) {
                    logger.error("IO Exception: Could not add interface: " + interfaceId, ex);
                } catch (AccessPointNotFoundException e) {
                    logger.error("Could not add interface: " + interfaceId + " no access point known", e);
                }
                break;

            case "remove.interface":
                // Removing an unknown id still rewrites the file.
                this.backendClients.remove(interfaceId);
                saveClients();
                break;

            case "load.interfaces":
                loadClients();
                break;

            default:
                break;
        }
    }

    /**
     * Rewrites the whole file from the current map. Keys come from each client's own interface id,
     * not from the map key, so two clients with the same id leave one entry.
     */
    public void saveClients() {

        File saveFile = new File(this.handlerListFile);

        // If the file cannot be created the method returns and nothing is written.
        if (!saveFile.exists()) {
            try {
                if (!saveFile.createNewFile()) {
                    logger.error(STRING_THE_CONFIG_FILE_FOR_INTERFACES + this.handlerListFile + STRING_COULD_NOT_BE_CREATED);
                    return;
                }
            } catch (IOException e) {
                logger.error(STRING_THE_CONFIG_FILE_FOR_INTERFACES + this.handlerListFile + STRING_COULD_NOT_BE_CREATED, e);
                return;
            }
        }

        Properties props = new Properties();

        for (LegacyBackendClient client : this.backendClients.values()) {
            props.setProperty(client.getInterfaceID(), client.getHttpURL());
        }

        // Opening the stream truncates the file, so entries no longer in the map disappear.
        try (FileOutputStream configFileStream = new FileOutputStream(saveFile);) {

            props.store(configFileStream, "This is the handler list for legacy backend");

        } catch (IOException e) {
            logger.error(STRING_THE_CONFIG_FILE_FOR_INTERFACES + this.handlerListFile + STRING_COULD_NOT_BE_CREATED, e);
        }
    }

    /**
     * Does nothing when the file does not exist. Entries are added to the map on top of whatever
     * is already registered.
     */
    private void loadClients() {
        File configFile = new File(this.handlerListFile);
        if (configFile.exists()) {
            Properties props = new Properties();

            try (FileInputStream is = new FileInputStream(configFile);) {
                // On a read error the failure is only logged, and the loop below still runs over
                // whatever entries were loaded.
                props.load(is);
            } catch (IOException e) {
                logger.error("The config file for interfaces " + this.handlerListFile + " could not be loaded", e);
            }

            boolean clientsRemoved = false;
            for (Map.Entry<Object, Object> propsEntries : props.entrySet()) {
                Object interfaceID = propsEntries.getKey();
                Object httpURL = propsEntries.getValue();

                LegacyBackendClient backendClient = new LegacyBackendClient(this.encoding, interfaceID.toString(), httpURL.toString());
                // Unlike add, the client is registered before synchronization. A serialization or
                // access point failure therefore leaves it in the map.
                this.backendClients.put(interfaceID.toString(), backendClient);

                try {
                    DeviceUtil.synchronizedBackendDevices(backendClient,
                            interfaceID.toString(),
                            this.deviceAddresses,
                            this.callDeleteDevicesForChangedDevices,
                            this.vertx);
                    logger.debug("Serialization Exception: Successfully reinitialize interface: " + interfaceID.toString());
                } catch (RpcSerializationException ex) {
                    logger.warn("Serialization Exception: Could not reinitialize interface: " + interfaceID.toString(), ex);
                } catch (RpcIOException ex) {
                    logger.info("IO Exception: Could not reinitialize interface: " + interfaceID.toString() + ". Remove interface from list.", ex);
                    // Only an RPC IO failure drops the interface, and it also marks the file for
                    // rewriting.
                    this.backendClients.remove(interfaceID.toString());
                    clientsRemoved = true;
                } catch (AccessPointNotFoundException e) {
                    logger.warn("Could not reinitialize interface: " + interfaceID.toString() + " no access point known", e);
                }
            }
            if (clientsRemoved) {
                // Saving here drops the removed interfaces from the file, so they are not retried
                // on the next reload.
                saveClients();
            }
        }
    }

}
