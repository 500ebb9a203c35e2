package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handler incoming response messages from the persistence and will send
 * the configuration to the device. This class will notify the backend in
 * failure cases. The class will create an
 * {@link HmipTransaction} and queue this
 * in the {@link TransactionManagement}.
 * 
 */
public class SendConfigurationResponseHandler implements
		Handler<AsyncResult<Message<JsonObject>>> {

	/** Logger */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger( SendConfigurationResponseHandler.class );

	/** The vertx instance */
	private final Vertx vertx;
	
	/** The configuration data bytes to send, per list number and byte index */
	private final Map<Integer, Map<Byte, ConfigurationData>> newConfiguration;
	
	/** The ap. */
	private final ShareableHMIPAccessPoint accessPoint;

	/** The device */
	private final IDevice device;

	/** The callerID */
	private final String callerID;

	/** The requestID */
	private final int requestID;

	/** The channel index */
	private final int channelIndex;

	/** The parameters */
	private final Map<String, Object> newParameters;


	/**
	 * The Constructor.
	 * 
	 * @param vertx The vertx instance
	 * @param accessPoint
	 *            The {@link ShareableHMIPAccessPoint}
	 * @param device
	 *            The device
	 * @param callerID
	 *            The callerID
	 * @param requestID
	 *            The requestID
	 * @param channelIndex
	 *            The channel index
	 * @param parameters
	 *            The parameters to change
	 */
	public SendConfigurationResponseHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IDevice device,
			String callerID, int requestID, int channelIndex,
			Map<String, Object> parameters) {
		this.vertx = vertx;
		// Stays empty until sendConfiguration fills it. handle() relies on that, so handle() must
		// only run as the reply handler registered there.
		this.newConfiguration = new HashMap<>();
		this.accessPoint = accessPoint;
		this.device = device;
		this.callerID = callerID;
		this.requestID = requestID;
		this.channelIndex = channelIndex;
		this.newParameters = parameters;
	}

	@Override
	public void handle(AsyncResult<Message<JsonObject>> responseMessage) {
		if (responseMessage.failed()) {
			logger.error("AP " + this.accessPoint.getID() + ": Could not load configuration from persistence:", responseMessage.cause());
			notifyBackendOnNotExecutedCommand(BackendNotificationType.RESPONSE_NAK);
			return;
		}
		// Read old configuration from response of persistence
		JsonObject oldConfiguration = responseMessage.result().body();
		try {
			// If we have a valid configuration in persistence
			if (oldConfiguration != null) {
				// first remove all jsonobjects for parameters that should be changed. they
				// do not hold valid configuration of this parameter
				for (String parameterName : this.newParameters.keySet()) {
					// Stored values of the parameters being changed must not reach the OR merge,
					// or their old bits would stay set. This mutates the response body.
					oldConfiguration.remove(parameterName);
				}
				
				
				// Fetch old configuration from current persistence json
				Map<Integer, Map<Byte, ConfigurationData>> oldConfigurationData = new HashMap<>();
				// Every remaining stored parameter must be described on the channel. An unknown
				// name aborts the whole send with an UNKNOWN_PARAMETER notification.
				getConfigurationDataOfParameters(oldConfiguration.getMap(), oldConfigurationData);
				
				
				// Now merge new and old configuration
				for (Integer listNumber : this.newConfiguration.keySet()) {
					// List -1 holds the cyclic timeout parameters, which are not merged
					if (listNumber == -1) {
						continue;
					}
					
					Map<Byte, ConfigurationData> newListData = this.newConfiguration.get(listNumber);
					// Lists that exist only in the stored configuration are ignored, because only
					// lists being written are completed.
					Map<Byte, ConfigurationData> oldListData = oldConfigurationData.get(listNumber);
					
					// If we have no old configuration on this field we do nothing
					if (oldListData == null) {
						continue;
					}
					
					// Just do to old values received from persistence a binary OR
					// Like this all changed values are kept, and all unchanged values
					// are requested from persistence
					for (Byte listIndex : newListData.keySet()) {
						ConfigurationData newData = newListData.get(listIndex); 
						ConfigurationData oldData = oldListData.get(listIndex);
						
						if (oldData != null) {
							// The ConfigurationData objects in newConfiguration are updated in
							// place, so startTransaction sends the merged bytes.
							newData.setValue((byte) (newData.getValue() | oldData.getValue()));
						}
					}
				}
			}
			
			// The data are ready for sending so trigger the transaction to set this specific configuration
			startTransaction();			
		} catch (ParameterNotFoundException e) {
			// Notify backend with error packet
			notifyBackendOnNotExecutedUnknownParameterCommand(e.getParameterName());
		} catch (ConversionException e) {
			// Notify backend with  error response result configuration
			notifyBackendOnNotExecutedCommand(BackendNotificationType.INVALID_PARAMETER_VALUE);
		} catch (Exception e) {
			// For all other unexpected exception we log error and notify backend with error
			// response result configuration
			logger.error("AP " + this.accessPoint.getID() + ": Exception while sending configuration response:", e);
			notifyBackendOnNotExecutedCommand(BackendNotificationType.RESPONSE_NAK);
		}
	}
	
	/**
	 * Parse the list of given parameters. 
	 * If all parameters are full byte parameter we start a transaction, else
	 * we send an event to the persistence to get the old device configuration.
	 * This is needed if we have parameter with bit properties. 
	 */
	public void sendConfiguration() {
		try {
			// Get all configuration data bytes out of the parameters
			boolean needMergeWithOld = getConfigurationDataOfParameters(this.newParameters, this.newConfiguration);

			// If there are parameters with smaller length than byte we have to get data from persistence to merge this correctly
			if (needMergeWithOld) {
				if (logger.isTraceEnabled()) {
					logger.trace("The configuration must be merged with old configuration data");
				}
			
				PersistenceDeviceChannelCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, this.device.getID(), this.channelIndex);
				// In the response handler we will send the configuration
				this.vertx.eventBus().request("persistence.hmip", commandDTO.toJson(), this);
			} else {
				startTransaction();
			}			
		} catch (ParameterNotFoundException e) {
			// Notify backend with error packet
			notifyBackendOnNotExecutedUnknownParameterCommand(e.getParameterName());
		} catch (ConversionException e) {
			// Notify backend with  error response result configuration
			notifyBackendOnNotExecutedCommand(BackendNotificationType.INVALID_PARAMETER_VALUE);
		}
	}
	
	
	/**
	 * Start transactions per list for writing the configuration and a special one for timeout parameters.
	 */
	private void startTransaction() {
		// The channel is taken by position in the channel list, so the position must equal the
		// channel index.
		IChannel channel = (IChannel) this.device.getChannelList().get(this.channelIndex);
		
		// For all changed list we create an extra transaction to write the configuration
		for (Integer listNumber : this.newConfiguration.keySet()) {
			// List -1 holds the cyclic timeout parameters. They are sent by an own
			// transaction, but only if no other list is changed.
			if (listNumber == -1) {
				// The cyclic timeout transaction is only created when list -1 is the only list
				// being changed. Otherwise no transaction is created for list -1 here.
				if (this.newConfiguration.size() == 1) {
					HmipTransaction updateCyclicTimeoutTransaction = TransactionTaskFactory.createUpdateCyclicTimeoutTransaction(this.device, this.accessPoint, this.callerID,
							this.requestID, this.channelIndex, this.newParameters);
					TransactionManagement.queueTransaction(this.vertx, updateCyclicTimeoutTransaction);
				}
				continue;
			}
			
			// For each changed list we extract the parameters and the corresponding data
			Map<String, Object> listParameters = new HashMap<>();
			Map<Byte, ConfigurationData> newListConfiguration = this.newConfiguration.get(listNumber);
			
			// Put all parameters of this list to listParameters we need to create the transaction
			for (String parameterName : this.newParameters.keySet()) {
				ConfigurationParameter configurationParameter = channel.getConfigurationParameter(parameterName);

				// Parameters not described on the channel, or belonging to another list, are left
				// out of this list's transaction.
				if (configurationParameter != null && configurationParameter.getListNumber() == listNumber) {
					listParameters.put(parameterName, this.newParameters.get(parameterName));
				}
			}
			
			HmipTransaction transaction = null;
			// With data for more than 9 bytes we try to send them as one sequential
			// block to reduce the amount of necessary packets.
			if (newListConfiguration.size() > 9) {
				// Sort all indices to check whether they form one sequential slice
				List<Integer> configurationIndex = new ArrayList<>();
				for (Byte b : newListConfiguration.keySet()) {
					// byte have to be unsigned to 32 bit values to sort later correctly.
					// 0x80 will follow 0x7F and not precede 0x00
					configurationIndex.add(Integer.valueOf(b & 0xff));
				}
				// Sort the list, so we have all indices so order sorted
				Collections.sort(configurationIndex);
				
				// Now search for slices of indices to send
				// We have to find also a fitting value array
				int offset = configurationIndex.get(0);
				byte[] values = new byte[configurationIndex.size()];
				boolean useOffset = true;
				
				for (int i = 0; i < configurationIndex.size(); i++) {
					int index = configurationIndex.get(i);
					
					// when we find a non seq. value we stop searching for a slice
					if (index != (offset + i)) {
						useOffset = false;
						break;
					}
				}
				
				// If we know that there is a slice of indices to send we search for their data
				if (useOffset) {
					for (ConfigurationData data : newListConfiguration.values()) {
						// The indices are contiguous from offset, so i runs from 0 to size minus 1
						// and fills every slot of values exactly once.
						int i = (data.getIndex() & 0xFF) - offset;
						values[i] = data.getValue();
					}

					try {
						// We are setting the offset as start index for the transaction.
						// The indices to send as data are just the seq. array with the values starting from zero and 
						// increment the values by one each
						transaction = TransactionTaskFactory.createDeviceConfigurationTransaction(this.device, this.accessPoint, (byte) this.channelIndex,
								listNumber, offset, values, listParameters, this.callerID, this.requestID);
					} catch (InvalidParameterLengthException e) {
						// On any error we will not fail and send the config without optimization (protocol more packets though)
						logger.warn("AP " + this.accessPoint.getID() + ": could not optimize configuration parameter sending", e);
					}
				}
			}
			
			// Fallback for case that no optimization of config data array is possible 
			if (transaction == null) {
				// Without optimization the raw configuration data are set as the configuration data values
				transaction = TransactionTaskFactory.createDeviceConfigurationTransaction(this.device, this.accessPoint, (byte) this.channelIndex,
						listNumber, newListConfiguration, listParameters, this.callerID, this.requestID);
			}
			
			// Finally queue this transaction
			TransactionManagement.queueTransaction(this.vertx, transaction);
		}
	}

	/**
	 * Parse the given parameter and their values into a map of ConfigurationDatas.
	 * This method will search the fitting configuration parameter description,
	 * convert and shift the value and put this in the corresponding
	 * ConfigurationData bytes of the given map of configuration data lists.
	 * 
	 * @param parameters
	 *            The raw parameters to sort
	 * @param configurationDataLists
	 *            The configuration lists to put the datas in
	 * @return Return true if a data byte is not fully part of some parameters
	 * @throws ParameterNotFoundException if a parameter is not successfully found
	 * @throws ConversionException if a parameter value is not valid
	 */
	private boolean getConfigurationDataOfParameters(Map<String, Object> parameters, Map<Integer, Map<Byte, ConfigurationData>> configurationDataLists) throws ParameterNotFoundException, ConversionException {
		// A ParameterNotFoundException or ConversionException for any parameter aborts the whole
		// call, with parts of configurationDataLists already filled.
		boolean needMergeWithOld = false;
		
		for (String parameterName : parameters.keySet()) {
			// Search for the list configuration parameter description
			ConfigurationParameter parameter = getConfigParameter(this.device, parameterName, this.channelIndex);

			Object parameterValue = parameters.get(parameterName);
			
			// Convert the parameter value to its physical value and shift the value to prepare it fitting for byte based data field
			ITypeConverter converter = parameter.getTypeConverter();
			byte[] physicalValue = parameter.shiftLogicalToPhysical(converter.convertLogicalToPhysical(parameterValue));
			
			int listNumber = parameter.getListNumber();
			int indexByte = parameter.getIndexByte();
			int bitLength = parameter.getLengthBit();
			int indexBit = parameter.getIndexBit();

			// When this parameter use not a full byte we have more parameters at same data bytes, so
			// we have to merge with old config by response of persistence.
			if (indexBit != 0 || bitLength != 0) {
				needMergeWithOld = true;
			}
			
			// Get the list to put the data in
			Map<Byte, ConfigurationData> configDatas = configurationDataLists.get(listNumber);
			if (configDatas == null) {
				configDatas = new HashMap<>();
				configurationDataLists.put(listNumber, configDatas);
			}
			
			// Put the needed data bytes to the list
			for (int i = 0; i < physicalValue.length; i++) {
				// The index is narrowed to a signed byte. Indices 128 to 255 become negative keys,
				// and indexByte plus i above 255 wraps around to 0.
				Byte dataIndex = (byte) (indexByte + i);
				
				// Add the data byte of parameter to list. If the byte is already
				// present we merge the value bits into it
				if (configDatas.containsKey(dataIndex)) {
					ConfigurationData configData = configDatas.get(dataIndex);
					// Several parameters in the same request that share a byte are combined by OR,
					// so each must only set its own bits.
					configData.setValue((byte) (physicalValue[i] | configData.getValue()));
				} else {
					configDatas.put( dataIndex, new ConfigurationData(dataIndex, physicalValue[i]));
				}
			}
		}
		
		return needMergeWithOld;
	}
	
	/**
	 * Return the {@link ConfigurationParameter} for a given
	 * {@link IDevice} and parameterName.
	 * 
	 * @param device You can only set the parameter on the given devices
	 * @param parameterName the parameter name
	 * @param channelIndex the channel index
	 * @return The found {@link ConfigurationParameter}
	 * @throws ParameterNotFoundException if the parameter was not found on the
	 *             device parameter description
	 */
	private ConfigurationParameter getConfigParameter(IDevice device,
			String parameterName, int channelIndex)
			throws ParameterNotFoundException {
		// get the device parameters for the given parameter name
		ConfigurationDescription configDescription = device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getConfigurationDescription();

		// The channel configuration description is used here, not the link configuration
		// description.
		if (configDescription == null) {
			throw new ParameterNotFoundException(parameterName);
		}

		ConfigurationParameter parameter = configDescription.getParameter(parameterName);
		if (parameter == null) {
			throw new ParameterNotFoundException(parameterName);
		}

		return parameter;
	}

	/**
	 * Send a notification to the backend.
	 * 
	 * @param abortReason the abort reason
	 */
	private void notifyBackendOnNotExecutedCommand(BackendNotificationType abortReason)
	{
		AccessPointNotificationDTO notification = new AccessPointNotificationDTO(this.accessPoint.getID(), this.callerID, this.requestID, abortReason);
		this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

	/**
	 * Notify the backend on not executed command for unknown parameter
	 * 
	 * @param parameterName The parameter of the rejecting command
	 */
	private void notifyBackendOnNotExecutedUnknownParameterCommand(
			String parameterName)
	{
		DeviceChannelParameterNotificationDTO notification = new DeviceChannelParameterNotificationDTO(this.accessPoint.getID(), this.device.getID(), this.channelIndex, this.callerID, this.requestID,
				BackendNotificationType.UNKNOWN_PARAMETER, parameterName);
		this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}
	
}
