/*
 * Feeds measurement data from BidCoS devices into a MeasurementService by listening to the
 * dispatcher for new devices, value events and deletions. The constructor fills a list of channel
 * types and a map from value key to BidCosDataSourceType, then registers the listener. When
 * devices arrive, each device gets one data source group, named and keyed by its address, holding
 * a data source for every supported value key of its supported channels. Value events are logged
 * under an id built from the channel address and the key's type identifier, and deleting an
 * address removes the group with that id.
 */
package de.eq3.ccu.server.internal.measurement;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.bidcos.dispatcher.IBidCosDeleteDevicesListener;
import de.eq3.ccu.bidcos.dispatcher.IBidCosEventListener;
import de.eq3.ccu.bidcos.dispatcher.IBidCosNewDevicesListener;
import de.eq3.lib.measurement.IDataSource;
import de.eq3.lib.measurement.MeasurementService;
import de.eq3.lib.util.Eq3Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BidCosMeasurementListener implements IBidCosDeleteDevicesListener, IBidCosEventListener, IBidCosNewDevicesListener {

	private static final Eq3Logger log = new Eq3Logger(BidCosMeasurementListener.class);
	/**
	 * Joins the channel address and the type identifier in data source ids; see getDataSourceId.
	 */
	private static final String ADDRESS_KEY_IDENTIFIER_SEPERATOR = "_";
	private static final String ENERGY_COUNTER = "ENERGY_COUNTER";

	private MeasurementService measurementService;
	private BidCosRpcDispatcher dispatcher;
	/**
	 * Only used for contains checks in newDevices, so order and duplicates do not matter.
	 */
	private List<String> supportedChannelTypes;
	/**
	 * Keys here are matched against channel VALUES paramsets and event value keys, independent of
	 * which channel type declared them.
	 */
	private Map<String, BidCosDataSourceType> supportedValueTypes;

	public BidCosMeasurementListener(MeasurementService measurementService, BidCosRpcDispatcher dispatcher) {
		this.measurementService = measurementService;
		this.dispatcher = dispatcher;
		
		this.supportedChannelTypes = new ArrayList<String>();
		this.supportedValueTypes = new HashMap<String, BidCosDataSourceType>();
		
	    // Each put takes the next number, so ENERGY_COUNTER gets 0, POWER 1, CURRENT 2 and so on;
	    // inserting an entry before others shifts the number of every later entry, so new value
	    // types belong at the end.
	    int dataSourceCounter = 0; // gives unique numbers to the different value types
		this.supportedChannelTypes.add("POWERMETER");
		this.supportedChannelTypes.add("ENERGIE_METER_TRANSMITTER");
		// The second argument is 1 for the counting keys (ENERGY_COUNTER, RAIN_COUNTER,
		// SUNSHINEDURATION, GAS_ENERGY_COUNTER, IEC_ENERGY_COUNTER) and 0 for all others;
		// getDataSourceType passes it on as the logging type.
		this.supportedValueTypes.put("ENERGY_COUNTER", new BidCosDataSourceType(dataSourceCounter++, 1));
		this.supportedValueTypes.put("POWER", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("CURRENT", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("VOLTAGE", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("FREQUENCY", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		this.supportedChannelTypes.add("WEATHER");
		this.supportedChannelTypes.add("WEATHER_TRANSMIT");
		this.supportedChannelTypes.add("MOTION_DETECTOR");
		this.supportedChannelTypes.add("HEATING_CLIMATECONTROL_TRANSCEIVER");
		this.supportedValueTypes.put("TEMPERATURE", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("HUMIDITY", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("BRIGHTNESS", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("WIND_SPEED", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("WIND_DIRECTION", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("RAINING", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("RAIN_COUNTER", new BidCosDataSourceType(dataSourceCounter++, 1));
		
		this.supportedChannelTypes.add("CLIMATECONTROL_RT_TRANSCEIVER");
		this.supportedChannelTypes.add("THERMALCONTROL_TRANSMIT");
		this.supportedValueTypes.put("VALVE_STATE", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("ACTUAL_TEMPERATURE", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("SET_TEMPERATURE", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		this.supportedChannelTypes.add("CAPACITIVE_FILLING_LEVEL_SENSOR");
		this.supportedValueTypes.put("FILLING_LEVEL", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		this.supportedChannelTypes.add("POWERMETER_IGL");
		this.supportedValueTypes.put("GAS_ENERGY_COUNTER", new BidCosDataSourceType(dataSourceCounter++, 1));
		this.supportedValueTypes.put("GAS_POWER", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		this.supportedChannelTypes.add("LUXMETER");
		this.supportedValueTypes.put("LUX", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		this.supportedChannelTypes.add("MOTIONDETECTOR_TRANSCEIVER");
		
		this.supportedChannelTypes.add("PRESENCEDETECTOR_TRANSCEIVER");
		this.supportedValueTypes.put("ILLUMINATION", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("LEVEL", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		this.supportedChannelTypes.add("POWERMETER_IEC1");
		this.supportedChannelTypes.add("POWERMETER_IEC2");
		this.supportedValueTypes.put("IEC_ENERGY_COUNTER", new BidCosDataSourceType(dataSourceCounter++, 1));
		this.supportedValueTypes.put("IEC_POWER", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		
		// These keys come with no channel type of their own and are picked up only on channels
		// whose type is listed elsewhere.
		this.supportedValueTypes.put("SET_POINT_TEMPERATURE", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("AIR_PRESSURE", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("SUNSHINEDURATION", new BidCosDataSourceType(dataSourceCounter++, 1));
		this.supportedValueTypes.put("WIND_DIR", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		this.supportedChannelTypes.add("CLIMATE_TRANSCEIVER");
		this.supportedValueTypes.put("SUNSHINE_THRESHOLD_OVERRUN", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		this.supportedChannelTypes.add("BRIGHTNESS_TRANSMITTER");
		this.supportedValueTypes.put("CURRENT_ILLUMINATION", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("AVERAGE_ILLUMINATION", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("LOWEST_ILLUMINATION", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("HIGHEST_ILLUMINATION", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		this.supportedChannelTypes.add("ANALOG_INPUT_TRANSMITTER");
		
		this.supportedChannelTypes.add("TEMP_HUMIDITY_PARTICULATE_MATTER_TRANSMITTER");
		this.supportedValueTypes.put("MASS_CONCENTRATION_PM_2_5", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("NUMBER_CONCENTRATION_PM_2_5", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("NUMBER_CONCENTRATION_PM_2_5", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("MASS_CONCENTRATION_PM_10", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("NUMBER_CONCENTRATION_PM_10", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("TYPICAL_PARTICLE_SIZE", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("MASS_CONCENTRATION_PM_1", new BidCosDataSourceType(dataSourceCounter++, 0));

		this.supportedValueTypes.put("NUMBER_CONCENTRATION_PM_1", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("MASS_CONCENTRATION_PM_1_24H_AVERAGE", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("MASS_CONCENTRATION_PM_2_5_24H_AVERAGE", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("MASS_CONCENTRATION_PM_10_24H_AVERAGE", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		
		
		this.supportedChannelTypes.add("COND_SWITCH_TRANSMITTER_TEMPERATURE");
		
		this.supportedChannelTypes.add("RAIN_DETECTION_TRANSMITTER");
		
		this.supportedChannelTypes.add("CARBON_DIOXIDE_RECEIVER");
		this.supportedValueTypes.put("CONCENTRATION", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		this.supportedChannelTypes.add("MOTIONDETECTOR_VIRTUAL_TRANSCEIVER");
		
		this.supportedChannelTypes.add("SMOKE_DETECTOR");
		this.supportedValueTypes.put("SMOKE_LEVEL", new BidCosDataSourceType(dataSourceCounter++, 0));
		this.supportedValueTypes.put("DIRT_LEVEL", new BidCosDataSourceType(dataSourceCounter++, 0));
		
		// Registration comes last so that no callback can arrive before both tables are filled.
		this.dispatcher.addEventListener(this);
		this.dispatcher.addNewDevicesListener(this);
		this.dispatcher.addDeleteDevicesListener(this);
	}

	@Override
	public void newDevices(DeviceDescription[] deviceDescriptions) {
		// First pass: collect all supported channels and devices.
		List<DeviceDescription> devices = new ArrayList<DeviceDescription>();
		List<String> channels = new ArrayList<String>();
		// Devices and channels come mixed in one array, so all supported channel addresses are
		// gathered first; the second pass can then check a device's children whatever the array
		// order.
		for (DeviceDescription deviceDescription: deviceDescriptions) {
			String address = deviceDescription.getAddress();

			// Entries whose address contains "BidCoS-RF" are neither collected as devices nor as
			// channels, so they never get a group.
			if (address.contains("BidCoS-RF")) {
				continue;
			}
			
			String type = deviceDescription.getType();

			// Devices are kept whatever their type; only channels are filtered by type.
			if (deviceDescription.isDevice()) {
				devices.add(deviceDescription);
			}
			else if (this.supportedChannelTypes.contains(type)) {
				channels.add(address);
			}
		}

		// Second pass: add all data sources groups that belong to the collected
		// devices.
		for (DeviceDescription deviceDescription: devices) {
			BidCosDataSourceGroup sourceGroup = new BidCosDataSourceGroup();
			sourceGroup.setName(deviceDescription.getAddress());
			sourceGroup.setId(deviceDescription.getAddress());

			List<IDataSource> dataSources = new ArrayList<IDataSource>();
			// Only children that were in this same call and have a supported type pass the check
			// below.
			String[] children = deviceDescription.getChildren();
			for (int i = 0; i < children.length; i++) {
				String address = children[i];
				
				if (!channels.contains(address)) {
					continue;
				}
				
				// Asks the dispatcher for the channel's VALUES paramset once per supported
				// channel; only its keys are read here.
				ParamsetDescription valueParamset = this.dispatcher.getParameterSetDescription(address, "VALUES");
				for (String valueKey: valueParamset.keySet()) {
					if (!this.supportedValueTypes.containsKey(valueKey)) {
						continue;
					}

					BidCosDataSource dataSource = new BidCosDataSource();
					dataSource.setGroupId(deviceDescription.getAddress());
					// Ids are built per channel address, so the same key on two channels of one
					// device gives two separate data sources in the same group.
					dataSource.setId(this.getDataSourceId(address, valueKey));
					dataSource.setKey(valueKey);
					dataSource.setType(this.getDataSourceType(valueKey));
					dataSources.add(dataSource);
				}
			}

			// A device with no matching values gets no group at all, so the service never sees
			// empty groups.
			if (dataSources.size() > 0) {
				sourceGroup.setDataSources(dataSources);
				log.debug(sourceGroup.toString());
				this.measurementService.addDataSourceGroup(sourceGroup);
			}
		}	
	}

	@Override
	public void event(String address, String valueKey, Object value) {
		// Only the value key is checked, not the address or channel type, so any event with a key
		// in the map is logged, even without a group created for it.
		if (!this.supportedValueTypes.containsKey(valueKey)) {
			return;
		}
		
		BidCosDataSourceValue dataSourceValue = new BidCosDataSourceValue();
		dataSourceValue.setId(this.getDataSourceId(address, valueKey));
		dataSourceValue.setKey(valueKey);
		dataSourceValue.setType(this.getDataSourceType(valueKey));
		
		// The match is by substring, so ENERGY_COUNTER, GAS_ENERGY_COUNTER and IEC_ENERGY_COUNTER
		// are all scaled; 1.5 becomes 1.5 * 3600 = 5400.0, and a value that is not a number makes
		// parseDouble throw NumberFormatException.
		if(dataSourceValue.getKey().contains(ENERGY_COUNTER)) {
			value = Double.parseDouble(value.toString()) * 60*60; // watthours -> wattseconds
		}
				
		dataSourceValue.setValue(value);
		
		this.measurementService.logValue(dataSourceValue);
	}

	@Override
	public void deleteDevices(String[] addresses) {
		// Every address passed is removed as a group id, channel addresses included, though groups
		// are only created under device addresses.
		for (String address: addresses) {
			this.measurementService.removeDataSourceGroup(address);
		}
	}

	/**
	 * The key must be in supportedValueTypes or get() returns null and this throws; both callers
	 * check that first. For address "X:1" and a type whose identifier is 2, the id is "X:1_2".
	 */
	private String getDataSourceId(String address, String valueKey) {
		String id = address;
		id += ADDRESS_KEY_IDENTIFIER_SEPERATOR;
		
		id += this.supportedValueTypes.get(valueKey).getTypeIdentifier(); // read the parameter id
		return id;
	}

	/**
	 * Same precondition as getDataSourceId: the key must be present in supportedValueTypes.
	 */
	private int getDataSourceType(String valueKey) {
		return this.supportedValueTypes.get(valueKey).getLoggingType();
	}

}
