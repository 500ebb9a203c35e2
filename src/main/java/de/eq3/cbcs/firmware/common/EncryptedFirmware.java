package de.eq3.cbcs.firmware.common;

import de.eq3.cbcs.firmware.common.intern.ParsingUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Base64;

/**
 * Class to store encrypted firmware data to be transferred to devices.
 */
public class EncryptedFirmware {

    /**
     * Version of the file format.
     * <br>Format version <b>1</b>: <code>{@value}</code>
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Name of the format version field in the JSON encoded firmware file.
     */
    private static final String JSON_KEY_FORMAT_VERSION = "format";

    /**
     * Name of the manufacturer code field in the JSON encoded firmware file.
     */
    private static final String JSON_KEY_MANUFACTURER_CODE = "manufacturercode";

    /**
     * Name of the allowed device type IDs field in the JSON encoded firmware
     * file.
     */
    private static final String JSON_KEY_DEVICE_TYPE_IDS = "devices";

    /**
     * Name of the major version field in the JSON encoded firmware file.
     */
    private static final String JSON_KEY_VERSION_MAJOR = "version.major";

    /**
     * Name of the minor version field in the JSON encoded firmware file.
     */
    private static final String JSON_KEY_VERSION_MINOR = "version.minor";

    /**
     * Name of the patch version field in the JSON encoded firmware file.
     */
    private static final String JSON_KEY_VERSION_PATCH = "version.patch";

    /**
     * Name of the startpage field in the JSON encoded firmware file.
     */
    private static final String JSON_KEY_START_PAGE = "startpage";

    /**
     * Name of the image size field in the JSON encoded firmware file.
     */
    private static final String JSON_KEY_IMAGE_SIZE = "size";

    /**
     * Name of the firmware MAC code field in the JSON encoded firmware file.
     */
    private static final String JSON_KEY_FIRMWARE_MAC = "mac";

    /**
     * Name of the firmware data field in the JSON encoded firmware file.
     */
    private static final String JSON_KEY_FIRMWARE = "firmware";

    /**
     * Version of the firmware file format.
     */
    private final int formatVersion;

    /**
     * THe manufacturer code of the used firmware.
     */
    private final int manufacturerCode;

    /**
     * Allowed device type IDs For the used firmware.
     */
    private final int[] deviceTypeIDs;

    /**
     * Major version of the firmware image.
     */
    private final int versionMajor;

    /**
     * Minor version of the firmware image.
     */
    private final int versionMinor;

    /**
     * Patch version of the firmware image.
     */
    private final int versionPatch;

    /**
     * Start page of the firmware image in Flash memory.
     * <p>
     * Equals to the Flash page where the first firmware page is supposed to be
     * flashed to.
     */
    private final int startPage;

    /**
     * Size of the firmware image.
     */
    private final int imageSize;

    /**
     * MAC code of the firmware data to validate it after decryption.
     */
    private final byte[] firmwareMAC;

    /**
     * Pages of encrypted firmware data.
     */
    private final FirmwarePage[] firmwarePages;

    /**
     * Constructor setting all required fields directly.
     * <p>
     *
     * @param formatVersion The version of the used firmware file format.
     * @param manufacturerCode THe manufacturer code of the used firmware.
     * @param deviceTypeIDs Allowed device type IDs For the used
     * firmware.
     * @param versionMajor The major version of the used firmware.
     * @param versionMinor The minor version of the used firmware.
     * @param versionPatch The patch version of the used firmware.
     * @param startPage The start page of the firmware image in Flash
     * memory.
     * @param imageSize The size of the firmware image.
     * @param firmwareMAC The MAC code for the former decrypted and
     * deserialized firmware data
     * @param firmwarePages The encrypted firmware pages.
     */
    public EncryptedFirmware(final int formatVersion, final int manufacturerCode,
            final int[] deviceTypeIDs, final int versionMajor,
            final int versionMinor, final int versionPatch, final int startPage,
            final int imageSize, final byte[] firmwareMAC,
            final FirmwarePage[] firmwarePages) {
        // Arrays are stored as given, without copying, so later changes by the caller show through
        // this instance.
        this.formatVersion = formatVersion;
        this.manufacturerCode = manufacturerCode;
        this.deviceTypeIDs = deviceTypeIDs;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.versionPatch = versionPatch;
        this.startPage = startPage;
        this.imageSize = imageSize;
        this.firmwareMAC = firmwareMAC;
        this.firmwarePages = firmwarePages;
    }

    /**
     * Constructor reading the data fields from a JSON object.
     * <p>
     *
     * @param serializedData {@link JsonObject} containing the data of this
     * <tt>EncryptedFirmware</tt> instance.
     * @throws InvalidParameterLengthException When parsing the data failed
     * because of incorrect data.
     */
    public EncryptedFirmware(final JsonObject serializedData) throws InvalidParameterLengthException {
        // getInteger returns null for an absent key, so unboxing throws a NullPointerException
        // rather than the declared exception.
        this.formatVersion = serializedData.getInteger(JSON_KEY_FORMAT_VERSION);

        // Read as a string because getSerializedData writes this field as a prefixed hex string.
        // Both directions must use the same textual form.
        this.manufacturerCode = ParsingUtils.getIntegerValue(serializedData.getString(JSON_KEY_MANUFACTURER_CODE));

        final JsonArray deviceTypeIDStrings = serializedData.getJsonArray(JSON_KEY_DEVICE_TYPE_IDS);
        this.deviceTypeIDs = new int[deviceTypeIDStrings.size()];
        for (int i = 0; i < this.deviceTypeIDs.length; i++) {
            // Each device type ID is a string entry, not a JSON number. An empty array yields a
            // zero-length ID array, and a null entry throws a NullPointerException.
            this.deviceTypeIDs[i] = ParsingUtils.getIntegerValue(deviceTypeIDStrings.getString(i).toString());
        }

        // Versions are plain JSON numbers, unlike the hex string fields. The dotted keys are
        // literal top-level keys, not nested paths. A missing or null entry fails on unboxing to
        // int with a NullPointerException.
        this.versionMajor = serializedData.getInteger(JSON_KEY_VERSION_MAJOR);
        this.versionMinor = serializedData.getInteger(JSON_KEY_VERSION_MINOR);
        this.versionPatch = serializedData.getInteger(JSON_KEY_VERSION_PATCH);

        this.startPage = ParsingUtils.getIntegerValue(serializedData.getString(
                JSON_KEY_START_PAGE));

        this.imageSize = ParsingUtils.getIntegerValue(serializedData.getString(
                JSON_KEY_IMAGE_SIZE));

        // The MIME decoder accepts the line breaks the MIME encoder in getSerializedData inserts
        // every 76 characters, so both sides must keep using the MIME variant for files to
        // round-trip.
        this.firmwareMAC = Base64.getMimeDecoder().decode(serializedData.getString(JSON_KEY_FIRMWARE_MAC));

        // The format version is read before the pages because each page is parsed with it, so this
        // block must stay below that assignment.
        final JsonArray pages = serializedData.getJsonArray(JSON_KEY_FIRMWARE);
        this.firmwarePages = new FirmwarePage[pages.size()];

        for (int i = 0; i < this.firmwarePages.length; i++) {
            final JsonObject serializedPage = pages.getJsonObject(i);
            // An empty firmware array yields an instance with no pages. Pages keep their order
            // from the file.
            this.firmwarePages[i] = new FirmwarePage(serializedPage, this.formatVersion);

        }
    }

    /**
     * Gets the manufacturer code of the used firmware.
     * <p>
     *
     * @return THe manufacturer code of the used firmware.
     */
    public int getManufacturerCode() {
        return this.manufacturerCode;
    }

    /**
     * Gets the allowed device type IDs For the used firmware.
     * <p>
     *
     * @return Allowed device type IDs.
     */
    public int[] getDeviceTypeIDs() {
        // Returns the internal array itself, so changes made by the caller alter this instance and
        // its serialized output.
        return this.deviceTypeIDs;
    }

    /**
     * Gets the major version of the firmware image.
     * <p>
     *
     * @return The major version of the firmware image.
     */
    public int getVersionMajor() {
        return this.versionMajor;
    }

    /**
     * Gets the minor version of the firmware image.
     * <p>
     *
     * @return The minor version of the firmware image.
     */
    public int getVersionMinor() {
        return this.versionMinor;
    }

    /**
     * Gets the patch version of the firmware image.
     * <p>
     *
     * @return The patch version of the firmware image.
     */
    public int getVersionPatch() {
        return this.versionPatch;
    }

    /**
     * Gets the start page of the firmware image in Flash memory.
     * <p>
     * Equals to the Flash page where the first firmware page is supposed to be
     * flashed to.
     *
     * @return The start page of the firmware image in Flash memory.
     */
    public int getStartPage() {
        return this.startPage;
    }

    /**
     * Gets the size of the firmware image.
     * <p>
     *
     * @return The size of the firmware image.
     */
    public int getImageSize() {
        return this.imageSize;
    }

    /**
     * Gets the MAC code of the firmware data to validate it after decryption.
     * <p>
     *
     * @return The MAC code of the firmware data.
     */
    public byte[] getFirmwareMAC() {
        // Returns the internal array itself, so changing it alters the MAC that getSerializedData
        // writes.
        return this.firmwareMAC;
    }

    /**
     * Gets the encrypted firmware pages.
     * <p>
     *
     * @return The encrypted firmware pages.
     */
    public FirmwarePage[] getFirmwarePages() {
        // Returns the internal array itself, so replacing an element changes what
        // getSerializedData writes.
        return this.firmwarePages;
    }

    /**
     * Gets the {@link JsonObject} containing the data of this
     * <tt>EncryptedFirmware</tt> instance.
     *
     * @return {@link JsonObject} containing the data of this
     * <tt>EncryptedFirmware</tt> instance.
     */
    public JsonObject getSerializedData() {
        final JsonObject serializedData = new JsonObject();
        // The instance's own format version is written, not FORMAT_VERSION, so a file read with
        // another format number is written back with that number. The pages below are serialized
        // with the same value.
        serializedData.put(JSON_KEY_FORMAT_VERSION, formatVersion);

        serializedData.put(JSON_KEY_MANUFACTURER_CODE, ParsingUtils.getHexStringWithPefix(this.manufacturerCode, 16));

        final JsonArray deviceTypeIDStrings = new JsonArray();
        for (int i = 0; i < this.deviceTypeIDs.length; i++) {
            // The second argument differs from the one used for the manufacturer code and the
            // start page. It must stay consistent with what the reading side parses back.
            deviceTypeIDStrings.add(ParsingUtils.getHexStringWithPefix(this.deviceTypeIDs[i], 32));

        }
        serializedData.put(JSON_KEY_DEVICE_TYPE_IDS, deviceTypeIDStrings);

        serializedData.put(JSON_KEY_VERSION_MAJOR, versionMajor);
        serializedData.put(JSON_KEY_VERSION_MINOR, versionMinor);
        serializedData.put(JSON_KEY_VERSION_PATCH, versionPatch);

        serializedData.put(JSON_KEY_START_PAGE, ParsingUtils.getHexStringWithPefix(startPage, 16));

        serializedData.put(JSON_KEY_IMAGE_SIZE, ParsingUtils.getHexStringWithPefix(imageSize, 32));

        serializedData.put(JSON_KEY_FIRMWARE_MAC, Base64.getMimeEncoder().
                encodeToString(this.firmwareMAC));

        final JsonArray firmwareData = new JsonArray();
        for (int i = 0; i < this.firmwarePages.length; i++) {
            // Every page is serialized with the firmware's format version, mirroring how the pages
            // are parsed in the JSON constructor.
            firmwareData.add(this.firmwarePages[i].getSerializedData(formatVersion));
        }
        serializedData.put(JSON_KEY_FIRMWARE, firmwareData);

        return serializedData;
    }

}
