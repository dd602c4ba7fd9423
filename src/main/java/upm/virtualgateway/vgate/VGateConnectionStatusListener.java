/*
 * Declares one callback that takes the new VGateServiceStatus when connection status changes.
 */
package upm.virtualgateway.vgate;

public interface VGateConnectionStatusListener {
    void vGateConnectionStatusChange(VGateServiceStatus status);
}
