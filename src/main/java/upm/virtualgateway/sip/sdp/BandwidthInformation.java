package upm.virtualgateway.sip.sdp;

import java.io.Serializable;

/**
 * One SDP bandwidth line. For "b=AS:64" the type is "AS" and the value is 64 (kilobits per
 * second).
 */
public class BandwidthInformation implements Serializable {
    private static final long serialVersionUID = -4021856391260475810L;

    private final String type;
    private final int value;

    public BandwidthInformation(String type, int value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BandwidthInformation{" +
                "type='" + type + '\'' +
                ", value=" + value +
                '}';
    }
}
