package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import java.util.Objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcMember;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * A direct link between a sender and a receiver channel as getLinks writes it.
 */
public class LinkInfo {

	@RpcMember("SENDER")
	private String sender;
	@RpcMember("RECEIVER")
	private String receiver;
	@RpcMember("NAME")
	private String name;
	@RpcMember("DESCRIPTION")
	private String description;
	@RpcMember("FLAGS")
	private int flags;
	@RpcMember("SENDER_PARAMSET")
	private RpcStruct senderParameter;
	@RpcMember("RECEIVER_PARAMSET")
	private RpcStruct receiverParameter;
	@RpcMember("SENDER_DESCRIPTION")
	private DeviceDescription senderDesription;
	@RpcMember("RECEIVER_DESCRIPTION")
	private DeviceDescription receiverDesription;

	public String getSender() {
		return this.sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return this.receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getFlags() {
		return this.flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public RpcStruct getSenderParameter() {
		return this.senderParameter;
	}

	public void setSenderParameter(RpcStruct senderParameter) {
		this.senderParameter = senderParameter;
	}

	public RpcStruct getReceiverParameter() {
		return this.receiverParameter;
	}

	public void setReceiverParameter(RpcStruct receiverParameter) {
		this.receiverParameter = receiverParameter;
	}

	public DeviceDescription getSenderDesription() {
		return this.senderDesription;
	}

	public void setSenderDesription(DeviceDescription senderDesription) {
		this.senderDesription = senderDesription;
	}

	public DeviceDescription getReceiverDesription() {
		return this.receiverDesription;
	}

	public void setReceiverDesription(DeviceDescription receiverDesription) {
		this.receiverDesription = receiverDesription;
	}

	/**
	 * A link is the same link whatever channel it is listed from: equal on sender and receiver.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof LinkInfo)) {
			return false;
		}
		LinkInfo link = (LinkInfo) other;
		return Objects.equals(this.sender, link.sender) && Objects.equals(this.receiver, link.receiver);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.sender, this.receiver);
	}
}
