package upm.virtualgateway.ims.dtmf;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.LinkedList;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import javax.sip.message.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.virtualgateway.gw.Port;
import upm.virtualgateway.gw.SendCallProcessingContext;
import upm.virtualgateway.gw.SendCallProcessingState;
import upm.virtualgateway.ims.ImsService;
import upm.virtualgateway.ims.ImsSipClient;
import upm.virtualgateway.rtp.RtpGeneratorService;
import upm.virtualgateway.sip.SipCallCallback;
import upm.virtualgateway.sip.sdp.MediaStructure;
import upm.virtualgateway.utils.Executor;

/**
 * Service for handling DTMF (Dual-Tone Multi-Frequency) signaling.
 *
 * This class provides a method to process DTMF commands, which are generated
 * based on the provided command string.
 */
@Service("dtmf")
@Qualifier("dtmf")
@DependsOn({"ims", "rtp-generator"})
public class DtmfService {

    private final Logger logger = LogManager.getLogger(getClass().getName());

    @Autowired
    private ImsService imsService;
    @Autowired
    private RtpGeneratorService rtpGeneratorService;

    // COMPLETE is also reported when the call ends before the digits are played. In that case ctx
    // carries cause 104.
    public interface DtmfSessionProgressCallback {

        public static enum SessionProgress {
            COMPLETE,
            ERROR
        }

        /**
         * Callback method for handling the progress of an DTMF session.
         *
         * @param ctx - is context of sendcall message created from gateway.
         * @param progress - Provides the function as a way to communicate the
         *
         * progress of the DTMF session back to the caller.
         * In case of error, the cause code will be set in ctx.cause field.
         */
        public void progress(SendCallProcessingContext ctx, SessionProgress progress);
    }

    /**
     * Process a DTMF command asynchronously.
     *
     * This method takes a DTMF command string and processes it to perform the
     * corresponding DTMF SendCall operations.
     *
     * It is a high-level method that manages the entire DTMF session, including
     * dialing of the number, playing digits with the specified pauses and
     * ending the call.
     *
     * The callback informs the caller when the session completes or fails.
     *
     * @param ctx - is context of sendcall message created from gateway
     * @param port to be used for sending number
     * @param phoneNumber - number to be dialed
     * @param dtmfCommandStr A string representing the sequence of DTMF
     * commands to be processed.
     * @param callback A callback function to handle updates and results during
     * the DTMF session.
     * @return true if a connected IMS client was found and processing started,
     * false otherwise.
     */
    public boolean processDtmf(SendCallProcessingContext ctx,
            Port port,
            String phoneNumber,
            String dtmfCommandStr,
            DtmfSessionProgressCallback callback) {

        if (logger.isDebugEnabled()) {
            logger.debug("{}: Start DTMF command processing, phone:{}, command: {}", port, phoneNumber, dtmfCommandStr);
        }

        // Only a CONNECTED client is returned, so a registering client counts as absent.
        Optional<ImsSipClient> imsClientOpt = imsService.getImsClient(port.getPortId());
        // The context receives a new iGate call id even when no client is found.
        ctx.setiGateCallId(imsService.generateNewIGateCallId());

        if (imsClientOpt.isPresent()) {

            ImsSipClient imsClient = imsClientOpt.get();

            ctx.setiGateCallId(imsService.generateNewIGateCallId());

            // Runs asynchronously; a failure inside the task ends the session with ERROR.
            CompletableFuture.runAsync(() -> {

                try {
                    // Parsing happens in the task, so a null command string ends up in the catch
                    // block below.
                    LinkedList<DtmfCommandParser.DtmfMenuItem> dtmfCommand = DtmfCommandParser.parse(dtmfCommandStr);

                    InetAddress imsClientIp = InetAddress.getByName(imsClient.getImsOwnIp());
                    // Created before dialing because its media description is offered in the
                    // outgoing call.
                    RtpGeneratorService.ToneGenerator toneGenerator = rtpGeneratorService.createToneGenerator(imsClientIp, 96, 98);
                    MediaStructure mediaDescription = toneGenerator.getMediaDescription();

                    ImsSipClient.ImsOutgoingVoiceCallContext call = imsClient.startVoiceCall(phoneNumber,
                            mediaDescription,
                            (progress, mediaStructure, code, callCtx) -> {

                                switch (progress) {

                                    case ANSWER:
                                    case RINGING:
                                        try {

                                            // Starts only on the first progress that carries
                                            // media. If RINGING already started it, ANSWER skips
                                            // this.
                                            if (mediaStructure != null && toneGenerator.getRtpAddress() == null) {

                                                toneGenerator.start(InetAddress.getByName(mediaStructure.getMediaAddress()),
                                                        mediaStructure.getMediaPort());
                                            }
                                        } catch (UnknownHostException ex) {

                                            // Even if the remote address cannot be resolved, an
                                            // ANSWER still goes on to play the menu.
                                            logger.error("{}: Cannot start tone generator.", port, ex);
                                        }

                                        // Digits are played only after ANSWER. When playback
                                        // finishes, the generator is closed, the call is ended and
                                        // COMPLETE is reported without a cause.
                                        if (progress == SipCallCallback.Progress.ANSWER) {

                                            ctx.setState(SendCallProcessingState.STATE_CONNECTED.getValue());
                                            ctx.setCallStarted(Instant.now());
                                            toneGenerator.playMenu(dtmfCommand)
                                                    .thenAccept(r -> {
                                                        toneGenerator.close();
                                                        callCtx.endVoiceCall();
                                                        callback.progress(ctx, DtmfSessionProgressCallback.SessionProgress.COMPLETE);
                                                    });

                                        }
                                        break;

                                    // An empty command list reports COMPLETE with no cause.
                                    // Otherwise cause 104 is set and COMPLETE is still reported.
                                    case END:

                                        toneGenerator.close();
                                        if (dtmfCommand.isEmpty()) {

                                            callback.progress(ctx, DtmfSessionProgressCallback.SessionProgress.COMPLETE);
                                        } else {

                                            ctx.setCause(SendCallProcessingContext.CAUSE_NETWORK_END_CALL);
                                            callback.progress(ctx, DtmfSessionProgressCallback.SessionProgress.COMPLETE);
                                        }
                                        break;

                                    case ERROR:

                                        toneGenerator.close();
                                        // The switch unboxes code, so a null code throws here. SIP
                                        // 486 maps to cause 1017, and every other code maps to
                                        // 1041.
                                        switch (code) {
                                            case Response.BUSY_HERE ->
                                                ctx.setCause(SendCallProcessingContext.CAUSE_USER_BUSY);
                                            default ->
                                                ctx.setCause(SendCallProcessingContext.CAUSE_TEMPORARY_FAILURE);
                                        }
                                        
                                        callback.progress(ctx, DtmfSessionProgressCallback.SessionProgress.ERROR);
                                        break;
                                }

                                // No media structure is returned to the client.
                                return null;
                            });
                    if (call != null) {
                        // A CANCEL_CALL ends the call through its transaction.
                        ctx.setSipClientTransaction(call.getTransaction());
                    }

                } catch (Exception ex) {

                    logger.error("{}: Failed to process DTMF command.", port, ex);
                    ctx.setCause(SendCallProcessingContext.CAUSE_TEMPORARY_FAILURE);
                    callback.progress(ctx, DtmfSessionProgressCallback.SessionProgress.ERROR);
                }

            }, Executor.getExecutor());

            // True only means the task was submitted, not that the call was placed.
            return true;

        } else {

            // The callback is never invoked on this path.
            logger.error("{}: No ims client found for port.", port);
            return false;
        }

    }
}
