/*
 * Lists channel states with fixed numeric codes 0x00 to 0x05; valueOf(int) maps a code back to its
 * constant by a linear scan.
 */
package upm.virtualgateway.gw;

public enum  ChannelStatus {

    INITIAL (0x00),
    DISCONNECTED (0x01),
    CONNECTING (0x02),
    CONNECTED (0x03),
    FAILED (0x04),
    NO_CHANNEL (0x05),
    ;

    private final int value;

    ChannelStatus(int channelStatus) {
        value = channelStatus;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code, for example 7, throws a RuntimeException instead of returning null.
     */
    public static ChannelStatus valueOf(int value) {
        for (ChannelStatus channelStatus : ChannelStatus.values()) {
            if (value == channelStatus.value) {
                return channelStatus;
            }
        }
        throw new RuntimeException("Value provided is out of ChannelStatus enumeration.");
    }
}
