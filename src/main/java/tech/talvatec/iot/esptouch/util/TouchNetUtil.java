package tech.talvatec.iot.esptouch.util;

public class TouchNetUtil {

    /**
     * The system property that sends provisioning packets to one address instead of the
     * protocols' broadcast and multicast addresses.
     */
    public static final String TARGET_PROPERTY = "glwifi.target";

    /**
     * "aa:bb:cc:dd:ee:ff" gives the six bytes 0xaa ... 0xff.
     */
    public static byte[] parseBssid2bytes(String bssid) {
        String[] parts = bssid.split(":");
        if (parts.length != 6) {
            throw new IllegalArgumentException("not a BSSID: " + bssid);
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
