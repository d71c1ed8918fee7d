/*
 * UTF-8 encoding and the CRC-8 used by both the AirKiss and the Esptouch encoder.
 */
package tech.talvatec.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {

    public static byte[] getBytesByString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * CRC-8/MAXIM (reflected polynomial 0x8C, init 0), which both AirKiss and Esptouch use.
     */
    public static int crc8(byte... data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                // Bits are processed low bit first: a set low bit is shifted out and the
                // polynomial is XORed in.
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
            }
        }
        return crc;
    }
}
