/*
 * Builds and parses the payload of an inclusion request for all request types. getPayload writes
 * the fixed fields, then calls the subtype's writeRequestContent and getMics. setPayload reads the
 * same layout in the same order, calling readRequestContent and then setMics, so both directions
 * must list the pieces identically. Subtypes own their extra bytes and their MICs, and this class
 * owns everything else. The constructor that takes a source address addresses the frame to the
 * all-devices multicast address.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Inclusion request of a joining device, sent to all devices. Payload:
 * <pre>
 * [12] SGTIN, [2] manufacturer code, [2] manufacturer device type, [3] manufacturer firmware version,
 * [1] options: test status NOK (bit 7), pairing accepted (bit 3), default key (bit 2), device local key (bit 1),
 *     device master key (bit 0) inclusion accepted,
 * [1] operation mode: access controller (bit 7), router (bit 6), portable device (bit 5), listener mode (bits 3..0),
 * the content of the request type (see {@link #writeRequestContent}),
 * [4] nonce, the MICs of the request type (4 bytes each), [8] joining device OTK
 * </pre>
 */
public abstract class AbstractInclusionRequestFrame extends MacFrame implements IInclusionRequestFrame {

    /**
     * Fixed widths of the array fields. getPayload checks each array against its width before
     * writing it, and setPayload reads exactly this many bytes.
     */
    public static final int SGTIN_LENGTH = 12;
    public static final int NONCE_LENGTH = 4;
    public static final int MIC_LENGTH = 4;
    public static final int OTK_LENGTH = 8;

    /**
     * Bits of the options byte; bits 6 to 4 are neither written nor read.
     */
    private static final byte TEST_STATUS_NOK = (byte) 0x80;
    private static final byte PAIRING_ACCEPTED = 0x08;
    private static final byte DEFAULT_KEY_ACCEPTED = 0x04;
    private static final byte DEVICE_LOCAL_KEY_ACCEPTED = 0x02;
    private static final byte DEVICE_MASTER_KEY_ACCEPTED = 0x01;
    /**
     * Bits of the operation mode byte; the low four bits, masked by LISTENER_MODE, hold the
     * listener mode value.
     */
    private static final byte ACCESS_CONTROLLER = (byte) 0x80;
    private static final byte ROUTER = 0x40;
    private static final byte PORTABLE_DEVICE = 0x20;
    private static final byte LISTENER_MODE = 0x0F;

    private byte[] sgtin = new byte[SGTIN_LENGTH];
    private int manufacturerCode;
    private int manufacturerDeviceType;
    private int manufacturerFirmwareVersion;
    private boolean testStatusNOK;
    private boolean acessController;
    private boolean router;
    private boolean portableDevice;
    /**
     * getOperationMode uses this listener mode until a setter or setPayload replaces it.
     */
    private ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;
    private boolean pairingAccepted;
    private boolean defaultKeyInclusionAccepted;
    private boolean deviceLocalKeyInclusionAccepted;
    private boolean devicaMasterKeyInclusionAccepted;
    private byte[] nonce = new byte[NONCE_LENGTH];
    private byte[] joiningDeviceOTK = new byte[OTK_LENGTH];

    protected AbstractInclusionRequestFrame(NetworkManagementHeader header) {
        super(header);
    }

    /** Creates a request of the joining device {@code source} to all devices. */
    protected AbstractInclusionRequestFrame(byte[] source, NetworkManagementFrameType frameType) {
        super(new NetworkManagementHeader(source, MacHeader.MULTICAST_ADDRESS_ALL_DEVICES, frameType));
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        // The buffer is sized for the largest payload, and only its used part is returned at the
        // end. Example: a request type with no extra content and one MIC fills 12+2+2+3+1+1+4+4+8
        // = 37 bytes.
        ByteBuffer bb = ByteBuffer.allocate(MAX_PAYLOAD_LENGTH);
        ByteArrayUtils.validateParameterLength(sgtin, SGTIN_LENGTH, "SGTIN");
        bb.put(sgtin);
        // The manufacturer code and device type take two bytes each and the firmware version takes
        // three; setPayload reads them back with the same widths.
        bb.put(ByteArrayUtils.getBytes(manufacturerCode, 2));
        bb.put(ByteArrayUtils.getBytes(manufacturerDeviceType, 2));
        bb.put(ByteArrayUtils.getBytes(manufacturerFirmwareVersion, 3));
        // Each set flag ORs its bit into the options byte. For example, pairing accepted plus
        // default key gives 0x08 | 0x04 = 0x0C.
        byte options = 0;
        options |= testStatusNOK ? TEST_STATUS_NOK : 0;
        options |= pairingAccepted ? PAIRING_ACCEPTED : 0;
        options |= defaultKeyInclusionAccepted ? DEFAULT_KEY_ACCEPTED : 0;
        options |= deviceLocalKeyInclusionAccepted ? DEVICE_LOCAL_KEY_ACCEPTED : 0;
        options |= devicaMasterKeyInclusionAccepted ? DEVICE_MASTER_KEY_ACCEPTED : 0;
        bb.put(options);
        bb.put(getOperationMode());
        // Subtype content sits between the operation mode and the nonce; the default hook writes
        // nothing.
        writeRequestContent(bb);
        ByteArrayUtils.validateParameterLength(nonce, NONCE_LENGTH, "Nonce");
        bb.put(nonce);
        // MICs are written in the order getMics returns them, each checked to be four bytes long;
        // setPayload hands them back to setMics in the same order.
        for (byte[] mic : getMics()) {
            ByteArrayUtils.validateParameterLength(mic, MIC_LENGTH, "MIC");
            bb.put(mic);
        }
        ByteArrayUtils.validateParameterLength(joiningDeviceOTK, OTK_LENGTH, "Joining device OTK");
        bb.put(joiningDeviceOTK);
        return ByteArrayUtils.getUsedData(bb);
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        // Walks the payload with a running index in the order getPayload writes it; each readBytes
        // call takes a fixed slice, and index advances by that width.
        int index = 0;
        sgtin = readBytes(payload, index, SGTIN_LENGTH);
        index += SGTIN_LENGTH;
        manufacturerCode = ByteArrayUtils.readInt(readBytes(payload, index, 2), 0, 2);
        index += 2;
        manufacturerDeviceType = ByteArrayUtils.readInt(readBytes(payload, index, 2), 0, 2);
        index += 2;
        manufacturerFirmwareVersion = ByteArrayUtils.readInt(readBytes(payload, index, 3), 0, 3);
        index += 3;
        // The options and operation mode bytes are read as one two-byte slice: modes[0] holds the
        // accept flags, and modes[1] holds the role flags and the listener mode.
        byte[] modes = readBytes(payload, index, 2);
        index += 2;
        testStatusNOK = (modes[0] & TEST_STATUS_NOK) != 0;
        pairingAccepted = (modes[0] & PAIRING_ACCEPTED) != 0;
        defaultKeyInclusionAccepted = (modes[0] & DEFAULT_KEY_ACCEPTED) != 0;
        deviceLocalKeyInclusionAccepted = (modes[0] & DEVICE_LOCAL_KEY_ACCEPTED) != 0;
        devicaMasterKeyInclusionAccepted = (modes[0] & DEVICE_MASTER_KEY_ACCEPTED) != 0;
        acessController = (modes[1] & ACCESS_CONTROLLER) != 0;
        router = (modes[1] & ROUTER) != 0;
        portableDevice = (modes[1] & PORTABLE_DEVICE) != 0;
        // Masking with 0x0F strips the role flags, so only the listener mode value is looked up.
        listenerMode = ListenerMode.getByValue(modes[1] & LISTENER_MODE);
        // The subtype consumes its extra bytes and returns the index where the nonce starts. A
        // wrong index would shift the nonce, the MICs and the OTK.
        index = readRequestContent(payload, index);
        nonce = readBytes(payload, index, NONCE_LENGTH);
        index += NONCE_LENGTH;
        // getMics is called here only for its length, which tells how many four-byte MICs this
        // request type carries; the newly read arrays then replace the subtype's through setMics.
        byte[][] mics = new byte[getMics().length][];
        for (int i = 0; i < mics.length; i++) {
            mics[i] = readBytes(payload, index, MIC_LENGTH);
            index += MIC_LENGTH;
        }
        setMics(mics);
        joiningDeviceOTK = readBytes(payload, index, OTK_LENGTH);
    }

    /** Writes what the request type adds after the operation mode; nothing by default. */
    protected void writeRequestContent(ByteBuffer bb) {
    }

    /** Reads what the request type adds after the operation mode; returns the next index. */
    protected int readRequestContent(byte[] payload, int index) throws InvalidParameterLengthException {
        // The default reads nothing, so the nonce directly follows the operation mode.
        return index;
    }

    /** @return the MICs of the request type in frame order */
    protected abstract byte[][] getMics();

    /** Takes the MICs read from a frame, in frame order. */
    protected abstract void setMics(byte[][] mics);

    /** @return the operation mode byte: role flags and listener mode */
    public byte getOperationMode() {
        // Starts from the listener mode value and ORs in each role flag. For example, a router
        // that is also a portable device gives value | 0x40 | 0x20.
        byte mode = listenerMode.getValue();
        mode |= acessController ? ACCESS_CONTROLLER : 0;
        mode |= router ? ROUTER : 0;
        mode |= portableDevice ? PORTABLE_DEVICE : 0;
        return mode;
    }

    @Override
    public byte[] getSGTIN() {
        return sgtin;
    }

    public void setSGTIN(byte[] sgtin) {
        this.sgtin = sgtin;
    }

    public int getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(int manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public int getManufacturerDeviceType() {
        return manufacturerDeviceType;
    }

    public void setManufacturerDeviceType(int manufacturerDeviceType) {
        this.manufacturerDeviceType = manufacturerDeviceType;
    }

    @Override
    public int getManufacturerFirmwareVersion() {
        return manufacturerFirmwareVersion;
    }

    public void setManufacturerFirmwareVersion(int manufacturerFirmwareVersion) {
        this.manufacturerFirmwareVersion = manufacturerFirmwareVersion;
    }

    public void setTestStatusNOK(boolean testStatusNOK) {
        this.testStatusNOK = testStatusNOK;
    }

    public boolean isAcessController() {
        return acessController;
    }

    public void setAcessController(boolean acessController) {
        this.acessController = acessController;
    }

    public boolean isRouter() {
        return router;
    }

    public void setRouter(boolean router) {
        this.router = router;
    }

    public boolean isPortableDevice() {
        return portableDevice;
    }

    public void setPortableDevice(boolean portableDevice) {
        this.portableDevice = portableDevice;
    }

    public ListenerMode getListenerMode() {
        return listenerMode;
    }

    public void setListenerMode(ListenerMode listenerMode) {
        this.listenerMode = listenerMode;
    }

    public void setPairingAccepted(boolean pairingAccepted) {
        this.pairingAccepted = pairingAccepted;
    }

    public void setDefaultKeyInclusionAccepted(boolean defaultKeyInclusionAccepted) {
        this.defaultKeyInclusionAccepted = defaultKeyInclusionAccepted;
    }

    public void setDeviceLocalKeyInclusionAccepted(boolean deviceLocalKeyInclusionAccepted) {
        this.deviceLocalKeyInclusionAccepted = deviceLocalKeyInclusionAccepted;
    }

    public void setDevicaMasterKeyInclusionAccepted(boolean devicaMasterKeyInclusionAccepted) {
        this.devicaMasterKeyInclusionAccepted = devicaMasterKeyInclusionAccepted;
    }

    @Override
    public byte[] getNonce() {
        return nonce;
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    @Override
    public byte[] getJoiningDeviceOTK() {
        return joiningDeviceOTK;
    }

    public void setJoiningDeviceOTK(byte[] joiningDeviceOTK) {
        this.joiningDeviceOTK = joiningDeviceOTK;
    }
}
