package tech.talvatec.iot;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetUtils {

    /**
     * A network id of -1 or "<unknown ssid>" both mean there is no usable Wi-Fi name.
     */
    public static boolean isWifiConnected(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo != null
                && wifiInfo.getNetworkId() != WifiConfiguration.INVALID_NETWORK_ID
                && !"<unknown ssid>".equals(wifiInfo.getSSID());
    }

    /**
     * Strips the surrounding quotes, so "\"Home\"" becomes Home. An unquoted value is returned as
     * is.
     */
    public static String getSsidString(WifiInfo wifiInfo) {
        String ssid = wifiInfo.getSSID();
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static String getSsidString(String ssid) {
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * parse the input bssidBytes and generate the BSSID string.
     *
     * @param bssidBytes bytes that contain the {@code byte[]} format BSSID
     * @param offset     the start position of {@code byte[]} format BSSID
     * @param count      the count of {@code byte[]} format BSSID, it should be 6
     *                   generally.
     * @return the String format of BSSID
     */
    public static String parseBssid(byte[] bssidBytes, int offset, int count) {
        // Copies count bytes from offset and throws if the array is shorter than offset plus
        // count.
        byte[] bssidBytesDest = new byte[count];
        System.arraycopy(bssidBytes, offset, bssidBytesDest, 0, count);
        return parseBssid(bssidBytesDest);
    }

    /**
     * parse the input bssidBytes and generate the BSSID string.
     *
     * @param bssidBytes the {@code byte[]} format BSSID
     * @return the String format of BSSID
     */
    public static String parseBssid(byte[] bssidBytes) {
        StringBuilder bssidSb = new StringBuilder();
        for (byte b : bssidBytes) {
            // Masks to an unsigned value and pads to two digits, so 0x0A gives "0a". There are no
            // separators, so six bytes give 12 characters.
            int bt = b & 0xFF;
            String bssidTail = Integer.toHexString(bt);
            if (bt < 16) {
                bssidTail = "0" + bssidTail;
            }
            bssidSb.append(bssidTail);
        }
        return bssidSb.toString();
    }

    public static boolean is5G(int frequency) {
        // Limits are exclusive: 5180 MHz is true and 2412 MHz is false.
        return frequency > 4900 && frequency < 5900;
    }
}
