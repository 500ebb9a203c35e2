/*
 * Jackson root of the divergent device type file. Unknown keys are ignored, and a missing
 * "divergentDeviceTypes" key leaves an empty list rather than null.
 */
package de.eq3.cbcs.server.core.otau.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The divergent device type definition file: {"divergentDeviceTypes": [ entries ]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DivergentDeviceTypeList {

  @JsonProperty
  private List<DivergentDeviceTypeEntry> divergentDeviceTypes = new ArrayList<>();

  public List<DivergentDeviceTypeEntry> getDivergentDeviceTypes() {
    return divergentDeviceTypes;
  }
}
