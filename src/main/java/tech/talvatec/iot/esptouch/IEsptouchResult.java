package tech.talvatec.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {

    boolean isSuc();

    /** The device's MAC as 12 lowercase hex digits. */
    String getBssid();

    boolean isCancelled();

    InetAddress getInetAddress();
}
