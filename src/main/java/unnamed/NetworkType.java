/*
 * Maps integer network type codes to enum constants carrying a display label, filling a lookup
 * table once at class load so fromType resolves a code with one hash lookup.
 */
package unnamed;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum NetworkType {
    NONE(-1, "NONE"),
    MOBILE(0, "MOBILE"),
    WIFI(1, "WIFI"),
    MOBILE_MMS(2, "MOBILE_MMS"),
    MOBILE_SUPL(3, "MOBILE_SUPL"),
    MOBILE_DUN(4, "MOBILE_DUN"),
    MOBILE_HIPRI(5, "MOBILE_HIPRI"),
    /**
     * The label differs from the constant name here, so label and name() are not interchangeable.
     */
    MOBILE_WIMAX(6, "WIMAX"),
    BLUETOOTH(7, "BLUETOOTH"),
    DUMMY(8, "DUMMY"),
    ETHERNET(9, "ETHERNET"),
    MOBILE_FOTA(10, "MOBILE_FOTA"),
    MOBILE_IMS(11, "MOBILE_IMS"),
    MOBILE_CBS(12, "MOBILE_CBS"),
    WIFI_P2P(13, "WIFI_P2P"),
    MOBILE_IA(14, "MOBILE_IA"),
    MOBILE_EMERGENCY(15, "MOBILE_EMERGENCY"),
    PROXY(16, "PROXY");

    private final int type;
    public final String label;

    private NetworkType(int type, String label){
        this.type = type;
        this.label = label;
    }

    private static final Map typesById = new HashMap();
    static {
        for (NetworkType o : EnumSet.allOf(NetworkType.class))
            typesById.put(o.type, o);
    }

    /**
     * Returns null for any code without a constant, such as 17 or -2.
     */
    public static NetworkType fromType (int value) {
        return (NetworkType) typesById.get(value);
    }
}
