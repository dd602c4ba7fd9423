package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): DATA_QUALITY_INDICATION.
 */
public class DataQualityIndication extends SoipIndication {

    private int port;
    private int pstn;
    private int lain;
    private int rssi;

    public void setPort(int port) {
        this.port = port;
    }

    public void setPstn(int pstn) {
        this.pstn = pstn;
    }

    public void setLain(int lain) {
        this.lain = lain;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
