/*
 * Sends an RPC request as the body of an HTTP POST to a fixed URL and hands the response body to
 * the processor for parsing. The request is serialized into memory first, then posted through a
 * client built on first use around a thread-safe pooled connection manager. Timeouts are set on
 * that client only when the three-argument constructor supplied them. After each call the response
 * entity is consumed so its pooled connection can be reused, and I/O failures are wrapped in
 * RpcIOException.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.transport.http;

import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.IRpcTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * A transport implementation for (synchronous) http access.
 */
public final class HttpTransport implements IRpcTransport {

    private final String url;
    /**
     * Built on the first call to httpClient() and then reused for every later request.
     */
    private HttpClient httpClient;

    /**
     * Null after the one-argument constructor; a null timeout is never written to the client
     * params, so the library default applies.
     */
    private Integer socketTimeout;
    private Integer connectionTimeout;

    public HttpTransport(String url) {
        this.url = url;
    }

    public HttpTransport(String url, int socketTimeout, int connectionTimeout) {
        this.url = url;
        this.socketTimeout = socketTimeout;
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public RpcResponse sendRequest(IRequestResponseProcessor processor, RpcRequest request, String encoding) throws RpcIOException {
        HttpResponse httpResponse = null;
        try {
            // serialize request
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole request is serialized into the buffer before the POST object exists, so a
            // serialization error ends the call without any network traffic.
            processor.serializeRequest(request, out, encoding);

            // send request
            HttpPost httpPost = new HttpPost(url);

            // add content
            byte[] data = out.toByteArray();
            httpPost.setEntity(new ByteArrayEntity(data));
            // send
            httpResponse = this.httpClient().execute(httpPost);
            // process response
            return processor.parseResponse(request, httpResponse.getEntity().getContent(), encoding);
        } catch (IOException ioe) {
            throw new RpcIOException(ioe);
        } finally {
            // make sure the connection is released to the pool
            if (httpResponse != null) {
                try {
                    // Reading the rest of the entity releases the connection back to the pool; an
                    // IOException here is swallowed so it cannot replace the parsed result or the
                    // wrapped exception.
                    EntityUtils.consume(httpResponse.getEntity());
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one client; the first
     * DefaultHttpClient serves only to supply default params and its scheme registry to the pooled
     * client that is kept.
     */
    public @Deprecated synchronized HttpClient httpClient() {
        if (this.httpClient == null) {
            final DefaultHttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            if (this.connectionTimeout != null) {
                params.setParameter("http.connection.timeout", this.connectionTimeout);
            }
            if (this.socketTimeout != null) {
                params.setParameter("http.socket.timeout", this.socketTimeout);
            }
            ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(client.getConnectionManager().getSchemeRegistry());
            this.httpClient = new DefaultHttpClient(mgr, params);
        }
        return this.httpClient;
    }
}
