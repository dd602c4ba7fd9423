package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): RESERVE_CONFIRMATION.
 */
public class ReserveConfirmation extends SoipConfirmation {

    private int portNumber;
    private int simNumber;
    private int timestamp;
    private short statCallOut;
    private short statCallIn;
    private short statCallBusy;
    private short statCallDisc;
    private int statCallDuration;

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setSimNumber(int simNumber) {
        this.simNumber = simNumber;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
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
