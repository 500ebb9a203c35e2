/*
 * Holds the description of one channel of a group type: its channel type, its configuration and
 * state descriptions, its index within the group, and a set of value aggregations keyed by
 * parameter name. The first four values are fixed at construction. Aggregations are added later
 * and looked up by parameter name, and the dispatcher uses the descriptions to convert MASTER and
 * VALUES parameters.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.ccu.groupdevice.hmip.service.internal.aggregation.IValueAggregation;

import java.util.HashMap;
import java.util.Map;

public class HmIPGroupChannelDescription
{
  private final ChannelType channelType;
  private final ConfigurationDescription configurationDescription;
  private final StateDescription stateDescription;
  private final int index;
  /**
   * Keyed by each aggregation's own parameter name, so at most one aggregation exists per
   * parameter.
   */
  private final Map<String, IValueAggregation> stateAggregations;

  public HmIPGroupChannelDescription(ChannelType channelType, ConfigurationDescription configurationDescription, StateDescription stateDescription, int index)
  {
    this.channelType = channelType;
    this.configurationDescription = configurationDescription;
    this.stateDescription = stateDescription;
    this.index = index;
    this.stateAggregations = new HashMap<String, IValueAggregation>();
  }

  public ChannelType getChannelType()
  {
    return this.channelType;
  }
  
  public ConfigurationDescription getConfigurationDescription()
  {
    return this.configurationDescription;
  }

  public StateDescription getStateDescription()
  {
    return this.stateDescription;
  }

  /**
   * Gets the index of the channel in the group type.
   */
  public int getIndex()
  {
    return this.index;
  }

  /**
   * Returns null when no aggregation was added for this parameter name.
   */
  public IValueAggregation getAggregation(String parameterName)
  {
    return this.stateAggregations.get(parameterName);
  }

  public void addAggregation(IValueAggregation aggregation)
  {
    // A second aggregation with the same parameter name replaces the first one without any
    // warning.
    this.stateAggregations.put(aggregation.getParameterName(), aggregation);
  }
}
