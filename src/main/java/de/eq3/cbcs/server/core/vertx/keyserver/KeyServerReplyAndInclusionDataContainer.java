/*
 * Pairs a key server reply with the inclusion request it answers, so that a handler receiving the
 * reply still has the request's data. Both fields are final and are set only by the constructor,
 * which does not check either of them for null.
 */
package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;

import io.vertx.core.json.JsonObject;

/**
 * The key server's reply together with the request it answers.
 */
public class KeyServerReplyAndInclusionDataContainer {

    private final JsonObject keyServerReply;

    private final InclusionKeyServerRequestDTO inclusionRequest;

    public KeyServerReplyAndInclusionDataContainer(JsonObject keyServerReply, InclusionKeyServerRequestDTO inclusionRequest) {
        this.keyServerReply = keyServerReply;
        this.inclusionRequest = inclusionRequest;
    }

    public JsonObject getKeyServerReply() {
        return keyServerReply;
    }

    public InclusionKeyServerRequestDTO getInclusionRequest() {
        return inclusionRequest;
    }
}
