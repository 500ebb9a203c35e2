/*
 * Collects the constants that device-description subclasses share: parameter subtype keys,
 * parameter value names, week-program and effect parameter names, weekday bit flags, and numeric
 * ranges and markers for hue and colour temperature. Subclasses reach these through inheritance.
 * They take the name arrays built once during class initialisation, get fresh IOOperations objects
 * for read-only or read-write access, and build numbered parameter names with the two formatting
 * helpers. All members are static, so no instance state exists.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.LinkTimeBase;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.WeekProgramAstroType;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.WeekProgramCondition;

/**
 * Declared abstract though it has no abstract methods, so it is never instantiated itself;
 * subclasses gain the protected constants and helpers by extending it.
 */
public abstract class AbstractParameterFactory {

  /**
   * Subtype keys are distinct literals whose spelling, case and separators vary between entries
   * (for example "dimmerDown", "blind_rampoff", "stho-h"), so a comparison with String.equals
   * matches only the exact constant.
   */
  protected static final String PARAMETER_SUBTYPE_0K1 = "0k1";
  protected static final String PARAMETER_SUBTYPE_ASIR = "asir";
  protected static final String PARAMETER_SUBTYPE_BIT0 = "bit0";
  protected static final String PARAMETER_SUBTYPE_BIT1 = "bit1";
  protected static final String PARAMETER_SUBTYPE_BIT2 = "bit2";

  protected static final String PARAMETER_SUBTYPE_BLIND = "blind";
  protected static final String PARAMETER_SUBTYPE_BLIND_OFF_DELAY = "blind_offDelay";
  protected static final String PARAMETER_SUBTYPE_BLIND_ON_DELAY = "blind_onDelay";
  protected static final String PARAMETER_SUBTYPE_BLIND_RAMPOFF = "blind_rampoff";
  protected static final String PARAMETER_SUBTYPE_BLIND_RAMPON = "blind_rampon";
  protected static final String PARAMETER_SUBTYPE_BLIND_1_10 = "blind_1_10";
  protected static final String PARAMETER_SUBTYPE_BWTH = "bwth";
  protected static final String PARAMETER_SUBTYPE_CLIMATE = "climate";
  protected static final String PARAMETER_SUBTYPE_DALI = "dali";
  protected static final String PARAMETER_SUBTYPE_DEFAULT_8 = "default-8";
  protected static final String PARAMETER_SUBTYPE_DIMMER = "dimmer";
  protected static final String PARAMETER_SUBTYPE_DIMMER_DOWN = "dimmerDown";
  protected static final String PARAMETER_SUBTYPE_DIMMER_UP = "dimmerUp";
  protected static final String PARAMETER_SUBTYPE_DISABLED = "disabled";
  protected static final String PARAMETER_SUBTYPE_DLS = "dls";

  protected static final String PARAMETER_SUBTYPE_DONT_CARE = "dont_care";
  protected static final String PARAMETER_SUBTYPE_DOOR = "door";
  protected static final String PARAMETER_SUBTYPE_DOOR_LIGHT_OFF = "door_light_off";
  protected static final String PARAMETER_SUBTYPE_DOOR_LIGHT_ON = "door_light_on";
  protected static final String PARAMETER_SUBTYPE_DOOR_LOCK = "door_lock";
  protected static final String PARAMETER_SUBTYPE_DOOR_ON = "door_on";
  protected static final String PARAMETER_SUBTYPE_DOOR_RAMP_OFF = "door_rampOff";
  protected static final String PARAMETER_SUBTYPE_DOOR_RAMP_ON = "door_rampOn";
  protected static final String PARAMETER_SUBTYPE_DRD = "drd";
  protected static final String PARAMETER_SUBTYPE_ENUM_LOGIC_OR = "enum_logic_or";
  protected static final String PARAMETER_SUBTYPE_ENUM_LOGIC_OR_BSL = "enum_logic_or_bsl";
  protected static final String PARAMETER_SUBTYPE_EPAPER = "epaper";
  protected static final String PARAMETER_SUBTYPE_EPAPER_DUOCOLOR = "epaper_duocolor";

  protected static final String PARAMETER_SUBTYPE_EXTENDED = "extended";
  protected static final String PARAMETER_SUBTYPE_FAL = "fal";
  protected static final String PARAMETER_SUBTYPE_FALMOT = "falmot";
  protected static final String PARAMETER_SUBTYPE_FAL_BOILER = "fal_boiler";
  protected static final String PARAMETER_SUBTYPE_FAL_PUMP = "fal_pump";

  protected static final String PARAMETER_SUBTYPE_HEATING = "heating";
  protected static final String PARAMETER_SUBTYPE_HIGH_RES = "highRes";
  protected static final String PARAMETER_SUBTYPE_INFINITY = "infinity";
  protected static final String PARAMETER_SUBTYPE_MAINTENANCE = "maintenance";
  protected static final String PARAMETER_SUBTYPE_MAX6S = "max6s";
  protected static final String PARAMETER_SUBTYPE_MIO16 = "mio16";
  protected static final String PARAMETER_SUBTYPE_MIOB = "miob";
  protected static final String PARAMETER_SUBTYPE_MP3P = "mp3p";

  protected static final String PARAMETER_SUBTYPE_NOX = "nox";
  protected static final String PARAMETER_SUBTYPE_OFF = "off";
  protected static final String PARAMETER_SUBTYPE_OFF_DELAY = "offDelay";
  protected static final String PARAMETER_SUBTYPE_ON = "on";
  protected static final String PARAMETER_SUBTYPE_ON_DELAY = "onDelay";
  protected static final String PARAMETER_SUBTYPE_RAMP_OFF = "rampOff";
  protected static final String PARAMETER_SUBTYPE_RAMP_ON = "rampOn";
  protected static final String PARAMETER_SUBTYPE_RBGA = "rbga";

  protected static final String PARAMETER_SUBTYPE_RC = "rc";
  protected static final String PARAMETER_SUBTYPE_READ_ONLY = "readOnly";
  /**
   * Differs from PARAMETER_SUBTYPE_READ_ONLY in case and separator, so the two are separate keys
   * under String.equals.
   */
  protected static final String PARAMETER_SUBTYPE_READ_ONLY_CAPITAL = "READ_ONLY";

  protected static final String PARAMETER_SUBTYPE_RGBW = "rgbw";
  protected static final String PARAMETER_SUBTYPE_LSS = "lss";
  protected static final String PARAMETER_SUBTYPE_RHS = "rhs";
  protected static final String PARAMETER_SUBTYPE_SCI = "sci";
  protected static final String PARAMETER_SUBTYPE_SCTH230 = "scth230";
  protected static final String PARAMETER_SUBTYPE_SCTHD = "scthd";
  protected static final String PARAMETER_SUBTYPE_SD = "sd";
  protected static final String PARAMETER_SUBTYPE_SFD_1 = "sfd_1";
  protected static final String PARAMETER_SUBTYPE_SFD_2 = "sfd_2";
  protected static final String PARAMETER_SUBTYPE_SHADE = "shade";
  /**
   * Written as its own literal rather than built from the shade and upper-case read-only
   * constants; changing one of those does not change this key.
   */
  protected static final String PARAMETER_SUBTYPE_SHADE_READ_ONLY = "shade_READ_ONLY";
  protected static final String PARAMETER_SUBTYPE_SHUTTER = "shutter";
  protected static final String PARAMETER_SUBTYPE_SIREN = "siren";
  protected static final String PARAMETER_SUBTYPE_SLO = "slo";
  protected static final String PARAMETER_SUBTYPE_SLO2 = "slo2";
  protected static final String PARAMETER_SUBTYPE_SLO3 = "slo3";
  protected static final String PARAMETER_SUBTYPE_SM = "sm";
  protected static final String PARAMETER_SUBTYPE_SMI55_2 = "smi55-2";
  protected static final String PARAMETER_SUBTYPE_SMO230 = "smo230";
  protected static final String PARAMETER_SUBTYPE_SPDR = "spdr";
  protected static final String PARAMETER_SUBTYPE_SPI = "spi";
  protected static final String PARAMETER_SUBTYPE_STE = "ste";

  protected static final String PARAMETER_SUBTYPE_STE_CHANNEL_1 = "ste_channel_1";
  protected static final String PARAMETER_SUBTYPE_STE_CHANNEL_2 = "ste_channel_2";
  protected static final String PARAMETER_SUBTYPE_STE_CHANNEL_3 = "ste_channel_3";
  protected static final String PARAMETER_SUBTYPE_STHO_H = "stho-h";
  protected static final String PARAMETER_SUBTYPE_STHO_T = "stho-t";
  protected static final String PARAMETER_SUBTYPE_STV = "stv";
  protected static final String PARAMETER_SUBTYPE_SWD = "swd";
  protected static final String PARAMETER_SUBTYPE_SWITCH = "switch";
  protected static final String PARAMETER_SUBTYPE_SWO_BRIGHTNESS = "swo_brightness";
  protected static final String PARAMETER_SUBTYPE_SWO_BRIGHTNESS_HUNDREDTHS =
      "swo_brightness_hundredths";
  protected static final String PARAMETER_SUBTYPE_SWO_HUM = "swo_hum";

  protected static final String PARAMETER_SUBTYPE_SWO_TEMP = "swo_temp";
  protected static final String PARAMETER_SUBTYPE_SWO_WIND_DIR = "swo_wind_dir";
  protected static final String PARAMETER_SUBTYPE_SWO_WIND_SPEED = "swo_wind_speed";
  protected static final String PARAMETER_SUBTYPE_TRV = "trv";
  protected static final String PARAMETER_SUBTYPE_UNI_LIGHT = "uniLight";
  protected static final String PARAMETER_SUBTYPE_USBSM = "usbsm";
  protected static final String PARAMETER_SUBTYPE_VENTILATION = "ventilation";
  protected static final String PARAMETER_SUBTYPE_VOC = "voc";
  protected static final String PARAMETER_SUBTYPE_VIRTUAL = "virtual";
  protected static final String PARAMETER_SUBTYPE_WGC = "wgc";

  protected static final String PARAMETER_SUBTYPE_WITH_COLOR = "withColor";
  protected static final String PARAMETER_SUBTYPE_WITH_COLOR_EXTENDED = "withColorExtended";
  protected static final String PARAMETER_SUBTYPE_WITH_SOUND = "withSound";
  protected static final String PARAMETER_SUBTYPE_WITH_SPEED = "withSpeed";
  protected static final String PARAMETER_SUBTYPE_WTH2 = "wth2";

  // parameter values:
  public static final String PARAMETER_VALUE_100MS = "100MS";
  /**
   * The bare unit letters ("S", "M", "H", "D") and the counted forms ("1S", "5S", "10M", "7D" and
   * so on) are separate literals; "S" never equals "1S".
   */
  public static final String PARAMETER_VALUE_S = "S";
  public static final String PARAMETER_VALUE_1S = "1S";
  public static final String PARAMETER_VALUE_5S = "5S";
  public static final String PARAMETER_VALUE_10S = "10S";
  public static final String PARAMETER_VALUE_M = "M";
  public static final String PARAMETER_VALUE_1M = "1M";
  public static final String PARAMETER_VALUE_5M = "5M";
  public static final String PARAMETER_VALUE_10M = "10M";
  public static final String PARAMETER_VALUE_H = "H";
  /**
   * Several values from here on are protected, visible only within this package and to subclasses,
   * while the others are public.
   */
  protected static final String PARAMETER_VALUE_D = "D";
  protected static final String PARAMETER_VALUE_7D = "7D";
  protected static final String PARAMETER_VALUE_28D = "28D";
  public static final String PARAMETER_VALUE_LOCK = "LOCK";
  public static final String PARAMETER_VALUE_OPEN = "OPEN";
  public static final String PARAMETER_VALUE_UNLOCK = "UNLOCK";
  public static final String PARAMETER_VALUE_PARTIAL_OPEN = "PARTIAL_OPEN";
  public static final String PARAMETER_VALUE_COOLING = "COOLING";
  public static final String PARAMETER_VALUE_HEATING = "HEATING";
  protected static final String PARAMETER_VALUE_HEATING_COOLING = "HEATING_COOLING";
  protected static final String PARAMETER_VALUE_CLOSE = "CLOSE";
  public static final String PARAMETER_VALUE_CLOSED = "CLOSED";
  public static final String PARAMETER_VALUE_TILTED = "TILTED";
  protected static final String PARAMETER_VALUE_POSITION_UNKNOWN = "POSITION_UNKNOWN";
  protected static final String PARAMETER_VALUE_VENTILATION_POSITION = "VENTILATION_POSITION";
  protected static final String PARAMETER_VALUE_STOP = "STOP";
  public static final String PARAMETER_VALUE_OFF = "OFF";
  public static final String PARAMETER_VALUE_ON = "ON";
  public static final String PARAMETER_VALUE_ON_LED = "ON_LED";
  /**
   * Valid hue runs from 0 to 359 inclusive; the marker values below are derived from the maximum
   * so they lie outside that range.
   */
  protected static final int PARAMETER_VALUE_HUE_MIN = 0;
  protected static final int PARAMETER_VALUE_HUE_MAX = 359;
  /**
   * Evaluates to 360 (359 + 1), the first value past the hue range.
   */
  public static final int PARAMETER_VALUE_HUE_NO_MIN_MAX = PARAMETER_VALUE_HUE_MAX + 1;
  protected static final int PARAMETER_VALUE_HUE_OLD_VALUE = PARAMETER_VALUE_HUE_MAX + 1;
  /**
   * Evaluates to 361 (359 + 2).
   */
  protected static final int PARAMETER_VALUE_HUE_DON_T_CARE = PARAMETER_VALUE_HUE_MAX + 2;
  /**
   * Valid colour temperature runs from 1000 to 10000; the four markers after it add 50, 100, 150
   * and 200 to the maximum, giving 10050, 10100, 10150 and 10200, all above the valid range.
   */
  protected static final int PARAMETER_VALUE_COLOR_TEMPERATURE_MIN = 1000;
  protected static final int PARAMETER_VALUE_COLOR_TEMPERATURE_MAX = 10000;
  protected static final int PARAMETER_VALUE_COLOR_TEMPERATURE_OLD_VALUE =
      PARAMETER_VALUE_COLOR_TEMPERATURE_MAX + 50;
  protected static final int PARAMETER_VALUE_COLOR_TEMPERATURE_DON_T_CARE =
      PARAMETER_VALUE_COLOR_TEMPERATURE_MAX + 100;
  protected static final int PARAMETER_VALUE_COLOR_TEMPERATURE_DIM_2_WARM =
      PARAMETER_VALUE_COLOR_TEMPERATURE_MAX + 150;
  protected static final int PARAMETER_VALUE_COLOR_TEMPERATURE_DYNAMIC_DAYLIGHT =
      PARAMETER_VALUE_COLOR_TEMPERATURE_MAX + 200;
  public static final String PARAMETER_VALUE_4_PWM = "4_PWM";
  public static final String PARAMETER_VALUE_2_TUNABLE_WHITE = "2_TUNABLE_WHITE";

  public static final String PARAMETER_VALUE_RGB = "RGB";
  public static final String PARAMETER_VALUE_RGBW = "RGBW";

  public static final String PARAMETER_VALUE_DEFAULT = "DEFAULT";
  public static final String PARAMETER_VALUE_IMPROVED_VALVE_CONTROL = "IMPROVED_VALVE_CONTROL";

  public static final String PARAMETER_VALUE_0_DEGREE_CW = "0_DEGREE_CW";
  public static final String PARAMETER_VALUE_90_DEGREE_CW = "90_DEGREE_CW";
  public static final String PARAMETER_VALUE_180_DEGREE_CW = "180_DEGREE_CW";
  public static final String PARAMETER_VALUE_270_DEGREE_CW = "270_DEGREE_CW";

  public static final String PARAMETER_VALUE_ONE_TILE = "1_TILE";
  public static final String PARAMETER_VALUE_TWO_TILES = "2_TILES";
  public static final String PARAMETER_VALUE_FOUR_TILES = "4_TILES";

  // other Constants
  protected static final byte RW = (byte) (IOOperations.READ | IOOperations.WRITE);

  /**
   * Base names of week-program entry fields; they are combined with an entry number through
   * getParameterName, so getParameterName(3, WP_LEVEL) gives "03_WP_LEVEL".
   */
  public static final String WP_WEEKDAY = "WP_WEEKDAY";
  public static final String WP_CONDITION = "WP_CONDITION";
  public static final String WP_FIXED_HOUR = "WP_FIXED_HOUR";
  public static final String WP_ASTRO_TYPE = "WP_ASTRO_TYPE";
  public static final String WP_FIXED_MINUTE = "WP_FIXED_MINUTE";
  public static final String WP_ASTRO_OFFSET = "WP_ASTRO_OFFSET";
  public static final String WP_TARGET_CHANNELS = "WP_TARGET_CHANNELS";
  public static final String WP_LEVEL = "WP_LEVEL";
  public static final String WP_DURATION_BASE = "WP_DURATION_BASE";
  public static final String WP_DURATION_FACTOR = "WP_DURATION_FACTOR";
  public static final String WP_RAMP_TIME_BASE = "WP_RAMP_TIME_BASE";
  public static final String WP_RAMP_TIME_FACTOR = "WP_RAMP_TIME_FACTOR";
  public static final String WP_LEVEL_2 = "WP_LEVEL_2";
  public static final String WP_OUTPUT_BEHAVIOUR = "WP_OUTPUT_BEHAVIOUR";
  public static final String WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_TYPE =
      "WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_TYPE";
  public static final String WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_VALUE =
      "WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_VALUE";

  /**
   * The weekday flags form a bit mask with Sunday in bit 0 up to Saturday in bit 6, so days
   * combine with OR: MONDAY | FRIDAY is 0x02 | 0x20 = 0x22, and all seven days give 0x7F.
   */
  public static final int WP_WEEKDAY_SATURDAY = 0x40;
  public static final int WP_WEEKDAY_FRIDAY = 0x20;

  public static final int WP_WEEKDAY_THURSDAY = 0x10;
  public static final int WP_WEEKDAY_WEDNESDAY = 0x08;
  public static final int WP_WEEKDAY_TUESDAY = 0x04;
  public static final int WP_WEEKDAY_MONDAY = 0x02;
  public static final int WP_WEEKDAY_SUNDAY = 0x01;
  /**
   * These three arrays are taken once during class initialisation from the getNames methods of the
   * imported configparameter types; an exception there surfaces as ExceptionInInitializerError,
   * and this class and its subclasses then cannot be used.
   */
  protected static final String[] WP_CONDITION_ENUM = WeekProgramCondition.getNames();
  protected static final String[] WP_ASTRO_TYPE_ENUM = WeekProgramAstroType.getNames();
  /**
   * Holds the LinkTimeBase names in whatever order its getNames returns them.
   */
  protected static final String[] TIME_BASE = LinkTimeBase.getNames();

  /**
   * Effect names are meant for two-level naming, e.g. getSubParameterName(2, EFFECT_BASE, 5,
   * EFFECT_SUB_ENTRY_LEVEL) gives "02_EFFECT_05_COLOR_LEVEL".
   */
  public static final String EFFECT_BASE = "EFFECT";
  public static final String EFFECT_COLOR_MODE = "EFFECT_COLOR_MODE";
  public static final String[] EFFECT_COLOR_MODES = {"CIRCLE", "RANDOM"};
  public static final String EFFECT_REPETITIONS = "EFFECT_REPETITIONS";

  public static final String EFFECT_SUB_ENTRY_HUE_SATURATION_COLOR_TEMPERATURE_TYPE =
      "COLOR_HUE_SATURATION_COLOR_TEMPERATURE_TYPE";
  public static final String EFFECT_SUB_ENTRY_HUE_SATURATION_COLOR_TEMPERATURE_VALUE =
      "COLOR_HUE_SATURATION_COLOR_TEMPERATURE_VALUE";
  public static final String EFFECT_SUB_ENTRY_LEVEL = "COLOR_LEVEL";
  public static final String EFFECT_SUB_ENTRY_FADE_IN_TIME_BASE = "COLOR_FADE_IN_TIME_BASE";
  public static final String EFFECT_SUB_ENTRY_FADE_IN_TIME_FACTOR = "COLOR_FADE_IN_TIME_FACTOR";
  public static final String EFFECT_SUB_ENTRY_HOLD_TIME_BASE = "COLOR_HOLD_TIME_BASE";
  public static final String EFFECT_SUB_ENTRY_HOLD_TIME_FACTOR = "COLOR_HOLD_TIME_FACTOR";

  /**
   * Each call returns a new IOOperations built from the combined RW flag byte, so callers never
   * share one instance.
   */
  protected static IOOperations getRWIOOperations() {
    return new IOOperations(RW);
  }

  /**
   * Like getRWIOOperations but with only the READ flag set; again a new object per call.
   */
  protected static IOOperations getReadIOOperations() {
    return new IOOperations(IOOperations.READ);
  }

  /** Builds a parameter name prefixed with the number as two digits, e.g. "01_BASE". */
  public static String getParameterName(final int i, final String base) {
    // %02d pads with a leading zero up to width two but never truncates: i = 7 gives "07_BASE", i
    // = 123 gives "123_BASE", and a negative number such as -3 gives "-3_BASE".
    return String.format("%02d_%s", i, base);
  }

  /**
   * Builds a two-level name from an outer number and base plus an inner number and sub-base, with
   * both numbers zero-padded to at least two digits as in getParameterName.
   */
  public static String getSubParameterName(
      final int i, final String base, final int j, final String subBase) {
    // For i = 1, base "EFFECT", j = 10 and subBase "COLOR_HOLD_TIME_BASE" the result is
    // "01_EFFECT_10_COLOR_HOLD_TIME_BASE"; its prefix equals getParameterName(1, "EFFECT")
    // followed by an underscore.
    return String.format("%02d_%s_%02d_%s", i, base, j, subBase);
  }
}
