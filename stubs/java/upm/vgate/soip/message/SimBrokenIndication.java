package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): SIM_BROKEN_INDICATION.
 */
public class SimBrokenIndication extends SoipIndication {

    private int port;
    private int timestamp;

    public void setPort(int port) {
        this.port = port;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
