/*
 * Receives IMS client status changes and connection failures, each identified by port id.
 */
package upm.virtualgateway.ims;

public interface ImsStatusListener {
	void statusChanged(int portId, ImsSipStatus status);
        void connectionFailed(int portId);
}
