/*
 * Keeps the persisted current and pending configuration of HMIP devices and their links, and
 * reconciles pending values against current ones as the device confirms or requests changes. Most
 * save handlers load a PersistentDevice with loadSpecificDevice, change its current or pending
 * configuration, and write the whole record back with saveDevice; some handlers receive the record
 * from the caller instead. Cleanup helpers remove pending entries that the current configuration
 * already matches and return whether anything is still pending. That result drives the device's
 * config-pending flags, link partner states and notifications over the Vert.x event bus. Migration
 * helpers remove parameters and link configurations the device no longer defines, and a startup
 * helper adds a local adapter device to the shared Vert.x maps.
 */
package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementAddRequest;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementInitRequest;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.SGTIN;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract persistency implementation providing common methods shared across different persistency providers 
 *
 */
public abstract class AbstractPersistency extends AbstractVerticle implements IPersistenceOperations
{
    /**
     * The logger.
     */
    protected static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AbstractPersistency.class);
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void saveDeviceConfiguration(ShareableHMIPDevice device, int channelIndex, Map<String, Object> parameters, boolean optimize)
    {
        // The whole persisted record is loaded here, because the device object is attached to it
        // again and written back in one piece at the end.
        PersistentDevice deviceConfiguration = loadSpecificDevice(device);
        PersistentDeviceConfiguration currentConfiguration;
        PersistentDeviceConfiguration pendingConfiguration;
        // The current configuration is used without a null check, while the pending configuration
        // may be null and is checked before cleanup.
        currentConfiguration = deviceConfiguration.getConfiguration();
        pendingConfiguration = deviceConfiguration.getPendingConfiguration();
        try
        {
            // A channel with no entry yet in the current configuration makes this throw
            // InvalidChannelIndexException, which leads to the retry below.
            currentConfiguration.setConfigurationValues(channelIndex, parameters);
        }
        catch (InvalidChannelIndexException e)
        {
            // Creates the missing channel entry and writes the values again; if that second write
            // also fails, the exception is swallowed and the parameters are silently not stored.
            currentConfiguration.addChannelConfiguration(device, channelIndex);
            try
            {
                currentConfiguration.setConfigurationValues(channelIndex, parameters);
            }
            catch (InvalidChannelIndexException e1)
            {
            }
        }
        
        // Cleanup runs only when pending data exists and optimize is set. The six-argument
        // overload removes a pending value only if it equals the new current value on channelIndex
        // and its name is among the written parameters. Example: current X=5 after the write,
        // pending X=5, parameters {X:5} gives X removed from pending; with parameters {Y:1}
        // instead, X stays and counts as pending.
        if (pendingConfiguration != null && optimize)
        {
            boolean configPending = cleanupPendingDeviceConfiguration(currentConfiguration, pendingConfiguration,
                    device.getChannelList().size(), device, channelIndex, parameters);
            // The flag is overwritten from the cleanup result without sending a config-pending
            // notification, unlike savePendingDeviceConfiguration.
            device.setDeviceConfigPending(configPending);
        }
        
        // Attaching the device again makes the changed pending flag part of the saved record.
        deviceConfiguration.setDevice(device);
        saveDevice(deviceConfiguration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public void handleSaveDeviceLinkConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
                                                                PersistentDevice deviceConfiguration,
			LinkPartner linkPartner, Map<String, Object> configParameters)
	{
    	// Looks up the stored current configuration for this channel and link partner; a missing
    	// entry is created so that the new values have somewhere to go.
    	PersistentDeviceLinkConfiguration oldLinkConfiguration = deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner);
		if (oldLinkConfiguration == null)
		{
		    logger.trace("SYSTEM: link configuration doesn't exist in persistence before, created it");
		    // The last constructor argument is true for entries in the current list and false for
		    // entries in the pending list, matching the two lists they are added to.
		    oldLinkConfiguration = new PersistentDeviceLinkConfiguration(device.getChannel(channelIndex), channelIndex, linkPartner, true);
		    deviceConfiguration.getLinkConfigurations().add(oldLinkConfiguration);
		}
		// A missing pending entry is created empty, so the cleanup below always has an object to
		// compare against.
		PersistentDeviceLinkConfiguration pendingConfiguration = deviceConfiguration.getPendingLinkConfiguration(channelIndex, linkPartner);
		if (pendingConfiguration == null)
		{
		    pendingConfiguration = new PersistentDeviceLinkConfiguration(device.getChannel(channelIndex), channelIndex, linkPartner, false);
            deviceConfiguration.getPendingLinkConfigurations().add(pendingConfiguration);
		}
		// The caller's partner is only used as a lookup key; indexOf relies on LinkPartner
		// equality to find the instance the channel holds, whose state is read and changed below.
		// If the partner is not on the channel, index is -1 and get throws
		// IndexOutOfBoundsException.
		IChannel channel = device.getChannel(channelIndex);
        int index = channel.getLinkPartners().indexOf(linkPartner);
        linkPartner = channel.getLinkPartners().get(index);
        
		// The confirmed values go into the current configuration before the comparison, so pending
		// values equal to them can be removed next.
		oldLinkConfiguration.setConfigurationValues(configParameters);
		
		// For a link still waiting to be added with configuration, pending values are left
		// untouched and only the device's link pending flag is recomputed.
		if (linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED)
		{
		    device.updateLinkConfigPending();
		    deviceConfiguration.setDevice(device);
		}
		else
		{		
			// Removes pending values that equal the just-stored current ones and appear in
			// configParameters. Pending keys that were not in configParameters stay and keep the
			// link pending.
			boolean configPending = cleanupPendingLinkConfiguration(oldLinkConfiguration, pendingConfiguration, configParameters);
            if (!configPending)
            {
            	// Once nothing is pending, a link waiting for configuration becomes established.
            	// Other states are kept as they are.
            	if (linkPartner.getState() == LinkState.TO_BE_CONFIGURED)
            	{
            		linkPartner.setState(LinkState.ESTABLISHED);
            		// Writes the changed partner back at its list position so the channel holds
            		// the new state.
            		channel.getLinkPartners().set(index, linkPartner);
            	}
            	// When configuration is still pending, neither the state nor the device's flag is
            	// changed here, but the updated link configuration is still saved below.
            	device.updateLinkConfigPending();
            	deviceConfiguration.setDevice(device);
            }
		}

		saveDevice(deviceConfiguration);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void savePendingDeviceConfiguration(ShareableHMIPDevice device, int channelIndex, Map<String, Object> parameters, boolean optimize)
    {
        PersistentDevice deviceConfiguration = loadSpecificDevice(device);
        PersistentDeviceConfiguration currentConfiguration;
        PersistentDeviceConfiguration pendingConfiguration;
        
        currentConfiguration = deviceConfiguration.getConfiguration();
        pendingConfiguration = deviceConfiguration.getPendingConfiguration();
        // Creates an empty pending configuration on first use and attaches it to the record so
        // that it is saved with it.
        if (pendingConfiguration == null)
        {
            pendingConfiguration = new PersistentDeviceConfiguration(device, false);
            deviceConfiguration.setPendingConfiguration(pendingConfiguration);
        }
        //Check if current persistence has channel configuration
        try
        {
            // Only checks that the current configuration has this channel; the returned values are
            // discarded. Adding the channel here gives the cleanup a current entry to compare
            // against.
            currentConfiguration.getConfigurationValues(channelIndex);
        }
        catch (InvalidChannelIndexException e)
        {
            currentConfiguration.addChannelConfiguration(device, channelIndex);
        }
        
        try
        {
            // Same write-then-retry pattern as for the current configuration: a second
            // InvalidChannelIndexException drops the values without notice.
            pendingConfiguration.setConfigurationValues(channelIndex, parameters);
        }
        catch (InvalidChannelIndexException e2)
        {
            pendingConfiguration.addChannelConfiguration(device, channelIndex);
            try
            {
                pendingConfiguration.setConfigurationValues(channelIndex, parameters);
            }
            catch (InvalidChannelIndexException e1)
            {
            }
        }

        // With optimize set, the five-argument cleanup removes pending values on channelIndex that
        // already equal the current ones, whether or not they were just written. A notification is
        // sent only when the flag actually flips.
        if (optimize)
        {
            boolean configPending = false;
            // The old flag is captured before cleanup so that a notification is sent only on a
            // real change, for example from false to true.
            boolean oldConfigPending = device.isDeviceConfigPending();
            configPending = cleanupPendingDeviceConfiguration(currentConfiguration, pendingConfiguration,
                    device.getChannelList().size(), device, channelIndex);
            device.setDeviceConfigPending(configPending);
            if (oldConfigPending != configPending)
            {
                VertxNotificationUtil.createAndSendConfigPending(vertx, device);
            }
        }
        else if (device.isDeviceConfigPending() == false)
        {
            logger.debug("AP {}: Device {} has no config pending flag but pending data, set it to true", device.getAccessPoint().getID(), device.getID());
            device.setDeviceConfigPending(true);
            VertxNotificationUtil.createAndSendConfigPending(vertx, device);
        }
        
        // The device is attached again so that the changed flag is saved together with the
        // configuration.
        deviceConfiguration.setDevice(device);
        saveDevice(deviceConfiguration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JsonObject handleGetDeviceConfigurationCommand(ShareableHMIPDevice device, int channelIndex)
    {
        // Loads the record and passes it on; changes that the processing makes to it, such as a
        // newly added channel entry, are not saved here.
        PersistentDevice deviceConfiguration = loadSpecificDevice(device);
        return processDeviceConfigurationCommand(device, channelIndex, deviceConfiguration);
    }
    
    /**
     * Processes getDeviceConfiguration requests.
     * 
     * @param device the corresponding device
     * @param channelIndex the channel index to process.
     * @param deviceConfiguration the current persistent configuration.
     */
    protected JsonObject processDeviceConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
            PersistentDevice deviceConfiguration)
    {
        // The result is built in a new JsonObject, so the stored configuration objects are not
        // changed by the merging below.
        JsonObject parameters;
        JsonObject outputParameters = new JsonObject();
        try
        {
            // A channel missing from the current configuration is added to the in-memory record
            // and read again; if that still fails, an empty object is used.
            parameters = deviceConfiguration.getConfiguration().getConfigurationValues(channelIndex);
        }
        catch (InvalidChannelIndexException e)
        {
            // Configuration not available for this channel
            deviceConfiguration.getConfiguration().addChannelConfiguration(device, channelIndex);
            try
            {
                parameters = deviceConfiguration.getConfiguration().getConfigurationValues(channelIndex);
            }
            catch (InvalidChannelIndexException e1)
            {
                parameters = new JsonObject();
            }
        }
        
        // Copies the current values first, so that pending values can overwrite them afterwards.
        for (String name : parameters.fieldNames())
        {
            outputParameters.put(name, parameters.getValue(name));
        }
        
        // Pending values are laid over the current ones, so the caller sees the configuration as
        // it will be once pending changes are applied. Example: current {A:1, B:2} and pending
        // {B:3} give {A:1, B:3}.
        PersistentDeviceConfiguration pendingConfiguration = deviceConfiguration.getPendingConfiguration();
        if (pendingConfiguration != null)
        {
            JsonObject pendingParameters;
            try
            {
                pendingParameters = pendingConfiguration.getConfigurationValues(channelIndex);
            }
            catch (InvalidChannelIndexException e)
            {
                pendingParameters = new JsonObject();
            }
            // Also guards against getConfigurationValues returning null rather than throwing.
            if (pendingParameters != null)
            {
                for (String name : pendingParameters.fieldNames())
                {
                    outputParameters.put(name, pendingParameters.getValue(name));
                }
            }
        }

        return outputParameters;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public JsonObject handleGetDeviceLinkConfigurationCommand(int channelIndex,
			PersistentDevice deviceConfiguration, LinkPartner linkPartner)
	{
    	// Returns current link values with pending values laid over them. If no current entry
    	// exists, the result is empty even when a pending entry is present.
    	PersistentDeviceLinkConfiguration oldLinkConfiguration = deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner);
    	JsonObject outputParameters = new JsonObject();
    	if (oldLinkConfiguration != null)
    	{
    		Map<String, Object> parameters = oldLinkConfiguration.getConfigurationValues();
    		for (String name : parameters.keySet())
    		{
    			// Copied into a new JsonObject so the stored maps are not changed by the merge.
    			outputParameters.put(name, parameters.get(name));
    		}
    		PersistentDeviceLinkConfiguration pendingLinkConfiguration = deviceConfiguration.getPendingLinkConfiguration(channelIndex, linkPartner);
    		if (pendingLinkConfiguration != null)
    		{
    			Map<String, Object> pendingConfig = pendingLinkConfiguration.getConfigurationValues();
    			for (String name : pendingConfig.keySet())
                {
                    outputParameters.put(name, pendingConfig.get(name));
                }
    		}
    	}
    	
    	return outputParameters;
	}

    /**
    * {@inheritDoc}
    */
    @Override
    public JsonObject handleGetDevicePendingConfigurationCommand(ShareableHMIPDevice device, int channelIndex)
    {
        // Returns only pending values, without merging in current ones.
        PersistentDevice deviceConfiguration = loadSpecificDevice(device);
        PersistentDeviceConfiguration pendingConfiguration = deviceConfiguration.getPendingConfiguration();
        if (pendingConfiguration == null)
        {
            // A missing pending configuration is created and attached to the loaded record, but
            // the record is not saved here.
            pendingConfiguration = new PersistentDeviceConfiguration(device, false);
            deviceConfiguration.setPendingConfiguration(pendingConfiguration);
        }
        
        JsonObject parameters;
        try
        {
            // A channel without pending data yields an empty object instead of an error.
            parameters = pendingConfiguration.getConfigurationValues(channelIndex);
        }
        catch (InvalidChannelIndexException e2)
        {
            parameters = new JsonObject();
        }
        
        // The guard avoids building the concatenated message when trace logging is off.
        if (logger.isTraceEnabled())
        {
            logger.trace("SYSTEM: read persistent pending device configuration " + device.getID() + ":" + channelIndex + " " + parameters);
        }
        return parameters;
    }

    /**
    * {@inheritDoc}
    */
    @Override
	public void handleSaveDeviceLinkPendingConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
                                                                   PersistentDevice deviceConfiguration,
			LinkPartner linkPartner, Map<String, Object> configParameters, boolean optimize)
	{
    	// Creates an empty pending entry for this channel and partner on first use.
    	PersistentDeviceLinkConfiguration pendingLinkConfiguration = deviceConfiguration.getPendingLinkConfiguration(channelIndex, linkPartner);
		if (pendingLinkConfiguration == null)
		{
			pendingLinkConfiguration = new PersistentDeviceLinkConfiguration(device.getChannel(channelIndex), channelIndex, linkPartner, false);
			deviceConfiguration.getPendingLinkConfigurations().add(pendingLinkConfiguration);
		}
		// The values are stored first; without optimize, link states and pending flags are left as
		// they are.
		pendingLinkConfiguration.setConfigurationValues(configParameters);
		
		// With optimize, the two-argument cleanup removes every pending value that equals the
		// current one, whether or not it was just written. It reports pending when no current link
		// configuration exists.
		if (optimize)
		{
		    // Captured before the state changes so that the notification below is sent only when
		    // the device's link pending flag flips.
		    boolean oldConfigPending = device.isLinkConfigPending();
		    PersistentDeviceLinkConfiguration oldLinkConfiguration = deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner);
		    boolean configPending = cleanupPendingLinkConfiguration(oldLinkConfiguration, pendingLinkConfiguration);
		    
		    // Still pending: TO_BE_ADDED becomes TO_BE_ADDED_AND_CONFIGURED and ESTABLISHED
		    // becomes TO_BE_CONFIGURED. Other states are kept.
		    if (configPending)
		    {
		        // Finds the partner instance held by the channel through LinkPartner equality, as
		        // in handleSaveDeviceLinkConfigurationCommand; an unknown partner makes get(-1)
		        // throw.
		        IChannel channel = device.getChannel(channelIndex);
		        int index = channel.getLinkPartners().indexOf(linkPartner);
		        linkPartner = channel.getLinkPartners().get(index);
		        if (linkPartner.getState() == LinkState.TO_BE_ADDED)
		        {
		            linkPartner.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
					channel.getLinkPartners().set(index, linkPartner);
		        }
		        else if (linkPartner.getState() == LinkState.ESTABLISHED)
		        {
		            linkPartner.setState(LinkState.TO_BE_CONFIGURED);
					channel.getLinkPartners().set(index, linkPartner);
		        }
		        
		        device.updateLinkConfigPending();
		        deviceConfiguration.setDevice(device);
		    }
		    else
		    {
		    	// Nothing pending: the two state changes are reversed, so
		    	// TO_BE_ADDED_AND_CONFIGURED goes back to TO_BE_ADDED and TO_BE_CONFIGURED goes
		    	// back to ESTABLISHED.
		    	IChannel channel = device.getChannel(channelIndex);
		        int index = channel.getLinkPartners().indexOf(linkPartner);
		        linkPartner = channel.getLinkPartners().get(index);
		    	if (linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED)
                {
                    linkPartner.setState(LinkState.TO_BE_ADDED);
					channel.getLinkPartners().set(index, linkPartner);
                }
                else if (linkPartner.getState() == LinkState.TO_BE_CONFIGURED)
                {
                    linkPartner.setState(LinkState.ESTABLISHED);
					channel.getLinkPartners().set(index, linkPartner);
                }
                
                device.updateLinkConfigPending();
                deviceConfiguration.setDevice(device);
		    }
		    
            // The flag is compared after updateLinkConfigPending has recomputed it from the link
            // partner states.
            if (oldConfigPending != device.isLinkConfigPending())
            {
                VertxNotificationUtil.createAndSendConfigPending(vertx, device);
            }
		}
    	
    	saveDevice(deviceConfiguration);
	}

    /**
    * {@inheritDoc}
    */
    @Override
	public void handleAddDeviceLinkCommand(ShareableHMIPDevice device, int channelIndex,
                                            PersistentDevice deviceConfiguration,
			LinkPartner linkPartner)
    {
		// The channel is passed to the constructor; the new entry is matched with existing ones
		// through PersistentDeviceLinkConfiguration.equals.
		IChannel channel = device.getChannel(channelIndex);
		PersistentDeviceLinkConfiguration newLinkConfiguration = new PersistentDeviceLinkConfiguration(channel, channelIndex, linkPartner, true);
		// An existing entry that equals the new one is replaced by the new object, so its previous
		// values are not carried over.
		int index = deviceConfiguration.getLinkConfigurations().indexOf(newLinkConfiguration);
        if (index >= 0)
        {
            deviceConfiguration.getLinkConfigurations().set(index, newLinkConfiguration);
        }
        else
        {
            deviceConfiguration.getLinkConfigurations().add(newLinkConfiguration);
        }
    	saveDevice(deviceConfiguration);
    }
    
    /**
    * {@inheritDoc}
    */
    @Override
	public void handleAddDeviceLinkWithConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
                                                            PersistentDevice deviceConfiguration,
			LinkPartner linkPartner, Map<String, Object> configParameters)
    {
        // Link configuration
        IChannel channel = device.getChannel(channelIndex);
        // Same add-or-replace step for the current entry as in handleAddDeviceLinkCommand.
        PersistentDeviceLinkConfiguration newLinkConfiguration = new PersistentDeviceLinkConfiguration(channel, channelIndex, linkPartner, true);
        int index = deviceConfiguration.getLinkConfigurations().indexOf(newLinkConfiguration);
        if (index >= 0)
        {
            deviceConfiguration.getLinkConfigurations().set(index, newLinkConfiguration);
        }
        else
        {
            deviceConfiguration.getLinkConfigurations().add(newLinkConfiguration);
        }

        // Pending link configuration
        PersistentDeviceLinkConfiguration pendingLinkConfiguration = deviceConfiguration.getPendingLinkConfiguration(channelIndex, linkPartner);
        if (pendingLinkConfiguration == null)
        {
            pendingLinkConfiguration = new PersistentDeviceLinkConfiguration(device.getChannel(channelIndex), channelIndex, linkPartner, false);
            deviceConfiguration.getPendingLinkConfigurations().add(pendingLinkConfiguration);
        }
        pendingLinkConfiguration.setConfigurationValues(configParameters);

        saveDevice(deviceConfiguration);
    }
    
    /**
    * {@inheritDoc}
    */
    @Override
	public void handleRemoveDeviceLinkCommand(int channelIndex, PersistentDevice persistentDevice,
			                                  String linkPartnerID, int linkPartnerChannelIndex)
	{
		// The link is not removed by linkPartnerID. Any stored configuration whose partner no
		// longer exists on its channel is dropped, so the partner must already be removed from the
		// channel before this is called. The ID and channel index are only used in the log
		// message.
		int diff = 0;
		// Drop link configurations whose link partner no longer exists
		List<PersistentDeviceLinkConfiguration> cleanedLinkConfiguration = getCleanedLinkConfigurations(persistentDevice.getDevice(),
				persistentDevice.getLinkConfigurations());
		// diff counts the removed current entries. Example: 3 stored entries and 1 left after
		// cleaning gives diff 2, which triggers the warning below.
		diff = persistentDevice.getLinkConfigurations().size() - cleanedLinkConfiguration.size();
		if (cleanedLinkConfiguration.size() != persistentDevice.getLinkConfigurations().size())
		{
		    // The list is replaced only when something was removed.
		    persistentDevice.setLinkConfigurations(cleanedLinkConfiguration);
		}

		// Pending entries are cleaned the same way, but their count does not affect the warning.
		cleanedLinkConfiguration = getCleanedLinkConfigurations(persistentDevice.getDevice(),
				persistentDevice.getPendingLinkConfigurations());
		if (cleanedLinkConfiguration.size() != persistentDevice.getPendingLinkConfigurations().size())
		{
		    persistentDevice.setPendingLinkConfigurations(cleanedLinkConfiguration);
		}

		// Removing one entry is the expected case; more than one means older orphaned entries were
		// removed together with the requested link.
		if (diff > 1)
		{
		    logger.warn("AP {}: Device {} Remove old link configuration additional data, together with {} - {}:{}",
		            persistentDevice.getDevice().getAccessPoint().getID(),
		            persistentDevice.getDevice().getID(),
		            channelIndex, linkPartnerID, linkPartnerChannelIndex);
		}

		saveDevice(persistentDevice);
	}
    
    /**
     * Parameter BURST_RX and PERMANENT_FULL_RX of channel 0 have a mapping to the ListenerMode enumeration.
     * This method updates the listener mode of the given device based on these parameters.
     * 
     * @param device the corresponding device.
     * @param values the current values of the configuration parameter.
     * @param notify <code>true</code> for sending a backend notification about the listener mode.
     */
    @Override
    public void updateListenerModeByParameter(HMIPDevice device, Map<String, Object> values, boolean notify)
    {
        // A parameter missing from values stays null, and null fails both Boolean checks below, so
        // it never changes the mode.
        Object burstRx = null;
        Object permanentFullRx = null;

        if (values.containsKey("BURST_RX"))
        {
            burstRx = values.get("BURST_RX");
        }
        if (values.containsKey("PERMANENT_FULL_RX"))
        {
            permanentFullRx = values.get("PERMANENT_FULL_RX");
        }
        // Starts from the listener mode the device was included with, not from its current one.
        // Setting BURST_RX back to true with PERMANENT_FULL_RX absent or false therefore returns a
        // burst device to its inclusion mode.
        ListenerMode listencerMode = device.getInclusionListenerMode();

        // A null inclusion mode makes this switch throw NullPointerException.
        switch (listencerMode)
        {
        case CYCLIC_AND_SINGLE_BURST_LISTENER:
        case CYCLIC_AND_TRIPLE_BURST_LISTENER:
        case SINGLE_BURST_LISTENER:
        case TRIPLE_BURST_LISTENER:
            // Example: inclusion mode TRIPLE_BURST_LISTENER with values {BURST_RX:false} gives
            // PERMANENT_LISTENER; with {BURST_RX:true, PERMANENT_FULL_RX:false} the mode stays
            // TRIPLE_BURST_LISTENER.
            if ((Boolean.FALSE.equals(burstRx) || Boolean.TRUE.equals(permanentFullRx)))
            {
                listencerMode = ListenerMode.PERMANENT_LISTENER;
            }
            break;
        case CYCLIC_LISTENER:
        case EVENT_LISTENER:
        case EVENT_LISTENER_WITH_POWER_SAVE:
            // For cyclic and event listeners only PERMANENT_FULL_RX=true switches to
            // PERMANENT_LISTENER; BURST_RX is ignored. All other inclusion modes are kept
            // unchanged.
            if (Boolean.TRUE.equals(permanentFullRx))
            {
                listencerMode = ListenerMode.PERMANENT_LISTENER;
            }
            break;
        default:
            break;
        }

        // The mode is set even when it did not change.
        device.setListenerMode(listencerMode);

        if (notify)
        {
            // Sends a listener mode update command for the device to the backend command address;
            // no reply handler is attached, so the outcome is not checked.
            DeviceCommandDTO deviceCommand = new DeviceCommandDTO(device.getAccessPoint().getID(),
                    device.getID(), "LISTENER_MODE", -1, BackendCommandType.DEVICE_LISTENER_MODE_UPDATE);
            vertx.eventBus().request("backend.command.hmip", deviceCommand.toJson());
        }
    }       
      
	/**
	 * Checks if current and pending configuration of same channel is the same.
	 * If so, the corresponding value can be removed from pending configuration.
	 * 
	 * @param currentConfiguration the current persistent configuration of device.
	 * @param pendingConfiguration the pending persistent configuration of device.
	 * @param numberOfChannels the number of channels of device.
	 * @param device the corresponding device.
	 * @param channelIndex the changed channel.
	 * @return <code>true</code> if changes pending.
	 */
	protected boolean cleanupPendingDeviceConfiguration(PersistentDeviceConfiguration currentConfiguration,
            PersistentDeviceConfiguration pendingConfiguration,
            int numberOfChannels,
            ShareableHMIPDevice device,
            int channelIndex)
    {
        // Collects BURST_RX and PERMANENT_FULL_RX values of channel 0 that the device confirmed,
        // so that the listener mode can be updated once after the loop.
        Map<String, Object> listenerModeParameters = new HashMap<String, Object>();

        boolean configPending = false;
        JsonObject currentConfig;
        JsonObject pendingConfig;

        // Scans all channels but removes values only on channelIndex. A pending value on any other
        // channel counts as pending, even if it equals the current one.
        for (int i = 0; i < numberOfChannels; i++)
        {
            try
            {
                currentConfig = currentConfiguration.getConfigurationValues(i);
            }
            catch (InvalidChannelIndexException e1)
            {
                // A channel missing from either configuration is treated as having no values
                // instead of ending the scan.
                currentConfig = new JsonObject();
            }

            try
            {
                pendingConfig = pendingConfiguration.getConfigurationValues(i);
            }
            catch (InvalidChannelIndexException e1)
            {
                pendingConfig = new JsonObject();
            }

            // Channels without pending values cannot change the result and are skipped.
            if ((pendingConfig == null) || (pendingConfig.size() == 0))
            {
                continue;
            }

            // Only names present in the current configuration are checked. A pending name that the
            // current configuration lacks is neither removed nor counted, so pending {Z:1} with no
            // current Z returns false while Z stays stored.
            for (String name : currentConfig.fieldNames())
            {
                Object currentValue = currentConfig.getValue(name);
                Object pendingValue = pendingConfig.getValue(name);
                if (pendingValue == null)
                {
                    continue;
                }
                // equals fails between different number types, such as Integer 5 and Double 5.0.
                // These fall through to the numeric comparison below, which treats them as equal
                // and removes the value.
                if (currentValue.equals(pendingValue) && channelIndex == i)
                {
                    try
                    {
                        pendingConfiguration.removeConfigurationValue(i, name);
                    }
                    catch (InvalidChannelIndexException e)
                    {
                    }

                    // Only values removed through the equals branch are collected; values removed
                    // through the numeric branch do not trigger a listener mode update.
                    if ((i == 0) && (name.equals("BURST_RX") || name.equals("PERMANENT_FULL_RX")))
                    {
                        listenerModeParameters.put(name, currentValue);
                    }
                }
                else if ((currentValue instanceof Number) && (pendingValue instanceof Number))
                {
                    // Compares through doubleValue so that integers and decimals with the same
                    // value match. On a channel other than channelIndex this branch always counts
                    // as pending.
                    if (((Number) currentValue).doubleValue() == ((Number) pendingValue).doubleValue() && channelIndex == i)
                    {
                        try
                        {
                            pendingConfiguration.removeConfigurationValue(i, name);
                        }
                        catch (InvalidChannelIndexException e)
                        {
                        }
                    }
                    else
                    {
                        configPending = true;
                    }
                }
                else
                {
                    configPending = true;
                }
            }
        }

        // Listener mode updates run with notify set, so the backend gets a listener mode command
        // as a side effect of the cleanup.
        if (listenerModeParameters.size() > 0)
        {
            // Update new listener mode
            updateListenerModeByParameter(device, listenerModeParameters, true);
        }

        // true means at least one pending value on some channel still differs from, or was not
        // confirmed against, the current configuration.
        return configPending;
    }

    /**
    * Checks if current and pending configuration of same channel is the same.
    * If so, the corresponding value can be removed from pending configuration.
    * 
    * @param currentConfiguration the current persistent configuration of device.
    * @param pendingConfiguration the pending persistent configuration of device.
    * @param numberOfChannels the number of channels of device.
    * @param device the corresponding device.
    * @param channelIndex the changed channel.
    * @return <code>true</code> if changes pending.
    */
    protected boolean cleanupPendingDeviceConfiguration(PersistentDeviceConfiguration currentConfiguration,
                                                        PersistentDeviceConfiguration pendingConfiguration,
                                                        int numberOfChannels,
                                                        ShareableHMIPDevice device,
                                                        int channelIndex,
                                                        Map<String, Object> changedConfigParameters)
    {
        // Same as the five-argument overload, but a pending value is removed only if its name also
        // appears in changedConfigParameters; a null map removes nothing.
        Map<String, Object> listenerModeParameters = new HashMap<String, Object>();

        boolean configPending = false;
        JsonObject currentConfig;
        JsonObject pendingConfig;

        for (int i = 0; i < numberOfChannels; i++)
        {
            try
            {
                currentConfig = currentConfiguration.getConfigurationValues(i);
            }
            catch (InvalidChannelIndexException e1)
            {
                currentConfig = new JsonObject();
            }

            try
            {
                pendingConfig = pendingConfiguration.getConfigurationValues(i);
            }
            catch (InvalidChannelIndexException e1)
            {
                pendingConfig = new JsonObject();
            }

            if ((pendingConfig == null) || (pendingConfig.size() == 0))
            {
                continue;
            }

            for (String name : currentConfig.fieldNames())
            {
                Object currentValue = currentConfig.getValue(name);
                Object pendingValue = pendingConfig.getValue(name);
                if (pendingValue == null)
                {
                    continue;
                }
                // A name missing from changedConfigParameters, or mapped to null there, leaves
                // changedValue null. Such an entry is then counted as pending even when current
                // and pending values match.
                Object changedValue = null;
                if (changedConfigParameters != null)
                {
                    changedValue = changedConfigParameters.get(name);
                }
                // Example: channelIndex 1, current {A:2}, pending {A:2}, changed {A:2} gives A
                // removed; with changed {B:0}, A stays and the method returns true.
                if (currentValue.equals(pendingValue) && channelIndex == i && changedValue != null)
                {
                    try
                    {
                        pendingConfiguration.removeConfigurationValue(i, name);
                    }
                    catch (InvalidChannelIndexException e)
                    {
                    }

                    if ((i == 0) && (name.equals("BURST_RX") || name.equals("PERMANENT_FULL_RX")))
                    {
                        listenerModeParameters.put(name, currentValue);
                    }
                }
                else if ((currentValue instanceof Number) && (pendingValue instanceof Number))
                {
                    // The numeric match also requires the changed channel and a changed value, so
                    // Integer 3 against Double 3.0 on channelIndex is removed only if the name was
                    // written.
                    if (((Number) currentValue).doubleValue() == ((Number) pendingValue).doubleValue()
                            && channelIndex == i && changedValue != null)
                    {
                        try
                        {
                            pendingConfiguration.removeConfigurationValue(i, name);
                        }
                        catch (InvalidChannelIndexException e)
                        {
                        }
                    }
                    else
                    {
                        configPending = true;
                    }
                }
                else
                {
                    configPending = true;
                }
            }
        }

        // Runs after the scan so that both listener parameters of channel 0 are applied in one
        // update.
        if (listenerModeParameters.size() > 0)
        {
            // Update new listener mode
            updateListenerModeByParameter(device, listenerModeParameters, true);
        }

        return configPending;
    }
    
	/**
	 * Checks if current and pending link configuration of same channel is the same.
	 * If so, the corresponding value can be removed from pending link configuration.
	 * 
	 * @param currentLinkConfiguration the current persistent configuration of the device.
	 * @param pendingConfiguration the pending persistent configuration of the device.
	 * @return <code>true</code> if the pending configuration has still values which differ from the current configuration.
	 */
	protected boolean cleanupPendingLinkConfiguration(PersistentDeviceLinkConfiguration currentLinkConfiguration,
                                                      PersistentDeviceLinkConfiguration pendingConfiguration)
	{
		// Without a current link configuration there is nothing to compare with, so the link is
		// reported as pending.
		if (currentLinkConfiguration == null)
		{
			return true;
		}

		Map<String, Object> currentConfig = currentLinkConfiguration.getConfigurationValues();
        boolean configPending = false;

        // A null pending configuration leaves configPending false.
        if (pendingConfiguration != null)
        {
            Map<String, Object> pendingConfig = pendingConfiguration.getConfigurationValues();        
            // Only names present in the current link configuration are checked; pending names it
            // lacks are neither removed nor counted.
            for (String name : currentConfig.keySet())
            {
                Object currentValue = currentConfig.get(name);
                Object pendingValue = pendingConfig.get(name);
                if (pendingValue == null)
                {
                    continue;
                }
                if (currentValue.equals(pendingValue))
                {
                    // Removes from the pending entry while iterating the key set of the current
                    // map, so the map being iterated is not the one being changed.
                    pendingConfiguration.removeConfigurationValue(name);
                }
                else if ((currentValue instanceof Number) && (pendingValue instanceof Number))
                {
                    // Numbers of different types with the same value, such as 1 and 1.0, are
                    // treated as equal.
                    if (((Number) currentValue).doubleValue() == ((Number) pendingValue).doubleValue())
                    {
                        pendingConfiguration.removeConfigurationValue(name);
                    }
                    else
                    {
                        configPending = true;
                    }
                }
                else
                {
                    configPending = true;
                }
            }
        }
		return configPending;
	}

	/**
     * Checks if current and pending link configuration of same channel is the same.
     * If so, the corresponding value can be removed from pending link configuration.
     * 
     * @param currentLinkConfiguration the current persistent configuration of the device.
     * @param pendingConfiguration the pending persistent configuration of the device.
     * @return <code>true</code> if the pending configuration has still values which differ from the current configuration.
     */
    protected boolean cleanupPendingLinkConfiguration(PersistentDeviceLinkConfiguration currentLinkConfiguration,
                                                      PersistentDeviceLinkConfiguration pendingConfiguration,
                                                      Map<String, Object> changedConfigParameters)
    {
        // Like the two-argument overload, except that a match is removed only when its name
        // appears in changedConfigParameters; otherwise it counts as pending.
        if (currentLinkConfiguration == null)
        {
            return true;
        }

        Map<String, Object> currentConfig = currentLinkConfiguration.getConfigurationValues();
        boolean configPending = false;

        if (pendingConfiguration != null)
        {
            Map<String, Object> pendingConfig = pendingConfiguration.getConfigurationValues();
            for (String name : currentConfig.keySet())
            {
                Object currentValue = currentConfig.get(name);
                Object pendingValue = pendingConfig.get(name);
                // changedValue is looked up before the null check on pendingValue, but it only
                // matters for names that have a pending value.
                Object changedValue = null;
                if (changedConfigParameters != null)
                {
                    changedValue = changedConfigParameters.get(name);
                }
                if (pendingValue == null)
                {
                    continue;
                }
                // Example: current {T:10}, pending {T:10}, changed {T:10} gives T removed and
                // false returned; if changed lacks T, T stays and true is returned.
                if (currentValue.equals(pendingValue) && changedValue != null)
                {
                    pendingConfiguration.removeConfigurationValue(name);
                }
                else if ((currentValue instanceof Number) && (pendingValue instanceof Number))
                {
                    if (((Number) currentValue).doubleValue() == ((Number) pendingValue).doubleValue() && changedValue != null)
                    {
                        pendingConfiguration.removeConfigurationValue(name);
                    }
                    else
                    {
                        configPending = true;
                    }
                }
                else
                {
                    configPending = true;
                }
            }
        }
        return configPending;
    }

    /**
     * Used to init and add devices to the access point device compound.
     *
     * @param deserizedAccessPoint the access points that needs to be added.
     */
    protected void addAccessPointToCompoundInformation(ShareableHMIPAccessPoint deserizedAccessPoint)
    {
        // Registers the access point with compound management first; member add requests are sent
        // only from the reply handler, so they always follow a successful init.
        AccessPointCompoundManagementInitRequest initRequest = new AccessPointCompoundManagementInitRequest(deserizedAccessPoint.getID());

        vertx.eventBus().request("/rfd/access.point/compound.management/init/request",
                                    JsonObject.mapFrom(initRequest), result -> {
                                        // A failed or timed-out init sends no add requests and
                                        // logs nothing.
                                        if (result.succeeded())
                                        {
                                            // Each router ID is added as a compound member of this
                                            // access point; these add requests have no reply
                                            // handler.
                                            for (String compoundMemberId : deserizedAccessPoint.getRouterIds())
                                            {
                                                AccessPointCompoundManagementAddRequest addRequest = new AccessPointCompoundManagementAddRequest(compoundMemberId, deserizedAccessPoint.getID());
                                                vertx.eventBus().request("/rfd/access.point/compound.management/add/request", JsonObject.mapFrom(addRequest));
                                            }
                                        }
                                    });
    }

    /**
     * Devices included via the device master key service mode are not persisted.
     *
     * @param device the persistent device
     * @return true if persisting the device must be skipped
     */
    protected boolean skipDevicePersisting(final PersistentDevice device)
    {
        // Returns true only for a device whose inclusion metadata has key mode
        // VIA_DEVICE_MASTER_KEY_SERVICE_MODE; a missing device or missing metadata returns false.
        if (device.getDevice() != null && device.getDevice().getInclusionMetaData() != null &&
                InclusionKeyMode.VIA_DEVICE_MASTER_KEY_SERVICE_MODE.equals(device.getDevice().getInclusionMetaData().getKeyMode()))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Removes all persistent configuration entries which are not part of
     * the current device description.
     * 
     * @param persistentDevice the persistent device object
     * @return true if persistent device can be update.
     */
    protected boolean removeUndefinedConfigurationParameter(final PersistentDevice persistentDevice)
    {
        // Cleans the current configuration and then the pending one. The compound assignment
        // always evaluates its right side, so the pending configuration is cleaned even when the
        // first call already returned true.
        boolean needSave = removeUndefinedConfigurationParameter(
                persistentDevice.getConfiguration(), persistentDevice.getDevice(), false);
        needSave |= removeUndefinedConfigurationParameter(
                persistentDevice.getPendingConfiguration(), persistentDevice.getDevice(), true);
        
        return needSave;
    }
    
    /**
     * Removes all persistent configuration parameter which are not part of
     * the current device description.
     * 
     * @param configuration the persistent configuration data
     * @param device the device description
     * @param pending whether the configuration data is the pending configuration
     * @return true if the persistent device data can be saved.
     */
    private boolean removeUndefinedConfigurationParameter(final PersistentDeviceConfiguration configuration,
            final HMIPDevice device, final boolean pending)
    {
        // A null configuration, for example a device with no pending data, needs no change and
        // returns false.
        boolean needSave = false;
        if (configuration == null)
        {
            return needSave;
        }
        // Configuration channel i is matched with channel description i by list position.
        for (int i = 0; i < configuration.getConfigurationSize(); i++)
        {
            try
            {
                ChannelDescription channelDescription = device.getDeviceType().getDeviceDescription()
                        .getChannelDescriptionList().get(i);
                // Names are collected first and removed after the scan, so the values are not
                // removed while their field names are being iterated.
                Set<String> removeableParameter = new HashSet<String>();
                JsonObject parameters = configuration
                        .getConfigurationValues(i);
                for (String key : parameters.fieldNames())
                {
                    // A name the channel's configuration description does not define is marked for
                    // removal.
                    if (channelDescription
                            .getChannelTypeDescription()
                            .getConfigurationDescription().getParameter(key) == null)
                    {
                        removeableParameter.add(key);
                    }
                }
                if (removeableParameter.size() > 0)
                {
                    // Any removal marks the record for saving; the log line lists every removed
                    // name, each followed by ", ".
                    needSave = true;
                    StringBuilder sb = new StringBuilder();
                    sb.append("AP ");
                    sb.append(device.getAccessPoint().getID());
                    sb.append(": Migration of device ");
                    sb.append(device.getID());
                    if (pending)
                    {
                        sb.append(" remove pending parameter: ");
                    }
                    else
                    {
                        sb.append(" remove parameter: ");
                    }
                    for (String parameterName : removeableParameter)
                    {
                        sb.append(parameterName);
                        sb.append(", ");
                        configuration.removeConfigurationValue(i,
                                parameterName);
                    }
                    logger.warn(sb.toString());
                }

            }
            catch (InvalidChannelIndexException e)
            {
                // Unlike the message above, this log line allows for a missing access point and
                // prints "???" in its place.
                logger.warn(
                        "AP {}: Invalid channel exception during configuration cleanup of device {} channel {}",
                        device.getAccessPoint() != null ? device
                                .getAccessPoint().getID() : "???",
                        device.getID(), i);
            }
        }
        
        return needSave;
    }

    /**
     * Removes not available link configuration and updates pending flag.
     * 
     * @param persistentDevice the PersistentDevice to cleanup
     * 
     * @return true in case of an update, false nothing to do
     */
    protected boolean cleanupAndUpdateLinkConfigurationParameter(final PersistentDevice persistentDevice)
    {
        // The log prefix is built up front and extended by each step; it is written only if
        // something changed.
        boolean needSave = false;
        ShareableHMIPDevice device = persistentDevice.getDevice();
        StringBuilder sb = new StringBuilder();
        sb.append("AP ");
        if (device.getAccessPoint() != null)
        {
            sb.append(device.getAccessPoint().getID());
        }
        else
        {
            sb.append("???");
        }
        sb.append(": Migration of device ");
        sb.append(device.getID());

        // Remove not available link configurations
        List<PersistentDeviceLinkConfiguration> cleanedLinkConfiguration = getCleanedLinkConfigurations(device,
                persistentDevice.getLinkConfigurations());
        // A size difference means orphaned entries were removed; the count is added to the log
        // message, for example " remove link configuration: 2".
        if (cleanedLinkConfiguration.size() != persistentDevice.getLinkConfigurations().size())
        {
            needSave = true;
            sb.append(" remove link configuration: ");
            sb.append(persistentDevice.getLinkConfigurations().size() - cleanedLinkConfiguration.size());
            persistentDevice.setLinkConfigurations(cleanedLinkConfiguration);
        }

        // Remove not available pending link configurations
        cleanedLinkConfiguration = getCleanedLinkConfigurations(device, persistentDevice.getPendingLinkConfigurations());
        if (cleanedLinkConfiguration.size() != persistentDevice.getPendingLinkConfigurations().size())
        {
            needSave = true;
            sb.append(" remove pending link configuration: ");
            sb.append(persistentDevice.getPendingLinkConfigurations().size() - cleanedLinkConfiguration.size());
            persistentDevice.setPendingLinkConfigurations(cleanedLinkConfiguration);
        }

        // Update link pending flag based on the existing pending configuration
        needSave |= updateLinkStateForConfigPending(persistentDevice, sb);

        if (needSave)
        {
            // The device's link pending flag is recomputed only when something changed, because
            // the state changes above can change it.
            device.updateLinkConfigPending();
            logger.warn(sb.toString());
        }
        return needSave;
    }

    /**
     * Returns only those link configurations whose link partner still exists on the device channel.
     */
    private List<PersistentDeviceLinkConfiguration> getCleanedLinkConfigurations(ShareableHMIPDevice device,
            List<PersistentDeviceLinkConfiguration> linkConfigurations)
    {
        // Builds a new list and leaves the given one unchanged; callers detect removals by
        // comparing the two sizes.
        List<PersistentDeviceLinkConfiguration> cleanedLinkConfiguration = new ArrayList<PersistentDeviceLinkConfiguration>();
        for (PersistentDeviceLinkConfiguration linkConfiguration : linkConfigurations)
        {
            // An entry is kept only if its channel still has a partner with the same ID and
            // channel index.
            IChannel channel = device.getChannel(linkConfiguration.getChannelIndex());
            if (channel.getLinkPartner(linkConfiguration.getLinkPartner().getLinkPartnerID(), 
                    linkConfiguration.getLinkPartner().getChannelIndex()) != null)
            {
                cleanedLinkConfiguration.add(linkConfiguration);
            }
        }
        return cleanedLinkConfiguration;
    }
	
    /**
     * Sets established links with non-empty pending configuration to TO_BE_CONFIGURED.
     *
     * @param persistentDevice the persistent device
     * @param sb the migration log message to extend
     * @return true if a link state was changed
     */
    private boolean updateLinkStateForConfigPending(PersistentDevice persistentDevice, StringBuilder sb)
    {
        // Only ESTABLISHED partners with non-empty pending values are switched; other states and
        // empty pending entries are left alone.
        boolean needSave = false;
        ShareableHMIPDevice device = persistentDevice.getDevice();
        for (PersistentDeviceLinkConfiguration linkConfiguration : persistentDevice.getPendingLinkConfigurations())
        {
            if (linkConfiguration.getConfigurationValues().isEmpty() == false)
            {
                // The state is changed on the partner object returned by the channel, with no list
                // set as in the save handlers.
                IChannel channel = device.getChannel(linkConfiguration.getChannelIndex());
                LinkPartner linkParner = channel.getLinkPartner(
                        linkConfiguration.getLinkPartner().getLinkPartnerID(), 
                        linkConfiguration.getLinkPartner().getChannelIndex());
                if (linkParner.getState() == LinkState.ESTABLISHED)
                {
                    linkParner.setState(LinkState.TO_BE_CONFIGURED);
                    // Each switched link is added to the log message as
                    // channel-partner:partnerChannel.
                    sb.append(" pendig config: ");
                    sb.append(linkConfiguration.getChannelIndex());
                    sb.append("-");
                    sb.append(linkParner.getLinkPartnerID());
                    sb.append(":");
                    sb.append(linkParner.getChannelIndex());
                    needSave = true;
                }
            }
        }
        return needSave;
    }

    /**
     * Add Adapter device if required and enabled.
     */
    protected void addLocalAdapterDeviceIfNeeded()
    {
        // Reads the access point and device maps that are shared within this Vert.x instance.
        @SuppressWarnings("unchecked")
        LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        @SuppressWarnings("unchecked")
        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

        // The property must exist and be true; an absent property does nothing even though the
        // lookup defaults to false.
        if (ServiceProperties.has("Adapter.Local.Device.Enabled")
                && Boolean.TRUE.equals(ServiceProperties.getBool("Adapter.Local.Device.Enabled", false)))
        {
            for (Map.Entry<String, ShareableHMIPAccessPoint> entry : accessPointMap.entrySet())
            {
                final ShareableHMIPAccessPoint accessPoint = entry.getValue();
                final String accessPointId = entry.getKey();
                // An access point gets an adapter device only if no device is stored under its ID
                // yet, so calling this again does not add a second one.
                if (accessPoint != null && deviceMap.get(accessPoint.getID()) == null)
                {
                    addLocalAdapterDevice(deviceMap, accessPoint, accessPointId);
                }
            }
        }
    }

    /**
     * Creates and adds a synthetic local device for the given access point.
     */
    private void addLocalAdapterDevice(LocalMap<String, ShareableHMIPDevice> deviceMap, final ShareableHMIPAccessPoint accessPoint,
            final String accessPointId)
    {
        try
        {
            // The device type lookup key is manufacturer code 1 plus the SGTIN item reference
            // raised by 0xFF; for example an item reference of 0x1234 gives 0x1333.
            int manufacturerCode = 0x0001;
            // Parsing the access point ID as an SGTIN can throw InvalidParameterLengthException,
            // which is caught below and logged as an error.
            int manufacturerDeviceType = new SGTIN(accessPointId).getItemReference() + 0xFF;
            @SuppressWarnings("unchecked")
            LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
            
            ShareableDeviceTypeList deviceTypes = deviceTypesMap.get(new DeviceTypeMapKey(manufacturerCode, manufacturerDeviceType));
            // Without a matching device type list, a warning is logged and no device is created.
            if (deviceTypes == null)
            {
                logger.warn("AP {}: No device description found for manufacturer code: {} device type {} sgtin {}",
                        accessPoint.getID(), manufacturerCode, manufacturerDeviceType, accessPointId);
            }
            else
            {
                // The version defaults to 1 and is replaced by the coprocessor application version
                // when that is known and non-zero; the version selects the device type.
                int firmwareVersion = 0x0001;
                if (accessPoint.getVersionInformation() != null && accessPoint.getVersionInformation().getCoprocessorApplicationVersion() != 0)
                {
                    firmwareVersion = (int)accessPoint.getVersionInformation().getCoprocessorApplicationVersion();
                }
                DeviceType deviceType = deviceTypes.getDeviceTypeByVersion(firmwareVersion);
                if (deviceType == null)
                {
                    logger.warn("AP {}: No device description found for manufacturer code: {} device type {} sgtin {}",
                            accessPoint.getID(), manufacturerCode, manufacturerDeviceType, accessPointId);
                }
                else
                {
                    // The device is created with the access point's ID and address and
                    // ListenerMode.PERMANENT_LISTENER.
                    ShareableHMIPDevice dev = new ShareableHMIPDevice(accessPointId, (HMIPDeviceDescription) deviceType.getDeviceDescription(), 
                            	accessPoint.getAddress(), firmwareVersion, 0,
                            	(byte) 0, ListenerMode.PERMANENT_LISTENER, deviceType);
                    // Marked as already included and given the access point's backbone address and
                    // first connect time as its first inclusion time.
                    dev.setInclusionState(InclusionState.INCLUDED);
                    dev.setBackboneAddress(accessPoint.getBackboneAddress());
                    dev.setFirstInclusionTimestamp(accessPoint.getFirstConnectTimestamp());
                    // Stored in the shared device map under the access point ID and also added to
                    // the access point, so both views list the new device.
                    deviceMap.put(accessPointId, dev);
                    accessPoint.addDevice(dev);
                }
            }
        }
        catch (InvalidParameterLengthException e)
        {
            logger.error("AP "+accessPoint.getID()+": could not create local adapter device", e);
        }
    }
}
