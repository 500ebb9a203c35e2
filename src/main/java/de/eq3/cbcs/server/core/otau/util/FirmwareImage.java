/*
 * Turns an encrypted firmware JSON document, read from a file or from a stored record, into one
 * flat byte buffer that over-the-air updates read in chunks. Each constructor parses the JSON into
 * an EncryptedFirmware, derives the device-type keys and version from it, and then lays out its
 * pages in the buffer. Callers then ask getImageChunk for bytes at an offset. Every such call
 * moves the buffer's shared position. Implementing Shareable lets instances be held in Vert.x
 * shared local data.
 */
package de.eq3.cbcs.server.core.otau.util;

import de.eq3.cbcs.devicemanagement.FirmwareStage;
import de.eq3.cbcs.firmware.common.EncryptedFirmware;
import de.eq3.cbcs.firmware.common.FirmwarePage;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is an helper for easier handling of the firmware image data
 *
 */
public class FirmwareImage implements Shareable {
  private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareImage.class);

  private static final int CHUNK_SIZE = 30;
  private static final int HAP_TYPE_ID = 0x010e;
  private final FirmwareVersion version;
  private final ArrayList<DeviceTypeMapKey> deviceTypes = new ArrayList<>();
  private String imagePath;
  private final EncryptedFirmware encryptedImage;
  private FirmwareStage stage = FirmwareStage.PRODUCTION;
  private boolean locked = false;

  /**
   * Holds each page's data followed directly by that page's MAC, in page order; for example, two
   * pages of 256 data bytes and 16 MAC bytes give a 544-byte buffer with the first MAC at offsets
   * 256 to 271.
   */
  ByteBuffer image;
  byte[] firmwareMac;

  public FirmwareImage(String imagePath) throws Exception {

    this.imagePath = imagePath;
    encryptedImage = loadJsonfile();
    firmwareMac = encryptedImage.getFirmwareMAC();
    fillDeviceTypeMap();
    version = new FirmwareVersion(encryptedImage.getVersionMajor(), encryptedImage.getVersionMinor(), encryptedImage.getVersionPatch());
    load(encryptedImage);
  }

  /**
   * Builds from a record whose image field holds the firmware JSON as a string; the optional
   * locked and stage fields override the defaults of false and PRODUCTION.
   */
  public FirmwareImage(JsonObject firmwareImageRecord) throws Exception {
    encryptedImage = load(firmwareImageRecord.getString("image"));
    firmwareMac = encryptedImage.getFirmwareMAC();
    fillDeviceTypeMap();
    version = new FirmwareVersion(encryptedImage.getVersionMajor(), encryptedImage.getVersionMinor(), encryptedImage.getVersionPatch());
    if (firmwareImageRecord.containsKey("locked")) {
      locked = firmwareImageRecord.getBoolean("locked");
    }
    if (firmwareImageRecord.containsKey("stage")) {
      try {
        stage = FirmwareStage.valueOf(firmwareImageRecord.getString("stage"));
      } catch (IllegalArgumentException iae) {
        logger.warn("Could not parse firmware stage of image for device {}, will use default value of {}", deviceTypes.get(0), stage);
      }
    }
    load(encryptedImage);
  }

  /**
   * Holds only a version and one device type, with no encrypted image; no byte buffer is built,
   * and firmwareMac is a new four-byte array.
   */
  public FirmwareImage(FirmwareVersion firmwareVersion, DeviceTypeMapKey deviceType) {
    version = firmwareVersion;
    deviceTypes.add(deviceType);
    encryptedImage = null;
    firmwareMac = new byte[4];
  }

  private void fillDeviceTypeMap() {
    // HAP devices are additionally registered under manufacturer code 6
    for (int deviceTypeId : encryptedImage.getDeviceTypeIDs()) {
      deviceTypes.add(new DeviceTypeMapKey(encryptedImage.getManufacturerCode(), deviceTypeId));
      if (deviceTypeId == HAP_TYPE_ID) {
        deviceTypes.add(new DeviceTypeMapKey(6, deviceTypeId));
      }
    }
  }

  private void load(EncryptedFirmware encryptedImage) {
    // The first pass sums data and MAC lengths so the buffer is allocated at exactly that size;
    // the second pass fills it and leaves its position at the end.
    int bufferSize = 0;
    for (int i = 0; i < encryptedImage.getFirmwarePages().length; i++) {
      FirmwarePage page = encryptedImage.getFirmwarePages()[i];
      bufferSize += page.getPageData().length;
      bufferSize += page.getPageMAC().length;
    }

    image = ByteBuffer.allocate(bufferSize);
    for (int i = 0; i < encryptedImage.getFirmwarePages().length; i++) {
      FirmwarePage page = encryptedImage.getFirmwarePages()[i];
      image.put(page.getPageData());
      image.put(page.getPageMAC());
    }
  }

  private EncryptedFirmware load(String firmwareImage) throws IOException, InvalidParameterLengthException {
    Reader reader = new StringReader(firmwareImage);
    return performRead(reader);
  }

  private EncryptedFirmware loadJsonfile() throws IOException, InvalidParameterLengthException {
    File firmwareFile = new File(imagePath);
    FileReader reader = new FileReader(firmwareFile);
    return performRead(reader);
  }

  private EncryptedFirmware performRead(Reader reader) throws IOException, InvalidParameterLengthException {
    BufferedReader br = new BufferedReader(reader);
    // Lines are joined without their line breaks, which JSON parsing does not need.
    String jsonString = "";
    String temp;
    do {
      temp = br.readLine();
      if (temp != null) {
        jsonString += temp;
      }
    } while (temp != null);

    JsonObject jsonFirmware = new JsonObject(jsonString);
    EncryptedFirmware encryptedImage = new EncryptedFirmware(jsonFirmware);
    br.close();
    return encryptedImage;
  }

  /**
   * Rereads the file at imagePath and rebuilds only the byte buffer; encryptedImage, firmwareMac,
   * version and device types keep their values from construction. Returns false when one of the
   * two caught exceptions is thrown.
   */
  public boolean loadImage() {
    boolean retVal = false;
    try {
      EncryptedFirmware encryptedImage = loadJsonfile();
      load(encryptedImage);
      retVal = true;
    } catch (InvalidParameterLengthException e) {
      logger.warn("unable to load firmware update file: " + imagePath, e);
    } catch (IOException e) {
      logger.warn("IOException while closing firmware update file: " + imagePath, e);
    }

    return retVal;
  }

  public byte[] getImageChunk(int imageAddress) {
    return getImageChunk(imageAddress, CHUNK_SIZE);
  }

  /**
   * Positions the buffer at imageAddress and copies up to chunkSize bytes, returning a shorter
   * array near the end; with a 544-byte buffer, address 530 and size 30 it returns 14 bytes, and
   * at address 544 an empty array.
   */
  public byte[] getImageChunk(int imageAddress, int chunkSize) {
    byte[] imageChunk = new byte[chunkSize];
    image.position(imageAddress);
    if (image.capacity() - image.position() >= chunkSize) {
      image.get(imageChunk, 0, chunkSize);
    } else {
      imageChunk = new byte[image.capacity() - image.position()];
      image.get(imageChunk, 0, image.capacity() - image.position());
    }
    return imageChunk;
  }

  public List<DeviceTypeMapKey> getDeviceTypes() {
    return deviceTypes;
  }

  public FirmwareVersion getVersion() {
    return version;
  }

  /**
   * Returns the same value as getFirmwareSize: the total bytes of all page data plus page MACs.
   */
  public int getImageDataSize() {
    return image.capacity();
  }

  public int getFirmwareSize() {
    return image.capacity();
  }

  public int getChunkSize() {
    return CHUNK_SIZE;
  }

  public byte[] getFirmwareMac() {
    return firmwareMac;
  }

  public EncryptedFirmware getEncryptedImage() {
    return encryptedImage;
  }

  public FirmwareStage getStage() {
    return stage;
  }

  public boolean isLocked() {
    return locked;
  }
}
