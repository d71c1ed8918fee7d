/*
 * Turns a Wi-Fi name and password into the AirKiss sequence of packet lengths, all computed once
 * in the constructor and read back through getEncodedData. The sequence has 200 leading values,
 * then 80 magic values carrying the data length and the SSID's CRC. Then come 15 identical rounds,
 * each a password-length prefix followed by the data in blocks of four bytes. The random char sits
 * between password and SSID in that data and is also returned by getRandomChar.
 */
package tech.talvatec.iot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import tech.talvatec.iot.esptouch.util.ByteUtil;

/**
 * AirKiss: the Wi-Fi name and password travel in the lengths of broadcast UDP packets. One round
 * is the leading code, the magic code and 15 times the prefix code with the data blocks.
 */
public class AirKissEncoder {
    /**
     * Returned by getEncodedData as is, not copied, so callers share this array.
     */
    private final int[] encodedData;
    /** 1..127: the receiver compares it with the signed bytes of a zero-padded buffer. */
    private final char randomChar = (char) (new Random().nextInt(127) + 1);

    public AirKissEncoder(String ssid, String password) {
        byte[] ssidBytes = ByteUtil.getBytesByString(ssid);
        byte[] passwordBytes = ByteUtil.getBytesByString(password);
        List<Integer> values = new ArrayList<>();

        for (int i = 0; i < 50; i++) {
            Collections.addAll(values, 1, 2, 3, 4);
        }

        // Password, one byte for the random char, then SSID: "secret" and "Home" give 6 + 1 + 4 =
        // 11.
        int length = passwordBytes.length + 1 + ssidBytes.length;
        int ssidCrc = ByteUtil.crc8(ssidBytes);
        for (int i = 0; i < 20; i++) {
            // A zero high nibble goes out as 0x08; length 11 gives 8 and 0x10 | 11 = 27.
            Collections.addAll(values, length >> 4 == 0 ? 0x08 : length >> 4, 0x10 | length & 0xF,
                    0x20 | ssidCrc >> 4, 0x30 | ssidCrc & 0xF);
        }

        byte[] data = new byte[length];
        System.arraycopy(passwordBytes, 0, data, 0, passwordBytes.length);
        data[passwordBytes.length] = (byte) randomChar;
        System.arraycopy(ssidBytes, 0, data, passwordBytes.length + 1, ssidBytes.length);
        int passwordCrc = ByteUtil.crc8((byte) passwordBytes.length);
        for (int round = 0; round < 15; round++) {
            Collections.addAll(values, 0x40 | passwordBytes.length >> 4, 0x50 | passwordBytes.length & 0xF,
                    0x60 | passwordCrc >> 4, 0x70 | passwordCrc & 0xF);
            // Blocks of four bytes with a shorter last one: length 11 gives blocks at 0, 4 and 8,
            // the last with 3 bytes.
            for (int i = 0; 4 * i < length; i++) {
                byte[] block = Arrays.copyOfRange(data, 4 * i, Math.min(length, 4 * i + 4));
                byte[] crcInput = new byte[block.length + 1];
                crcInput[0] = (byte) i;
                System.arraycopy(block, 0, crcInput, 1, block.length);
                // Each block is headed by a 7-bit CRC over its index and bytes, then by its index,
                // both with bit 7 set.
                Collections.addAll(values, 0x80 | ByteUtil.crc8(crcInput) & 0x7F, 0x80 | i);
                for (byte b : block) {
                    // Data bytes go out unsigned with 0x100 added, so they range from 256 to 511.
                    values.add(0x100 | b & 0xFF);
                }
            }
        }

        encodedData = new int[values.size()];
        for (int i = 0; i < encodedData.length; i++) {
            encodedData[i] = values.get(i);
        }
    }

    public int[] getEncodedData() {
        return encodedData;
    }

    public char getRandomChar() {
        return randomChar;
    }
}
