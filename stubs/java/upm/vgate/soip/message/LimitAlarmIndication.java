package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): LIMIT_ALARM_INDICATION.
 */
public class LimitAlarmIndication extends SoipIndication {

    private int port;
    private int count;
    private int timestamp;
    private int prepaidLimit;
    private int durationCount;
    private int durationLimit;
    private int limit1A;
    private int count1A;
    private int limit1B;
    private int count1B;
    private int limit1C;
    private int count1C;

    public void setPort(int port) {
        this.port = port;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setPrepaidLimit(int prepaidLimit) {
        this.prepaidLimit = prepaidLimit;
    }

    public void setDurationCount(int durationCount) {
        this.durationCount = durationCount;
    }

    public void setDurationLimit(int durationLimit) {
        this.durationLimit = durationLimit;
    }

    public void setLimit1A(int limit1A) {
        this.limit1A = limit1A;
    }

    public void setCount1A(int count1A) {
        this.count1A = count1A;
    }

    public void setLimit1B(int limit1B) {
        this.limit1B = limit1B;
    }

    public void setCount1B(int count1B) {
        this.count1B = count1B;
    }

    public void setLimit1C(int limit1C) {
        this.limit1C = limit1C;
    }

    public void setCount1C(int count1C) {
        this.count1C = count1C;
    }
}
