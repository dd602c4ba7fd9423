/**
 * Stand-in replacement for the strongSwan control client library: what a StrongSwanClient reports,
 * the link to the control daemon going up or down and the status of a channel changing.
 */
package upm.strongswan.client;

import upm.strongswan.protocol.SswCtrl;

public interface StrongSwanEventListener {
    /** The link to the control daemon is up. */
    void strongSwanConnect();

    /** The link to the control daemon is down. */
    void strongSwanDisconnect();

    /** A channel's status, pushed by the daemon or answering a status request. */
    void statusChange(SswCtrl.StatusResponse event);
}
