package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): MAX_INCOMMING_INDICATION.
 */
public class MaxIncommingIndication extends SoipIndication {

    private int port;
    private int timestamp;

    public void setPort(int port) {
        this.port = port;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
