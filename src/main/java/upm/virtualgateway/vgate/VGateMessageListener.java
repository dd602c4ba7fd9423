/*
 * Declares one callback through which an implementer receives a SoipMessage as it arrives.
 */
package upm.virtualgateway.vgate;

import upm.vgate.soip.message.SoipMessage;

public interface VGateMessageListener {
    void messageReceived(SoipMessage soipMessage);
}
