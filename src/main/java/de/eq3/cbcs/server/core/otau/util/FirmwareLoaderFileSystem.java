/*
 * Keeps a shared Vert.x local map from device type to staged firmware images, filled from
 * encrypted firmware files under a configured directory. start reads the directory from the
 * verticle config, binds the map and subscribes to the loader command address. handle then either
 * rebuilds the whole map or merges one device type, and afterwards asks the update subsystem to
 * check devices against the images. Files are found by a recursive directory walk and each is
 * turned into a FirmwareImage. Per device type and stage, a newly read image is stored unless the
 * image already held has a higher version.
 */
package de.eq3.cbcs.server.core.otau.util;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUDeviceTypeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

@WaitForCondition("persistent.data.loaded")
public class FirmwareLoaderFileSystem extends AbstractVerticle implements Handler<Message<JsonObject>> {
  private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareLoaderFileSystem.class);

  private LocalMap<DeviceTypeMapKey, StagedFirmware> firmwareMap;
  private String firmwareDirectory;

  @Override
  public void start() throws Exception {
    super.start();
    vertx.eventBus().consumer("firmware.update.loader.command", this);
    // A missing or empty directory is only logged here; buildFirmwareMap later skips loading
    // without a message in that case.
    firmwareDirectory = vertx.getOrCreateContext().config().getString("directory");
    if (firmwareDirectory != null && firmwareDirectory.length() >= 1) {
      logger.info("SYSTEM: Firmware update directory is set to {}", firmwareDirectory);
    } else {
      logger.warn("SYSTEM: Firmware update directory missing in config file");
    }

    firmwareMap = vertx.sharedData().getLocalMap("server.core.vertx.firmwareimages");

    logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
  }

  /**
   * Depth-first walk that appends matching files to firmwareFiles; a directory for which listFiles
   * returns null is skipped. The suffix test has no dot, so both a.efw and notefw match.
   */
  private void listFirmwareFiles(File directory, List<File> firmwareFiles) {
    File[] files = directory.listFiles();
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      if (files[i].isFile() && files[i].getName().endsWith("efw")) {
        firmwareFiles.add(files[i]);
      } else if (files[i].isDirectory()) {
        listFirmwareFiles(files[i], firmwareFiles);
      }
    }
  }

  /**
   * A null updateDeviceType loads keys for all device types; otherwise only keys equal to it are
   * touched. A file that fails to load is logged and the scan moves on to the next file.
   */
  private void buildFirmwareMap(DeviceTypeMapKey updateDeviceType) {
    if (firmwareDirectory != null && !firmwareDirectory.isEmpty()) {
      File firmwareDir = new File(firmwareDirectory);
      if (firmwareDir.exists()) {
        List<File> files = new LinkedList<>();
        listFirmwareFiles(firmwareDir, files);
        for (File file : files) {
          try {
            logger.debug("SYSTEM: loading firmware image from file: {}", file.getName());
            FirmwareImage image = new FirmwareImage(file.getPath());
            for (DeviceTypeMapKey deviceType : image.getDeviceTypes()) {
              if (updateDeviceType == null || updateDeviceType.equals(deviceType)) {
                // if multiple images exist for the same device type we will choose the one with the highest version
                boolean addImage = true;
                StagedFirmware stagedFirmware = firmwareMap.get(deviceType);
                if (stagedFirmware != null) {
                  FirmwareImage tempImage = stagedFirmware.getImageForStage(image.getStage());
                  // A new image is dropped only when the image already held for its stage has a
                  // strictly higher version; for example, with 1.2.0 stored, 1.1.5 is dropped
                  // while 1.2.0 or 1.3.0 is passed to addImageToStage.
                  if (tempImage != null && tempImage.getVersion().compareTo(image.getVersion()) > 0) {
                    addImage = false;
                  }
                }
                if (addImage) {
                  if (stagedFirmware == null) {
                    stagedFirmware = new StagedFirmware();
                    firmwareMap.put(deviceType, stagedFirmware);
                  }
                  stagedFirmware.addImageToStage(image.getStage(), image);
                }
              }
            }
          } catch (Exception e) {
            logger.error("SYSTEM: loading of firmware image {} failed ({})", file.getPath(), e.getMessage());
          }
        }
      } else {
        logger.warn("SYSTEM: Firmware update directory in config file is no valid directory: {}", firmwareDirectory);
      }
    }
  }

  @Override
  public void handle(Message<JsonObject> message) {
    FirmwareLoaderBaseCommandDTO commandDTO = new FirmwareLoaderBaseCommandDTO();
    commandDTO.init(message.body());
    OTAUBaseCommandDTO otauCommand;
    switch (commandDTO.getCommandType()) {
      case FIRMWARE_UPDATE_COMMAND_LOAD_ALL:
        // Clearing first means device types whose files are gone have no entry after the reload.
        firmwareMap.clear();
        buildFirmwareMap(null);
        otauCommand = new OTAUBaseCommandDTO("Firmware.loader.file", -1, OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES);
        // The check request is sent with a -1 id and no reply handler, so any reply or failure is
        // not acted on.
        vertx.eventBus().request("firmware.update.subsystem.command", otauCommand.toJson());

        break;
      case FIRMWARE_UPDATE_COMMAND_LOAD_TYPE:
        FirmwareLoaderDeviceTypeCommandDTO devicetypeCommandDTO = new FirmwareLoaderDeviceTypeCommandDTO();
        devicetypeCommandDTO.init(message.body());
        // This path does not clear the map, so images for the type are merged with those already
        // held.
        buildFirmwareMap(devicetypeCommandDTO.getDeviceType());
        OTAUDeviceTypeCommandDTO otauDevicetypeCommandDTO = new OTAUDeviceTypeCommandDTO("Firmware.loader.file", -1, OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE, devicetypeCommandDTO.getDeviceType());
        vertx.eventBus().request("firmware.update.subsystem.command", otauDevicetypeCommandDTO.toJson());

        break;
      default:
        // do nothing
    }
  }
}
