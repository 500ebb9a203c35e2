/*
 * Stores an access point by writing its fields to Kryo in a fixed order after a format version,
 * and read consumes them in exactly that order. Write and read must change together: adding,
 * dropping or reordering one field misaligns every value after it, so a layout change needs a new
 * version. read parses everything into locals first, then looks up the id in the Vert.x local map.
 * It applies the values with setters to the instance found there, or to a new one.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.FirmwareStage;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.devicemanagement.VersionInformation;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Kryo serializer of a {@link ShareableHMIPAccessPoint}: its identity, addresses, backbone key, versions, counters,
 * timestamps, key exchange states, router compound and firmware stages. The devices of an access point are stored on
 * their own.
 * <p>
 * An access point that is already in the local map "devicemanagement.hmip.accesspoints" is updated in place when it is
 * read, so that the verticles that hold it keep seeing the same object.
 */
public class HMIPAccessPointSerializer extends Serializer<ShareableHMIPAccessPoint> {

    /** Version of the stored layout */
    private static final int FORMAT_VERSION = 1;

    /**
     * Only read uses this, to reach the shared local map of access points.
     */
    private final Vertx vertx;

    public HMIPAccessPointSerializer(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public void write(Kryo kryo, Output output, ShareableHMIPAccessPoint accessPoint) {
        // Written first so that read can reject another layout before parsing any field.
        output.writeInt(FORMAT_VERSION);

        output.writeString(accessPoint.getID());
        output.writeString(accessPoint.getAddress());
        output.writeString(accessPoint.getBackboneAddress());
        // A nullable array, stored as a 4-byte length and then the bytes, with -1 standing for
        // null.
        writeBytes(output, accessPoint.getBackboneKey());
        output.writeString(accessPoint.getIdentifyString());

        // The two version numbers are stored as plain longs, and read rebuilds a new
        // VersionInformation from them.
        output.writeLong(accessPoint.getVersionInformation().getApplicationVersion());
        output.writeLong(accessPoint.getVersionInformation().getCoprocessorApplicationVersion());

        // getNextRoutingSecurityCounter() hands out the counter and counts up: the stored value is never sent by this
        // access point, the restored one starts with it
        output.writeLong(accessPoint.getNextRoutingSecurityCounter());
        output.writeLong(accessPoint.getSecurityCounterOffset());

        output.writeLong(accessPoint.getFirstConnectTimestamp());
        output.writeLong(accessPoint.getLastConnectTimestamp());
        output.writeLong(accessPoint.getDisconnectTimestamp());

        // Enums are stored by name, so renaming a constant makes older data unreadable, while
        // reordering constants does not.
        output.writeString(accessPoint.getNwkExchangeState().name());
        output.writeString(accessPoint.getBbkExchangeState().name());

        output.writeString(accessPoint.getMasterId());
        String[] routerIds = accessPoint.getRouterIds();
        // Counts use Kryo's variable-length positive encoding, and read must use readInt(true) for
        // them. The format version and the byte-array length use fixed 4-byte ints instead.
        output.writeInt(routerIds.length, true);
        for (String routerId : routerIds) {
            output.writeString(routerId);
        }
        output.writeString(accessPoint.getLanRouterState().name());

        // Values are stage names as strings, and read turns each one into a FirmwareStage with
        // valueOf.
        Map<String, String> firmwareStages = accessPoint.getRawFirmwareStageMap();
        output.writeInt(firmwareStages.size(), true);
        for (Map.Entry<String, String> entry : firmwareStages.entrySet()) {
            output.writeString(entry.getKey());
            output.writeString(entry.getValue());
        }
    }

    @Override
    public ShareableHMIPAccessPoint read(Kryo kryo, Input input, Class<ShareableHMIPAccessPoint> type) {
        int formatVersion = input.readInt();
        // A mismatch fails before any field is read or any shared object is touched.
        if (formatVersion != FORMAT_VERSION) {
            throw new KryoException("Unknown access point format version " + formatVersion);
        }

        // All fields are parsed into locals before the shared map is consulted, so a failure
        // partway leaves an existing access point unchanged.
        try {
            String id = input.readString();
            String address = input.readString();
            String backboneAddress = input.readString();
            byte[] backboneKey = readBytes(input);
            String identifyString = input.readString();
            long applicationVersion = input.readLong();
            long coprocessorApplicationVersion = input.readLong();
            long routingSecurityCounter = input.readLong();
            long securityCounterOffset = input.readLong();
            long firstConnectTimestamp = input.readLong();
            long lastConnectTimestamp = input.readLong();
            long disconnectTimestamp = input.readLong();
            AccessPointNetworkKeyExchangeState nwkExchangeState = AccessPointNetworkKeyExchangeState.valueOf(input.readString());
            AccessPointNetworkKeyExchangeState bbkExchangeState = AccessPointNetworkKeyExchangeState.valueOf(input.readString());
            String masterId = input.readString();
            // The array length is the variable-length count that write stored before the router
            // ids.
            String[] routerIds = new String[input.readInt(true)];
            for (int i = 0; i < routerIds.length; i++) {
                routerIds[i] = input.readString();
            }
            LanRouterState lanRouterState = LanRouterState.valueOf(input.readString());
            int firmwareStageCount = input.readInt(true);
            Map<String, FirmwareStage> firmwareStages = new HashMap<>();
            for (int i = 0; i < firmwareStageCount; i++) {
                String key = input.readString();
                firmwareStages.put(key, FirmwareStage.valueOf(input.readString()));
            }

            LocalMap<String, ShareableHMIPAccessPoint> accessPointMap =
                    this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
            // Reusing the mapped instance lets code that already holds it see the restored values.
            // A new instance is only created when the id is absent, and it is not put into the map
            // here.
            ShareableHMIPAccessPoint accessPoint = accessPointMap.get(id);
            if (accessPoint == null) {
                accessPoint = new ShareableHMIPAccessPoint(id);
            }

            accessPoint.setAddress(address);
            accessPoint.setBackboneAddress(backboneAddress);
            accessPoint.setBackboneKey(backboneKey);
            accessPoint.setIdentifyString(identifyString);
            accessPoint.setVersionInformation(new VersionInformation(applicationVersion, coprocessorApplicationVersion));
            accessPoint.setRoutingSecurityCounter(routingSecurityCounter);
            accessPoint.setSecurityCounterOffset(securityCounterOffset);
            accessPoint.setFirstConnectTimestamp(firstConnectTimestamp);
            accessPoint.setLastConnectTimestamp(lastConnectTimestamp);
            accessPoint.setDisconnectTimestamp(disconnectTimestamp);
            accessPoint.setNwkExchangeState(nwkExchangeState);
            accessPoint.setBbkExchangeState(bbkExchangeState);
            accessPoint.setMasterId(masterId);
            accessPoint.setRouterIds(routerIds);
            accessPoint.setLanRouterState(lanRouterState);
            // The parsed map is handed over as a ConcurrentHashMap rather than the HashMap used
            // while reading.
            accessPoint.setFirmwareStageMap(new ConcurrentHashMap<>(firmwareStages));
            return accessPoint;
        } catch (IllegalArgumentException | NullPointerException e) {
            // an unknown enum constant or missing data: the stored data does not fit
            throw new KryoException("Invalid access point data", e);
        }
    }

    private static void writeBytes(Output output, byte[] bytes) {
        if (bytes == null) {
            // -1 marks null, while an empty array writes length 0 and reads back as an empty
            // array, distinct from null.
            output.writeInt(-1);
        } else {
            output.writeInt(bytes.length);
            output.writeBytes(bytes);
        }
    }

    private static byte[] readBytes(Input input) {
        int length = input.readInt();
        // Any negative length is read as null, matching the -1 that writeBytes uses.
        if (length < 0) {
            return null;
        }
        return input.readBytes(length);
    }
}
