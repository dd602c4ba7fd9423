package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): SIM_MAX_UNSUCCESSFUL_CALLS_INDICATION.
 */
public class SimMaxUnsuccessfulCallsIndication extends SoipIndication {

    private int port;
    private int timestamp;

    public void setPort(int port) {
        this.port = port;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
