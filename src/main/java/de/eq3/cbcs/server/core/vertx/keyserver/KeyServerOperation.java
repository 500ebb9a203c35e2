/*
 * Sends the data of a joining device to a key server gateway over HTTP and passes the answer to an
 * observer. execute builds a JSON object with the byte arrays hex-encoded, adding authentication
 * data for protocol versions other than 1. It then POSTs that object with a fresh HTTP client. The
 * response body, or an error text from any failed step, is wrapped with the request DTO in a
 * container and handed to the observer through the inner ReplyHandler. Each execute call closes
 * its client on every completion path it reaches.
 */
package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.util.Observable;
import java.util.Observer;

/**
 * Executes the communication with the key server.
 */
public class KeyServerOperation implements KeyServerInterfaceDefinition {

  static IEQ3Logger logger = EQ3LoggerFactory.getLogger(KeyServerOperation.class);

  private Vertx vertx;
  /**
   * Receives one container per execute call, holding either the server reply or an error object.
   */
  private Observer observer;
  /**
   * Replaced by every execute call. ReplyHandler reads it when the answer arrives, not when the
   * request was sent.
   */
  private InclusionKeyServerRequestDTO requestDTO;

  public KeyServerOperation(Vertx vertxInstance, Observer observer) {
    this.vertx = vertxInstance;
    this.observer = observer;
  }

  /**
   * Delegates with null authentication arrays. These are only used when protocolVersion is not 1.
   */
  @Override
  public void execute(int protocolVersion, String accessPointID, byte[] accessPointNonce, byte[] joiningDeviceID,
      byte[] joiningDeviceNonce, byte[] joiningDeviceMIC, byte[] networkKeyEncrypted, byte[] networkKeyMIC,
      int firmwareVersion, InclusionKeyServerRequestDTO requestDTO) {
    this.execute(protocolVersion, accessPointID, accessPointNonce, joiningDeviceID, joiningDeviceNonce,
        joiningDeviceMIC, networkKeyEncrypted, networkKeyMIC, firmwareVersion, requestDTO, null, null);

  }

  @Override
  public void execute(int protocolVersion, String accessPointID, byte[] accessPointNonce, byte[] joiningDeviceID,
      byte[] joiningDeviceNonce, byte[] joiningDeviceMIC, byte[] networkKeyEncrypted, byte[] networkKeyMIC,
      int firmwareVersion, InclusionKeyServerRequestDTO requestDTO, byte[] joiningDeviceAuthentication,
      byte[] accessPointAuthentication) {
    this.requestDTO = requestDTO;

    // The byte fields go out as hex strings, while protocol and firmware versions stay numbers.
    final JsonObject keyServerCommunicationObject = new JsonObject();
    keyServerCommunicationObject.put("protocolVersion", protocolVersion);
    keyServerCommunicationObject.put("accessPointID", accessPointID);
    keyServerCommunicationObject.put("accessPointNonce", ByteArrayUtils.getHexString(accessPointNonce));
    keyServerCommunicationObject.put("joiningDeviceID", ByteArrayUtils.getHexString(joiningDeviceID));
    keyServerCommunicationObject.put("joiningDeviceNonce", ByteArrayUtils.getHexString(joiningDeviceNonce));
    keyServerCommunicationObject.put("joiningDeviceMIC", ByteArrayUtils.getHexString(joiningDeviceMIC));
    keyServerCommunicationObject.put("networkKeyEncrypted", ByteArrayUtils.getHexString(networkKeyEncrypted));
    keyServerCommunicationObject.put("networkKeyMIC", ByteArrayUtils.getHexString(networkKeyMIC));
    keyServerCommunicationObject.put("joiningDeviceFirmwareVersion", firmwareVersion);
    if (protocolVersion != 1) {
      // protocol versions other than 1 also carry the authentication data
      keyServerCommunicationObject.put("joiningDeviceAuthenticationData",
          ByteArrayUtils.getHexString(joiningDeviceAuthentication));
      keyServerCommunicationObject.put("accessPointAuthenticationData",
          ByteArrayUtils.getHexString(accessPointAuthentication));
    }

    // Host, port and SSL come from ServiceProperties, with SSL enabled and port 8443 as defaults.
    final HttpClientOptions clientOptions = new HttpClientOptions();
    clientOptions.setSsl(ServiceProperties.getBool("KeyServer.Gateway.SSL.Enabled", true));
    clientOptions.setDefaultHost(ServiceProperties.get("KeyServer.Gateway.URL", "keygateway.example"));
    clientOptions.setDefaultPort(ServiceProperties.getInt("KeyServer.Gateway.Port", 8443));

    // close idle connections after 5 seconds
    clientOptions.setIdleTimeout(5);
    // The connect timeout is in milliseconds, so 5000 means five seconds.
    clientOptions.setConnectTimeout(5000);

    // A new client is created per call and closed again on each outcome below, so none is shared
    // between requests.
    final HttpClient httpClient = this.vertx.createHttpClient(clientOptions);
    final ReplyHandler replyHandler = new ReplyHandler(this.observer);
    httpClient.request(HttpMethod.POST, "/ccm/gateway", asyncRequestResult -> {
      if (asyncRequestResult.succeeded()) {
        final HttpClientRequest request = asyncRequestResult.result();
        final Buffer writeBuffer = Buffer.buffer();
        writeBuffer.appendString(keyServerCommunicationObject.encode());
        // Chunked transfer sends the body without a Content-Length header.
        request.setChunked(true);
        request.send(writeBuffer, asyncResponseResult -> {
          if (asyncResponseResult.succeeded()) {
            final HttpClientResponse resp = asyncResponseResult.result();
            KeyServerOperation.logger.debug("AP {}: received response from Frontend Server (jdID {})",
                requestDTO.getAccessPointId(), ByteArrayUtils.getHexString(requestDTO.getJoiningDeviceSgtin()));
            // The body of a non-200 answer is not read. The observer gets an error such as "HTTP
            // 503".
            if (resp.statusCode() != HttpResponseStatus.OK.code()) {
              KeyServerOperation.logger.warn("AP {}: Frontend Server responded with HTTP Status {}, ignore response",
                  requestDTO.getAccessPointId(), HttpResponseStatus.valueOf(resp.statusCode()));
              httpClient.close();
              replyHandler.handleError("HTTP " + resp.statusCode());
            } else {
              // onComplete closes the client whether reading the body succeeds or fails. Success
              // then hands the body to ReplyHandler, and failure goes to handleError.
              resp.body().onComplete(res -> {
                httpClient.close();
              }).onSuccess(replyHandler)
                  .onFailure(cause -> this.handleError(requestDTO.getAccessPointId(), replyHandler, cause));
            }
          } else {
            httpClient.close();
            this.handleError(requestDTO.getAccessPointId(), replyHandler, asyncResponseResult.cause());
          }
        });

        // Logged right after send is started, before any answer has arrived.
        KeyServerOperation.logger.debug("AP {}: send data to Frontend Server (jdID {}) at {}:{}", accessPointID,
            ByteArrayUtils.getHexString(joiningDeviceID), clientOptions.getDefaultHost(),
            clientOptions.getDefaultPort());
      } else {
        httpClient.close();
        this.handleError(requestDTO.getAccessPointId(), replyHandler, asyncRequestResult.cause());
      }
    });
  }

  /**
   * The observer sees only the exception's simple class name, for example "ConnectException". The
   * full stack trace goes to the log only.
   */
  private void handleError(String accessPointId, ReplyHandler replyHandler, Throwable throwable) {
    logger.warn("AP " + accessPointId + ": Exception while communicating to Frontend Server:", throwable);

    replyHandler.handleError(throwable.getClass().getSimpleName());
  }

  /**
   * Bridges Vert.x callbacks to java.util.Observable. Success and error both send the same
   * container type, so the observer handles both through one update call.
   */
  class ReplyHandler extends Observable implements Handler<Buffer> {
    public ReplyHandler(Observer observer) {
      this.addObserver(observer);
    }

    @Override
    public void handle(Buffer data) {
      final JsonObject keyServerReply = new JsonObject(new String(data.getBytes()));
      final KeyServerReplyAndInclusionDataContainer container = new KeyServerReplyAndInclusionDataContainer(
          keyServerReply, KeyServerOperation.this.requestDTO);
      // Observable ignores notifyObservers unless setChanged was called first.
      this.setChanged();
      this.notifyObservers(container);
    }

    public void handleError(String errorCause) {
      // An error reply is a JSON object whose only key is "error".
      final JsonObject keyServerReply = new JsonObject();
      keyServerReply.put("error", errorCause);
      final KeyServerReplyAndInclusionDataContainer container = new KeyServerReplyAndInclusionDataContainer(
          keyServerReply, KeyServerOperation.this.requestDTO);
      this.setChanged();
      this.notifyObservers(container);
    }
  }
}
