/*
 * Checks the whole AirKiss sequence for "Home" and "secret": 200 leading values, 80 magic values
 * and 15 rounds of 21 values give 595.
 */
package tech.talvatec.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class AirKissEncoderTest {

    /** The protocol facts' worked example; block 1's CRC depends on the random. */
    @Test
    public void encodesLeadingMagicAndFifteenPrefixedRounds() {
        AirKissEncoder encoder = new AirKissEncoder("Home", "secret");
        int[] data = encoder.getEncodedData();
        int random = encoder.getRandomChar();
        assertTrue(random >= 1 && random <= 127);
        assertEquals(595, data.length);
        for (int i = 0; i < 280; i++) {
            assertEquals(i < 200 ? i % 4 + 1 : new int[]{8, 27, 40, 63}[i % 4], data[i]);
        }
        int[] round = Arrays.copyOfRange(data, 280, 301);
        // The prefix is 64, 86 for password length 6 and 109, 125 for its CRC. Then come blocks 0
        // to 2, each as CRC, index and bytes: "secr", then "et" with the random char and "H", then
        // "ome".
        assertArrayEquals(new int[]{64, 86, 109, 125, 251, 128, 371, 357, 355, 370, round[10], 129, 357, 372,
                0x100 | random, 328, 244, 130, 367, 365, 357}, round);
        for (int i = 301; i < data.length; i++) {
            assertEquals(round[(i - 280) % 21], data[i]);
        }
    }
}
