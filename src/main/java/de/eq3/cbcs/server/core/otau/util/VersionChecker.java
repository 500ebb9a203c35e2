package de.eq3.cbcs.server.core.otau.util;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;

/**
 * Decides the live update states of a device from its firmware version and the version available to it.
 * Versions are ints as major << 16 | minor << 8 | patch.
 */
public class VersionChecker {

  private VersionChecker() {
  }

  /**
   * Live update (firmware sent by this server): a new firmware is available if an image is uploaded and
   * its version differs from the device's. A running delivery is kept as long as the version still differs.
   *
   * @return true if the device's live update state changed
   */
  public static boolean checkAndUpdateLiveUpdateState(HMIPDevice device, int availableVersion, boolean firmwareUploaded) {
    HMIPDeviceFirmwareLiveUpdateState newState;
    if (!device.getDeviceType().isLiveUpdateable()) {
      newState = HMIPDeviceFirmwareLiveUpdateState.LIVE_UPDATE_NOT_SUPPORTED;
    } else if (!firmwareUploaded || device.getFirmwareVersion() == availableVersion) {
      newState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;
    } else if (device.getLiveUpdateState() == HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE) {
      newState = HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE;
    } else {
      newState = HMIPDeviceFirmwareLiveUpdateState.NEW_FIRMWARE_AVAILABLE;
    }
    return setLiveUpdateState(device, newState);
  }

  /**
   * Live server update (firmware the access point gets from its update server): a new firmware is
   * available if the available version is newer than the device's. An available version of 0 means
   * none is known and leaves the state as it is.
   *
   * @return true if the device's live server update state or available version changed
   */
  public static boolean checkAndUpdateLiveServerUpdateState(HMIPDevice device, int availableVersion) {
    if (!device.getDeviceType().isLiveServerUpdateable()) {
      return setLiveServerUpdateState(device, HMIPDeviceFirmwareLiveUpdateState.LIVE_UPDATE_NOT_SUPPORTED);
    }
    if (availableVersion == 0) {
      if (device.getLiveServerUpdateState() == HMIPDeviceFirmwareLiveUpdateState.LIVE_UPDATE_NOT_SUPPORTED) {
        return setLiveServerUpdateState(device, HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE);
      }
      return false;
    }
    boolean changed = false;
    if (device.getAvailableFirmwareVersion() != availableVersion) {
      device.setAvailableFirmwareVersion(availableVersion);
      changed = true;
    }
    HMIPDeviceFirmwareLiveUpdateState newState;
    if (availableVersion <= device.getFirmwareVersion()) {
      newState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;
    } else if (device.getLiveServerUpdateState() == HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE && !changed) {
      newState = HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE;
    } else {
      newState = HMIPDeviceFirmwareLiveUpdateState.NEW_FIRMWARE_AVAILABLE;
    }
    return setLiveServerUpdateState(device, newState) || changed;
  }

  private static boolean setLiveUpdateState(HMIPDevice device, HMIPDeviceFirmwareLiveUpdateState state) {
    if (device.getLiveUpdateState() == state) {
      return false;
    }
    device.setLiveUpdateState(state);
    return true;
  }

  private static boolean setLiveServerUpdateState(HMIPDevice device, HMIPDeviceFirmwareLiveUpdateState state) {
    if (device.getLiveServerUpdateState() == state) {
      return false;
    }
    device.setLiveServerUpdateState(state);
    return true;
  }
}
