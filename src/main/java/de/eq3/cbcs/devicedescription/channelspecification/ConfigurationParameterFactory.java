/*
 * Builds one shared map from ParameterMapKey to ConfigurationParameter on first request. It does
 * this by running a fixed sequence of specialised factories that each add their entries to that
 * same map. HashMap.put replaces the value for an equal key, so a factory later in the sequence
 * overrides earlier entries with the same key, and the link parameters, added last, take
 * precedence. The map is kept in a static field and handed out directly, so every caller sees the
 * same instance, including entries merged in later through addGeneratedParameters.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.BlindCalendarConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.ClimateCalendarConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.ClimateCalendarWithEndofDayTimeConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.ClimateGeneralConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.DaliConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.DimmerCalendarConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.DimmerOutputBehaviourCalendarConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.EffectConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.EffectConfigurationParameterFactoryDali;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.EffectConfigurationParameterFactoryDaliV2;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.GeneralConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.HeatingCoolingCalendarConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.LinkConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.MaintenanceConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.RouterFilterConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.RouterStaticRouteConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.ShadingCalendarConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.SwitchAstroCalendarConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.TileConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.UniversalLightCalendarConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.WindowDriveCalendarConfigurationParameterFactory;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationParameterFactory {

  /**
   * Null until the first call of getConfigurationParameterList; after that it keeps referring to
   * the same map, because nothing shown here resets it.
   */
  private static HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList;

  /**
   * Synchronized on the class, so two threads making the first call build the map only once; the
   * returned map is the live instance, not a copy.
   */
  public static synchronized HashMap<ParameterMapKey, ConfigurationParameter>
      getConfigurationParameterList() {

    // The null check makes the fill run only once; even a fill that ended early through an
    // exception is never retried, because the field is already set by then.
    if (configurationParameterList == null) {
      configurationParameterList = new HashMap<ParameterMapKey, ConfigurationParameter>();

      // A factory that throws stops the sequence at that point: the factories after it add
      // nothing, and the partly filled map is kept and returned.
      try {
        MaintenanceConfigurationParameterFactory.fillParameterList(configurationParameterList);
        GeneralConfigurationParameterFactory.fillParameterList(configurationParameterList);
        TileConfigurationParameterFactory.fillParameterList(configurationParameterList);

        ClimateGeneralConfigurationParameterFactory.fillParameterList(configurationParameterList);
        ClimateCalendarConfigurationParameterFactory.fillParameterList(configurationParameterList);
        HeatingCoolingCalendarConfigurationParameterFactory.fillParameterList(
            configurationParameterList);
        ClimateCalendarWithEndofDayTimeConfigurationParameterFactory.fillParameterList(
            configurationParameterList);
        RouterFilterConfigurationParameterFactory.fillParameterList(configurationParameterList);
        RouterStaticRouteConfigurationParameterFactory.fillParameterList(configurationParameterList);

        BlindCalendarConfigurationParameterFactory.fillParameterList(configurationParameterList);
        DimmerCalendarConfigurationParameterFactory.fillParameterList(configurationParameterList);
        SwitchAstroCalendarConfigurationParameterFactory.fillParameterList(
            configurationParameterList);
        DimmerOutputBehaviourCalendarConfigurationParameterFactory.fillParameterList(
            configurationParameterList);
        ShadingCalendarConfigurationParameterFactory.fillParameterList(configurationParameterList);
        WindowDriveCalendarConfigurationParameterFactory.fillParameterList(
            configurationParameterList);
        UniversalLightCalendarConfigurationParameterFactory.fillParameterList(
            configurationParameterList);
        // Each effect factory receives its own string as the first argument, so the three variants
        // are filled under different names.
        EffectConfigurationParameterFactory.fillParameterList("effect", configurationParameterList);
        EffectConfigurationParameterFactoryDali.fillParameterList(
            "effect_dali", configurationParameterList);
        EffectConfigurationParameterFactoryDaliV2.fillParameterList(
            "effect_dali_v2", configurationParameterList);
        DaliConfigurationParameterFactory.fillParameterList(configurationParameterList);

        TileConfigurationParameterFactory.fillParameterList(configurationParameterList);

        // LAST DEFINITIONS
        LinkConfigurationParameterFactory.fillParameterList(configurationParameterList);
      } catch (final Exception ex) {
        // keep whatever has been filled so far
      }
    }
    return configurationParameterList;
  }

  /**
   * Package-private. It forces the map to be built first, then copies every entry of the given map
   * into it, replacing existing values for equal keys; a null argument makes putAll throw
   * NullPointerException.
   */
  static void addGeneratedParameters(final Map<ParameterMapKey, ConfigurationParameter> parameter) {
    ConfigurationParameterFactory.getConfigurationParameterList().putAll(parameter);
  }
}
