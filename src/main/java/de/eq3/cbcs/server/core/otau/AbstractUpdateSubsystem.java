/*
 * Base verticle for firmware-update subsystems. Its start binds shared local maps for access
 * points, devices, staged firmware and divergent device types, and fills the last from a JSON file
 * named by a service property. getFirmwareImageForDevice maps a device to its effective type,
 * which may carry a virtual manufacturer code, then finds the staged firmware for that type and
 * picks the image for the stage its access point assigns. Since the maps are set only in start,
 * lookups need start to have run.
 */
package de.eq3.cbcs.server.core.otau;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.server.core.SGTIN;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.otau.util.DivergentDeviceTypeEntry;
import de.eq3.cbcs.server.core.otau.util.DivergentDeviceTypeList;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.otau.util.StagedFirmware;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;

public class AbstractUpdateSubsystem extends AbstractVerticle {


	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AbstractUpdateSubsystem.class);
	protected LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
	protected LocalMap<String, ShareableHMIPDevice> deviceMap;
	protected LocalMap<DeviceTypeMapKey, StagedFirmware> firmwareMap;
	// Contains device types with virtualized manufacturerCodes
	private LocalMap<DeviceTypeMapKey, DivergentDeviceTypeEntry> divergentDeviceTypeMap;


  @Override
	public void start() throws Exception {
		super.start();
		accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		firmwareMap = vertx.sharedData().getLocalMap("server.core.vertx.firmwareimages");
		divergentDeviceTypeMap = vertx.sharedData().getLocalMap("server.core.vertx.divergentdevicetypes");
		
		String divergentDeviceTypeFile = ServiceProperties.get("FirmwareUpdate.BG.OTAU.divergent.device.type.definition.file");
		// An empty property skips loading and leaves the shared map as it is.
		if(!divergentDeviceTypeFile.isEmpty()){
			buildDivergentDeviceTypeMap(divergentDeviceTypeFile);
		}
		
		logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
	}

	protected void buildDivergentDeviceTypeMap(String divergentDeviceTypeFile) {
		File f = new File(divergentDeviceTypeFile);
		// An unreadable file is only logged at debug level, and start goes on.
		if(f.canRead()){
			ObjectMapper mapper = new ObjectMapper();
			try {
				// A parse failure is logged and swallowed, so start still completes.
				DivergentDeviceTypeList divergentDeviceTypeList = (DivergentDeviceTypeList) mapper.reader().forType(DivergentDeviceTypeList.class).readValue(f);
				for (DivergentDeviceTypeEntry entry : divergentDeviceTypeList.getDivergentDeviceTypes()) {
					// A later entry with the same manufacturer code and type id replaces an
					// earlier one.
					divergentDeviceTypeMap.put(new DeviceTypeMapKey(entry.getManufacturerCode(), entry.getDeviceTypeId()), entry);
				}
			} catch (Exception e) {
				logger.error("Could not parse " + divergentDeviceTypeFile, e);
			}

		}else{
			logger.debug("Cannot read " + divergentDeviceTypeFile);
		}
	}

	protected DeviceType getDivergentDeviceType(HMIPDevice device) {
		// Keyed by the device's real manufacturer code and type id.
		DivergentDeviceTypeEntry  entry = divergentDeviceTypeMap.get(new DeviceTypeMapKey(device.getDeviceType().getManufacturerCode(), device.getDeviceType().getId()));
		if(entry != null){
			SGTIN sgtinInstance;
			try {
				sgtinInstance = new SGTIN(device.getID());
				// A match on either the company prefix or the OEM serial prefix is enough to use
				// the virtual code.
				if(sgtinInstance.getCompanyPrefix() == entry.getCompanyPrefix() || sgtinInstance.getSerialNumberOemPrefix().equals(entry.getOemPrefix())){
					// Builds a copy of the device type carrying the entry's virtual manufacturer
					// code.
					return new DeviceType(device.getDeviceType(), entry.getVirtualManufacturerCode());
				}
			} catch (InvalidParameterLengthException e) {
				// A malformed SGTIN is logged, and the device keeps its real type.
				logger.error("The sgtin was malformed", e);
			}
		}
		return device.getDeviceType();
	}

	protected FirmwareImage getFirmwareImageForDevice(HMIPDevice device){
		DeviceType devType = getDivergentDeviceType(device);

		// Staged firmware is looked up by the effective type, so a virtualized device finds
		// firmware staged under its virtual code.
		StagedFirmware stagedFirmware = firmwareMap.get(new DeviceTypeMapKey(devType.getManufacturerCode(), devType.getId()));
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(device.getAccessPoint().getID());

		// Returns null when no firmware is staged for the type or the device's access point is not
		// in the map.
		if(stagedFirmware != null && accessPoint != null){
			// The stage is chosen per access point for this effective type.
			return stagedFirmware.getImageForStage(accessPoint.getFirmwareStageForDeviceType(devType.getManufacturerCode(), devType.getId()));
		}
		return null;
	}

}
