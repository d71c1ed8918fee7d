package device;

import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import tech.talvatec.iot.NetUtils;
import tech.talvatec.iot.esptouch.util.ByteUtil;
import tech.talvatec.iot.esptouch.util.TouchNetUtil;

/**
 * Stand-in for an ESP Wi-Fi device doing Esptouch v1 (a device, not rebuilt). It listens on UDP
 * 7001, decodes the datum from the packet lengths, checks the CRCs and the XOR, prints the SSID,
 * password, BSSID and phone IP it decoded, then answers [totalLen, its MAC x 6, its IPv4 x 4] to
 * the phone IP it decoded, port 18266.
 * Run: java -cp target/classes stubs/device/EspDevice.java MAC IP
 */
public class EspDevice {

    public static void main(String[] args) throws Exception {
        byte[] mac = TouchNetUtil.parseBssid2bytes(args[0]);
        byte[] ip = InetAddress.getByName(args[1]).getAddress();
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(7001));
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);

        int[] w = new int[3]; // the last three datum values less 40, the newest at w[2]
        byte[] fields = new byte[128];
        boolean[] got = new boolean[128];
        int total = 0;
        boolean complete = false;
        while (!complete) {
            socket.receive(packet);
            int length = packet.getLength();
            if (length >= 512 && length <= 515) {
                continue; // guide code
            }
            System.arraycopy(w, 1, w, 0, 2);
            w[2] = length - 40;
            if ((w[1] & 0x180) != 0x100 || (w[0] | w[2]) >>> 8 != 0) {
                continue;
            }
            int s = w[1] & 0x7F;
            int d = (w[0] & 0xF) << 4 | w[2] & 0xF;
            if (ByteUtil.crc8((byte) d, (byte) s) != (w[0] & 0xF0 | w[2] >> 4)) {
                continue;
            }
            fields[s] = (byte) d;
            got[s] = true;
            total = fields[0] & 0xFF;
            int pwdLen = fields[1] & 0xFF;
            if (!got[0] || total + 6 > fields.length || total < 9 + pwdLen) {
                continue;
            }
            int xor = 0;
            complete = true;
            for (int k = 0; k < total + 6; k++) {
                complete &= got[k];
                xor ^= k < total ? fields[k] : 0;
            }
            complete &= xor == 0
                    && ByteUtil.crc8(Arrays.copyOfRange(fields, 9 + pwdLen, total)) == (fields[2] & 0xFF)
                    && ByteUtil.crc8(Arrays.copyOfRange(fields, total, total + 6)) == (fields[3] & 0xFF);
        }
        int pwdLen = fields[1] & 0xFF;
        InetAddress phone = InetAddress.getByAddress(Arrays.copyOfRange(fields, 5, 9));
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        out.println("SSID: " + new String(fields, 9 + pwdLen, total - 9 - pwdLen, StandardCharsets.UTF_8));
        out.println("password: " + new String(fields, 9, pwdLen, StandardCharsets.UTF_8));
        out.println("BSSID: " + NetUtils.parseBssid(fields, total, 6));
        out.println("phone IP: " + phone.getHostAddress());

        byte[] reply = new byte[11];
        reply[0] = (byte) total;
        System.arraycopy(mac, 0, reply, 1, 6);
        System.arraycopy(ip, 0, reply, 7, 4);
        socket.send(new DatagramPacket(reply, reply.length, phone, 18266));
        socket.close();
    }
}
