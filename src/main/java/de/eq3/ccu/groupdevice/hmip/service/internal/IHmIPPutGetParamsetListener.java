package de.eq3.ccu.groupdevice.hmip.service.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.lib.groupadministration.IGroup;

import java.util.HashMap;

/**
 * Receives the paramsets and values that ReGa puts on an HmIP group device and converts its paramsets between
 * the values ReGa sees (out) and the values the members get (in).
 */
public interface IHmIPPutGetParamsetListener {

    void channelParamsetChanged(IGroup hmipGroup, int channelIndex, String paramsetKey, HashMap<String, Object> paramset);

    void deviceParamsetChanged(IGroup hmipGroup, String paramsetKey, HashMap<String, Object> paramset);

    void valueChanged(IGroup hmipGroup, String address, String valueKey, Object value);

    Paramset convertOutValues(IGroup hmipGroup, int channelIndex, String paramsetKey, Paramset internal);

    RpcStruct convertInValues(IGroup hmipGroup, int channelIndex, String paramsetKey, RpcStruct external);

    Paramset convertOutLinkValues(IGroup hmipGroup, String paramsetKey, Paramset internal);

    RpcStruct convertInLinkValues(IGroup hmipGroup, String paramsetKey, RpcStruct external);
}
