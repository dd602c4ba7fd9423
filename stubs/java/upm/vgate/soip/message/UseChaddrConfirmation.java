package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): GW_USE_CHADDR_CONFIRMATION.
 */
public class UseChaddrConfirmation extends SoipConfirmation {

    private int port;

    public void setPort(int port) {
        this.port = port;
    }
}
