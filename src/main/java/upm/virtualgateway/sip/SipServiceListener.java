/*
 * Callbacks that receive incoming requests: a new call with its invited peer and parsed media, a
 * call's end or cancel, and a device-detection request with its id.
 */
package upm.virtualgateway.sip;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;

import upm.virtualgateway.sip.sdp.MediaStructure;

public interface SipServiceListener {

    void callReceived(RequestEvent requestEvent, ServerTransaction sipTransaction, String invitedPeer, MediaStructure mediaStructure);

    void callEnded(RequestEvent requestEvent);

    void callCancel(RequestEvent requestEvent);

    void detectDeviceRequestReceived(RequestEvent requestEvent, ServerTransaction serverTransaction, String detectionId);
}
