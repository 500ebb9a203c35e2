/*
 * Drives one subsystem of a transceiver link, in both directions. Outgoing, it turns calls into
 * command messages: send radio frames, manage addresses, link partners, keys and counters, and
 * fetch inclusion or connection data. Incoming, it decodes messages into command responses,
 * received radio frames and OTAU results. Each send method fills the pending command held in
 * CommunicationData between prepareFrameBuffer and writeFrame. When the reply arrives,
 * handleMessage matches its sequence number against that pending command, and parsResponseData
 * reads the command id back from the stored message to pick the payload layout. Frames and OTAU
 * results go to their own listener sets, each guarded by synchronizing on the set itself.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.IHomeMaticFrame;
import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedEventListener;
import de.eq3.cbcs.lib.communicationadapter.ProtocolFrameReceivedEventArgs;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HmIPAdapterMic;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPFrame;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IOtauResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.OtauResponseEventArgs;
import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.ConnectionData;
import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.InclusionData;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Set;

public class HMIPStack extends SubSystem {

    /**
     * Shared by all instances; used for trace, debug and warn output.
     */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPStack.class);
    /**
     * Listeners for received radio frames. Being a HashSet, adding the same listener twice keeps
     * one entry. Every access synchronizes on this set.
     */
    private Set<IProtocolFrameReceivedEventListener> protocolFrameListener = new HashSet<IProtocolFrameReceivedEventListener>();
    /**
     * Listeners for OTAU replies, guarded the same way as protocolFrameListener. It is separate
     * from the inherited responselistenerList because OTAU replies skip the sequence check.
     */
    private Set<IOtauResponseListener> otauResponseListener = new HashSet<IOtauResponseListener>();


    public HMIPStack() {
        // Hands the subsystem id for this stack to SubSystem. handleMessage compares the pending
        // command's subsystem with getSubsystemType() before accepting a response.
        super((byte) 2);
    }

    @Override
    public void handleMessage(ByteBuffer message, CommunicationData commData) {
        // The first byte is always consumed as the sequence number, even though only type 6
        // messages use it. The second byte, read in the switch, selects the message kind. Kinds
        // other than 6, 7 and 0x16 fall out of the switch and are ignored.
        byte sequenceNumber = message.get();
        switch (message.get()) {
            // response to a previously sent command
            case 6:
                // The lock on the inherited list keeps listeners from being added or removed while
                // a response is built and delivered. If no listener is registered, the reply is
                // dropped without reading its payload.
                synchronized (responselistenerList) {
                    if (responselistenerList.size() > 0) {
                        HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(), commData.getTransactionID(getSubsystemType()), getSubsystemType());
                        // A reply counts only if its sequence number equals the counter of the
                        // command last prepared for this subsystem, and that command belongs to
                        // this subsystem. A late or stray reply fails either test and is discarded
                        // silently, with no listener call.
                        if ((sequenceNumber == commData.getSequenceCounter(this).getCounter()) && (commData.getCommand(this).getSubsystem() == this.getSubsystemType())) {
                            byte responceType = message.get();
                            logger.trace("AP {}: HMIP Stack response {}", commData.getAccessPointId(), responceType);
                            // Maps the status byte to a response type. Only ACK (1 or 9) goes on
                            // to parse payload data. For example, status 2 gives BUSY and sets the
                            // busy flag, while 7 and any value above 10 fall to UNKNOWN_RESPONSE.
                            // Both 0 and 8 map to ERROR, but only 8 is logged.
                            switch (responceType) {
                                case 0:
                                    response.setResponsetype(HMIPTRXResponseType.ERROR);
                                    break;
                                case 1:
                                case 9:
                                    response.setResponsetype(HMIPTRXResponseType.ACK);
                                    // commandSuccess is set only when the payload fits the layout
                                    // expected for the request's command id. A malformed payload
                                    // leaves the type as ACK without marking success, so listeners
                                    // must check both.
                                    if (this.parsResponseData(message, response, commData)) {
                                        response.setCommandSuccess(true);
                                    }
                                    break;
                                case 2:
                                    response.setResponsetype(HMIPTRXResponseType.BUSY);
                                    response.setBusy(true);
                                    break;
                                case 3:
                                    logger.debug("AP {}: HMIP Stack response TIMEOUT", commData.getAccessPointId());
                                    response.setResponsetype(HMIPTRXResponseType.TIMEOUT);
                                    break;
                                case 4:
                                    logger.debug("AP {}: HMIP Stack response NO_REPLY", commData.getAccessPointId());
                                    response.setResponsetype(HMIPTRXResponseType.NO_REPLY);
                                    break;
                                case 5:
                                    logger.debug("AP {}: HMIP Stack response ROUTED", commData.getAccessPointId());
                                    response.setResponsetype(HMIPTRXResponseType.ROUTED);
                                    break;
                                case 6:
                                    response.setResponsetype(HMIPTRXResponseType.DUTY_CYCLE);
                                    break;
                                case 8:
                                    logger.debug("AP {}: HMIP Stack response ERROR", commData.getAccessPointId());
                                    response.setResponsetype(HMIPTRXResponseType.ERROR);
                                    break;
                                case 10:
                                    response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
                                    break;
                                default:
                                    response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
                                    break;
                            }
                            // Any byte still left after the status and payload is read as an RSSI
                            // and stored as response data, replacing anything parsResponseData
                            // set. Fixed-size layouts demand an exact length, so they leave
                            // nothing behind. A link partner list of 7 bytes, however, yields 2
                            // entries and leaves 1 byte that lands here.
                            if ((commData.getCommand(this).getMessage().get(2) == 0x03) && (message.hasRemaining())) {
                                byte rssi = message.get();
                                response.setResponsedata(new Byte(rssi));
                            } else {
                                if (message.hasRemaining()) {
                                    byte rssi = message.get();
                                    response.setResponsedata(new Byte(rssi));
                                }
                            }
                            // Every registered response listener receives the same response
                            // object, while the list lock is still held.
                            for (IResponseListener listener : responselistenerList) {
                                listener.responseReceived(response);
                            }
                        }
                    }
                    // This break sits inside the synchronized block but after the if statements,
                    // so a type 6 message always stops here and never reaches the frame case
                    // below.
                    break;
                }
            // received radio frame, preceded by its RSSI
            case 7:
                // A received frame starts with one RSSI byte; everything after it is the radio
                // frame itself.
                byte rssi = message.get();
                if (logger.isDebugEnabled()) {
                    // mark and reset put the position back after the hex dump, so logging does not
                    // consume the bytes that are copied into the frame below.
                    message.mark();
                    StringBuilder builder = new StringBuilder();
                    while (message.hasRemaining()) {
                        builder.append(String.format("%02x ", message.get()));
                    }
                    logger.trace("IP Frame received: " + builder.toString());
                    message.reset();
                }
                // Copies exactly the remaining bytes into a buffer of their own, then flips it so
                // the frame reads from position 0. The frame therefore does not depend on the
                // incoming buffer's position.
                ByteBuffer frameData = ByteBuffer.allocate(message.remaining());
                frameData.put(message);
                frameData.flip();
                HomeMaticIPFrame frame = new HomeMaticIPFrame(frameData);
                frame.setRssi(rssi);
                this.fireProtocolFrameReceivedEvent(commData, frame);
                break;
            // OTAU response
            case 0x16:
                // OTAU replies use the same status codes as command responses but carry no
                // payload. They are not checked against the pending command's sequence number and
                // are not delivered to responselistenerList.
                HMIPTRXResponseType responsetype;
                switch(message.get()){
                    case 0:
                        responsetype = HMIPTRXResponseType.ERROR;
                        break;
                    case 1:
                    case 9:
                        responsetype = HMIPTRXResponseType.ACK;
                        break;
                    case 2:
                        responsetype = HMIPTRXResponseType.BUSY;
                        break;
                    case 3:
                        responsetype = HMIPTRXResponseType.TIMEOUT;
                        break;
                    case 4:
                        responsetype = HMIPTRXResponseType.NO_REPLY;
                        break;
                    case 5:
                        responsetype = HMIPTRXResponseType.ROUTED;
                        break;
                    case 6:
                        responsetype = HMIPTRXResponseType.DUTY_CYCLE;
                        break;
                    case 8:
                        responsetype = HMIPTRXResponseType.ERROR;
                        break;
                    case 10:
                        responsetype = HMIPTRXResponseType.WRONG_INPUT;
                        break;
                    default:
                        responsetype = HMIPTRXResponseType.UNKNOWN_RESPONSE;
                        break;
                }
                fireOtauResponesEvent(commData, responsetype);
                break;
        }
    }

    /**
     * Decodes the payload of an ACK according to the command id of the request, read back from
     * byte 2 of the stored command message. The case labels are decimal while the send methods
     * write hex ids, so 17 is 0x11 and 26 is 0x1A. Returns false when the remaining length does
     * not fit; unknown ids return true with no data.
     */
    private boolean parsResponseData(ByteBuffer responseData, HMIPTRXCommAdapterResponse response, CommunicationData commData) {
        // the payload layout depends on the command id of the request being answered
        switch (commData.getCommand(this).getMessage().get(2)) {
            // Answer to getDefaultIP (0x01). It needs at least 3 bytes, combined big-endian and
            // unsigned into an int: 0x12 0x34 0x56 gives 0x123456, which is 1193046.
            case 01:
                if (responseData.remaining() >= 3) {
                    int ip = 0;
                    for (int i = 0; i < 3; i++) {
                        ip = ((ip << 8) | (0xFF & responseData.get()));
                    }
                    response.setResponsedata(new Integer(ip));
                    return true;
                }
                return false;
            // Answer to getSecurityCounter (0x0A). Exactly 4 bytes are combined into a long, so
            // the value stays unsigned: FF FF FF FF gives 4294967295 rather than -1.
            case 10:
                if (responseData.remaining() == 4) {
                    long secCounter = 0L;
                    for (int i = 0; i < 4; i++) {
                        secCounter = ((secCounter << 8) | (0xFF & responseData.get()));
                    }
                    response.setResponsedata(new Long(secCounter));
                    return true;
                }
                return false;
            // Answers to getDefaultCSMACAAttemps (0x0C) and getDefaultSendAttempts (0x0E) are each
            // exactly one byte.
            case 12:
                if (responseData.remaining() == 1) {
                    response.setResponsedata(new Byte(responseData.get()));
                    return true;
                }
                return false;
            case 14:
                if (responseData.remaining() == 1) {
                    response.setResponsedata(new Byte(responseData.get()));
                    return true;
                }
                return false;
            // Answers to both getInclusionMetadata variants (0x11 and 0x1E) take 36 bytes: 16
            // encrypted key, 4 MIC, 4 OTK MIC, 4 nonce and 8 OTK, read in that order.
            case 17:
            case 30:
                if (responseData.remaining() == 4 * 9) {
                    byte[] apEncNwk = new byte[16];
                    byte[] apEncMic = new byte[4];
                    byte[] otkEncMic = new byte[4];
                    byte[] nonceAP = new byte[4];
                    byte[] otkAP = new byte[8];
                    responseData.get(apEncNwk, 0, 16);
                    responseData.get(apEncMic, 0, 4);
                    responseData.get(otkEncMic, 0, 4);
                    responseData.get(nonceAP, 0, 4);
                    responseData.get(otkAP, 0, 8);
                    InclusionData inclusionData = new InclusionData(apEncNwk, apEncMic, otkEncMic, nonceAP, otkAP);
                    response.setResponsedata(inclusionData);
                    return true;
                } else {
                    logger.warn("inclusion Metadata response to short");
                }
                return false;
            // Answer to getLinkPartnerList (0x12): the list holds 3-byte entries, so the count is
            // remaining / 3, rounded down. An empty payload yields an empty array and still counts
            // as success.
            case 18:
                int linkCount = responseData.remaining() / 3;
                byte[][] linkPartnerList = new byte[linkCount][];
                for (int i = 0; i < linkCount; i++) {
                    linkPartnerList[i] = new byte[3];
                    linkPartnerList[i][0] = responseData.get();
                    linkPartnerList[i][1] = responseData.get();
                    linkPartnerList[i][2] = responseData.get();
                }
                response.setResponsedata(linkPartnerList);
                return true;
            // Answer to getEncryptedNetworkKey (0x13): 66 bytes made of 16 + 4 + 4 + 13 + 13 + 16.
            // This is the same field order that setEncryptedNetworkKey writes back.
            case 19:
                if (responseData.remaining() == 66) {
                    byte[] enkNwk2 = new byte[16];
                    byte[] micNwk2 = new byte[4];
                    byte[] micNwk = new byte[4];
                    byte[] nonceNwk = new byte[13];
                    byte[] nonceNwk2 = new byte[13];
                    byte[] otk = new byte[16];
                    responseData.get(enkNwk2, 0, 16);
                    responseData.get(micNwk2, 0, 4);
                    responseData.get(micNwk, 0, 4);
                    responseData.get(nonceNwk, 0, 13);
                    responseData.get(nonceNwk2, 0, 13);
                    responseData.get(otk, 0, 16);
                    EncryptedNetworkKey encryptedNwk = new EncryptedNetworkKey(enkNwk2, micNwk2, micNwk, nonceNwk, nonceNwk2, otk);
                    response.setResponsedata(encryptedNwk);
                    return true;
                }
                return false;
            // Answer to getAdapterMic (0x19): 17 bytes, a 4-byte MIC followed by a 13-byte nonce.
            case 25:
                if (responseData.remaining() == 17) {
                    byte[] mic = new byte[4];
                    byte[] nonce = new byte[13];
                    responseData.get(mic, 0, 4);
                    responseData.get(nonce, 0, 13);
                    HmIPAdapterMic adapterMic = new HmIPAdapterMic(mic, nonce);
                    response.setResponsedata(adapterMic);
                    return true;
                }
                return false;
            // Answer to getConnectionData (0x1A): 53 bytes made of 16 + 4 + 4 + 13 + 16. Any other
            // length is logged and fails.
            case 26:
                if (responseData.remaining() == 53) {
                    byte[] apEncWsk = new byte[16];
                    byte[] apEncMic = new byte[4];
                    byte[] otkEncMic = new byte[4];
                    byte[] acNonce = new byte[13];
                    byte[] acOTK = new byte[16];
                    responseData.get(apEncWsk, 0, 16);
                    responseData.get(apEncMic, 0, 4);
                    responseData.get(otkEncMic, 0, 4);
                    responseData.get(acNonce, 0, 13);
                    responseData.get(acOTK, 0, 16);
                    ConnectionData connectionData = new ConnectionData(apEncWsk, apEncMic, otkEncMic, acNonce, acOTK);
                    response.setResponsedata(connectionData);
                    return true;
                }
                logger.warn("Connection Data response to short");
                return false;
            // Answers to both getInclusionAcceptData variants (0x1B and 0x1C) share the 36-byte
            // inclusion layout used for ids 17 and 30.
            case 27:
            case 28:
                if (responseData.remaining() == 4 * 9) {
                    byte[] apEncNwk = new byte[16];
                    byte[] apEncMic = new byte[4];
                    byte[] otkEncMic = new byte[4];
                    byte[] nonceAP = new byte[4];
                    byte[] otkAP = new byte[8];
                    responseData.get(apEncNwk, 0, 16);
                    responseData.get(apEncMic, 0, 4);
                    responseData.get(otkEncMic, 0, 4);
                    responseData.get(nonceAP, 0, 4);
                    responseData.get(otkAP, 0, 8);
                    InclusionData inclusionData = new InclusionData(apEncNwk, apEncMic, otkEncMic, nonceAP, otkAP);
                    response.setResponsedata(inclusionData);
                    return true;
                } else {
                    logger.warn("inclusion Metadata response to short");
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * A fresh event args object is built for each listener, all carrying the same frame and access
     * point id. The set lock is held during the calls, so another thread adding or removing a
     * listener waits until delivery ends.
     */
    private void fireProtocolFrameReceivedEvent(CommunicationData commData, IHomeMaticFrame frame) {
        synchronized (protocolFrameListener) {
            for (IProtocolFrameReceivedEventListener frameListener : protocolFrameListener) {
                frameListener.frameReceived(this, new ProtocolFrameReceivedEventArgs(frame, commData.getAccessPointId()));
            }
        }
    }

    /**
     * One event object is shared by all OTAU listeners. A listener that adds or removes OTAU
     * listeners from inside its callback changes the set while it is being iterated, and HashSet's
     * iterator reports that with ConcurrentModificationException.
     */
    private void fireOtauResponesEvent(CommunicationData comData, HMIPTRXResponseType response) {
        synchronized (otauResponseListener) {
            OtauResponseEventArgs event = new OtauResponseEventArgs(response, comData.getAccessPointId());
            for (IOtauResponseListener listener : otauResponseListener) {
                listener.otauResponseReceived(event);
            }
        }
    }

    /**
     * Command 0x03 sends a radio frame. The message is the burst byte (Normal 0, Burst 1,
     * TrippleBurst 3, anything else 0) followed by the raw frame. prepareFrameBuffer must run
     * before the command's message is filled, and writeFrame only after all bytes are in place.
     */
    public void sendProtocolFrame(final BurstMode burstMode, final byte[] frame,
                                  CommunicationData commData) throws Exception {

        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x03);
        switch (burstMode) {
            case Normal:
                command.getMessage().put((byte) 0x00);
                break;
            case Burst:
                command.getMessage().put((byte) 0x01);
                break;
            case TrippleBurst:
                command.getMessage().put((byte) 0x03);
                break;
            default:
                command.getMessage().put((byte) 0x00);
                break;
        }
        command.getMessage().put(frame);
        writeFrame(commData);
    }

    /**
     * Command 0x1D: the send count goes in as one byte, so only its low 8 bits count; 300, for
     * example, goes out as 44. It is followed by the same burst byte and frame as
     * sendProtocolFrame.
     */
    public void sendProtocolFrameWithoutMacRouting(final int sendCount, final BurstMode burstMode, final byte[] frame,
                                                   CommunicationData commData) throws Exception {

        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x1D);
        command.getMessage().put((byte) sendCount);
        switch (burstMode) {
            case Normal:
                command.getMessage().put((byte) 0x00);
                break;
            case Burst:
                command.getMessage().put((byte) 0x01);
                break;
            case TrippleBurst:
                command.getMessage().put((byte) 0x03);
                break;
            default:
                command.getMessage().put((byte) 0x00);
                break;
        }
        command.getMessage().put(frame);
        writeFrame(commData);
    }

    /**
     * Command 0x15: a flag byte (1 starts a new OTAU interval, 0 does not), then the burst byte
     * and the frame. The reply comes back as message kind 0x16 to the OTAU listeners.
     */
    public void sendOnOtauInterval(boolean startNewOtauInterval, BurstMode burstMode, byte[] frame,
                                   CommunicationData commData) throws Exception {
        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x15);
        command.getMessage().put(startNewOtauInterval ? (byte) 0x01 : (byte) 0x00);
        switch (burstMode) {
            case Normal:
                command.getMessage().put((byte) 0x00);
                break;
            case Burst:
                command.getMessage().put((byte) 0x01);
                break;
            case TrippleBurst:
                command.getMessage().put((byte) 0x03);
                break;
            default:
                command.getMessage().put((byte) 0x00);
                break;
        }
        command.getMessage().put(frame);
        writeFrame(commData);
    }

    /**
     * Command 0x18 carries, in order, a 3-byte big-endian destination, the SGTIN, nonce, OTK and
     * local key as given, a 3-byte new device address, and a 4-byte sequence number. Router
     * address bytes follow only when routerAddress is not null. Array lengths are not checked
     * here, so the caller must supply the sizes the receiver expects.
     */
    public void sendInclusionAccept(int destiantionAddress, byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk,
                                    byte[] jdLocalKey, int newDeviceAddress, int newSequenceNumber, CommunicationData commData,
                                    byte[] routerAddress) throws Exception {
        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x18);
        command.getMessage().put((byte) ((destiantionAddress >> 16) & 0xFF));
        command.getMessage().put((byte) ((destiantionAddress >> 8) & 0xFF));
        command.getMessage().put((byte) (destiantionAddress & 0xFF));
        command.getMessage().put(deviceSGTIN);
        command.getMessage().put(jdNonceA);
        command.getMessage().put(jdOtk);
        command.getMessage().put(jdLocalKey);
        command.getMessage().put((byte) ((newDeviceAddress >> 16) & 0xFF));
        command.getMessage().put((byte) ((newDeviceAddress >> 8) & 0xFF));
        command.getMessage().put((byte) (newDeviceAddress & 0xFF));
        command.getMessage().put((byte) ((newSequenceNumber >> 24) & 0xFF));
        command.getMessage().put((byte) ((newSequenceNumber >> 16) & 0xFF));
        command.getMessage().put((byte) ((newSequenceNumber >> 8) & 0xFF));
        command.getMessage().put((byte) (newSequenceNumber & 0xFF));
        if (routerAddress != null) {
            for (int i = 0; i < routerAddress.length; i++) {
                command.getMessage().put(routerAddress[i]);
            }
        }
        writeFrame(commData);
    }

    /**
     * Dataless command 0x19; the reply is decoded into an HmIPAdapterMic.
     */
    public void getAdapterMic(CommunicationData commData)
            throws Exception {
        this.sendDatalessCommand((byte) 0x19, commData);
    }

    /**
     * Dataless command 0x17; no payload layout is parsed for its reply.
     */
    public void cancelOtauInterval(CommunicationData commData) throws Exception {
        this.sendDatalessCommand((byte) 0x17, commData);
    }

    public void getDefaultIP(CommunicationData commData) throws Exception {
        this.sendDatalessCommand((byte) 0x01, commData);
    }

    /**
     * Command 0x00 takes only the low 24 bits of ip, big-endian: 0x01ABCDEF goes out as AB CD EF.
     * getDefaultIP reads the same 3 bytes back.
     */
    public void setDefaultIP(int ip, CommunicationData commData) throws Exception {
        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x00);
        command.getMessage().put((byte) ((ip >> 16) & 0xFF));
        command.getMessage().put((byte) ((ip >> 8) & 0xFF));
        command.getMessage().put((byte) ((ip >> 0) & 0xFF));
        writeFrame(commData);
    }

    /**
     * Command 0x0D with one attempt byte; getDefaultSendAttempts (0x0E) reads it back as a single
     * byte.
     */
    public void setDefaultSendAttempts(byte sendAttempts, CommunicationData commData) throws Exception {
        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x0D);
        command.getMessage().put(sendAttempts);
        writeFrame(commData);
    }

    public void getDefaultSendAttempts(CommunicationData commData) throws Exception {
        this.sendDatalessCommand((byte) 0x0E, commData);
    }

    /**
     * Command 0x0B with one attempt byte; getDefaultCSMACAAttemps (0x0C) reads it back as a single
     * byte.
     */
    public void setDefaultCSMACAAttemps(byte attempts, CommunicationData commData) throws Exception {
        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x0B);
        command.getMessage().put(attempts);
        writeFrame(commData);
    }

    public void getDefaultCSMACAAttemps(CommunicationData commData) throws Exception {
        this.sendDatalessCommand((byte) 0x0C, commData);
    }

    /**
     * Lengths are checked before anything is written, so a bad argument throws without touching
     * the pending command. The 25-byte message is 0x11 followed by SGTIN at offset 1, nonce at
     * offset 13 and OTK at offset 17.
     */
    public void getInclusionMetadata(byte[] sgtin, byte[] jdNonceA, byte[] jdOtk, CommunicationData commData) throws Exception {
        if ((sgtin.length != 12) || (jdNonceA.length != 4) || (jdOtk.length != 8)) {
            throw new InvalidParameterException();
        }
        byte[] data = new byte[sgtin.length + jdNonceA.length + jdOtk.length + 1];
        data[0] = 0x11;
        System.arraycopy(sgtin, 0, data, 1, sgtin.length);
        System.arraycopy(jdNonceA, 0, data, sgtin.length + 1, jdNonceA.length);
        System.arraycopy(jdOtk, 0, data, sgtin.length + jdNonceA.length + 1, jdOtk.length);
        this.prepareFrameBuffer(commData);
        commData.getCommand(this).getMessage().put(data);
        writeFrame(commData);
    }

    /**
     * Same as the 0x11 form but with id 0x1E and a 16-byte local key appended at offset 25, giving
     * 41 bytes. The reply uses the same 36-byte inclusion layout.
     */
    public void getInclusionMetadata(byte[] sgtin, byte[] jdNonceA, byte[] jdOtk, byte[] localKey, CommunicationData commData) throws Exception {
        if ((sgtin.length != 12) || (jdNonceA.length != 4) || (jdOtk.length != 8) || (localKey.length != 16)) {
            throw new InvalidParameterException();
        }
        byte[] data = new byte[sgtin.length + jdNonceA.length + jdOtk.length + localKey.length + 1];
        data[0] = 0x1E;
        System.arraycopy(sgtin, 0, data, 1, sgtin.length);
        System.arraycopy(jdNonceA, 0, data, sgtin.length + 1, jdNonceA.length);
        System.arraycopy(jdOtk, 0, data, sgtin.length + jdNonceA.length + 1, jdOtk.length);
        System.arraycopy(localKey, 0, data, sgtin.length + jdNonceA.length + jdOtk.length + 1, localKey.length);
        this.prepareFrameBuffer(commData);
        commData.getCommand(this).getMessage().put(data);
        writeFrame(commData);
    }

    /**
     * Here the authentication data comes right after the id and before the SGTIN. The written
     * bytes total 1 + 2 + 12 + 4 + 8 + 3 + 4 = 34, out of a 50-byte buffer.
     */
    public void getInclusionAcceptData(byte[] sgtin, byte[] jdNonce, byte[] jdOtk, byte[] authenticationData,
                                       byte[] newDeviceAddress, byte[] newMacSequenceNumber, CommunicationData commData) throws Exception {
        if ((sgtin.length != 12) || (jdNonce.length != 4) || (jdOtk.length != 8) || (authenticationData.length != 2) ||
                (newDeviceAddress.length != 3) || (newMacSequenceNumber.length != 4)) {
            throw new InvalidParameterException();
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(50);
        byteBuffer.put((byte) 0x1B);
        byteBuffer.put(authenticationData);
        byteBuffer.put(sgtin);
        byteBuffer.put(jdNonce);
        byteBuffer.put(jdOtk);
        byteBuffer.put(newDeviceAddress);
        byteBuffer.put(newMacSequenceNumber);
        this.prepareFrameBuffer(commData);
        commData.getCommand(this).getMessage().put(ByteArrayUtils.getUsedData(byteBuffer));
        writeFrame(commData);
    }

    /**
     * Command 0x1C adds the 16-byte local key, so the written bytes total 34 + 16 = 50, exactly
     * filling the buffer. One more byte in any field would overflow it, but the length checks
     * above rule that out.
     */
    public void getInclusionAcceptData(byte[] sgtin, byte[] jdNonce, byte[] jdOtk, byte[] authenticationData,
                                       byte[] newDeviceAddress, byte[] newMacSequenceNumber, byte[] localKey, CommunicationData commData) throws Exception {
        if ((sgtin.length != 12) || (jdNonce.length != 4) || (jdOtk.length != 8) || (authenticationData.length != 2) ||
                (newDeviceAddress.length != 3) || (newMacSequenceNumber.length != 4) || (localKey.length != 16)) {
            throw new InvalidParameterException();
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(50);
        byteBuffer.put((byte) 0x1C);
        byteBuffer.put(authenticationData);
        byteBuffer.put(sgtin);
        byteBuffer.put(jdNonce);
        byteBuffer.put(jdOtk);
        byteBuffer.put(newDeviceAddress);
        byteBuffer.put(newMacSequenceNumber);

        byteBuffer.put(localKey);
        this.prepareFrameBuffer(commData);
        commData.getCommand(this).getMessage().put(ByteArrayUtils.getUsedData(byteBuffer));
        writeFrame(commData);
    }

    /**
     * The 30-byte message is 0x1A, a 13-byte nonce at offset 1 and a 16-byte key at offset 14. The
     * reply is parsed as 53-byte ConnectionData.
     */
    public void getConnectionData(byte[] apNonce, byte[] wsKey, CommunicationData commData) throws Exception {
        if ((apNonce.length != 13) || (wsKey.length != 16)) {
            throw new InvalidParameterException();
        }
        byte[] data = new byte[apNonce.length + wsKey.length + 1];
        data[0] = 0x1A;
        System.arraycopy(apNonce, 0, data, 1, apNonce.length);
        System.arraycopy(wsKey, 0, data, apNonce.length + 1, wsKey.length);
        this.prepareFrameBuffer(commData);
        commData.getCommand(this).getMessage().put(data);
        writeFrame(commData);
    }

    /**
     * Command 0x04 takes 8 bytes after the id: a 3-byte big-endian address, one mode byte, and a
     * 3-byte router address. The top byte of each int is dropped.
     */
    public void addLinkPartner(int ipAddress, byte operationMode, int routerAddress, CommunicationData commData) throws Exception {
        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x04);
        command.getMessage().put((byte) ((ipAddress >> 16) & 0xFF));
        command.getMessage().put((byte) ((ipAddress >> 8) & 0xFF));
        command.getMessage().put((byte) (ipAddress & 0xFF));
        command.getMessage().put((byte) (operationMode & 0xFF));
        command.getMessage().put((byte) ((routerAddress >> 16) & 0xFF));
        command.getMessage().put((byte) ((routerAddress >> 8) & 0xFF));
        command.getMessage().put((byte) (routerAddress & 0xFF));
        writeFrame(commData);
    }

    /**
     * Command 0x05 identifies the partner by the low 24 bits of ipAddress, in the same form
     * addLinkPartner uses.
     */
    public void removeLinkPartner(int ipAddress, CommunicationData commData) throws Exception {
        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x05);
        command.getMessage().put((byte) ((ipAddress >> 16) & 0xFF));
        command.getMessage().put((byte) ((ipAddress >> 8) & 0xFF));
        command.getMessage().put((byte) (ipAddress & 0xFF));
        writeFrame(commData);
    }

    /**
     * Command 0x02 followed by the key bytes as given; their length is not checked here.
     */
    public void setNetworkKey(byte[] key, CommunicationData commData) throws Exception {
        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x02);
        command.getMessage().put(key);
        writeFrame(commData);
    }

    public void getSecurityCounter(CommunicationData commData) throws Exception {
        this.sendDatalessCommand((byte) 0x0A, commData);
    }

    /**
     * Command 0x08 writes the low 32 bits of counter big-endian. getSecurityCounter reads them
     * back as an unsigned value, so a counter of 4294967295 round-trips unchanged.
     */
    public void setSecurityCounter(long counter, CommunicationData commData) throws Exception {
        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x08);
        command.getMessage().put((byte) ((counter >> 24) & 0xFF));
        command.getMessage().put((byte) ((counter >> 16) & 0xFF));
        command.getMessage().put((byte) ((counter >> 8) & 0xFF));
        command.getMessage().put((byte) (counter & 0xFF));
        writeFrame(commData);
    }

    /**
     * Command 0x0F registers a 24-bit address; removeListenerAddress (0x10) takes the same 3-byte
     * form.
     */
    public void addListenerAddress(int ipAddress, CommunicationData commData) throws Exception {
        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x0F);
        command.getMessage().put((byte) ((ipAddress >> 16) & 0xFF));
        command.getMessage().put((byte) ((ipAddress >> 8) & 0xFF));
        command.getMessage().put((byte) (ipAddress & 0xFF));
        writeFrame(commData);
    }

    public void removeListenerAddress(int ipAddress, CommunicationData commData) throws Exception {
        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x10);
        command.getMessage().put((byte) ((ipAddress >> 16) & 0xFF));
        command.getMessage().put((byte) ((ipAddress >> 8) & 0xFF));
        command.getMessage().put((byte) (ipAddress & 0xFF));
        writeFrame(commData);
    }

    /**
     * @see IProtocolFrameReceivedEventListener
     */
    public void addProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) {
        // Synchronized on the set so registration does not interleave with
        // fireProtocolFrameReceivedEvent iterating it.
        synchronized (protocolFrameListener) {
            protocolFrameListener.add(listener);
        }
    }

    /**
     * @see IProtocolFrameReceivedEventListener
     */
    public void removeProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) {
        synchronized (protocolFrameListener) {
            protocolFrameListener.remove(listener);
        }
    }

    /**
     * @see IProtocolFrameReceivedEventListener
     */
    public void removeProtocolFrameReceivedListener() {
        // Clears every frame listener at once, under the same lock as delivery.
        synchronized (protocolFrameListener) {
            protocolFrameListener.clear();
        }
    }

    /**
     * Dataless command 0x12; the reply is split into 3-byte entries by parsResponseData.
     */
    public void getLinkPartnerList(CommunicationData commData) throws Exception {
        sendDatalessCommand((byte) 0x12, commData);
    }

    public void getEncryptedNetworkKey(CommunicationData commData) throws Exception {
        sendDatalessCommand((byte) 0x13, commData);
    }

    /**
     * Command 0x14 writes the six parts in the same order that the 66-byte getEncryptedNetworkKey
     * reply was parsed, so a fetched key can be passed straight back.
     */
    public void setEncryptedNetworkKey(EncryptedNetworkKey encNwk, CommunicationData commData) throws Exception {
        prepareFrameBuffer(commData);
        Command command = commData.getCommand(this);
        command.getMessage().put((byte) 0x14);
        command.getMessage().put(encNwk.getEncNwk2());
        command.getMessage().put(encNwk.getMicNwk2());
        command.getMessage().put(encNwk.getMicNwk());
        command.getMessage().put(encNwk.getNonceNwk());
        command.getMessage().put(encNwk.getNonceNwk2());
        command.getMessage().put(encNwk.getOtk());
        writeFrame(commData);
    }

    /**
     * Registered OTAU listeners receive every 0x16 reply, whichever command caused it.
     */
    public void addOtauResponseListener(IOtauResponseListener listener) {
        synchronized (otauResponseListener) {
            otauResponseListener.add(listener);
        }
    }

    public void removeOtauResponseListener(IOtauResponseListener listener) {
        synchronized (otauResponseListener) {
            otauResponseListener.remove(listener);
        }
    }

    /**
     * Clears every OTAU listener, under the same lock fireOtauResponesEvent holds while
     * delivering.
     */
    public void removeOtauResponseListener() {
        synchronized (otauResponseListener) {
            otauResponseListener.clear();
        }
    }
}
