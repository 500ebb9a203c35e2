package de.eq3.ccu.virtualdevice.service.internal.rega.vertx;

import de.eq3.ccu.virtualdevice.service.internal.rega.IRegaClient;

import io.vertx.core.shareddata.Shareable;

/**
 * A ReGa client registered with init, kept in a Vert.x local map under its interface id.
 */
public class ShareableRegaClient implements Shareable {

	private final String interfaceId;
	private final String url;
	private final IRegaClient regaClient;

	public ShareableRegaClient(String interfaceId, String url, IRegaClient regaClient) {
		this.interfaceId = interfaceId;
		this.url = url;
		this.regaClient = regaClient;
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public String getUrl() {
		return url;
	}

	public IRegaClient getRegaClient() {
		return regaClient;
	}
}
