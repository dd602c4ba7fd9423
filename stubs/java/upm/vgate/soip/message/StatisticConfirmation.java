package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): GW_STATISTIC_CONFIRMATION.
 */
public class StatisticConfirmation extends SoipConfirmation {

    private int port;
    private int simPosition;
    private short statCallOut;
    private short statCallIn;
    private short statCallBusy;
    private short statCallDisc;
    private int statCallDuration;

    public void setPort(int port) {
        this.port = port;
    }

    public void setSimPosition(int simPosition) {
        this.simPosition = simPosition;
    }

    public void setStatCallOut(short statCallOut) {
        this.statCallOut = statCallOut;
    }

    public void setStatCallIn(short statCallIn) {
        this.statCallIn = statCallIn;
    }

    public void setStatCallBusy(short statCallBusy) {
        this.statCallBusy = statCallBusy;
    }

    public void setStatCallDisc(short statCallDisc) {
        this.statCallDisc = statCallDisc;
    }

    public void setStatCallDuration(int statCallDuration) {
        this.statCallDuration = statCallDuration;
    }
}
