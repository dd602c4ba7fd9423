/*
 * Lists the connection states that VGateService reports to its status listeners, each carrying an
 * integer code.
 */
package upm.virtualgateway.vgate;

public enum VGateServiceStatus {
    INITIAL(0),
    STARTED(1),
    CONNECTED(2),
    DISCONNECTED(3);

    private final int status;

    VGateServiceStatus(int status) {
        this.status = status;
    }

    public int getValue() {
        return status;
    }

    /**
     * Overloads the built-in name lookup with a linear search by code; codes other than 0 to 3
     * throw a RuntimeException.
     */
    public static VGateServiceStatus valueOf(int i) {
        for (VGateServiceStatus status : VGateServiceStatus.values()) {
            if (i == status.status) {
                return status;
            }
        }
        throw new RuntimeException("Value provided is out of VGateServiceStatus enumeration.");
    }
}
