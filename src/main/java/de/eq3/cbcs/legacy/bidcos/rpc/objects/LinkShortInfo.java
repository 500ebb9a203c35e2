package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcMember;

/**
 * Name and description of a link as getLinkInfo writes it.
 */
public class LinkShortInfo {

	@RpcMember("NAME")
	private String name;
	@RpcMember("DESCRIPTION")
	private String description;

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
