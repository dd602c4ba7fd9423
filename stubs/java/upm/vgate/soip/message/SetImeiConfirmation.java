package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): GW_SET_IMEI_CONFIRMATION.
 */
public class SetImeiConfirmation extends SoipConfirmation {

    private int port;

    public void setPort(int port) {
        this.port = port;
    }
}
