/*
 * Wraps a parameter description in an RpcStruct, which is a HashMap, so each setter puts its value
 * under the struct member key and each getter reads that key back. A value left unset is simply
 * absent from the map rather than stored as null.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.Map;

/**
 * The description of a parameter as getParamsetDescription writes it (struct members ID, TYPE, OPERATIONS, FLAGS,
 * DEFAULT, MIN, MAX, UNIT, TAB_ORDER, CONTROL, VALUE_LIST).
 */
public class ParameterDescription extends RpcStruct {

	private static final long serialVersionUID = 1L;

	/**
	 * The HashMap copy constructor copies the given entries, so later changes to the caller's map
	 * do not reach this description.
	 */
	public ParameterDescription(Map<String, Object> values) {
		super(values);
	}

	/**
	 * Casts the ID member to String; if something other than a string was stored under ID, this
	 * throws ClassCastException.
	 */
	public String getIdentifier() {
		return (String) get("ID");
	}

	public void setIdentifier(String identifier) {
		put("ID", identifier);
	}

	public void setDataType(String dataType) {
		put("TYPE", dataType);
	}

	/**
	 * The int is boxed to Integer in the map.
	 */
	public void setOperations(int operations) {
		put("OPERATIONS", operations);
	}

	public void setFlags(int flags) {
		put("FLAGS", flags);
	}

	/**
	 * DEFAULT, MIN and MAX are kept as Object because their type follows the parameter's TYPE.
	 */
	public Object getDefaultValue() {
		return get("DEFAULT");
	}

	public void setDefaultValue(Object defaultValue) {
		put("DEFAULT", defaultValue);
	}

	public Object getMinimumValue() {
		return get("MIN");
	}

	public void setMinimumValue(Object minimumValue) {
		put("MIN", minimumValue);
	}

	public Object getMaximumValue() {
		return get("MAX");
	}

	public void setMaximumValue(Object maximumValue) {
		put("MAX", maximumValue);
	}

	public void setUnit(String unit) {
		put("UNIT", unit);
	}

	public void setTabOrder(int tabOrder) {
		put("TAB_ORDER", tabOrder);
	}

	public void setControl(String control) {
		put("CONTROL", control);
	}

	public void setValueList(String[] valueList) {
		put("VALUE_LIST", valueList);
	}
}
