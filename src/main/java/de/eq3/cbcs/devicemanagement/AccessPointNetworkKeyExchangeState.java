/*
 * Exchange state kept twice per HMIPAccessPoint; both start at BACKUP_NEEDED.
 */
package de.eq3.cbcs.devicemanagement;

public enum AccessPointNetworkKeyExchangeState {
  BACKUP_NEEDED,
  BACKUP_DONE,
  RESTORE_NEEDED,;

}
