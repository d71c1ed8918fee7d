package tech.talvatec.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {

    /** true sends to the broadcast address, false to the multicast groups 234.n.n.n. */
    void setPackageBroadcast(boolean broadcast);

    /**
     * Blocks until expectTaskResultCount devices answered (0 or less: until the timeout), the
     * timeout passed or interrupt() was called.
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
