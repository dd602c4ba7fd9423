package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): QUALITY_INDICATION.
 */
public class QualityIndication extends SoipIndication {

    private int port;
    private int rssi;

    public void setPort(int port) {
        this.port = port;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
