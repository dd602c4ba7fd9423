package upm.virtualgateway.ims;

public enum ImsSipStatus {

    INITIAL(0),     // ims sip client initial state
    DISCONNECTED(1),    // ims sip client status: not connected, waiting for a port ability and other prerequisities for registration 
    CONNECTING(2),  // ims sip client status: waiting for register response
    CONNECTED(3),    // ims sip client status: registered
    SIM_BROKEN(4),   // ims sip client status: broken sim card (tcp disconnect and other non-recoverable eroors), should be reinitialized
    DISCONNECTING(5); // ims sip client status: disconnecting

    /**
     * A fixed numeric code, independent of declaration order. valueOf(int) maps it back.
     */
    private final int value;

    private ImsSipStatus(int imsStatus) {

        this.value = imsStatus;
    }

    public int getValue() {

        return value;
    }

    /**
     * Overloads Enum.valueOf(String). Any number outside 0 to 5 throws a RuntimeException.
     */
    public static ImsSipStatus valueOf(int value) {

        for (ImsSipStatus imsStatus : ImsSipStatus.values()) {
            if (value == imsStatus.value) {
                return imsStatus;
            }
        }
        throw new RuntimeException("Value provided is out of ImsStatus enumeration.");
    }
}
