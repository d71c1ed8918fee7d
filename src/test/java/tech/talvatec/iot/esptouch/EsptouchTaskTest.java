/*
 * Runs EsptouchTask under Robolectric with a faked Wi-Fi connection. One test pins the start of
 * the datum code for a fixed SSID, BSSID, password and phone IP. Two tests point the task at
 * loopback through a system property: one sends crafted device replies from a plain UDP socket,
 * the other interrupts before any reply. The @After hook clears that property so it cannot carry
 * into another test.
 */
package tech.talvatec.iot.esptouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tech.talvatec.iot.esptouch.util.TouchNetUtil;

@RunWith(RobolectricTestRunner.class)
public class EsptouchTaskTest {

    @After
    public void clearTarget() {
        System.clearProperty(TouchNetUtil.TARGET_PROPERTY);
    }

    /**
     * Gives the task SSID "Home", BSSID aa:bb:cc:dd:ee:ff and password "secret". The shadow
     * WifiManager reports phoneIp as the phone's address, so only the argument changes between
     * tests.
     */
    private static EsptouchTask task(String phoneIp) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(phoneIp));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return new EsptouchTask("Home".getBytes(StandardCharsets.UTF_8), TouchNetUtil.parseBssid2bytes("aa:bb:cc:dd:ee:ff"),
                "secret".getBytes(StandardCharsets.UTF_8), context);
    }

    /** The example of the protocol facts: s 0-4, then BSSID byte 0 (s 19), then s 5. */
    @Test
    public void datumCodeFollowsTheProtocolExample() throws Exception {
        int[] datum = task("192.168.1.100").getDatumCode();
        // 75 values, three per datum field; the 21 checked below are seven fields in the order the
        // comment above names.
        assertEquals(25 * 3, datum.length);
        assertArrayEquals(new int[]{217, 296, 187, 280, 297, 110, 176, 298, 231, 185, 299, 282, 83, 300, 276,
                162, 315, 146, 180, 301, 216}, Arrays.copyOf(datum, 21));
    }

    @Test
    public void onlyWellFormedRepliesCountOncePerDevice() throws Exception {
        System.setProperty(TouchNetUtil.TARGET_PROPERTY, "127.0.0.1");
        EsptouchTask task = task("127.0.0.1");
        // executeForResults(2) blocks, so it runs on its own thread. The sleep gives the task time
        // to start listening before the replies go to port 18266.
        Future<List<IEsptouchResult>> run = Executors.newSingleThreadExecutor().submit(() -> task.executeForResults(2));
        Thread.sleep(500);
        try (DatagramSocket device = new DatagramSocket()) {
            byte[] a = {19, 1, 2, 3, 4, 5, 6, 10, 0, 0, 1};
            byte[] b = {19, 7, 8, 9, 10, 11, 12, 10, 0, 0, 2};
            byte[] wrongLength = {18, 9, 9, 9, 9, 9, 9, 10, 0, 0, 3};
            // Send order: b cut to 10 bytes, the reply whose first byte is 18, a twice, then b.
            // Only a and b are expected, a just once, in arrival order.
            for (byte[] reply : new byte[][]{Arrays.copyOf(b, 10), wrongLength, a, a, b}) {
                device.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 18266));
            }
        }
        List<IEsptouchResult> results = run.get(10, TimeUnit.SECONDS);
        assertEquals(2, results.size());
        assertEquals("010203040506", results.get(0).getBssid());
        assertEquals("10.0.0.1", results.get(0).getInetAddress().getHostAddress());
        assertEquals("0708090a0b0c", results.get(1).getBssid());
        assertTrue(results.get(1).isSuc());
    }

    @Test
    public void interruptWithoutRepliesGivesOneCancelledResult() throws Exception {
        System.setProperty(TouchNetUtil.TARGET_PROPERTY, "127.0.0.1");
        EsptouchTask task = task("127.0.0.1");
        // Interrupting before executing still yields one result, expected to be unsuccessful and
        // marked cancelled.
        task.interrupt();
        IEsptouchResult result = task.executeForResults(1).get(0);
        assertFalse(result.isSuc());
        assertTrue(result.isCancelled());
    }
}
