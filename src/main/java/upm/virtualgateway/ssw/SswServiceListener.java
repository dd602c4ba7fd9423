/*
 * Callback for per-channel status changes and for the service link connecting or dropping.
 */
package upm.virtualgateway.ssw;

import upm.virtualgateway.gw.ChannelStatus;

public interface SswServiceListener {
    void channelStatusChanged(int channelId, ChannelStatus status);

    void serviceDisconnect();
    void serviceConnect();
}
