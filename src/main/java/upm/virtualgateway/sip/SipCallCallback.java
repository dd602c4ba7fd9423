/*
 * Reports a call's progress as one of seven stages, with its media description and a boxed status
 * code that may be null.
 */
package upm.virtualgateway.sip;

import upm.virtualgateway.sip.sdp.MediaStructure;

public interface SipCallCallback {

    void progress(Progress progress, MediaStructure mediaStructure, Integer statusCode);

    enum Progress {
        TRYING,
        RINGING,
        ANSWER,
        REINIT,
        CANCEL,
        END,
        ERROR
    }
}
