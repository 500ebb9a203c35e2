package de.eq3.cbcs.server.core.otau.util;

import de.eq3.cbcs.devicemanagement.HMIPDevice;

import java.util.Comparator;

/**
 * Orders devices by their firmware update error count, fewest errors first, so that devices whose updates
 * failed before are tried last.
 */
public class HMIPDeviceByErrorComparator implements Comparator<HMIPDevice> {

  @Override
  public int compare(HMIPDevice device1, HMIPDevice device2) {
    return Integer.compare(device1.getOtauErrorCount(), device2.getOtauErrorCount());
  }
}
