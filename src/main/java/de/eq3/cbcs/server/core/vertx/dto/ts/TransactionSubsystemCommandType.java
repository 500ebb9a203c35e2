package de.eq3.cbcs.server.core.vertx.dto.ts;

/**
 * All available command types.
 */
public enum TransactionSubsystemCommandType
{
  DYNAMIC_TRANSACTION_COMMAND_START_CONFIG(
      "dynamic.transaction.start.config"),
  DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG(
      "dynamic.transaction.start.linkconfig"),
  DYNAMIC_TRANSACTION_COMMAND_RESPONSE(
      "dynamic.transaction.response"),

  PENDING_DATA_COMMAND_START(
      "pending.data.start"),

  UNKNOWN("");

  private final String value;

  TransactionSubsystemCommandType(String value)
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
  public static TransactionSubsystemCommandType getByValue(String value)
  {
    // Linear scan in declaration order. A null or unmatched value yields UNKNOWN, and a duplicated
    // string would resolve to the earlier constant.
    for (final TransactionSubsystemCommandType commandType : TransactionSubsystemCommandType
        .values())
    {
      if (commandType.getValue().equals(value))
      {
        return commandType;
      }
    }
    return TransactionSubsystemCommandType.UNKNOWN;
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
  public ITransactionSubsystemCommandDTO getCommandDTO()
  {
    // A new instance is returned per call. PENDING_DATA_COMMAND_START and UNKNOWN have no case and
    // get the base DTO, as does any constant added without one.
    switch (this)
    {
    case DYNAMIC_TRANSACTION_COMMAND_RESPONSE:
      return new TransactionSubsystemDynamicResponseCommandDTO();

    case DYNAMIC_TRANSACTION_COMMAND_START_CONFIG:
      return new TransactionSubsystemDynamicStartCommandDTO();

    case DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG:
      return new TransactionSubsystemDynamicStartLinkCommandDTO();

    default:
      return new TransactionSubsystemBaseCommandDTO();
    }
  }
}
