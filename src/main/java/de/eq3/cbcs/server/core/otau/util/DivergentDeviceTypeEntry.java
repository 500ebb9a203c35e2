package de.eq3.cbcs.server.core.otau.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.vertx.core.shareddata.Shareable;

/**
 * A device type that is updated under a virtual manufacturer code when the device's SGTIN has the given
 * company prefix or OEM prefix (one entry of the divergent device type definition file).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DivergentDeviceTypeEntry implements Shareable {

  @JsonProperty
  private int manufacturerCode;
  @JsonProperty
  private int deviceTypeId;
  @JsonProperty
  private long companyPrefix;
  @JsonProperty
  private String oemPrefix;
  @JsonProperty
  private int virtualManufacturerCode;

  public int getManufacturerCode() {
    return manufacturerCode;
  }

  public int getDeviceTypeId() {
    return deviceTypeId;
  }

  public long getCompanyPrefix() {
    return companyPrefix;
  }

  public String getOemPrefix() {
    return oemPrefix;
  }

  public int getVirtualManufacturerCode() {
    return virtualManufacturerCode;
  }
}
