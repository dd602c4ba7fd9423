/*
 * Contract for receiving incoming IMS calls. The listener gets the caller, callee, SIM, gateway,
 * port and media details and returns a callback through which the call can later be ended or
 * cancelled.
 */
package upm.virtualgateway.ims;

import upm.virtualgateway.sip.sdp.MediaStructure;

public interface ImsCallListener {

    interface ImsCallCallback {
        void endCall();

        void cancelCall();
    }

    ImsCallCallback incomingCall(final ImsSipClient sipClient,
                                 String from, String to, String imsi,
                                 final String gwSerialNumber,
                                 final int portNumber,
                                 final String simNumber,
                                 MediaStructure media,
                                 String imsCallId
    );
}
