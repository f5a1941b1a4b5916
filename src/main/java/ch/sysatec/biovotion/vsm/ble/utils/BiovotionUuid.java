package ch.sysatec.biovotion.vsm.ble.utils;

import java.util.UUID;

/**
 * Own {@link UUID} specifications.
 */
public final class BiovotionUuid {

    // Fixed BioVotion UUID pattern
    private static final String BIOVOTION_PATTERN = "0000*-CAFE-FACE-1700-556F41535653";

    /**
     * Simply from a 4-hex code, transform to an ad hoc {@link UUID} instance.
     * @param id the short UUID
     * @return a valid {@link UUID} object
     */
    private static UUID fromString(String id) {

        // The short id replaces the asterisk. For example, "1760" gives
        // "00001760-CAFE-FACE-1700-556F41535653". A malformed id makes UUID.fromString throw
        // during class initialisation.
        return UUID.fromString(BIOVOTION_PATTERN.replace("*", id));
    }

    // SBS Service
    public static final UUID SERVICE_SBS = fromString("1760");
    public static final UUID CHAR_SBS_OUT = fromString("1761");
    public static final UUID CHAR_SBS_IN = fromString("1762");

    private BiovotionUuid() {
        // No need to create an instance
    }
}
