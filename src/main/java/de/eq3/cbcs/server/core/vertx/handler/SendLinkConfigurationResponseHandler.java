/*
 * Writes a new link configuration for one device channel and link partner, and starts the
 * transaction that sends it. sendConfiguration turns the requested parameter values into bytes,
 * grouped by list number and byte index, in newConfiguration. If any parameter uses a bit offset
 * or bit length, the stored link configuration is requested over the event bus first, with this
 * object as the reply handler. handle then merges the other stored parameters' bits into the new
 * bytes. Either path ends in startTransaction, and any conversion or lookup error is published as
 * a backend notification instead.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class SendLinkConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

  private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SendLinkConfigurationResponseHandler.class);

  private final Vertx vertx;

  /**
   * Filled by sendConfiguration, completed with stored bits in handle, then passed to the
   * transaction. The outer key is the list number and the inner key is the byte index within that
   * list.
   */
  private final Map<Integer, Map<Byte, ConfigurationData>> newConfiguration;
  private final ShareableHMIPAccessPoint accessPoint;
  private final IDevice device;
  private final String callerID;
  private final int requestID;
  private final int channelIndex;
  private final LinkPartner linkPartner;
  /**
   * Maps parameter names to logical values, where a null value means the parameter's default. Its
   * keys also decide which stored values handle discards before merging.
   */
  private final Map<String, Object> newParameters;

  public SendLinkConfigurationResponseHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IDevice device,
      String callerID, int requestID, int channelIndex, LinkPartner linkPartner, Map<String, Object> newParameters) {
    super();
    this.vertx = vertx;
    this.newConfiguration = new HashMap<>();
    this.accessPoint = accessPoint;
    this.device = device;
    this.callerID = callerID;
    this.requestID = requestID;
    this.channelIndex = channelIndex;
    this.linkPartner = linkPartner;
    this.newParameters = newParameters;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void handle(AsyncResult<Message<JsonObject>> responseMessage) {
    // A failed persistence request means the old bits cannot be merged, so no transaction is
    // started and the caller gets a NAK.
    if (responseMessage.failed()) {
      this.notifyBackendOnNotExecutedCommand(BackendNotificationType.RESPONSE_NAK);
      return;
    }
    final JsonObject oldConfiguration = responseMessage.result().body();
    try {
      if (oldConfiguration != null) {
        // The parameters being rewritten are dropped from the stored values so that their old bits
        // are not ORed back over the new ones. Only the other parameters sharing those bytes
        // survive.
        for (String parameterName : newParameters.keySet()) {
          oldConfiguration.remove(parameterName);
        }
        final Map<Integer, Map<Byte, ConfigurationData>> oldConfigurationData = new HashMap<>();
        // Stored values go through the same lookup and conversion as new ones. A stored name
        // missing from the link description therefore aborts with an unknown-parameter
        // notification.
        this.getConfigurationDataOfParameters(oldConfiguration.getMap(), oldConfigurationData);

        // Only bytes already present in the new configuration are merged. Old bytes at other
        // indexes are not added, and lists without stored data are sent unchanged.
        for (Integer listNumber : this.newConfiguration.keySet()) {
          Map<Byte, ConfigurationData> newListData = this.newConfiguration.get(listNumber);
          Map<Byte, ConfigurationData> oldListData = oldConfigurationData.get(listNumber);
          if (oldListData == null) {
            continue;
          }
          for (Byte listIndex : newListData.keySet()) {
            ConfigurationData newData = newListData.get(listIndex);
            ConfigurationData oldData = oldListData.get(listIndex);
            if (oldData != null) {
              // For example, a new byte 0x04 and a stored byte 0x31 at the same index give 0x35,
              // keeping the neighbouring fields' bits.
              newData.setValue((byte) (newData.getValue() | oldData.getValue()));
            }
          }
        }
      }
      // Also reached when the reply body is null, in which case only the new bytes are sent.
      this.startTransaction();
    } catch (ParameterNotFoundException e) {
      this.notifyBackendOnNotExecutedUnknownParameterCommand(e.getParameterName());
    } catch (ConversionException e) {
      this.notifyBackendOnNotExecutedCommand(BackendNotificationType.INVALID_PARAMETER_VALUE);
    }
  }

  public void sendConfiguration() {
    try {
      final boolean needMergeWithOld = this.getConfigurationDataOfParameters(this.newParameters,
          this.newConfiguration);
      // The stored link is skipped only when every parameter has both bit index and bit length
      // zero.
      if (needMergeWithOld) { // read old config before sending new config
        if (SendLinkConfigurationResponseHandler.logger.isTraceEnabled()) {
          SendLinkConfigurationResponseHandler.logger
              .trace("The configuration must be merged with old configuration data");
        }
        final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK, this.device.getID(), this.channelIndex,
            this.linkPartner.getLinkPartnerID(), this.linkPartner.getChannelIndex());

        // Loads the stored link identified by device, channel, partner ID and partner channel. The
        // reply arrives in handle, which finishes the job.
        this.vertx.eventBus().request("persistence.hmip", commandDTO.toJson(), this);
      } else {
        this.startTransaction();
      }
    } catch (ParameterNotFoundException e) {
      this.notifyBackendOnNotExecutedUnknownParameterCommand(e.getParameterName());
    } catch (ConversionException e) {
      this.notifyBackendOnNotExecutedCommand(BackendNotificationType.INVALID_PARAMETER_VALUE);
    }
  }

  private void startTransaction() {
    // Both channel indexes are narrowed to byte. The transaction gets the raw bytes and the
    // original parameter map.
    final HmipTransaction transaction = TransactionTaskFactory.createLinkConfigurationTransaction(this.device,
        this.accessPoint, (byte) this.channelIndex, this.linkPartner, (byte) this.linkPartner.getChannelIndex(),
        this.newConfiguration, this.newParameters, this.callerID, this.requestID);

    TransactionManagement.queueTransaction(this.vertx, transaction);
  }

  /**
   * Converts the given parameter values into configuration data, grouped by
   * list number and byte index, and adds them to the given map.
   *
   * @return true if any parameter uses a bit offset or bit length, so the old
   *         configuration has to be merged in.
   */
  private boolean getConfigurationDataOfParameters(Map<String, Object> linkConfigParameterValues,
      Map<Integer, Map<Byte, ConfigurationData>> mapToFill) throws ParameterNotFoundException, ConversionException {
    boolean needMergeWithOld = false;
    for (String parameterName : linkConfigParameterValues.keySet()) {
      final ConfigurationParameter parameter = this.getLinkConfigParameter(this.device, parameterName,
          this.channelIndex);
      Object parameterValue = linkConfigParameterValues.get(parameterName);
      // A parameter given without a value is written with its default.
      if (parameterValue == null) {
        parameterValue = parameter.getDefaultValue();
      }
      final ITypeConverter converter = parameter.getTypeConverter();
      // The converter turns the logical value into bytes, and shiftLogicalToPhysical then adjusts
      // them for this parameter before they are placed.
      final byte[] physicalValue = parameter
          .shiftLogicalToPhysical(converter.convertLogicalToPhysical(parameterValue));
      final int listNumber = parameter.getListNumber();
      final int indexByte = parameter.getIndexByte();
      final int bitLength = parameter.getLengthBit();
      final int indexBit = parameter.getIndexBit();
      if ((indexBit != 0) || (bitLength != 0)) {
        needMergeWithOld = true;
      }
      Map<Byte, ConfigurationData> configDatas = mapToFill.get(listNumber);
      if (configDatas == null) {
        configDatas = new HashMap<>();
        mapToFill.put(listNumber, configDatas);
      }
      // Byte i of the value goes to indexByte + i. With indexByte 4 and two bytes, the targets are
      // indexes 4 and 5. A byte already set by another parameter is ORed, so 0x0F and 0x30 give
      // 0x3F. The cast makes indexes above 127 negative keys.
      for (int i = 0; i < physicalValue.length; i++) {
        final Byte dataIndex = (byte) (indexByte + i);
        if (configDatas.containsKey(dataIndex)) {
          final ConfigurationData configData = configDatas.get(dataIndex);
          configData.setValue((byte) (physicalValue[i] | configData.getValue()));
        } else {
          configDatas.put(dataIndex, new ConfigurationData(dataIndex, physicalValue[i]));
        }
      }
    }
    return needMergeWithOld;
  }

  /**
   * Returns a specific parameter from the link config description of the
   * specified channel.
   *
   * @param device
   *          The device containing the channel.
   * @param parameterName
   *          The name of the parameter to be received.
   * @param channelIndex
   *          The channel index of the device where the specified parameter is
   *          contained.
   * @return The specified parameter.
   * @throws ParameterNotFoundException
   *           If the specified parameter could not be found or the
   *           {@link ConfigurationDescription} for links was absent.
   */
  private ConfigurationParameter getLinkConfigParameter(IDevice device, String parameterName, int channelIndex)
      throws ParameterNotFoundException {
    // Goes through the channel's type description. A channel type without a link configuration
    // description is reported the same way as an unknown name.
    final ConfigurationDescription configDescription = device.getChannel(channelIndex).getChannelDescription()
        .getChannelTypeDescription().getLinkConfigurationDescription();
    if (configDescription == null) {
      throw new ParameterNotFoundException(parameterName);
    }
    final ConfigurationParameter parameter = configDescription.getParameter(parameterName);
    if (parameter == null) {
      throw new ParameterNotFoundException(parameterName);
    }
    return parameter;
  }

  /**
   * Published, so every subscriber at the address receives it. It carries only access point,
   * caller, request ID and reason.
   */
  private void notifyBackendOnNotExecutedCommand(BackendNotificationType abortReason) {
    final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(this.accessPoint.getID(),
        this.callerID, this.requestID, abortReason);
    this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
  }

  /**
   * Unlike the generic notification, this one names the device, channel and rejected parameter.
   */
  private void notifyBackendOnNotExecutedUnknownParameterCommand(String parameterName) {
    final DeviceChannelParameterNotificationDTO notification = new DeviceChannelParameterNotificationDTO(
        this.accessPoint.getID(), this.device.getID(), this.channelIndex, this.callerID, this.requestID,
        BackendNotificationType.UNKNOWN_PARAMETER, parameterName);
    this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
  }

}
