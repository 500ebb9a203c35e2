/*
 * Builds one shared map, created on first use, from a (name, "default") key to the StateParameter
 * that describes each channel state value. On the first call, getStateParameterList fills the map
 * with status flags, signed RSSI values, write-only actions, button events, identification
 * settings and an inclusion string. GeneralStateParameterFactory and ClimateStateParameterFactory
 * add their own entries partway through. The create helpers differ only in IO operation bits,
 * logical and physical type, converter, the three value arguments and optional trailing bytes.
 * Every later call returns the same map instance.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.ClimateStateParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.GeneralStateParameterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.AsciiStringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToDirectExecutionTime;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToSignedInteger;

import java.util.HashMap;

public class StateParameterFactory {
    
    /**
     * Stays null until the first getStateParameterList call, then holds the one map that every
     * caller receives and may modify.
     */
    private static HashMap<ParameterMapKey, StateParameter> stateParameterList;
    
    
	public static HashMap<ParameterMapKey, StateParameter> getStateParameterList() {
        
		// Lazy creation: only the first call, while the field is still null, builds and fills the
		// map; every other call skips straight to the return.
		if (stateParameterList == null) {
            
            // The field is assigned before any entry is added, so if filling stops early the
            // partly filled map stays stored and later calls see it as already built.
            stateParameterList = new HashMap<ParameterMapKey, StateParameter>();
            
            try {
            
                // Every key here uses the "default" second part; HashMap.put replaces an existing
                // value, so a later put with an equal key overrides an earlier one.
                stateParameterList.put(new ParameterMapKey("DUTY_CYCLE", "default"), createReadEventBooleanIntegerParameter("DUTY_CYCLE"));
                stateParameterList.put(new ParameterMapKey("CONFIG_PENDING", "default"), createReadEventBooleanIntegerParameter("CONFIG_PENDING"));
                stateParameterList.put(new ParameterMapKey("UNREACH", "default"), createReadEventBooleanIntegerParameter("UNREACH"));
                stateParameterList.put(new ParameterMapKey("LOW_BAT", "default"), createReadEventBooleanIntegerParameter("LOW_BAT"));
                stateParameterList.put(new ParameterMapKey("OPERATING_VOLTAGE", "default"), createOperatingVoltageParameter());
                stateParameterList.put(new ParameterMapKey("RSSI_DEVICE", "default"), createReadEvent8bitSignedIntegerParameter("RSSI_DEVICE"));
                stateParameterList.put(new ParameterMapKey("RSSI_PEER", "default"), createReadEvent8bitSignedIntegerParameter("RSSI_PEER"));
                
                // The general factory adds its entries to the same map here, so any of its keys
                // that are put again further down get the value from this method instead.
                GeneralStateParameterFactory.fillStateParameterList(stateParameterList);

                stateParameterList.put(new ParameterMapKey("RESET_MOTION", "default"), createStop("RESET_MOTION"));
                stateParameterList.put(new ParameterMapKey("RESET_PRESENCE", "default"), createStop("RESET_PRESENCE"));

                stateParameterList.put(new ParameterMapKey("STOP", "default"), createStop("STOP"));
                
                stateParameterList.put(new ParameterMapKey("PRESS_SHORT", "default"), createEventActionIntegerParameter("PRESS_SHORT"));
                stateParameterList.put(new ParameterMapKey("PRESS_LONG", "default"), createEventActionIntegerParameter("PRESS_LONG"));
                stateParameterList.put(new ParameterMapKey("PRESS_LOCK", "default"), createEventActionIntegerParameter("PRESS_LOCK"));
                stateParameterList.put(new ParameterMapKey("PRESS_UNLOCK", "default"), createEventActionIntegerParameter("PRESS_UNLOCK"));
                // The climate factory fills in after the button events, and the identification
                // entries below can replace any of its keys.
                ClimateStateParameterFactory.fillStateParameterList(stateParameterList);


                // bitPos selects one bit in the last byte of the true pattern: 0 gives 0x01 and 1
                // gives 0x02, while the false pattern stays all zero.
                stateParameterList.put(new ParameterMapKey("IDENTIFICATION_MODE_KEY_VISUAL", "default"), createIdentificationMode("IDENTIFICATION_MODE_KEY_VISUAL", 0));
                stateParameterList.put(new ParameterMapKey("IDENTIFICATION_MODE_LCD_BACKLIGHT", "default"), createIdentificationMode("IDENTIFICATION_MODE_LCD_BACKLIGHT", 1));
                stateParameterList.put(new ParameterMapKey("IDENTIFY_TARGET_LEVEL", "default"), createIdentifyTargetLevel());
                stateParameterList.put(new ParameterMapKey("IDENTIFY_DURATION", "default"), createIdentifyDurationParameter());
                stateParameterList.put(new ParameterMapKey("INCLUSION_UNSUPPORTED_DEVICE", "default"), createInclusionUnsuportedDeviceParameter());
                
            } catch (Exception e) {
                // Any exception thrown by a create helper or a helper factory ends filling here
                // and returns whatever entries were already added.
                return stateParameterList;
            }
        }
		
		return stateParameterList;
	}

	
	/**
	 * Readable and event-reporting boolean stored as an integer; it has no converter and takes
	 * false, false, true as its value arguments.
	 */
	public static StateParameter createReadEventBooleanIntegerParameter(String name) throws NoSuchTypeConverterException {
       
        // ops |= on a byte compiles without a cast because compound assignment narrows implicitly,
        // so READ and EVENT combine into one bit mask.
        byte ops = IOOperations.READ;
        ops |= IOOperations.EVENT;
        
        return new StateParameter(name, LogicalType.BOOLEAN, PhysicalType.INTEGER, new IOOperations(ops), null, 
                false, 
                false,
                true);
    }
      
    
    /**
     * Floating-point voltage, readable and event-reporting, stored as an integer through
     * DoubleToInteger, with 25.2 as the largest of its value arguments.
     */
    private static StateParameter createOperatingVoltageParameter() throws NoSuchTypeConverterException {

    	byte ops = IOOperations.READ;
        ops |= IOOperations.EVENT;
        
        return new StateParameter(
                "OPERATING_VOLTAGE",
                LogicalType.FLOAT,
                PhysicalType.INTEGER,
                new IOOperations(ops),
                new DoubleToInteger(10.0, 0.0),
                0.0,
                0.0,
                25.2);
    }
    
    
    /**
     * Write-only action without a converter, used for STOP and both RESET entries, with trailing
     * bytes 3 and 0.
     */
    private static StateParameter createStop(String name) throws NoSuchTypeConverterException{
        
        byte ops = IOOperations.WRITE;
        
        return new StateParameter(
                name,
                LogicalType.ACTION,
                PhysicalType.INTEGER,
                new IOOperations(ops),
                null,
                false,
                false,
                true,
                (byte) 3,
                (byte) 0);
    }
 
    
    /**
     * Write-only boolean whose converter turns true into a 4-byte pattern with one set bit and
     * false into four zero bytes; bitPos is also passed as the last byte.
     */
    private static StateParameter createIdentificationMode(String name, int bitPos) throws NoSuchTypeConverterException {
        
        byte ops = IOOperations.WRITE;
        
        return new StateParameter(
                name,
                LogicalType.BOOLEAN,
                PhysicalType.INTEGER,
                new IOOperations(ops),
                new BoolToInteger(
                        new byte[]{0x00, 0x00, 0x00, (byte) (1 << bitPos)},
                        new byte[]{0x00, 0x00, 0x00, 0x00}
                ),
                false,
                false,
                true,
                (byte) 6,
                (byte) bitPos);
    }
    
    
    /**
     * Write-only float from 0 to 1, stored as an integer; it shares the trailing byte 6 with the
     * identification entries, but its second byte is 8.
     */
    private static StateParameter createIdentifyTargetLevel() throws NoSuchTypeConverterException {
        
        byte ops = IOOperations.WRITE;
        
        return new StateParameter(
                "IDENTIFY_TARGET_LEVEL",
                LogicalType.FLOAT,
                PhysicalType.INTEGER,
                new IOOperations(ops),
                new DoubleToInteger(200., 0.),
                0.,
                0.,
                1.,
                (byte) 6,
                (byte) 8);
    }
    
    
    /**
     * Public, unlike most helpers, so other code can build this write-only duration; the value
     * range runs from 0 to 8580000, and the second byte is 9.
     */
    public static StateParameter createIdentifyDurationParameter() throws NoSuchTypeConverterException {
        
        byte ops = IOOperations.WRITE;
        
        return new StateParameter(
                "IDENTIFY_DURATION",
                LogicalType.FLOAT,
                PhysicalType.INTEGER,
                new IOOperations(ops),
                new DoubleToDirectExecutionTime(),
                0.,
                0.,
                8580000.,
                (byte) 6,
                (byte) 9);

    }
    
    
    /**
     * EVENT is the only bit set, so the parameter is neither readable nor writable; the button
     * press entries use it with both trailing bytes 66.
     */
    private static StateParameter createEventActionIntegerParameter(String name) throws NoSuchTypeConverterException {
        
        byte ops = IOOperations.EVENT;
        
        return new StateParameter(
            name,
            LogicalType.ACTION,
            PhysicalType.INTEGER,
            new IOOperations(ops),
            null,
            false, 
            false,
            true,
            (byte) 66,
            (byte) 66);
    }
    
    
    /**
     * Readable and event-reporting signed integer whose range of -128 to 127 matches the 8 bits
     * given to IntegerToSignedInteger.
     */
    private static StateParameter createReadEvent8bitSignedIntegerParameter(String name) throws NoSuchTypeConverterException {
    
        byte ops = IOOperations.READ;
        ops |= IOOperations.EVENT;
        
        return new StateParameter(
                name,
                LogicalType.INTEGER,
                PhysicalType.INTEGER,
                new IOOperations(ops),
                new IntegerToSignedInteger(1.0, 0.0, 8),
                0,
                -128,
                127); 
    }
    
 
    /**
     * String parameter, readable and event-reporting, with an AsciiStringToInteger converter and
     * empty strings for all three value arguments.
     */
    private static StateParameter createInclusionUnsuportedDeviceParameter() throws NoSuchTypeConverterException {
        
        byte ops = IOOperations.READ;
        ops |= IOOperations.EVENT;
        
        return new StateParameter(
                "INCLUSION_UNSUPPORTED_DEVICE",
                LogicalType.STRING,
                PhysicalType.STRING,
                new IOOperations(ops),
                new AsciiStringToInteger(),
                "",
                "",
                ""); 
    }
    
}
