package upm.entitlement;

/**
 * Stand-in replacement for the entitlement library: the outcome of an entitlement exchange. status
 * is the server's EntitlementStatus (0 disabled, 1 enabled, 2 incompatible, 3 provisioning) or -1
 * when the EAP authentication was refused.
 */
public class EntitlementResult {
    private final boolean entitled;
    private final int status;
    private final String message;

    public EntitlementResult(boolean entitled, int status, String message) {
        this.entitled = entitled;
        this.status = status;
        this.message = message;
    }

    public boolean isEntitled() {
        return entitled;
    }

    @Override
    public String toString() {
        return "EntitlementResult [entitled=" + entitled + ", status=" + status + ", message=" + message + "]";
    }
}
