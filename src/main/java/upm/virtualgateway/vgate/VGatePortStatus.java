/*
 * Maps the four port assignment states to fixed integer codes 0 to 3, with a lookup from code back
 * to state.
 */
package upm.virtualgateway.vgate;

public enum VGatePortStatus {

    ASSIGNED(0),
    NOT_ASSIGNED(1),
    ASSIGNING(2),
    UNASSIGNING(3);

    private final int value;

    VGatePortStatus(int vGatePortStatus) {
        this.value = vGatePortStatus;
    }

    public int getValue() {
        return value;
    }

    /**
     * A linear scan over values() returns the matching state, so valueOf(2) gives ASSIGNING. Any
     * code outside 0..3 throws RuntimeException instead of returning null.
     */
    public static VGatePortStatus valueOf(int stat) {
        for (VGatePortStatus status : VGatePortStatus.values()) {
            if (stat == status.value) {
                return status;
            }
        }
        throw new RuntimeException("Value provided is out of vGatePortStatus enumeration.");
    }
}
