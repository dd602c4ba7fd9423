package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): DATA_AVAILABLE_INDICATION, info 1 when
 * the port's data channel is up, 0 when not.
 */
public class DataAvailableIndication extends SoipIndication {

    private int port;
    private int info;

    public void setPort(int port) {
        this.port = port;
    }

    public void setInfo(int info) {
        this.info = info;
    }
}
