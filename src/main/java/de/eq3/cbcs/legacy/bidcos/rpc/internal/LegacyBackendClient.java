/*
 * Wraps one registered logic layer. The constructor builds an XML-RPC client over HTTP to the
 * callback URL and creates two proxies from it, one for the IBackendApi callbacks and one for
 * system.multicall. Each IBackendApi method forwards straight to the proxy, so transport or
 * serialization failures reach the caller. The retry counter is only changed by callers through
 * incRetryCount and resetRetryCount. Because the class is Shareable, an instance can be held in a
 * Vert.x LocalMap such as legacy.clients.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.IBackendApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcFactory;
import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcClient;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.http.HttpTransport;

import io.vertx.core.shareddata.Shareable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A logic layer (CCU) that registered with init: calls its XML-RPC callback server at the registered URL and
 * counts the calls that failed in a row (see maxRetry).
 */
public class LegacyBackendClient implements IBackendApi, Shareable {

    /** Socket timeout of a callback in milliseconds. */
    private static final int SOCKET_TIMEOUT = 30000;
    /** Connection timeout of a callback in milliseconds. */
    private static final int CONNECTION_TIMEOUT = 5000;

    /** The multicall of the callback server. */
    interface IMulticallApi {

        /**
         * The name must be exactly system.multicall, the standard XML-RPC method that runs several
         * calls in one request.
         */
        @RpcMethod("system.multicall")
        Object[] multicall(RpcRequest[] calls);
    }

    private final String interfaceID;
    private final String httpURL;
    /**
     * An AtomicInteger, because one shared instance can be counted and reset from different worker
     * threads without extra locking.
     */
    private final AtomicInteger retryCount = new AtomicInteger();

    private final IBackendApi api;
    private final IMulticallApi multicallApi;

    public LegacyBackendClient(String encoding, String interfaceID, String httpURL) {
        this.interfaceID = interfaceID;
        this.httpURL = httpURL;
        // The timeouts are 30000 ms for reading and 5000 ms for connecting, so a hanging callback
        // server holds the calling thread for up to the socket timeout.
        RpcClient client = RpcFactory.client(RpcType.XmlRpc, new HttpTransport(httpURL, SOCKET_TIMEOUT, CONNECTION_TIMEOUT), encoding);
        this.api = client.proxy(IBackendApi.class);
        // Both proxies share one client and therefore one transport to httpURL.
        this.multicallApi = client.proxy(IMulticallApi.class);
    }

    public String getInterfaceID() {
        return interfaceID;
    }

    public String getHttpURL() {
        return httpURL;
    }

    public int getRetryCount() {
        return retryCount.get();
    }

    /**
     * Callers increase the counter after a failed call and reset it after a success, so its value
     * is the number of consecutive failures.
     */
    public void incRetryCount() {
        retryCount.incrementAndGet();
    }

    public void resetRetryCount() {
        retryCount.set(0);
    }

    /**
     * Sends the calls in one system.multicall.
     */
    public void multicall(RpcRequest[] calls) throws RpcSerializationException, RpcIOException {
        // The array returned by the multicall is discarded; only an exception signals a failure.
        multicallApi.multicall(calls);
    }

    @Override
    public DeviceDescription[] listDevices(String interfaceId) {
        // Returns whatever the proxy deserialized from the callback server's response.
        return api.listDevices(interfaceId);
    }

    @Override
    public void event(String interfaceId, String address, String valueKey, Object value) {
        // The value is passed to the proxy unchanged, and the proxy serializes it by its runtime
        // type.
        api.event(interfaceId, address, valueKey, value);
    }

    @Override
    public void newDevices(String interfaceId, DeviceDescription[] deviceDescriptions) {
        api.newDevices(interfaceId, deviceDescriptions);
    }

    @Override
    public void deleteDevices(String interfaceId, String[] addresses) {
        api.deleteDevices(interfaceId, addresses);
    }

    @Override
    public void updateDevice(String interfaceId, String address, int hint) {
        api.updateDevice(interfaceId, address, hint);
    }

    @Override
    public void replaceDevice(String interfaceId, String oldDeviceAddress, String newDeviceAddress) {
        api.replaceDevice(interfaceId, oldDeviceAddress, newDeviceAddress);
    }

    @Override
    public void readdedDevice(String interfaceId, String[] addresses) {
        api.readdedDevice(interfaceId, addresses);
    }

    @Override
    public void firmwareUpdateStatusChanged(String interfaceId, String address, int status) {
        api.firmwareUpdateStatusChanged(interfaceId, address, status);
    }
}
