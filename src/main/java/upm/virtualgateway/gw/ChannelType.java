/*
 * Lists channel kinds with numeric codes, MMS 100 and IMS 300, and converts between constant and
 * code both ways.
 */
package upm.virtualgateway.gw;

public enum ChannelType {

    MMS(100),
    IMS(300),
    ;

    private final int channelType;

    ChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getValue() {
        return channelType;
    }

    /**
     * Any other code, such as 200, throws a RuntimeException once all constants have been checked.
     */
    public static ChannelType valueOf(int value) {
        for (ChannelType channelType : ChannelType.values()) {
            if (value == channelType.channelType) {
                return channelType;
            }
        }
        throw new RuntimeException("Value provided is out of ChannelType enumeration.");
    }
}
