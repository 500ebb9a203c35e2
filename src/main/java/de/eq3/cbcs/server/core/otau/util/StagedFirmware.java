package de.eq3.cbcs.server.core.otau.util;

import de.eq3.cbcs.devicemanagement.FirmwareStage;

import io.vertx.core.shareddata.Shareable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The firmware images of one device type, one per firmware stage, as the loader keeps them in the shared
 * firmware image map.
 */
public class StagedFirmware implements Shareable {

  private final Map<FirmwareStage, FirmwareImage> imagesByStage = new ConcurrentHashMap<>();

  public void addImageToStage(FirmwareStage stage, FirmwareImage image) {
    imagesByStage.put(stage, image);
  }

  /**
   * @return the image of the stage, the production image if the stage has none, or null
   */
  public FirmwareImage getImageForStage(FirmwareStage stage) {
    FirmwareImage image = (stage == null) ? null : imagesByStage.get(stage);
    if (image == null) {
      image = imagesByStage.get(FirmwareStage.PRODUCTION);
    }
    return image;
  }
}
