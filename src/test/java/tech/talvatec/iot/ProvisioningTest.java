/*
 * Runs AirKiss and Esptouch provisioning end to end against device simulators on other threads.
 * The target system property sends the module's packets to a loopback address, where the
 * simulators answer. Other tests check that missing arguments are answered at once, that cancel
 * and Activity destruction end both kinds of run with their own code-4 answers, and that AirKiss
 * stops sending when it cannot listen.
 */
package tech.talvatec.iot;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import device.AirKissDevice;
import device.EspDevice;
import tech.talvatec.iot.esptouch.util.TouchNetUtil;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    /**
     * The name and password are non-ASCII, so both encoders must carry multi-byte UTF-8.
     */
    private static final String NAMES = "\"ssid\":\"家WiFi\",\"pwd\":\"密码123\"";
    private static final String ESPTOUCH = "{" + NAMES + ",\"bssid\":\"aa:bb:cc:dd:ee:ff\",\"broadcast\":0}";

    @After
    public void clearTarget() {
        // The property is global to the JVM, so it must not outlive the test that set it.
        System.clearProperty(TouchNetUtil.TARGET_PROPERTY);
    }

    private static UniAppHost host(String target) throws Exception {
        // Set before the host is built, so the runs in the test go to this address.
        System.setProperty(TouchNetUtil.TARGET_PROPERTY, target);
        UniAppHost host = new UniAppHost();
        host.phone("Home", "aa:bb:cc:dd:ee:ff", 2412, "127.0.0.1", true);
        return host;
    }

    /** "code result" of each answer, in no particular order: the run's and cancel's race. */
    private static Set<String> answers(List<Object> answers) {
        Set<String> summary = new HashSet<>();
        for (Object answer : answers) {
            summary.add(((JSONObject) answer).getIntValue("code") + " " + ((JSONObject) answer).getString("result"));
        }
        return summary;
    }

    @Test
    public void airKissProvisionsTheDeviceThatDecodedIt() throws Exception {
        UniAppHost host = host("127.0.0.2");
        Future<?> device = Executors.newSingleThreadExecutor().submit(() -> {
            AirKissDevice.main(new String[]{"aa:bb:cc:dd:ee:ff", "127.0.0.2"});
            return null;
        });
        JSONObject answer = (JSONObject) host.call("startAirkiss", "{" + NAMES + "}", -1, -1, 20).get(0);
        assertEquals(1, answer.getIntValue("code"));
        // The MAC comes back as 12 hex digits without colons.
        assertEquals("aabbccddeeff", answer.getString("bssid"));
        assertEquals("127.0.0.2", answer.getString("ip"));
        // Waits for the simulator to finish, so its own failures fail the test.
        device.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void esptouchProvisionsTheDeviceThatDecodedIt() throws Exception {
        UniAppHost host = host("127.0.0.1");
        Executors.newSingleThreadExecutor().submit(() -> {
            EspDevice.main(new String[]{"11:22:33:44:55:66", "192.168.4.7"});
            return null;
        });
        JSONObject answer = (JSONObject) host.call("startEsptouch", ESPTOUCH, -1, -1, 20).get(0);
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("112233445566", answer.getString("bssid"));
        assertEquals("192.168.4.7", answer.getString("ip"));
    }

    @Test
    public void missingParametersAnswerAtOnce() throws Exception {
        Set<String> missing = Set.of("2 缺少参数，请核查");
        assertEquals(missing, answers(host("127.0.0.2").call("startAirkiss", "{\"ssid\":\"Home\"}", -1, -1, 1)));
        // Esptouch without a bssid, and startConfig with type 2 and no bssid, also count as
        // missing arguments; the 1 s limit shows that the answer comes at once.
        assertEquals(missing, answers(host("127.0.0.1").call("startEsptouch", "{" + NAMES + ",\"broadcast\":1}", -1, -1, 1)));
        assertEquals(missing, answers(host("127.0.0.1").call("startConfig", "{\"type\":2," + NAMES + "}", -1, -1, 1)));
    }

    @Test
    public void cancelAndDestroyStopBothKindsOfRun() throws Exception {
        GlWifiModule module = (GlWifiModule) host("127.0.0.2").module;
        List<Object> restarted = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Four runs, each cancelled after 500 ms; the run's and cancel's callbacks share one
            // list, so 4 × 2 = 8 entries.
            module.startConfig(JSON.parseObject("{" + NAMES + "}"), restarted::add);
            Thread.sleep(500);
            module.cancel(restarted::add);
        }
        assertEquals(8, restarted.size());
        assertEquals(Set.of("1 success", "4 用户取消"), answers(restarted));
        assertEquals(Set.of("1 success", "4 取消配网"),
                answers(host("127.0.0.1").call("startConfig", "{\"type\":2," + ESPTOUCH.substring(1), 1, -1, 10)));
        // Destroying the Activity after 1 s leaves only a code-4 answer, whose message matches the
        // cancelled startConfig run of the same protocol.
        assertEquals(Set.of("4 用户取消"), answers(host("127.0.0.2").call("startAirkiss", "{" + NAMES + "}", -1, 1, 10)));
        assertEquals(Set.of("4 取消配网"), answers(host("127.0.0.1").call("startEsptouch", ESPTOUCH, -1, 1, 10)));
    }

    @Test(expected = SocketTimeoutException.class)
    public void airKissStopsSendingWhenItCannotListen() throws Exception {
        try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress("127.0.0.2", 10000))) {
            assertEquals(Set.of("2 配网失败"), answers(host("127.0.0.2").call("startAirkiss", "{" + NAMES + "}", -1, -1, 5)));
            taken.setSoTimeout(500);
            // At most 1000 queued packets are read before a 500 ms silence must follow; if packets
            // kept arriving, the loop would end without the expected exception and the test would
            // fail.
            for (int i = 0; i < 1000; i++) taken.receive(new DatagramPacket(new byte[600], 600));
        }
    }
}
