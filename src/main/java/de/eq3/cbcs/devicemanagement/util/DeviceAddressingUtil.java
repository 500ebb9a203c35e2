package de.eq3.cbcs.devicemanagement.util;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Helper class for the address handling of devices.
 */
public class DeviceAddressingUtil {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceAddressingUtil.class);
	
	private static SecureRandom random = new SecureRandom();
	
	
	// Starting device types for new "subnets"
	private static int[] subnetStartingDeviceType = {270, 349, 388, 446, 492};
	
	// Available address range for end devices
	private static final int ADDRESS_RANGE_START = 32;
	private static final int ADDRESS_RANGE_END = 0xAF;
	
	
	
	//////////////////////////////
	// Routing related addressing/Backbone addressing 
	//////////////////////////////

	
	public static boolean isBackboneRouter(final HMIPDevice device) {
		
		if(device != null) {
			return DeviceAddressingUtil.isBackboneRouter(device.getDeviceType().getId(),
					device.getDeviceType().getManufacturerCode());
		}
		
		return false;
	}
	
	
	/**
	 * Manufacturer code 7 is never a backbone router, even if its type id is in the list.
	 */
	public static boolean isBackboneRouter(final int manufacturerDeviceType, final int manufacturerCode) {
		boolean lanRouter = false;
		for(int deviceTypeId : subnetStartingDeviceType) {
			if(manufacturerCode != 7) {
				if(deviceTypeId == manufacturerDeviceType) {
					lanRouter = true;
					break;
				}
			}
		}
		
		return lanRouter;
	}
	
	
	public static byte[] determineNewDeviceAddress(final HMIPAccessPoint accessPoint, final String sgtinStr, final byte[] deviceAddress, final byte[] routerAddress, final int manufacturerDeviceType, final int manufacturerCode) {
		// Works on a copy so the caller's array is not changed; the result has the same length as
		// deviceAddress.
		final byte[] newAddress = deviceAddress.clone();
		
		// Flag for valid address
		boolean addressIsValid = false;
		boolean newSubnet = false;
		
		// Check for new "subnet"
		for(int deviceTypeId : subnetStartingDeviceType) {
			if(manufacturerCode != 7) {
				if(deviceTypeId == manufacturerDeviceType) {
					newSubnet = true;
					break;
				}
			}
		}

		int subnetStart = ADDRESS_RANGE_START;
		int subnetEnd = ADDRESS_RANGE_END;
		
		if(newSubnet) {
			// Determine subnet to add the new device
			int[] subnetMemberCount = new int[256];
			
			// Fill subnet member counter array
			for(final String knownAddress : accessPoint.getDeviceMap().keySet()) {
				// The first address byte is the subnet; 256 slots cover every byte value.
				final int subnet = ByteArrayUtils.getBytes(knownAddress)[0] & 0xFF;
				subnetMemberCount[subnet]++;
			}
			
			// Determine subnet with lowest member count
			int lowestSize = 100;
			for(int i = ADDRESS_RANGE_END; i >= ADDRESS_RANGE_START; --i) {
				int subnetMemer = subnetMemberCount[i];
				if(subnetMemer < lowestSize) {
					lowestSize = subnetMemer;
					subnetStart = i;
					subnetEnd = i;
					
					if(lowestSize == 0)
						break;
				}
			}

			logger.debug("AP {}: start new subnet for router {} ({}XXXX)", accessPoint.getID(), sgtinStr, Integer.toString(subnetStart, 16));
			
		} else if(!Arrays.equals(deviceAddress, routerAddress)) {

			final IDevice router = getDeviceForAddress(accessPoint, routerAddress);
			if(router != null) {
                // Check if router device type is at the starting device types
                boolean existingSubnet = false;
                for(int deviceTypeId : subnetStartingDeviceType) {
                    if(deviceTypeId == ((HMIPDevice)router).getDeviceType().getId()) {
                        existingSubnet = true;
                        break;
                    }
                }
                
                if(existingSubnet) {
                    // Restrict the range to the subnet of the router
                    subnetStart = ((HMIPDevice)router).getAddressBytes()[0] & 0xFF;
                    subnetEnd = ((HMIPDevice)router).getAddressBytes()[0] & 0xFF;
                    
                    logger.debug("AP {}: add device {} to subnet of router {} ({})", accessPoint.getID(), sgtinStr, router.getID(), router.getAddress());
                    
                } else {
                    // Devices outside a router subnet get first bytes 0x20..0x80; higher first
                    // bytes come only from routers opening subnets and their members.
                    subnetEnd = 0x80;
                    
                }
			} else {
				subnetEnd = 0x80;
				
			}
		} else {
			subnetEnd = 0x80;
			
		}
		
		while(!addressIsValid) {
			addressIsValid = true;

			// Rejection sampling with no attempt limit: it only ends once a free address exists in
			// the range. With a single subnet, about 1 in 256 draws has the right first byte.
			random.nextBytes(newAddress);

			// Address outside of range?
			if((newAddress[0] & 0xFF) > subnetEnd || (newAddress[0] & 0xFF) > ADDRESS_RANGE_END 
					|| (newAddress[0] & 0xFF) < subnetStart || (newAddress[0] & 0xFF) < ADDRESS_RANGE_START
					|| ((newAddress[1] & 0xFF) == 0x00 && (newAddress[2] & 0xFF) == 0x00)
					|| ((newAddress[1] & 0xFF) == 0xFF && (newAddress[2] & 0xFF) == 0xFF)) {
				addressIsValid = false;
				continue;
			}

			final String address = ByteArrayUtils.getHexString(newAddress);

			// Access point address itself?
			if(address.equals(accessPoint.getAddress())) {
				addressIsValid = false;
				continue;

				// Check unique address
			} else {
				
				for(final String knownAddress : accessPoint.getDeviceMap().keySet()) {
					if(knownAddress.equals(address)) {
						addressIsValid = false;
						break;
					}
				}
			}

			if(addressIsValid && logger.isTraceEnabled()) {
				logger.trace("AP {}: Device {} new assigned address {}", accessPoint.getID(), sgtinStr, address);
			}
		}

		return newAddress;
	}
	
	
	public static byte[] determineNewDeviceBackboneAddress(final HMIPAccessPoint accessPoint, final String sgtinStr, final byte[] deviceAddress) {
		
		// Flag for valid address
		boolean addressIsValid = false;
		
		int backboneAddress = 0x000000;
		
		while(!addressIsValid) {
			addressIsValid = true;

			// Generate random backbone address
			backboneAddress = 0xB00000 | random.nextInt(0x0FFFFF);
			String backboneAddressString = Integer.toHexString(backboneAddress);

			// Access point address itself?
			if(backboneAddressString.equals(accessPoint.getAddress()) || backboneAddressString.equals(accessPoint.getBackboneAddress())) {
				addressIsValid = false;
				continue;

				// Check unique address
			} else {
			    
				for(final String knownAddress : accessPoint.getDeviceMap().keySet()) {
					if(knownAddress.equals(backboneAddressString)) {
						addressIsValid = false;
						break;
					}
				}
				for(final String knownAddress : accessPoint.getDeviceBackboneMap().keySet()) {
					if(knownAddress.equals(backboneAddressString)) {
						addressIsValid = false;
						break;
					}
				}
			}
		}

		// Returned as three bytes.
		return ByteArrayUtils.getBytes(backboneAddress, 3);
	}
	
	
	/**
	 * Check a device address against the backbone and HmIP addresses of a device.
	 * @param device
	 * @param comparisonDeviceAddress
	 * @return
	 */
	public static boolean isDeviceAddressMatching(final HMIPDevice device, final String comparisonDeviceAddress) {
		
		// Check backbone address first
		String backboneAddress = device.getBackboneAddress();
		if(backboneAddress != null && !backboneAddress.isEmpty()) {
			if(comparisonDeviceAddress.equals(backboneAddress)) {
				return true;
			}
		}
		
		// Check HmIP address
		String address = device.getAddress();
		if(address != null && !address.isEmpty()) {
			if(comparisonDeviceAddress.equals(address)) {
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Defines the backbone address of an access point 
	 * with the inverted byte code as HMIP-Address.
	 * If the configuration option "Lan.Routing.Enabled" is missing or false, 
	 * the backbone address and HMIP-Address are equal.
	 * @param accessPoint
	 */
	public static void defineAccessPointBackboneAddress(final HMIPAccessPoint accessPoint) {
	    
        // Check Lan.Routing.Enabled flag
        boolean routingEnabledByConfig = ServiceProperties.getBool("Lan.Routing.Enabled", false);
        
	    if(routingEnabledByConfig) {
	        accessPoint.setBackboneAddress(calculateBackboneAddressForAddress(accessPoint.getAddressBytes()));
        } else {
            // Without LAN routing the backbone and HmIP addresses are the same.
            accessPoint.setBackboneAddress(accessPoint.getAddress());
        }
	    
	}
    
    
    /**
     * Get the backbone address of an access point, defining it first if not yet set.
     * @param accessPoint
     */
    public static byte[] getAccessPointBackboneAddress(final HMIPAccessPoint accessPoint) {
        // Defined on first use when still null or empty.
        if(accessPoint.getBackboneAddress() == null || accessPoint.getBackboneAddress().isEmpty()) {
            defineAccessPointBackboneAddress(accessPoint);
        }
        
        return accessPoint.getBackboneAddressBytes();
    }
	
	
	/**
	 * Calculate backbone address for a device with the given address bytes, sorted by big Endian.
	 * The upper nibble of the first byte is 0xB.
	 * @param addressBytes
	 * @return calculated backbone address as string by big Endian
	 */
	public static String calculateBackboneAddressForAddress(final byte[] addressBytes) {
        final byte[] backboneAddress = new byte[addressBytes.length];
        
        // Assemble first byte
        int msb = addressBytes[0] & 0xFF;
        int targetMsb = 0xB0;
        // Only the low nibble of the first byte is kept, inverted, under a fixed 0xB. Example:
        // 3A1234 gives B5EDCB. The upper nibble is lost, so a backbone address cannot be turned
        // back without the device maps.
        targetMsb = targetMsb | (~msb & 0x0F);
        
        // Invert the bits of each byte
        backboneAddress[0] = (byte)targetMsb;
        for(int i = 1; i < addressBytes.length; ++i) {
            backboneAddress[i] = (byte)(~addressBytes[i]);
        }
        
        return ByteArrayUtils.getHexString(backboneAddress);
	}
	
	
	/**
	 * Try to return the HmIP address for the given backbone address. This method looks at the devices of the access point to resolve the address.
	 * If no valid HmIP address was found, the provided backbone address will be returned.
	 * If the first byte is outside the routable range, the address will not be resolved and the provided backbone address will be returned.
	 * @param accessPoint
	 * @param backboneAddress
	 * @return
	 */
	public static byte[] getHmIPAddressByBackboneAddress(final HMIPAccessPoint accessPoint, final byte[] backboneAddress) {
	    
	    // Check range of the first byte
	    if((backboneAddress[0] & 0xFF) < 0x20 || (backboneAddress[0] & 0xFF) >= 0xC0) {
	        return backboneAddress;
	    }
	    
	    String addressString = ByteArrayUtils.getHexString(backboneAddress);
        if(addressString.equals(accessPoint.getBackboneAddress())) {
            // Backbone address of the access point itself
            return accessPoint.getAddressBytes();
            
        } else {
            // The backbone map goes from a backbone address string to the device's HmIP address
            // string.
            String hmipAddressString = accessPoint.getDeviceBackboneMap().get(addressString);
            if(hmipAddressString != null) {
                HMIPDevice device = (HMIPDevice) accessPoint.getDevice(hmipAddressString);
                if(device != null) {
                    return device.getAddressBytes();
                }
            }
        }
	    
	    return backboneAddress;
	}
	
	
	/**
	 * Try to return the backbone address for the given HmIP address. This method looks at the devices of the access point to resolve the address.
	 * If no valid backbone address was found, the provided HmIP address will be returned.
	 * If the first byte is outside the routable range, the address will not be resolved and the provided HmIP address will be returned.
	 * @param accessPoint
	 * @param hmipAddress
	 * @return
	 */
	public static byte[] getBackboneAddressByHmIPAddress(final HMIPAccessPoint accessPoint, final byte[] hmipAddress) {
        
        // Check range of the first byte
        if((hmipAddress[0] & 0xFF) < 0x20 || (hmipAddress[0] & 0xFF) >= 0xC0) {
            return hmipAddress;
        }
        
        String addressString = ByteArrayUtils.getHexString(hmipAddress);
        if(addressString.equals(accessPoint.getAddress())) {
            // HmIP address of the access point itself
            return accessPoint.getBackboneAddressBytes();
            
        } else {
            IDevice device = accessPoint.getDevice(addressString);
            if(device != null && ((HMIPDevice)device).getBackboneAddressBytes() != null) {
                return ((HMIPDevice)device).getBackboneAddressBytes();
            }
        }
        
        return hmipAddress;
	}
	
	
	/**
	 * Determines the address which is to be used for communication with the device. 
	 * @param device
	 * @return Address of the device, which is used to send messages to the device
	 */
	public static byte[] getTargetAddressForDevice(final IDevice device) {
	    // A device's backbone address, when set, takes precedence over its HmIP address.
	    if(device instanceof HMIPDevice && ((HMIPDevice) device).getBackboneAddressBytes() != null) {
	        return ((HMIPDevice) device).getBackboneAddressBytes();
	    } else {
	        return ByteArrayUtils.getBytes(device.getAddress());
	    }
	}
	
	
	/**
	 * Get a device for an provided address.
	 * @param accessPoint
	 * @param deviceAddress
	 * @return matching device to the address, otherwise null.
	 */
	public static IDevice getDeviceForAddress(final HMIPAccessPoint accessPoint, final byte[] deviceAddress) {
		String addressHexString = ByteArrayUtils.getHexString(deviceAddress);
		IDevice device = accessPoint.getDevice(addressHexString);
		// Not found as an HmIP address, so the address is tried as a backbone address.
		if(device == null) {
			String hmipAddressString = accessPoint.getDeviceBackboneMap().get(addressHexString);
			if(hmipAddressString != null) {
				device = accessPoint.getDevice(hmipAddressString);
			}
		}
		
		return device;
	}
}
