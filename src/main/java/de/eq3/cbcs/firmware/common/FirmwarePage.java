package de.eq3.cbcs.firmware.common;

import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.json.JsonObject;

import java.util.Base64;

/**
 * One page of an encrypted firmware: the encrypted page data and the MAC code of the page.
 */
public class FirmwarePage {

    /**
     * Name of the page data field in the JSON encoded firmware file.
     */
    private static final String JSON_KEY_PAGE_DATA = "data";

    /**
     * Name of the page MAC code field in the JSON encoded firmware file.
     */
    private static final String JSON_KEY_PAGE_MAC = "mac";

    /**
     * The page and its MAC are sent with a two byte length.
     */
    private static final int MAX_PAGE_LENGTH = 0xFFFF;

    /**
     * Encrypted data of the page.
     */
    private final byte[] pageData;

    /**
     * MAC code of the page.
     */
    private final byte[] pageMAC;

    /**
     * Constructor reading the page from a JSON object.
     *
     * @param serializedPage {@link JsonObject} of the page
     * @param formatVersion The version of the firmware file format.
     * @throws InvalidParameterLengthException When the page data or MAC is missing or the page is too long.
     */
    public FirmwarePage(final JsonObject serializedPage, final int formatVersion) throws InvalidParameterLengthException {
        checkFormatVersion(formatVersion);
        final String data = serializedPage.getString(JSON_KEY_PAGE_DATA);
        final String mac = serializedPage.getString(JSON_KEY_PAGE_MAC);
        if (data == null || mac == null) {
            throw new InvalidParameterLengthException("firmware page needs " + JSON_KEY_PAGE_DATA + " and " + JSON_KEY_PAGE_MAC);
        }
        this.pageData = Base64.getMimeDecoder().decode(data);
        this.pageMAC = Base64.getMimeDecoder().decode(mac);
        if (this.pageData.length == 0 || this.pageMAC.length == 0
                || this.pageData.length + this.pageMAC.length > MAX_PAGE_LENGTH) {
            throw new InvalidParameterLengthException("firmware page of " + this.pageData.length + " bytes and MAC of "
                    + this.pageMAC.length + " bytes is invalid");
        }
    }

    private static void checkFormatVersion(final int formatVersion) {
        if (formatVersion != EncryptedFirmware.FORMAT_VERSION) {
            throw new IllegalArgumentException("unsupported firmware file format " + formatVersion);
        }
    }

    /**
     * @return The encrypted data of the page.
     */
    public byte[] getPageData() {
        return this.pageData;
    }

    /**
     * @return The MAC code of the page.
     */
    public byte[] getPageMAC() {
        return this.pageMAC;
    }

    /**
     * @param formatVersion The version of the firmware file format to write.
     * @return {@link JsonObject} of the page
     */
    public JsonObject getSerializedData(final int formatVersion) {
        checkFormatVersion(formatVersion);
        return new JsonObject()
                .put(JSON_KEY_PAGE_DATA, Base64.getMimeEncoder().encodeToString(this.pageData))
                .put(JSON_KEY_PAGE_MAC, Base64.getMimeEncoder().encodeToString(this.pageMAC));
    }
}
