/*
 * Runs Esptouch v1 provisioning. executeForResults binds the reply socket, starts send on a new
 * thread and collects device replies until enough have arrived, 60 s have passed or interrupt was
 * called. The sender encodes the datum once with getDatumCode and alternates guide and datum
 * packets, whose payloads are zero bytes of the wanted lengths. Two volatile flags link the
 * threads: interrupted stops both loops, and done, set when listening ends, stops the sender.
 */
package tech.talvatec.iot.esptouch;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tech.talvatec.iot.NetUtils;
import tech.talvatec.iot.esptouch.util.ByteUtil;
import tech.talvatec.iot.esptouch.util.TouchNetUtil;

/**
 * Esptouch v1: the Wi-Fi name, password and BSSID travel in the lengths of UDP packets sent to
 * port 7001; the device answers on port 18266 with its MAC and IP.
 */
public class EsptouchTask implements IEsptouchTask {
    private static final int[] GUIDE_CODE = {515, 514, 513, 512};
    private static final int EXTRA_LEN = 40;
    private static final int TARGET_PORT = 7001;
    private static final int LISTEN_PORT = 18266;
    /**
     * A cycle lasts 6 s, the first 2 of them guide code; sending stops after 45 s while replies
     * are awaited for up to 60 s.
     */
    private static final long GUIDE_MILLIS = 2000;
    private static final long CYCLE_MILLIS = 6000;
    private static final long SEND_MILLIS = 45000;
    private static final long TIMEOUT_MILLIS = 60000;

    private final byte[] apSsid;
    private final byte[] apBssid;
    private final byte[] apPassword;
    /**
     * Byte i holds bits 8i to 8i+7 of WifiManager's int, lowest byte first.
     */
    private final byte[] phoneIp = new byte[4];
    private boolean broadcast;
    private int multicastGroup;
    private volatile boolean interrupted;
    private volatile boolean done;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.apPassword = apPassword == null ? new byte[0] : apPassword;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        for (int i = 0; i < 4; i++) {
            phoneIp[i] = (byte) (ip >> (8 * i));
        }
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public void interrupt() {
        interrupted = true;
    }

    /**
     * The packet lengths of the datum: three per byte, in the order they are sent.
     */
    int[] getDatumCode() {
        // Nine header bytes (total length, password length, SSID CRC, BSSID CRC, XOR check, phone
        // IP), then password and SSID; the six BSSID bytes follow past totalLen and are not
        // counted in it.
        int totalLen = 9 + apPassword.length + apSsid.length;
        byte[] fields = new byte[totalLen + 6];
        fields[0] = (byte) totalLen;
        fields[1] = (byte) apPassword.length;
        fields[2] = (byte) ByteUtil.crc8(apSsid);
        fields[3] = (byte) ByteUtil.crc8(apBssid);
        System.arraycopy(phoneIp, 0, fields, 5, 4);
        System.arraycopy(apPassword, 0, fields, 9, apPassword.length);
        System.arraycopy(apSsid, 0, fields, 9 + apPassword.length, apSsid.length);
        System.arraycopy(apBssid, 0, fields, totalLen, 6);
        // The check byte is the XOR of every counted byte except itself; the BSSID bytes are left
        // out.
        for (int s = 0; s < totalLen; s++) {
            if (s != 4) {
                fields[4] ^= fields[s];
            }
        }

        List<Integer> order = new ArrayList<>();
        for (int s = 0; s < totalLen; s++) {
            order.add(s);
        }
        // BSSID byte i goes in at position 5 + 4i, or at the end once the list is shorter: with
        // totalLen 9 the bytes land at 5, 9, 11, 12, 13 and 14.
        for (int i = 0; i < 6; i++) {
            order.add(Math.min(5 + 4 * i, order.size()), totalLen + i);
        }

        int[] lengths = new int[order.size() * 3];
        for (int i = 0; i < order.size(); i++) {
            int s = order.get(i);
            int d = fields[s] & 0xFF;
            int crc = ByteUtil.crc8((byte) d, (byte) s);
            // Each byte takes three lengths, each plus 40: CRC high nibble with data high nibble,
            // then 0x100 plus the field index (296 for index 0), then CRC low nibble with data low
            // nibble. The CRC covers the byte and its index.
            lengths[3 * i] = (crc & 0xF0 | d >> 4) + EXTRA_LEN;
            lengths[3 * i + 1] = (0x100 | s) + EXTRA_LEN;
            lengths[3 * i + 2] = ((crc & 0x0F) << 4 | d & 0x0F) + EXTRA_LEN;
        }
        return lengths;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        long start = System.currentTimeMillis();
        Map<String, IEsptouchResult> results = new LinkedHashMap<>();
        byte[] reply = new byte[64];
        // Created unbound so that address reuse can be set before binding to port 18266.
        try (DatagramSocket listener = new DatagramSocket(null)) {
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(LISTEN_PORT));
            // The 100 ms timeout lets the loop recheck interrupt, deadline and count.
            listener.setSoTimeout(100);
            // Started only after the listener is bound, so no reply can come before there is a
            // socket to receive it.
            new Thread(() -> send(start)).start();
            while (!interrupted && System.currentTimeMillis() - start < TIMEOUT_MILLIS
                    && (expectTaskResultCount <= 0 || results.size() < expectTaskResultCount)) {
                DatagramPacket packet = new DatagramPacket(reply, reply.length);
                try {
                    listener.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // A reply has 11 bytes: the datum's total length, six MAC bytes and an IPv4
                // address; any other packet is ignored.
                if (packet.getLength() == 11 && reply[0] == (byte) (apSsid.length + apPassword.length + 9)) {
                    String bssid = NetUtils.parseBssid(reply, 1, 6);
                    InetAddress address = InetAddress.getByAddress(Arrays.copyOfRange(reply, 7, 11));
                    // Keyed by MAC, so a repeated reply keeps the first one, and arrival order is
                    // kept.
                    results.putIfAbsent(bssid, new EsptouchResult(true, bssid, address, false));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Set even after an I/O failure, so the sender thread stops too.
            done = true;
        }
        if (results.isEmpty()) {
            // No answer gives one failed result, marked cancelled only if interrupt was called.
            return Collections.singletonList(new EsptouchResult(false, null, null, interrupted));
        }
        return new ArrayList<>(results.values());
    }

    /**
     * Guide code for 2 s, then datum until 6 s after the guide began, again and again for 45 s.
     * The datum goes on where the last cycle left it.
     */
    private void send(long start) {
        int[] datum = getDatumCode();
        int position = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            while (!done && !interrupted && System.currentTimeMillis() - start < SEND_MILLIS) {
                long cycleStart = System.currentTimeMillis();
                while (!done && !interrupted && System.currentTimeMillis() - cycleStart < GUIDE_MILLIS) {
                    send(socket, GUIDE_CODE, 0, GUIDE_CODE.length);
                }
                while (!done && !interrupted && System.currentTimeMillis() - cycleStart < CYCLE_MILLIS) {
                    send(socket, datum, position, 3);
                    // The datum's length is a multiple of 3, so stepping by 3 modulo it always
                    // lands on a byte's first length: 45 lengths give positions 0, 3, … 42, 0.
                    position = (position + 3) % datum.length;
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void send(DatagramSocket socket, int[] lengths, int offset, int count) throws IOException, InterruptedException {
        // Runs 1 to 100 and then back to 1, so each call sends to the next group 234.n.n.n.
        multicastGroup = multicastGroup % 100 + 1;
        String protocolTarget = broadcast ? "255.255.255.255"
                : "234." + multicastGroup + "." + multicastGroup + "." + multicastGroup;
        // If the system property is set, its address replaces either target.
        InetAddress target = InetAddress.getByName(System.getProperty(TouchNetUtil.TARGET_PROPERTY, protocolTarget));
        for (int i = offset; i < offset + count; i++) {
            // The payload is all zeros; only its length carries data.
            socket.send(new DatagramPacket(new byte[lengths[i]], lengths[i], target, TARGET_PORT));
            Thread.sleep(8);
        }
    }
}
