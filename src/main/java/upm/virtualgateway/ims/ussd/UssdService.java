/*
 * Runs USSD commands through the IMS client of a port and reports each network reply through the
 * caller's UssdSessionProgressCallback. processUssd parses the command on an executor thread and
 * either starts a new session or continues one kept open by an earlier 'k' command, tracked per
 * port id in keepUssdSessionContexts. After a new session replies with PROGRESS, processUssdMenu
 * sends the command's menu items one by one until a reply is not PROGRESS. Failures and a
 * ten-second timeout on the start request are reported as ERROR with a state set on the context.
 */
package upm.virtualgateway.ims.ussd;

import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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
import upm.virtualgateway.utils.Executor;

@Service("ussd")
@Qualifier("ussd")
@DependsOn("ims")
public class UssdService {

    private final Logger logger = LogManager.getLogger(getClass().getName());

    @Autowired
    private ImsService imsService;

    /**
     * Receives the caller's context, the session progress and the network's USSD text; the text is
     * null when the error comes from a parse failure, an exception or a timeout.
     */
    public interface UssdSessionProgressCallback {
        void progress(SendCallProcessingContext ctx, SessionProgress sessionProgress, String ussd);

        enum SessionProgress {
            COMPLETE,
            PROGRESS,
            ERROR
        }
    }

    /**
     * Maps a port id to the context of that port's kept-open session; a 'k' command adds the
     * entry, and it is removed when a plain command closes the session, the network ends it, or a
     * step fails.
     */
    private final Map<Integer, SendCallProcessingContext> keepUssdSessionContexts = new ConcurrentHashMap<>();

    /**
     * Returns true as soon as the port has an IMS client, before parsing or any network exchange;
     * every later outcome arrives only through the callback. A new iGate call id is set on ctx
     * even when false is returned.
     */
    public boolean processUssd(SendCallProcessingContext ctx, Port port, String ussdCommandStr, UssdSessionProgressCallback callback) {
        if(logger.isDebugEnabled()) {
            logger.debug("{}: Start USSD command processing: {}", port, ussdCommandStr);
        }
        Optional<ImsSipClient> imsClientOpt = imsService.getImsClient(port.getPortId());
        ctx.setiGateCallId(imsService.generateNewIGateCallId());

        if(imsClientOpt.isPresent()) {
            ImsSipClient imsClient = imsClientOpt.get();

            CompletableFuture.runAsync(()-> {
                try {
                    Optional<UssdCommandParser.UssdCommand> ussdCommandOpt = UssdCommandParser.parse(ussdCommandStr);
                    if(ussdCommandOpt.isEmpty()) {
                        logger.error("{}: Invalid USSD command.", ussdCommandStr);
                        // An unparseable command is reported as ERROR with STATE_MAX_RETRY, and no
                        // request is sent.
                        ctx.setState(SendCallProcessingState.STATE_MAX_RETRY.getValue());
                        callback.progress(ctx, UssdSessionProgressCallback.SessionProgress.ERROR, null);
                        return;
                    }

                    UssdCommandParser.UssdCommand ussdCommand = ussdCommandOpt.get();

                    // A 'k' command registers its session in the same step as the look-up, so two
                    // of them on one port cannot both start a session. The session is registered
                    // before the start request, so a command arriving meanwhile continues it.
                    SendCallProcessingContext activeSessionCtx = ussdCommand.keepSessionActive()
                            ? keepUssdSessionContexts.putIfAbsent(port.getPortId(), ctx)
                            : keepUssdSessionContexts.get(port.getPortId());

                    if(activeSessionCtx!=null) {
                        // A command without 'k' is the last step of a kept session: it clears the
                        // keep flag on the session's context and frees the port before sending, so
                        // the next command starts a new session.
                        if (!ussdCommand.keepSessionActive()) {
                            activeSessionCtx.setKeepUssdSessionActive(false);
                            keepUssdSessionContexts.remove(port.getPortId());
                        }
                        // Only the USSD code is sent on a continued session; this command's menu
                        // items are not sent on this path. The request uses the session's context,
                        // while results are reported with the new ctx.
                        imsClient.continueUssdSession(ussdCommand.ussd(), activeSessionCtx).thenAcceptAsync(result -> {
                            if(logger.isDebugEnabled()) {
                                logger.debug("{}: USSD menu progress: {}, response: {}", port, result.progress(), result.ussd());
                            }
                            switch (result.progress()) {
                                case ERROR, COMPLETE -> {
                                    // The network ended the session, so the next command starts
                                    // a new one, even one sent as soon as this one is reported.
                                    keepUssdSessionContexts.remove(port.getPortId());
                                }
                            }
                            callback.progress(ctx, result.progress(), result.ussd());
                        }, Executor.getExecutor())
                        .exceptionally((ex) -> {
                            logger.error("{}: USSD keep active session processing error.", port, ex);
                            ctx.setState(SendCallProcessingState.STATE_MAX_RETRY.getValue());
                            keepUssdSessionContexts.remove(port.getPortId());
                            callback.progress(ctx, UssdSessionProgressCallback.SessionProgress.ERROR, null);
                            return null;
                        });
                    } else {
                        // Both flags are set on ctx before it is passed to startUssdSession;
                        // hasMoreUssdMenuItems is true when menu items will follow.
                        ctx.setHasMoreUssdMenuItems(!ussdCommand.menuItems().isEmpty());
                        ctx.setKeepUssdSessionActive(ussdCommand.keepSessionActive());

                        imsClient.startUssdSession(ussdCommand.ussd(), ctx).thenAcceptAsync(ussdResponse -> {
                            try {
                                if(logger.isDebugEnabled()) {
                                    logger.debug("{}: USSD progress: {}, response: {}", port, ussdResponse.progress(), ussdResponse.ussd());
                                }
                                // With no menu items and no kept session, the single reply is
                                // always reported as COMPLETE, whatever progress the network
                                // returned.
                                if(ussdCommand.menuItems().isEmpty() && !ctx.isKeepUssdSessionActive()) {
                                    callback.progress(ctx, UssdSessionProgressCallback.SessionProgress.COMPLETE, ussdResponse.ussd());
                                } else {
                                    // After COMPLETE or ERROR a kept session is over.
                                    if(ussdResponse.progress()!= UssdSessionProgressCallback.SessionProgress.PROGRESS) {
                                        // The two-argument remove frees the port only while it
                                        // still maps to this ctx, so a session registered later by
                                        // another command stays.
                                        keepUssdSessionContexts.remove(port.getPortId(), ctx);
                                    }
                                    callback.progress(ctx, ussdResponse.progress(), ussdResponse.ussd());
                                    // Menu items are sent only after the callback for the start
                                    // reply has run, and only while the session is in PROGRESS; an
                                    // empty item list sends nothing.
                                    if(ussdResponse.progress()== UssdSessionProgressCallback.SessionProgress.PROGRESS) {
                                        // Process all menu items.
                                        processUssdMenu(port, imsClient, ussdCommand, ctx, callback);
                                    }
                                }
                            } catch (Exception ex) {
                                // Errors in handling the reply are only logged, so they never
                                // reach the handler below and no ERROR is reported for them.
                                logger.error("{}: USSD response processing failure.", port, ex);
                            }
                        }, Executor.getExecutor())
                        .orTimeout(10, TimeUnit.SECONDS)
                        .exceptionallyAsync((ex) -> {
                            logger.error("{}: USSD processing error.", port, ex);
                            keepUssdSessionContexts.remove(port.getPortId());
                            // Both branches report ERROR; only the state differs, STATE_TIMEOUT
                            // for a timeout and STATE_MAX_RETRY otherwise.
                            if(ex instanceof TimeoutException) {
                                ctx.setState(SendCallProcessingState.STATE_TIMEOUT.getValue());
                                callback.progress(ctx, UssdSessionProgressCallback.SessionProgress.ERROR, null);
                            } else {
                                ctx.setState(SendCallProcessingState.STATE_MAX_RETRY.getValue());
                                callback.progress(ctx, UssdSessionProgressCallback.SessionProgress.ERROR, null);
                            }
                            return null;
                        }, Executor.getExecutor());
                    }
                } catch (Exception ex) {
                    // A failure here is only logged, and the caller gets no callback.
                    logger.error("{}: USSD processing failure.", port, ex);
                }
            }, Executor.getExecutor());

            return true;
        }
        logger.error("{}: No ims client found for port.", port);
        return false;
    }

    private void processUssdMenu(Port port, ImsSipClient imsSipClient, UssdCommandParser.UssdCommand command, SendCallProcessingContext ctx, UssdSessionProgressCallback callback) {
        // The iterator is shared by every later step of the chain, which advances it one item per
        // reply.
        ListIterator<UssdCommandParser.UssdMenuItem> commandIterator = command.menuItems().listIterator();
        processUssdMenuItem(port, imsSipClient, commandIterator, ctx, callback);
    }

    private void processUssdMenuItem(Port port, ImsSipClient imsSipClient, ListIterator<UssdCommandParser.UssdMenuItem> iterator, SendCallProcessingContext ctx, UssdSessionProgressCallback callback) {
        if(iterator.hasNext()) {
            UssdCommandParser.UssdMenuItem menuItem = iterator.next();
            // Set before sending, so ctx tells whether the item being sent is the last one.
            ctx.setHasMoreUssdMenuItems(iterator.hasNext());
            if(logger.isDebugEnabled()) {
                logger.debug("{}: USSD menu, send: {}", port, menuItem);
            }
            // Each item is sent after a fixed one-second delay, for wait and pause items alike;
            // only menu() is read, so a pause item's digit does not change the delay.
            CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS, Executor.getExecutor())
                .execute(() -> {
                    imsSipClient.continueUssdSession(menuItem.menu(), ctx).thenAcceptAsync(result -> {
                        if(logger.isDebugEnabled()) {
                            logger.debug("{}: USSD menu progress: {}, response: {}", port, result.progress(), result.ussd());
                        }
                        callback.progress(ctx, result.progress(), result.ussd());
                        // The next item is sent from this reply handler, so items go out strictly
                        // one after another; a COMPLETE or ERROR reply ends the chain and the
                        // remaining items are never sent.
                        if(result.progress()==UssdSessionProgressCallback.SessionProgress.PROGRESS) {
                            processUssdMenuItem(port, imsSipClient, iterator, ctx, callback);
                        }
                    }, Executor.getExecutor()).exceptionally((ex) -> {
                        logger.error("{}: USSD menu processing error.", port, ex);
                        // A failed item reports ERROR with STATE_MAX_RETRY and ends the chain.
                        ctx.setState(SendCallProcessingState.STATE_MAX_RETRY.getValue());
                        callback.progress(ctx, UssdSessionProgressCallback.SessionProgress.ERROR, null);
                        return null;
                    });
                });
        }
    }
}
