/*
 * Holds one interface entry as a plain data object. Each field is written under the member name in
 * its RpcMember annotation, and callers fill it through the setters.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcMember;

/**
 * An interface (access point) as listBidcosInterfaces writes it.
 */
public class InterfaceInfo {

	@RpcMember("ADDRESS")
	private String address;
	@RpcMember("DESCRIPTION")
	private String description;
	@RpcMember("CONNECTED")
	private boolean connected;
	/**
	 * The field is named defaultInterface but is written under the member name DEFAULT.
	 */
	@RpcMember("DEFAULT")
	private boolean defaultInterface;
	/**
	 * Primitive fields that are never set are written as 0 or false.
	 */
	@RpcMember("DUTY_CYCLE")
	private int dutyCycle;
	@RpcMember("FIRMWARE_VERSION")
	private String firmwareVersion;
	@RpcMember("TYPE")
	private String type;

	public String getAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setDefaultInterface(boolean defaultInterface) {
		this.defaultInterface = defaultInterface;
	}

	public void setDutyCycle(int dutyCycle) {
		this.dutyCycle = dutyCycle;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
