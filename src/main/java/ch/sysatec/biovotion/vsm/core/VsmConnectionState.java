/*
 * Lists the connection states VsmDevice reports and carries a status code on each constant.
 */
package ch.sysatec.biovotion.vsm.core;

/**
 * The connection states of a VSM, as reported by {@link VsmDevice}.
 */
public enum VsmConnectionState {

    DISCONNECTED,
    CONNECTING,
    CONNECTED_NOT_READY,
    CONNECTED_READY,
    ERROR_TIMEOUT,
    ERROR_DISCOVERING_SERVICES,
    ERROR_DEVICE_NOT_VALID;

    /**
     * The status code lives on the shared enum constant, as for the DFU transfer states.
     */
    private int mStatusCode = 0;

    /**
     * Mutates the single shared constant and returns it, so every holder of that constant sees
     * whichever code was set last.
     */
    public VsmConnectionState setStatusCode(int code) {
        mStatusCode = code;
        return this;
    }

    public int statusCode() { return mStatusCode; }
}
