/*
 * Declares the remote procedures of the legacy device-service API as a Java interface: each method
 * carries an @RpcMethod annotation that gives the name used on the wire, and that name, not the
 * Java method name, is what callers send. Several wire names differ from their Java names, and two
 * wire names are each bound to two methods that differ only in their parameters. Parameters and
 * results use boxed types, arrays, RpcStruct and the DeviceDescription, LinkInfo, LinkShortInfo
 * and InterfaceInfo objects.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

public interface IServiceApi {

	/**
	 * A fixed address string that is public to every user of the interface; it is an ordinary
	 * String constant, not a device serial that the interface looks up.
	 */
	public static final String ALL_SMOKE_DETECTORS_ADDRESS = "ALL_SMOKE_DETECTORS";

	/**
	 * Registering a callback is sent on the wire as "init", so a rename of the Java method does
	 * not change what remote callers must send.
	 */
	@RpcMethod("init")
	void registerCallback(String callbackURI, String interfaceId);

	@RpcMethod("listDevices")
	DeviceDescription[] listDevices();

	@RpcMethod("getDeviceDescription")
	DeviceDescription getDeviceDescription(String address);

	@RpcMethod("getParamsetDescription")
	RpcStruct getParamsetDescription(String address, String paramsetType);

	/**
	 * The wire spelling "getParamsetId" differs from the Java name getParameterSetId; keep the
	 * annotation value when renaming either.
	 */
	@RpcMethod("getParamsetId")
	String getParameterSetId(String address, String paramsetType);

	@RpcMethod("getParamset")
	RpcStruct getParameterSet(String address, String paramsetType, Integer channelIndex);

	@RpcMethod("putParamset")
	void putParameterSet(String address, String paramsetType, RpcStruct values);

	@RpcMethod("getValue")
	Object getValue(String address, String valueKey, Integer channelIndex);

	@RpcMethod("setValue")
	void setValue(String address, String valueKey, Object value);

	@RpcMethod("getLinks")
	LinkInfo[] getLinks(String address, Integer filter);

	@RpcMethod("addLink")
	void addLink(String senderAddress, String receiverAddress, String name, String description);

	@RpcMethod("removeLink")
	void removeLink(String senderAddress, String receiverAddress);

	@RpcMethod("setLinkInfo")
	void setLinkInfo(String senderAddress, String receiverAddress, String name, String description);

	@RpcMethod("getLinkInfo")
	LinkShortInfo getLinkInfo(String senderAddress, String receiverAddress);

	@RpcMethod("activateLinkParamset")
	void activateLinkParameterSet(String senderAddress, String receiverAddress, Boolean longPress);

	@RpcMethod("determineParameter")
	void determineParameter(String senderAddress, String paramsetType, String paramsetKey);

	/**
	 * The second argument is an Integer named always and is passed on as a number, not a boolean.
	 */
	@RpcMethod("deleteDevice")
	void deleteDevice(String senderAddress, Integer always);

	@RpcMethod("abortDeleteDevice")
	void abortDeleteDevice(String senderAddress);

	@RpcMethod("setInstallMode")
	void setInstallMode(Boolean enable, Integer timeSeconds, String senderAddress);

	@RpcMethod("setInstallModeWithWhitelist")
	void setInstallModeWithWhitelist(Boolean enable, Integer timeSeconds, RpcStruct[] whitelist);

	@RpcMethod("getInstallMode")
	int getInstallMode();

	/**
	 * The Java name is spelled getKeyMissmatchDevice while the wire name is
	 * "getKeyMismatchDevice"; only the annotation value matters to remote callers.
	 */
	@RpcMethod("getKeyMismatchDevice")
	String getKeyMissmatchDevice(boolean reset);

	@RpcMethod("setTempKey")
	void setTempKey(String tempKey);

	@RpcMethod("addDevice")
	DeviceDescription addDevice(String interfaceAddress);

	/**
	 * Bound to "searchDevices" and returns an int count, although the Java name reads
	 * countNewDevices.
	 */
	@RpcMethod("searchDevices")
	int countNewDevices();

	@RpcMethod("changeKey")
	void changeKey(String newKey);

	@RpcMethod("listTeams")
	DeviceDescription[] listTeams();

	@RpcMethod("setTeam")
	void setTeam(String senderAddress, String teamAddress);

	@RpcMethod("restoreConfigToDevice")
	void restoreConfigToDevice(String senderAddress);

	@RpcMethod("clearConfigCache")
	void clearConfigCache(String senderAddress);

	@RpcMethod("rssiInfo")
	RpcStruct rssiInfo();

	@RpcMethod("updateFirmware")
	boolean updateFirmware(String senderAddress);

	@RpcMethod("refreshDeployedDeviceFirmwareList")
	void refreshDeployedDeviceFirmwareList();

	@RpcMethod("installFirmware")
	boolean installFirmware(String filename);

	@RpcMethod("getLinkPeers")
	String[] getLinkPeers(String address);

	/**
	 * "logLevel" is bound both here and to setLogLevel below; this variant takes no argument and
	 * returns an int.
	 */
	@RpcMethod("logLevel")
	int getLogLevel();

	@RpcMethod("logLevel")
	void setLogLevel(int loglevel);

	@RpcMethod("reportValueUsage")
	boolean reportValueUsage(String address, String valueID, Integer counter);

	@RpcMethod("setBidcosInterface")
	void setBidcosInterface(String endpointId, String detailName, Boolean value);

	@RpcMethod("listBidcosInterfaces")
	InterfaceInfo[] listBidcosInterfaces();

	@RpcMethod("getServiceMessages")
	Object[][] getServiceMessages();

	//Misc
	@RpcMethod("getVersion")
	String getVersion();

	@RpcMethod("setInterfaceClock")
	boolean setInterfaceClock(int now, int utc);


	@RpcMethod("replaceDevice")
	boolean replaceDevice(String oldDeviceAddress, String newDeviceAddress);

	/**
	 * "listReplaceableDevices" has two overloads, one taking a String and an int, the other a
	 * single String.
	 */
	@RpcMethod("listReplaceableDevices")
	DeviceDescription[] listReplaceableDevices(String notSelected, int selected);

	@RpcMethod("listReplaceableDevices")
	DeviceDescription[] listReplaceableDevices(String filter);

	@RpcMethod("ping")
	boolean ping(String callerId);

	// virtual device / central
	@RpcMethod("getMetadata")
	Object getMetadata(String objectId, String dataId);

	@RpcMethod("setMetadata")
	void setMetadata(String objectId, String dataId, Object value);
}
