package de.eq3.cbcs.server.core.vertx.keyserver;

import io.vertx.core.shareddata.Shareable;

/**
 * The MIC and nonce an access point's adapter reported for the exchange of access points (its keys are handed over
 * through the key server).
 */
public class AccessPointExchangeMetaData implements Shareable {

    private byte[] mic;

    private byte[] nonce;

    public byte[] getMic() {
        return mic;
    }

    public void setMic(byte[] mic) {
        this.mic = mic;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }
}
