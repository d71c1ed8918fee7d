package device;

import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import tech.talvatec.iot.esptouch.util.ByteUtil;
import tech.talvatec.iot.esptouch.util.TouchNetUtil;

/**
 * Stand-in for an AirKiss Wi-Fi device (a device, not rebuilt). It listens on UDP 10000 at a
 * loopback address, decodes the magic, prefix and data blocks from the packet lengths, prints the
 * SSID, password and random it decoded, then answers as an ESP device's AirKiss ACK does:
 * [random, its MAC x 6] to the sender, port 10000, every 100 ms, 30 times.
 * Run: java -cp target/classes stubs/device/AirKissDevice.java MAC [ADDRESS, default 127.0.0.2]
 */
public class AirKissDevice {

    public static void main(String[] args) throws Exception {
        byte[] mac = TouchNetUtil.parseBssid2bytes(args[0]);
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(args.length > 1 ? args[1] : "127.0.0.2", 10000));
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);

        int[] w = new int[6]; // the last six lengths, the newest at w[5]
        int length = 0;
        int ssidCrc = 0;
        int pwdLen = -1;
        byte[] data = new byte[0];
        boolean[] blocks = new boolean[0];
        byte[] ssid = null;
        while (ssid == null) {
            socket.receive(packet);
            System.arraycopy(w, 1, w, 0, 5);
            w[5] = packet.getLength();
            if (isField(w, 0x00)) {
                int newLength = ((w[2] & 0xF) == 8 ? 0 : (w[2] & 0xF) << 4) | w[3] & 0xF;
                ssidCrc = (w[4] & 0xF) << 4 | w[5] & 0xF;
                if (newLength != length) {
                    length = newLength;
                    data = new byte[length];
                    blocks = new boolean[(length + 3) / 4];
                }
            } else if (isField(w, 0x40)) {
                int len = (w[2] & 0xF) << 4 | w[3] & 0xF;
                if (ByteUtil.crc8((byte) len) == ((w[4] & 0xF) << 4 | w[5] & 0xF)) {
                    pwdLen = len;
                }
            }
            for (int n = 1; n <= 4 && length > 0; n++) {
                int crc = w[4 - n];
                int index = w[5 - n] & 0x7F;
                if ((crc & 0x180) != 0x80 || (w[5 - n] & 0x180) != 0x80
                        || 4 * index >= length || n != Math.min(4, length - 4 * index)) {
                    continue;
                }
                byte[] crcInput = new byte[n + 1];
                crcInput[0] = (byte) index;
                boolean isData = true;
                for (int k = 0; k < n; k++) {
                    int v = w[6 - n + k];
                    isData &= (v & 0x300) == 0x100;
                    crcInput[k + 1] = (byte) v;
                }
                if (isData && (ByteUtil.crc8(crcInput) & 0x7F) == (crc & 0x7F)) {
                    System.arraycopy(crcInput, 1, data, 4 * index, n);
                    blocks[index] = true;
                }
            }
            if (pwdLen >= 0 && pwdLen < length && allTrue(blocks)) {
                byte[] decoded = Arrays.copyOfRange(data, pwdLen + 1, length);
                ssid = ByteUtil.crc8(decoded) == ssidCrc ? decoded : null;
            }
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        out.println("SSID: " + new String(ssid, StandardCharsets.UTF_8));
        out.println("password: " + new String(data, 0, pwdLen, StandardCharsets.UTF_8));
        out.println("random: " + data[pwdLen]);

        byte[] ack = new byte[7];
        ack[0] = data[pwdLen];
        System.arraycopy(mac, 0, ack, 1, 6);
        for (int i = 0; i < 30; i++) {
            socket.send(new DatagramPacket(ack, ack.length, packet.getAddress(), 10000));
            Thread.sleep(100);
        }
        socket.close();
    }

    /** Four lengths in a row whose bits 4-8 count up from base: magic (0x00) or prefix (0x40). */
    private static boolean isField(int[] w, int base) {
        for (int k = 0; k < 4; k++) {
            if ((w[2 + k] & 0x1F0) != base + 0x10 * k) {
                return false;
            }
        }
        return true;
    }

    private static boolean allTrue(boolean[] flags) {
        for (boolean flag : flags) {
            if (!flag) {
                return false;
            }
        }
        return true;
    }
}
