package ch.sysatec.biovotion.vsm.dfu;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import ch.sysatec.biovotion.vsm.core.VsmConnectionState;
import ch.sysatec.biovotion.vsm.core.VsmDevice;
import ch.sysatec.biovotion.vsm.core.VsmDeviceListener;
import ch.sysatec.biovotion.vsm.protocol.VsmHeader;
import ch.sysatec.biovotion.vsm.protocol.VsmMsg;
import ch.sysatec.biovotion.vsm.protocol.binary.BinaryMsg;
import ch.sysatec.biovotion.vsm.protocol.codec.VsmCodec;
import ch.sysatec.biovotion.vsm.protocol.codec.VsmCodecObserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

/**
 * DFU controller.
 * Implements the device firmware update process between a VSM device and the end application.
 */

public class DfuController extends VsmCodecObserver<DfuTransferListener> implements VsmDeviceListener {

    /*
        Typical transfer sequence
        ---------------------------------------------------------------------------------

                          START REQ -->
                                <-- START RESP
                          DATA (0+k) -->
                                <-- ACK
                          DATA (n+k) -->
                                <-- ACK
                          DATA ((n*l)+k) -->
                                <-- ACK
                          (transfer finished)
                           STOP REQ -->
    */

    // Log
    private static final String TAG = "DfuController";

    // States
    public enum TransferState {

        Idle,
        Initiated,
        Accepted,
        Rejected,
        Ended,
        Validated,
        ErrorValidate,
        ErrorAborted;

        /**
         * The status code lives on the shared enum constant. A value set for one transfer stays on
         * that constant until the next setStatusCode call, and every reference to the constant
         * sees it.
         */
        private int mStatusCode = 0;

        public void setStatusCode(int code) {
            mStatusCode = code;
        }

        public int statusCode() { return mStatusCode; }

        @Override
        public String toString() {
            if (mStatusCode != 0) {
                // Non-zero codes are appended, e.g. Rejected with code 3 prints "Rejected,
                // status=03".
                return String.format(Locale.US, "%s, status=%02d", name(), mStatusCode);
            }
            else {
                return name();
            }
        }
    }

    //
    // Public
    //

    /**
     * Constructor
     *
     * @param codec The {@link VsmCodec} instance to transfer messages
     */
    public DfuController(@NonNull VsmCodec codec) {
        super(codec, VsmHeader.MessageType.BINARY);
        reset();
    }

    /**
     * Start a transfer request.
     * Register and send a start binary request over a BL connection to open a firmware data transfer with a VSM device.
     * Successive send binary requests are triggered by the incoming acknowledge messages of the peer device.
     *
     * @param firmwarePath The path to the firmware file to send
     * @param offset       The byte offset to resume an interrupted transfer
     * @return <code>false</code> if a transfer is already started
     */
    public boolean startTransferReq(@NonNull Context ctx, @NonNull Uri firmwarePath, @NonNull TransferSettings settings, int offset) {

        boolean success = false;

        if (transferInProgress()) {
            Log.w(TAG, "Start transfer request ignored. A transfer is already in progress");
            return success;
        }

        // Cleared before opening, so a failed open leaves mTransferTotalLen at 0 and is caught by
        // the length check below.
        mInput = null;
        mTransferTotalLen = 0;
        mSettings = settings;
        mTransferByteOffset = offset;
        mChunkNbrRetry = 0;
        mTransferInProgress = false;

        try (InputStream in = ctx.getContentResolver().openInputStream(firmwarePath)) {
            if (in != null) {
                // The file is read whole and its stream closed, so the total length is the file's
                // and each chunk is read in full from memory. The resume offset is then skipped so
                // the first read starts at that byte.
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    image.write(buffer, 0, n);
                }
                mInput = new ByteArrayInputStream(image.toByteArray());
                mTransferTotalLen = image.size();
                if (mTransferByteOffset > 0) {
                    mInput.skip(mTransferByteOffset);
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG,"Unable to open the file " + firmwarePath);
        }

        // File not found
        if (mTransferTotalLen == 0) {
            // A zero length covers both a failed open and an empty file. Both end in Idle with
            // status 1, and no message is sent.
            mState = TransferState.Idle;
            mState.setStatusCode(1);
            notifyState();
            return success;
        }

        // A positive offset skips the start handshake. The state jumps straight to Accepted and
        // the chunk at that offset is sent at once.
        if (mTransferByteOffset > 0) {
            Log.i(TAG, "Resume pending transfer");
            // Resume transfer, directly move to accepted state
            mState = TransferState.Accepted;
            mTransferInProgress = true;
            sendDataChunk();
            notifyState();
            success = true;
        }
        else {
            // Start a new transfer
            Log.i(TAG, String.format("Send start transfer request for %d bytes", mTransferTotalLen));
            VsmMsg startReq = BinaryMsg.startRequest(VsmHeader.Endpoint.MAIN_MCU, mTransferTotalLen, settings.identifier);

            success = mCodec.sendVsmMsg(startReq);

            if (success) {
                mState = TransferState.Initiated;
                mState.setStatusCode(0);
                Log.d(TAG, "Transfer initiated");

                // Request high connection priority for a faster data transfer
                boolean highPriority = VsmDevice.sharedInstance().requestConnectionHighPriority(true);
                Log.d(TAG, "Requesting a high priority BLE connection... " + highPriority);
            }
            else {
                mState = TransferState.Idle;
                mState.setStatusCode(1);
                Log.e(TAG, "Error when initiating the transfer");
            }

            notifyState();
        }

        return success;
    }

    /**
     * Stop a firmware data transfer
     * Send a stop transfer request to the VSM device.
     */
    public void stopTransferRequest() {

        VsmMsg stopReq = BinaryMsg.endRequest(VsmHeader.Endpoint.MAIN_MCU);

        // The stop request is sent in every case, even when no transfer is running.
        mCodec.sendVsmMsg(stopReq);
        Log.d(TAG, "Stop transfer request sent");

        // Only a transfer still in progress counts as aborted. The normal completion path clears
        // mTransferInProgress first, so it ends as Ended.
        if (transferInProgress()) {
            Date endTime = new Date();
            Log.d(TAG, " - transfer aborted @ " + endTime);

            mTransferInProgress = false;
            VsmDevice.sharedInstance().requestConnectionHighPriority(false);

            // Notify the transfer was aborted
            mState = TransferState.ErrorAborted;
            mState.setStatusCode(1);
            notifyState();

            mTransferByteOffset = 0;
            mTransferTotalLen = 0;
            mChunkNbrRetry = 0;
        }
        else {
            VsmDevice.sharedInstance().requestConnectionHighPriority(false);
            mState = TransferState.Ended;
            mState.setStatusCode(0);
            notifyState();
        }
    }

    /**
     * Get the last transfer state.
     *
     * @return The last transfer state
     */
    public TransferState state() {
        return mState;
    }

    /**
     * Check if a transfer is actually in progress
     *
     * @return <code>true</code> if a transfer is in progress, <code>false</code> otherwise
     */
    public boolean transferInProgress() {
        // Both conditions must hold. Accepted without the flag, or the flag in another state, is
        // not a running transfer.
        return (mState == TransferState.Accepted && mTransferInProgress);
    }

    /**
     * Get the current transfer progress
     *
     * @return The actual transfer progress or <code>0</code> if no transfer is in progress
     */
    public float transferProgress() {
        if (transferInProgress() && mTransferTotalLen > 0) {
            // Percentage from 0 to 100, e.g. 550 of 1100 bytes gives 50.0.
            return mTransferByteOffset * 100f / mTransferTotalLen;
        }
        else {
            return 0f;
        }
    }

    public int transferLength() { return mTransferTotalLen; }

    // VsmCodecListener
    @Override public void onVsmMsgReceived(@NonNull VsmDevice device, @NonNull VsmMsg message) {
        BinaryMsg bin = BinaryMsg.fromVsmMsg(message);
        Log.d(TAG, "DfuController, onVsmMsgReceived: " + bin);

        if (bin.type() == BinaryMsg.BinType.Acknowledge) {
            int statusCode = bin.status();
            // An acknowledge while Initiated is the peer's answer to the start request, and status
            // 0 means accepted.
            if (mState == TransferState.Initiated) {
                if (statusCode == 0) {
                    Log.d(TAG, "Transfer accepted by the peer device");
                    mState = TransferState.Accepted;
                    mState.setStatusCode(statusCode);
                    notifyState();
                    notifyProgress(0);

                    // A fresh transfer always starts sending from byte 0.
                    mTransferByteOffset = 0;
                    mTransferInProgress = true;
                    sendDataChunk();
                }
                else {
                    Log.d(TAG, "Transfer request rejected by the peer device, code=" + statusCode);
                    // Transfer rejected
                    VsmDevice.sharedInstance().requestConnectionHighPriority(false);
                    mState = TransferState.Rejected;
                    mState.setStatusCode(statusCode);
                    notifyState();
                }
            }
            else if (mState == TransferState.Accepted && transferInProgress()) {
                boolean continueTransfer = false;
                // Once mChunkNbrRetry reaches retryNumber - 1 (2 with the default of 3), a further
                // failed acknowledge moves on to the next chunk instead of resending.
                if (mChunkNbrRetry == mSettings.retryNumber - 1 && statusCode != 0) {
                    continueTransfer = true;
                }
                if (statusCode != 0 && !continueTransfer) {
                    retrySendDataChunk();
                }
                else {
                    // Continue firmware data transfer
                    mTransferByteOffset = Math.min(mTransferByteOffset + mSettings.payloadLength, mTransferTotalLen);
                    if (continueTransfer) {
                        Log.d(TAG, "No acknowledge received, continue transfer with the next chunk");
                    }
                    else {
                        Log.d(TAG, String.format("Acknowledge received after %d tries", mChunkNbrRetry));
                    }
                    notifyProgress(mTransferByteOffset);
                    mChunkNbrRetry = 0;

                    if (mTransferByteOffset >= mTransferTotalLen) {
                        // No more data. Send stop transfer command
                        Log.d(TAG, "No more data to send. Sending end command");
                        // Cleared before stopTransferRequest so the transfer reports Ended, not
                        // ErrorAborted.
                        mTransferInProgress = false;
                        stopTransferRequest();
                    }
                    else {
                        // Continue to send data
                        Log.d(TAG, "Ready to send bytes from offset " + mTransferByteOffset);
                        sendDataChunk();
                    }
                }
            }
        }
    }

    // VsmDeviceListener
    @Override public void onVsmDeviceReady(@NonNull VsmDevice device) {}
    @Override public void onVsmDeviceConnecting(@NonNull VsmDevice device) {}
    @Override public void onVsmDeviceConnectionError(@NonNull VsmDevice device, VsmConnectionState errorState) {}
    @Override public void onVsmDeviceConnected(@NonNull VsmDevice device, boolean ready) {
        // Reset transfer parameters each time the VSM device became connected
        if (ready) {
            // Every ready connection drops the offset and state. Resuming then needs the offset
            // passed back into startTransferReq.
            reset();
        }
    }

    // VSM Device has been disconnected
    @Override public void onVsmDeviceDisconnected(@NonNull VsmDevice device, int statusCode) {}

    //
    // Private
    //

    // Encode a firmware data chunk and send it
    private byte[] chunk_data;
    /**
     * Reads from the stream only on the first attempt of a chunk. Retries resend the buffered
     * chunk_data, which keeps the stream position in step with mTransferByteOffset.
     */
    private void sendDataChunk() {
        // Send new data only if the previous one was already send succesfully
        if (mChunkNbrRetry == 0) {
            // The last chunk may be short, e.g. payload 110, total 250 and offset 220 give 30
            // bytes.
            int len = Math.min(mSettings.payloadLength, mTransferTotalLen - mTransferByteOffset);
            chunk_data = new byte[len];
            Log.d(TAG, len + " bytes allocated");
            try {
                mInput.read(chunk_data, 0, len);
            }
            catch (IOException e) {
                e.printStackTrace();
                // On a read error nothing is sent and no state changes.
                return;
            }
        }

        // Send the data packet
        VsmMsg dataMsg = BinaryMsg.dataRequest(VsmHeader.Endpoint.MAIN_MCU, chunk_data, mTransferByteOffset);
        boolean success = mCodec.sendVsmMsg(dataMsg);

        if (success) {
            Log.d(TAG, String.format("%d bytes sent from offset %d", chunk_data.length, mTransferByteOffset));
        }
    }

    // Retry to send the last chunk of binary data
    private void retrySendDataChunk() {
        // Resends while the count is below retryNumber. Reaching it, or a retryNumber of 0, aborts
        // through stopTransferRequest.
        if (transferInProgress() && mChunkNbrRetry < mSettings.retryNumber) {
            mChunkNbrRetry++;
            Log.w(TAG, String.format("Retry %d to send the same chunk of data from offset %d", mChunkNbrRetry, mTransferByteOffset));
            sendDataChunk();
        }
        else {
            Log.w(TAG, String.format("Abort transfer after %d retries", mChunkNbrRetry));
            stopTransferRequest();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////

    private void reset() {
        mTransferTotalLen = 0;
        mTransferByteOffset = 0;
        mChunkNbrRetry = 0;
        mTransferInProgress = false;
        mState = TransferState.Idle;
    }

    private void notifyState() {
        for (DfuTransferListener l: mListeners) {
            l.onTransferStateChanged(this, mState);
        }
    }

    private void notifyProgress(int byteSent) {
        for (DfuTransferListener l: mListeners) {
            l.onTransferProgress(this, byteSent, mTransferTotalLen);
        }
    }

    //
    // Members
    //
    private TransferSettings mSettings;
    @NonNull private TransferState mState = TransferState.Idle;

    // Transfer accounting
    private InputStream mInput;
    private int mTransferByteOffset = 0;
    private int mTransferTotalLen = 0;
    private boolean mTransferInProgress = false;

    private int mChunkNbrRetry = 0;
}
