package ch.sysatec.biovotion.vsm.dfu;

import android.support.annotation.BinderThread;
import android.support.annotation.NonNull;

/**
 * Callback when transfer is updated.
 */
public interface DfuTransferListener {
    /**
     * Called when the transfer state changes.
     *
     * @param controller The transfer controller on which the state has changed
     * @param state The new state
     */
    @BinderThread void onTransferStateChanged(@NonNull DfuController controller, @NonNull DfuController.TransferState state);

    /**
     * Called during transfer to notify the current transfer progress
     *
     * @param controller The transfer controller on which the state has changed
     * @param byteSent The total number of bytes send in this transfer
     * @param totalCount The total number of byte of the payload to transfer
     */
    @BinderThread void onTransferProgress(@NonNull DfuController controller, int byteSent, int totalCount);
}
