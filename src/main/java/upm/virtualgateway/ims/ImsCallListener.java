package upm.virtualgateway.ims;

import upm.virtualgateway.sip.sdp.MediaStructure;

/**
 * Receives incoming IMS calls.
 */
public interface ImsCallListener {

    interface ImsCallCallback {
        void endCall();

        void cancelCall();
    }

    /**
     * The returned callback lets the caller end or cancel the call it announced.
     */
    ImsCallCallback incomingCall(final ImsSipClient sipClient,
                                 String from, String to, String dialogId,
                                 final String remoteUser,
                                 final int remotePort,
                                 final String remoteHost,
                                 MediaStructure media,
                                 String sdpOffer
    );
}
