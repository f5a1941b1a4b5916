package ch.sysatec.biovotion.vsm.parameters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

/**
 * Parameter
 * Represents the parameter structure.
 *
 */
public class Parameter {

    //
    // Idendifier-Length-Value (ILV) structure of a parameter
    //
    // 1 Byte: Identifier.
    // 1 Byte: Value length
    // n Bytes: Parameter Value (little endian)

    // Private constructor
    private Parameter(int id, int length) {
        // The id is stored as 0 to 255, e.g. -1 becomes 255.
        mId = id & 0xff;
        // A length of 0 or less keeps no buffer, so value() returns null and valueLength() returns
        // 0.
        if (length > 0) {
            mValue = ByteBuffer.allocate(length);
            // Little-endian order makes the typed getters and fromInteger read and write the
            // lowest byte first.
            mValue.order(ByteOrder.LITTLE_ENDIAN).position(0);
        }
        else {
            mValue = null;
        }
    }

    /**
     * Get the parameter id
     *
     * @return The parameter id
     */
    public int id() { return mId; }

    /**
     * Get the parameter value length in bytes
     *
     * @return The parameter value length in bytes
     */
    public int valueLength() { return (mValue == null) ? 0 : mValue.capacity(); }

    /**
     * Get the raw value of the parameter
     *
     * @return The parameter value as an array of bytes, or <code>null</code> if the parameter doesn't have any value
     */
    @Nullable
    public byte[] value() { return (mValue != null) ? mValue.array() : null; }

    /**
     * Get the parameter value interpreted as an Integer
     *
     * @return The parameter value as an Integer
     */
    public int valueAsInteger() {
        // Absolute read at index 0. A value shorter than 4 bytes makes getInt throw
        // IndexOutOfBoundsException.
        return (mValue != null) ? mValue.getInt(0) : 0;
    }

    /**
     * Get the parameter value interpreted as a short
     *
     * @return The parameter value as a short
     */
    public short valueAsShort() {
        // The same rule applies with 2 bytes for getShort.
        return (mValue != null) ? mValue.getShort(0) : 0;
    }

    /**
     * Get the parameter value interpreted as a UTF-8 String
     *
     * @return The parameter value as a String
     */
    @NonNull
    public String valueAsString() {
        if (mValue == null) {
            return "";
        }
        try {
            // Decodes the whole backing array, including any trailing zero bytes.
            return new String(mValue.array(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /** @return A formatted string representing the content of the object */
    @Override
    public String toString() {
        return String.format(Locale.US, "Parameter id=%d, len=%d, value=%s", mId, valueLength(), Arrays.toString(value()));
    }

    /**
     * Create a new parameter of type integer from a value
     *
     * @param id The identifier of the parameter
     * @param value The value of the parameter
     * @return The parameter object with the value argument
     */
    public static Parameter fromInteger(int id, int value) {
        Parameter ret = new Parameter(id, 4);
        if (ret.mValue != null) {
            // The absolute put leaves the position at 0.
            ret.mValue.putInt(0, value);
        }
        return ret;
    }

    /**
     * Create a new parameter from an array of bytes
     *
     * @param id The identifier of the parameter
     * @param value An array of bytes
     * @return The parameter object with the value arguments
     */
    public static Parameter fromBytes(int id, @NonNull byte[] value) {
        Parameter ret = new Parameter(id, value.length);
        if (ret.mValue != null) {
            // The relative put advances the position to the end. The getters use absolute index 0
            // and value() uses the backing array, so neither depends on the position.
            ret.mValue.put(value);
        }
        return ret;
    }

    public static Parameter empty(int id) {
        return new Parameter(id, 0);
    }

    //
    // Members
    //

    private final int mId;
    @Nullable private final ByteBuffer mValue;
}
