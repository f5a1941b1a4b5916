package ch.sysatec.biovotion.vsm.parameters;

import android.support.annotation.BinderThread;
import android.support.annotation.NonNull;

/**
 * Callback when parameters Request responses are received.
 */
public interface ParameterListener {

    /**
     * Called when a WriteResponse was received without errors.
     *
     * @param controller The controller
     * @param parameterId The identifier of the parameter
     */
    @BinderThread void onParameterWritten(@NonNull ParameterController controller, int parameterId);

    /**
     * Called when a WriteResponse was received with error.
     *
     * @param controller The controller
     * @param parameterId The identifier of the parameter
     * @param status The error code
     */
    @BinderThread void onParameterWriteError(@NonNull ParameterController controller, int parameterId, int status);

    /**
     * Called when a ReadResponse was received.
     *
     * @param controller The controller
     * @param param The parameter received
     */
    @BinderThread void onParameterRead(@NonNull ParameterController controller, @NonNull Parameter param);

    /**
     * Called when a ReadResponse was received with an error.
     *
     * @param controller The controller
     * @param parameterId The id of the parameter
     */
    @BinderThread void onParameterReadError(@NonNull ParameterController controller, int parameterId);
}
