/*
 * Holds one device or channel description as a plain data object whose fields carry the struct
 * member names they are written under through RpcMember. Callers fill it through the setters, and
 * only some fields have getters. isDevice tells a device from a channel by its parent. Equality
 * and hashing look only at the address and the version, so two descriptions that differ in any
 * other field still count as the same entry in a set or map.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcMember;

import java.util.Objects;

/**
 * Description of a device or channel as listDevices and getDeviceDescription write it.
 */
public class DeviceDescription {

	/**
	 * Each field is written under the member name in its annotation, not under the Java field
	 * name. A String or array field that was never set stays null, an int field 0 and a boolean
	 * field false.
	 */
	@RpcMember("TYPE")
	private String type;
	@RpcMember("SUBTYPE")
	private String subtype;
	@RpcMember("ADDRESS")
	private String address;
	/**
	 * Set only through setRadioAddress; there is no getter, so the value is read only where the
	 * fields are written as struct members.
	 */
	@RpcMember("RF_ADDRESS")
	private int radioAddress;
	/**
	 * setChildren stores the array it is given, and getChildren returns that same array, so
	 * changing its elements on either side changes this description.
	 */
	@RpcMember("CHILDREN")
	private String[] children;
	@RpcMember("PARENT")
	private String parent;
	@RpcMember("PARENT_TYPE")
	private String parentType;
	@RpcMember("INDEX")
	private int index;
	@RpcMember("AES_ACTIVE")
	private int aesActive;
	/**
	 * As with children, setParamSets keeps the caller's array and getParamSets hands back that
	 * same array.
	 */
	@RpcMember("PARAMSETS")
	private String[] paramSets;
	@RpcMember("FIRMWARE")
	private String firmwareVersion;
	@RpcMember("AVAILABLE_FIRMWARE")
	private String availableFirmwareVersion;
	@RpcMember("UPDATABLE")
	private boolean updatable;
	@RpcMember("FIRMWARE_UPDATE_STATE")
	private String firmwareUpdateState;
	/**
	 * VERSION is one of the two fields that equals and hashCode compare.
	 */
	@RpcMember("VERSION")
	private int version;
	@RpcMember("FLAGS")
	private int flags;
	@RpcMember("LINK_SOURCE_ROLES")
	private String linkSourceRoles;
	@RpcMember("LINK_TARGET_ROLES")
	private String linkTargetRoles;
	@RpcMember("DIRECTION")
	private int direction;
	@RpcMember("GROUP")
	private String group;
	@RpcMember("TEAM")
	private String team;
	@RpcMember("TEAM_TAG")
	private String teamTag;
	@RpcMember("TEAM_CHANNELS")
	private String[] teamChannels;
	@RpcMember("INTERFACE")
	private String interfaceSerialNumber;
	@RpcMember("ROAMING")
	private int roaming;
	@RpcMember("RX_MODE")
	private int rxMode;

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setRadioAddress(int radioAddress) {
		this.radioAddress = radioAddress;
	}

	public String[] getChildren() {
		return this.children;
	}

	public void setChildren(String[] children) {
		this.children = children;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getParentType() {
		return this.parentType;
	}

	public void setParentType(String parentType) {
		this.parentType = parentType;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setAesActive(int aesActive) {
		this.aesActive = aesActive;
	}

	public String[] getParamSets() {
		return this.paramSets;
	}

	public void setParamSets(String[] paramSets) {
		this.paramSets = paramSets;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public void setAvailableFirmwareVersion(String availableFirmwareVersion) {
		this.availableFirmwareVersion = availableFirmwareVersion;
	}

	public void setUpdatable(boolean updatable) {
		this.updatable = updatable;
	}

	public void setFirmwareUpdateState(String firmwareUpdateState) {
		this.firmwareUpdateState = firmwareUpdateState;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getLinkSourceRoles() {
		return this.linkSourceRoles;
	}

	public void setLinkSourceRoles(String linkSourceRoles) {
		this.linkSourceRoles = linkSourceRoles;
	}

	public String getLinkTargetRoles() {
		return this.linkTargetRoles;
	}

	public void setLinkTargetRoles(String linkTargetRoles) {
		this.linkTargetRoles = linkTargetRoles;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public void setTeamTag(String teamTag) {
		this.teamTag = teamTag;
	}

	public void setTeamChannels(String[] teamChannels) {
		this.teamChannels = teamChannels;
	}

	public void setInterfaceSerialNumber(String interfaceSerialNumber) {
		this.interfaceSerialNumber = interfaceSerialNumber;
	}

	public void setRoaming(int roaming) {
		this.roaming = roaming;
	}

	public void setRxMode(int rxMode) {
		this.rxMode = rxMode;
	}

	/**
	 * @return true for a device, false for a channel (a channel has a parent)
	 */
	public boolean isDevice() {
		// A parent of null or "" both count as a device, so a device may carry PARENT as an empty
		// string; any other parent, such as a device address, makes this a channel.
		return this.parent == null || this.parent.isEmpty();
	}

	/**
	 * Descriptions are equal if they have the same address and version (a logic layer answers listDevices with just
	 * ADDRESS and VERSION).
	 */
	@Override
	public boolean equals(Object other) {
		// The same instance is always equal to itself, so the field comparison is skipped.
		if (this == other) {
			return true;
		}
		// instanceof also rejects null, so equals(null) returns false.
		if (!(other instanceof DeviceDescription)) {
			return false;
		}
		DeviceDescription description = (DeviceDescription) other;
		// Objects.equals also matches two null addresses. For example, descriptions with address
		// "X1" and version 3 are equal even if one has type "A" and the other type "B"; with
		// versions 3 and 4 they are not.
		return Objects.equals(this.address, description.address) && this.version == description.version;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal descriptions land in the same
		// bucket of a HashMap or HashSet.
		return Objects.hash(this.address, this.version);
	}
}
