/*
 * Nine states for sending a call, each tied to a fixed int from 0 to 8 in declaration order, with
 * a way to turn an int back into its constant.
 */
package upm.virtualgateway.gw;

public enum SendCallProcessingState {
    STATE_OUTGOING(0),
    STATE_CONNECTED(1),
    STATE_OUTGOING_RESTART(2),
    STATE_CONNECTED_RESTART(3),
    STATE_TIMEOUT(4),
    STATE_MAX_RETRY(5),
    STATE_TIMEOUT_SENT(6),
    STATE_RELEASE_NOTSENT(7),
    STATE_RELEASE_SENT(8);

    private final int value;

    SendCallProcessingState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * This overloads the built-in valueOf(String). It scans the values in order, so an input of 3
     * returns STATE_CONNECTED_RESTART. Any int outside 0 to 8 throws a RuntimeException rather
     * than returning null.
     */
    public static SendCallProcessingState valueOf(int value) {
        for (SendCallProcessingState sendCallProcessingState : SendCallProcessingState.values()) {
            if (value == sendCallProcessingState.value)
                return sendCallProcessingState;
        }
        throw new RuntimeException("Value provided is out of OutgoingSmsState enumeration.");
    }
}
