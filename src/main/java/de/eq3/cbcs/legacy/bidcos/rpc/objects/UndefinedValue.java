package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcMember;

/**
 * A value with the flag whether it is known (getParamset and getValue with mode 1).
 */
public class UndefinedValue {

	@RpcMember("VALUE")
	private Object value;
	@RpcMember("UNDEFINED")
	private boolean undefined;
	@RpcMember("TIME")
	private long time;

	public void setValue(Object value) {
		this.value = value;
	}

	public void setUndefined(boolean undefined) {
		this.undefined = undefined;
	}

	public void setTime(long time) {
		this.time = time;
	}

}
