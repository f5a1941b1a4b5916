package ch.sysatec.biovotion.vsm.protocol.codec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import ch.sysatec.biovotion.vsm.core.VsmConnectionState;
import ch.sysatec.biovotion.vsm.core.VsmDevice;
import ch.sysatec.biovotion.vsm.core.VsmDeviceListener;
import ch.sysatec.biovotion.vsm.protocol.VsmHeader;
import ch.sysatec.biovotion.vsm.protocol.VsmMsg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handles BLE data chunks to encode and decode messages.
 */
public class VsmCodec implements VsmDeviceListener {

    private static final String TAG = VsmCodec.class.getSimpleName();

    /**
     * The global process state.
     */
    private enum DecodingState {
        FrameNumber,
        Endpoint,
        MessageType,
        LengthB0,
        LengthB1,
        Payload
    };

    /**
     * Length in bytes of a single BLE write chunk.
     */
    private static final int ATT_CHUNK_LEN = 20;

    @NonNull
    private final VsmDevice mDevice;

    /**
     * Currently decoded header.
     */
    private final VsmHeader mHeader;

    /**
     * Decoding process state.
     */
    private DecodingState mDecodingState;
    /**
     * Tracks the current payload byte received, in order to
     * decide when the complete payload is available.
     */
    private int mDecodePayloadByteIdx;
    /**
     * Currently decoded message length.
     */
    private int mPayloadLen;

    /**
     * Holds the current decoding message.
     * Note that only one message at a time can be decoded.
     */
    private VsmMsg mMsg;

    /**
     * The frame number of the last sent message.
     * This value is incremented regardless of the endpoint.
     */
    private static int mLastTxFrameNumber = 0;

    /**
     * Stores listeners per VSM Message type.
     */
    private final Map<VsmHeader.MessageType, List<VsmCodecListener>> mListeners = new HashMap<>();

    /**
     * Creates a new codec to decode/encode the binary protocol with a {@link VsmDevice}.
     */
    public VsmCodec(@NonNull VsmDevice device) {
        mDevice = device;
        mHeader = new VsmHeader();

        // Starts by waiting for a frame number, with no message allocated.
        resetDecoderState();
        resetCurrentMessage();
    }

    /**
     * Register a listener to the VSM Codec.
     *
     * @param l listener as interface, {@link VsmCodecListener}
     * @param type observes specific type of message on the codec
     */
    public void registerListener(VsmCodecListener l, VsmHeader.MessageType type) {
        // Registering the same listener twice makes it receive each message twice.
        List<VsmCodecListener> typeObs = mListeners.get(type);
        if(typeObs == null) {
            typeObs = new LinkedList<>();
            mListeners.put(type, typeObs);
        }
        typeObs.add(l);
    }

    /**
     * Resets the current message state.
     */
    public final void resetCurrentMessage() {
        mDecodePayloadByteIdx = 0;
        mMsg = null;
    }

    /**
     * Reset the decoding process state.
     */
    public final void resetDecoderState() {
        mDecodingState = DecodingState.FrameNumber;
    }

    /**
     * To decode the VSM messages.
     *
     * @param device device the byte was received from
     * @param b byte value
     */
    public void decodeBytes(@NonNull VsmDevice device, byte b) {
        // An unknown endpoint or invalid type returns to FrameNumber, so the byte after it is
        // taken as the start of a new header.
        switch (mDecodingState) {
            case FrameNumber:
                // a new header is decoded, reset everything in memory
                resetCurrentMessage();
                resetDecoderState();
                // The byte is sign-extended, so frame numbers 128 to 255 are held as negative
                // values.
                mHeader.frameNumber = b;
                mDecodingState = DecodingState.Endpoint;
                break;
            case Endpoint:
                VsmHeader.Endpoint ep = VsmHeader.Endpoint.fromByte(b);
                // UNKNOWN, including byte 0, is rejected. Every known endpoint is accepted here
                // and filtered only after the payload.
                if (ep == VsmHeader.Endpoint.MAIN_MCU
                        || ep == VsmHeader.Endpoint.BLE_TRANSCEIVER
                        || ep == VsmHeader.Endpoint.MONITOR_APP
                        || ep == VsmHeader.Endpoint.BROADCAST) {
                    mHeader.endpoint = ep;
                    mDecodingState = DecodingState.MessageType;
                } else {
                    Log.w(TAG, String.format("Decoding endpoint is unknown, ep=%s", ep.name()));
                    mHeader.endpoint = VsmHeader.Endpoint.UNKNOWN;
                    resetDecoderState();
                }
                break;
            case MessageType:
                VsmHeader.MessageType mt = VsmHeader.MessageType.fromByte(b);
                if (mt != VsmHeader.MessageType.INVALID) {
                    mHeader.type = mt;
                    mDecodingState = DecodingState.LengthB0;
                } else {
                    Log.w(TAG, String.format("Decoding msg type error, mt=%s", mt.name()));
                    resetDecoderState();
                }
                break;
            case LengthB0:
                mDecodingState = DecodingState.LengthB1;
                // The length arrives low byte first.
                mPayloadLen = (b & 0xFF);
                break;
            case LengthB1:
                mPayloadLen += 255 * (b & 0xFF);
                // A length over 115 drops the header and waits for a new frame number.
                if (mPayloadLen >= 0 && mPayloadLen <= VsmMsg.VSM_PAYLOAD_MTU) {
                    Log.d(TAG, String.format(Locale.US, "Decoding valid length n=%d", mPayloadLen));
                    // just for initialisation/avoid null exception
                    resetCurrentMessage();
                    // The message takes mHeader by reference, not a copy.
                    mMsg = VsmMsg.allocate(mHeader, mPayloadLen);
                    mDecodePayloadByteIdx = 0;
                    mDecodingState = DecodingState.Payload;
                } else {
                    Log.w(TAG, String.format(Locale.US, "Decoding length error, n=%d", mPayloadLen));
                    resetDecoderState();
                }
                // An empty payload is complete already: fall through to dispatch it, taking no byte.
                if (mPayloadLen > 0) {
                    break;
                }
            case Payload:
                // if payload length match to the payloadByteIdx, it is complete
                if (mDecodePayloadByteIdx < mPayloadLen) {
                    try {
                        mMsg.payload.put(b);
                    } catch (Exception e) {
                        Log.w(TAG, "VSM payload size is invalid");
                        resetDecoderState();
                        break;
                    }
                    mDecodePayloadByteIdx++;
                }

                // when the last byte is stored handle the callback
                if (mDecodePayloadByteIdx >= mPayloadLen) {
                    // the last byte of the buffer
                    Log.d(TAG, String.format("VSM message decoded, destination endpoint '%s'", mMsg.header.endpoint));
                    // if it is a valid destination endpoint
                    if (mMsg.header.endpoint != VsmHeader.Endpoint.MONITOR_APP) {
                        Log.w(TAG, "Invalid destination endpoint, ignore");
                    } else {
                        // Listeners run synchronously inside decodeBytes, in registration order,
                        // and only for the message's type.
                        List<VsmCodecListener> obs = mListeners.get(mMsg.header.type);
                        if (obs != null) {
                            for (
                                    VsmCodecListener l : obs
                                    ) {
                                l.onVsmMsgReceived(device, mMsg);
                            }
                        }
                    }
                    // reset the decoding state to wait for the next message
                    resetDecoderState();
                }
                break;
            default:
                resetDecoderState();
                break;
        }
    }

    /**
     * Encodes and sends the VSM Message on the device by processing write OP(s).
     * This method does not check the packet whether it is correct or not.
     *
     * @param msg {@link VsmMsg} builds a new package from message header and its payload
     */
    public boolean sendVsmMsg(@Nullable VsmMsg msg) {
        // A null message or a device not CONNECTED_READY returns false before a frame number is
        // consumed.
        if(msg == null) {
            Log.w(TAG, "No VSM message to send");
            return false;
        }

        if(mDevice.state() != VsmConnectionState.CONNECTED_READY) {
            Log.w(TAG, String.format("Cannot send the VSM message, device state is '%s'", mDevice.state().name()));
            return false;
        }

        // Handle the frame number from the stream
        // handle the value in the header before sending it
        setNextFrameNumber(msg);

        // TODO handle ATT_MTU value
        byte[] msgBytes = msg.bytes();
        int len = msgBytes.length;
        Log.d(TAG, String.format("VSM msg to send, len=%d", len));
        // Splits the message into 20-byte writes, so a 120-byte message becomes 6 chunks and an
        // 11-byte one a single chunk. A true result only means every chunk was passed to
        // queueWriteOp.
        for (int i = 0; i < len; i += ATT_CHUNK_LEN) {
            byte[] chunk = Arrays.copyOfRange(msgBytes, i, Math.min(len, i + ATT_CHUNK_LEN));
            mDevice.queueWriteOp(chunk);
        }

        return true;
    }


    /*
        VsmDeviceListener
     */

    @Override
    public void onVsmDeviceReady(@NonNull VsmDevice device) {}

    @Override
    public void onVsmDeviceConnecting(@NonNull VsmDevice device) {}

    @Override
    public void onVsmDeviceConnectionError(@NonNull VsmDevice device, VsmConnectionState errorState) {}

    @Override
    public void onVsmDeviceConnected(@NonNull VsmDevice device, boolean ready) {
        if(ready) {
            // reset the decoder to an initial state and the outgoing frame number
            mLastTxFrameNumber = 0;
            resetDecoderState();
        }
    }

    @Override
    public void onVsmDeviceDisconnected(@NonNull VsmDevice device, int statusCode) {}

    /**
     * Manage a int value loop back.
     * Goes back to 1 after 255, skipping 0.
     * @param m VSM message
     */
    private static void setNextFrameNumber(@NonNull VsmMsg m) {
        mLastTxFrameNumber++;
        if(mLastTxFrameNumber == 0)
            mLastTxFrameNumber++;
        else if(mLastTxFrameNumber > 255)
            mLastTxFrameNumber = 1;

        m.header.frameNumber = mLastTxFrameNumber;
    }
}
