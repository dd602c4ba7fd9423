/*
 * Callback that receives each progress step of an outgoing IMS voice call, with its media,
 * response code and call context.
 */
package upm.virtualgateway.ims;

import upm.virtualgateway.sip.SipCallCallback;
import upm.virtualgateway.sip.sdp.MediaStructure;

public interface ImsSipCallCallback {

    MediaStructure progress(SipCallCallback.Progress progress, MediaStructure mediaStructure, Integer code, ImsSipClient.ImsOutgoingVoiceCallContext callContext);
}
