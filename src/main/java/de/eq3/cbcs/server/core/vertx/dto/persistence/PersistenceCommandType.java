/*
 * Maps persistence command strings to enum constants and picks the DTO class that carries each
 * command's data. A caller resolves an incoming command string with getByValue and then calls
 * getCommandDTO on the result to get a fresh DTO instance to fill. Strings that match no constant
 * resolve to UNKNOWN, which falls to the default branch and gets the base DTO. Several commands
 * share one DTO class, so the switch groups them by the data they need.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

/**
 * All available command types.
 */
public enum PersistenceCommandType
{
  /**
   * Each string must stay unique, because getByValue returns the first constant in declaration
   * order whose value matches.
   */
  PERSISTENCE_COMMAND_ADD_ACESS_POINT(
      "accesspoint.add"),
  PERSISTENCE_COMMAND_SAVE_ACESS_POINT(
      "accesspoint.save"),
  PERSISTENCE_COMMAND_DELETE_ACESS_POINT(
      "accesspoint.delete"),
  PERSISTENCE_COMMAND_LOAD_ACESS_POINTS(
      "load.accesspoints"),
  PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES(
      "accesspoint.load.with.devices"),

  PERSISTENCE_COMMAND_ADD_DEVICE("device.add"),
  PERSISTENCE_COMMAND_SAVE_DEVICE("device.save"),
  PERSISTENCE_COMMAND_DELETE_DEVICE("device.delete"),
  PERSISTENCE_COMMAND_LOAD_DEVICES("load.devices"),

  PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION(
      "device.configuration.save"),
  PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION_WITHOUT_OPTIMIZATION(
      "device.configuration.save.wo"),
  PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION(
      "device.configuration.pending.save"),
  PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION(
      "device.configuration.pending.save.wo"),
  PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION(
      "device.configuration.load"),
  PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION(
      "device.configuration.pending.load"),

  PERSISTENCE_COMMAND_ADD_DEVICE_LINK("device.link.add"),
  PERSISTENCE_COMMAND_ADD_DEVICE_LINK_WITH_CONFIG(
      "device.link.add.config"),
  PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK(
      "device.link.remove"),
  PERSISTENCE_COMMAND_SAVE_DEVICE_LINK(
      "device.link.save"),
  PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK(
      "device.link.pending.save"),
  PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION(
      "device.link.pending.save.wo"),
  PERSISTENCE_COMMAND_LOAD_DEVICE_LINK(
      "device.link.load"),
  PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK(
      "device.link.pending.load"),

  PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA(
      "accesspoint.network.key.exchange.save"),
  PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA(
      "accesspoint.network.key.exchange.load"),

  PERSISTENCE_COMMAND_SAVE_BACKBONE_KEY_EXCHANGE_DATA(
      "accesspoint.backbone.key.exchange.save"),
  PERSISTENCE_COMMAND_LOAD_BACKBONE_KEY_EXCHANGE_DATA(
      "accesspoint.backbone.key.exchange.load"),

  PERSISTENCE_COMMAND_LOAD_ALL_KEY_EXCHANGE_DATA(
      "accesspoint.all.key.exchange.load"),

  PERSISTENCE_COMMAND_SAVE_BLACKLIST("blacklist.save"),

  PERSISTENCE_COMMAND_CHECK_DEVICE_EXIST(
      "device.exist.check"),
  PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST(
      "accesspoint.exist.check"),

  UNKNOWN("");

  /**
   * Set once in the constructor and never changed, so each constant keeps a fixed wire string.
   */
  private final String value;

  PersistenceCommandType(String value)
  {
    this.value = value;
  }

  /**
   * Gets a enum entry by the string value of the command.
   * 
   * @param value
   *          The string value of the command.
   * @return The enum entry or UNKNOWN.
   */
  public static PersistenceCommandType getByValue(String value)
  {
    // Linear scan over all constants on every call; values() also builds a new array each time.
    for (final PersistenceCommandType commandType : PersistenceCommandType
        .values())
    {
      // The constant's value is always non-null, so calling equals on it means a null argument
      // just fails every comparison and ends at UNKNOWN instead of throwing.
      if (commandType.getValue().equals(value))
      {
        return commandType;
      }
    }
    // Returns UNKNOWN rather than null, so callers check for that constant rather than for null.
    return PersistenceCommandType.UNKNOWN;
  }

  /**
   * Gets the string value.
   * 
   * @return The string value.
   */
  public String getValue()
  {
    return value;
  }

  /**
   * Returns a command DTO object for the current type.
   * 
   * @return The command DTO object.
   */
  public IPersistenceCommandDTO getCommandDTO()
  {
    // Every call builds a new DTO, so callers may fill it without affecting other commands.
    switch (this)
    {
    case PERSISTENCE_COMMAND_ADD_ACESS_POINT:
      /* fall through */
    case PERSISTENCE_COMMAND_SAVE_ACESS_POINT:
      /* fall through */
    case PERSISTENCE_COMMAND_DELETE_ACESS_POINT:
      /* fall through */
    case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA:
      /* fall through */
    case PERSISTENCE_COMMAND_LOAD_BACKBONE_KEY_EXCHANGE_DATA:
      /* fall through */
    case PERSISTENCE_COMMAND_LOAD_ALL_KEY_EXCHANGE_DATA:
      /* fall through */
    case PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES:
      /* fall through */
    case PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST:
      // Access point add, save, delete, existence check, load with devices and the key-exchange
      // loads all share the access point DTO; the key-exchange saves use their own DTO further
      // down.
      return new PersistenceAccessPointCommandDTO();

    case PERSISTENCE_COMMAND_ADD_DEVICE:
      /* fall through */
    case PERSISTENCE_COMMAND_SAVE_DEVICE:
      /* fall through */
    case PERSISTENCE_COMMAND_DELETE_DEVICE:
      /* fall through */
    case PERSISTENCE_COMMAND_CHECK_DEVICE_EXIST:
      return new PersistenceDeviceCommandDTO();

    case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION:
      /* fall through */
    case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION:
      // Loading a configuration or a pending configuration uses the channel DTO, while the save
      // variants below need the DTO that also carries values.
      return new PersistenceDeviceChannelCommandDTO();

    case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION:
      /* fall through */
    case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION_WITHOUT_OPTIMIZATION:
      /* fall through */
    case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION:
      /* fall through */
    case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION:
      // Both plain and "without optimization" saves, pending or not, share this values DTO; the
      // DTO alone does not tell them apart, only the command type does.
      return new PersistenceDeviceChannelValuesCommandDTO();

    case PERSISTENCE_COMMAND_ADD_DEVICE_LINK:
      /* fall through */
    case PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK:
      /* fall through */
    case PERSISTENCE_COMMAND_LOAD_DEVICE_LINK:
      /* fall through */
    case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK:
      // Link add, remove and both loads need only the link DTO, but adding a link with
      // configuration is grouped with the saves below.
      return new PersistenceDeviceLinkCommandDTO();

    case PERSISTENCE_COMMAND_SAVE_DEVICE_LINK:
      /* fall through */
    case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK:
      /* fall through */
    case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION:
      /* fall through */
    case PERSISTENCE_COMMAND_ADD_DEVICE_LINK_WITH_CONFIG:
      // ADD_DEVICE_LINK_WITH_CONFIG lands here with the link saves because it also carries
      // configuration values.
      return new PersistenceDeviceLinkValuesCommandDTO();

    case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA:
      /* fall through */
    case PERSISTENCE_COMMAND_SAVE_BACKBONE_KEY_EXCHANGE_DATA:
      return new PersistenceAccessPointNetworkKeyExchangeCommandDTO();

    default:
      // Reached by LOAD_ACESS_POINTS, LOAD_DEVICES, SAVE_BLACKLIST and UNKNOWN, since none of them
      // has a case above; a new constant without a case also ends here.
      return new PersistenceBaseCommandDTO();
    }
  }
}
