package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): RELEASE_IMMEDIATE_CONFIRMATION.
 */
public class ReleaseImmediateConfirmation extends SoipConfirmation {

    private int port;
    private short statCallOut;
    private short statCallIn;
    private short statCallBusy;
    private short statCallDisc;
    private int statCallDuration;
    private int count1;
    private int count2;
    private int count3;
    private int count4;
    private int count5;
    private int count6;
    private int count7;

    public void setPort(int port) {
        this.port = port;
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

    public void setCount1(int count1) {
        this.count1 = count1;
    }

    public void setCount2(int count2) {
        this.count2 = count2;
    }

    public void setCount3(int count3) {
        this.count3 = count3;
    }

    public void setCount4(int count4) {
        this.count4 = count4;
    }

    public void setCount5(int count5) {
        this.count5 = count5;
    }

    public void setCount6(int count6) {
        this.count6 = count6;
    }

    public void setCount7(int count7) {
        this.count7 = count7;
    }
}
