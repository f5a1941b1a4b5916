/*
 * Sends parameter read and write requests to the main MCU endpoint through the shared codec, and
 * turns incoming parameter responses into listener callbacks. Read responses carry the id at
 * payload byte 3, the length at byte 4 and the value from byte 5. Write responses carry the status
 * at byte 3, the id at byte 4 and an error code at byte 5.
 */
package ch.sysatec.biovotion.vsm.parameters;

import android.support.annotation.NonNull;

import ch.sysatec.biovotion.vsm.core.VsmDevice;
import ch.sysatec.biovotion.vsm.protocol.VsmHeader;
import ch.sysatec.biovotion.vsm.protocol.VsmMsg;
import ch.sysatec.biovotion.vsm.protocol.codec.VsmCodec;
import ch.sysatec.biovotion.vsm.protocol.codec.VsmCodecObserver;
import ch.sysatec.biovotion.vsm.protocol.parameters.ParamMsg;

/**
 * Parameters Controller.
 */

public class ParameterController extends VsmCodecObserver<ParameterListener> {

    //
    // Public
    //

    /**
     * Constructor
     *
     * @param codec The {@link VsmCodec} instance to transfer messages
     */
    public ParameterController(@NonNull VsmCodec codec) {
        // PARAMETER is the message type handed to the base observer, matching the ParamMsg
        // decoding in onVsmMsgReceived.
        super(codec, VsmHeader.MessageType.PARAMETER);
    }

    /**
     * Write a parameter with a new value
     *
     * @param param The parameter to write with its new value
     * @return <code>false</code> in case of error
     */
    public boolean writeRequest(Parameter param) {
        VsmMsg writeReqMsg = ParamMsg.writeRequest(VsmHeader.Endpoint.MAIN_MCU, param);
        // The result only reports whether the codec accepted the message; the device's answer
        // arrives later through onVsmMsgReceived.
        return mCodec.sendVsmMsg(writeReqMsg);
    }

    /**
     * Read the value of a parameter
     *
     * @param parameterId The parameter identifier
     * @return <code>false</code> in case of error
     */
    public boolean readRequest(int parameterId) {
        VsmMsg readReqMsg = ParamMsg.readRequest(VsmHeader.Endpoint.MAIN_MCU, parameterId);
        return mCodec.sendVsmMsg(readReqMsg);
    }

    // VsmCodecListener
    @Override
    public void onVsmMsgReceived(@NonNull VsmDevice device, @NonNull VsmMsg message) {

        ParamMsg param = ParamMsg.fromVsmMsg(message);

        if (param.type() == ParamMsg.ParamType.ReadResponse) {
            // Both bytes are masked to unsigned, so 0xFF reads as 255, not -1.
            int paramId = param.payload.get(3) & 0xff;
            int paramLen = param.payload.get(4) & 0xff;

            // Read value
            byte [] paramValue = null;
            // A zero length leaves the value null, so it is reported as a read error rather than
            // as an empty parameter.
            if (paramLen != 0) {
                paramValue = new byte[paramLen];
                try {
                    // A length of 4 needs payload indices 5 to 8; a shorter payload throws, and
                    // that is turned into a read error.
                    for (int i=0; i<paramLen; i++) {
                        paramValue[i] = param.payload.get(5+i);
                    }
                }
                catch (IndexOutOfBoundsException e) {
                    paramValue = null;
                }
            }

            if (paramValue == null) {
                for (ParameterListener l: mListeners) {
                    l.onParameterReadError(this, paramId);
                }
            }
            else {
                for (ParameterListener l: mListeners) {
                    // A new Parameter is built for each listener, so no two listeners share one
                    // value buffer.
                    l.onParameterRead(this, Parameter.fromBytes(paramId, paramValue));
                }
            }
        }
        else if (param.type() == ParamMsg.ParamType.WriteResponse) {
            int paramId = param.payload.get(4) & 0xff;
            // The status byte is not masked, so any nonzero byte, including negative ones, counts
            // as failure.
            int paramStatus = param.payload.get(3);

            if (paramStatus != 0) {
                // The error code byte is only read when the status reports a failure.
                int paramError = param.payload.get(5);

                for (ParameterListener l: mListeners) {
                    l.onParameterWriteError(this, paramId, paramError);
                }
            }
            else {
                for (ParameterListener l: mListeners) {
                    l.onParameterWritten(this, paramId);
                }
            }
        }
    }
}
