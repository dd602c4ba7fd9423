/*
 * Stand-in for the IMS network, not part of the gateway: the USSD server part of the IMS network
 * stand-in (3GPP TS 24.390 USSD over an INVITE dialog with ussd-data XML bodies).
 */
package upm.stubs.ims;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.SipURI;
import javax.sip.address.TelURL;
import javax.sip.header.Header;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Stand-in for the IMS network, not part of the gateway: a USSD server. An INVITE carrying
 * application/vnd.3gpp.ussd+xml starts a session: *100# answers a menu ("1. Balance 2. Help") in the
 * 200 and goes on with the user's choices (INFO from the user, INFO or BYE with the next text);
 * *101# answers 200 and then ends with a BYE carrying the balance; any other code answers 200 and a
 * BYE with an error-code.
 */
final class UssdServer {
    static final String INFO_PACKAGE = "g.3gpp.ussd";
    static final String MENU = "1. Balance 2. Help";
    static final String HELP = "Help: dial *101# for your balance. 0. Back 9. Exit";
    static final String BALANCE = "Your balance is 12.34 EUR.";
    /** The TS 24.080 error for a code the server does not know: unexpectedDataValue (36). */
    static final int ERROR_UNKNOWN_CODE = 36;

    /**
     * The body is matched as text, not parsed as XML, so the tag must appear exactly as
     * <ussd-string> with no attributes, namespace prefix or inner whitespace, and any CDATA
     * markers stay in the result; an XML parser would accept all of these forms.
     */
    private static final Pattern USSD_STRING = Pattern.compile("<ussd-string>(.*?)</ussd-string>", Pattern.DOTALL);

    private enum State { MENU, HELP, FINAL }

    private static final class Session {
        final String code;
        volatile State state;
        volatile Dialog dialog;
        /** Text of the BYE that ends the session once the ACK arrives (single-shot and errors). */
        volatile String byeText;
        volatile Integer byeError;

        Session(String code) {
            this.code = code;
        }
    }

    private final ImsNetworkStandIn sip;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    UssdServer(ImsNetworkStandIn sip) {
        this.sip = sip;
    }

    boolean owns(String callId) {
        return sessions.containsKey(callId);
    }

    /** True for an INVITE with a USSD body, a Recv-Info for USSD, or a dial string ending in '#'. */
    static boolean isUssdRequest(Request request) {
        if (ImsNetworkStandIn.contentSubType(request).contains("ussd")
                || new String(ImsNetworkStandIn.body(request), StandardCharsets.UTF_8).contains("<ussd-data")) {
            return true;
        }
        Header recvInfo = request.getHeader("Recv-Info");
        if (recvInfo != null && recvInfo.toString().contains(INFO_PACKAGE)) {
            return true;
        }
        String user = dialString(request);
        return user != null && user.matches("[*#][0-9*#]*#");
    }

    private static String dialString(Request request) {
        if (request.getRequestURI() instanceof SipURI u) {
            return u.getUser();
        }
        if (request.getRequestURI() instanceof TelURL t) {
            return t.getPhoneNumber();
        }
        return null;
    }

    /** The ussd-string of a message body (also inside a multipart body), XML entities resolved. */
    static String ussdString(Message message) {
        Matcher m = USSD_STRING.matcher(new String(ImsNetworkStandIn.body(message), StandardCharsets.UTF_8));
        if (!m.find()) {
            return null;
        }
        // Only the five predefined XML entities are turned back into characters here, so a numeric
        // character reference such as &#233; stays as written, whereas an XML parser would resolve
        // it to the character.
        return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    static String ussdData(String text, Integer errorCode) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ussd-data>\n"
                + "    <language>en</language>\n");
        if (text != null) {
            sb.append("    <ussd-string>").append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</ussd-string>\n");
        }
        if (errorCode != null) {
            sb.append("    <error-code>").append(errorCode).append("</error-code>\n");
        }
        return sb.append("</ussd-data>\n").toString();
    }

    void handleInvite(RequestEvent event) throws Exception {
        ServerTransaction tx = sip.serverTransaction(event);
        if (tx == null) {
            return;
        }
        Request request = event.getRequest();
        String callId = ImsNetworkStandIn.callId(request);
        Session existing = sessions.get(callId);
        if (existing != null) {
            // re-INVITE inside the session: accept without a new USSD text
            Response ok = sip.messages.createResponse(Response.OK, request);
            ok.addHeader(sip.contact("ussd"));
            sip.send(tx, ok);
            return;
        }
        String code = ussdString(request);
        if (code == null) {
            code = dialString(request);
        }
        Session session = new Session(code);
        sessions.put(callId, session);
        ImsNetworkStandIn.print("--- USSD: session " + callId + " for code " + code);

        Response ok = sip.messages.createResponse(Response.OK, request);
        ImsNetworkStandIn.setToTag(ok, ImsNetworkStandIn.newTag());
        ok.addHeader(sip.contact("ussd"));
        ok.addHeader(sip.headers.createHeader("Recv-Info", INFO_PACKAGE));
        String normalized = code == null ? "" : code.trim();
        switch (normalized) {
            case "*100#" -> {
                session.state = State.MENU;
                ok.setContent(ussdData(MENU, null), sip.contentType("application", "vnd.3gpp.ussd+xml"));
            }
            case "*101#" -> {
                session.state = State.FINAL;
                session.byeText = BALANCE;
            }
            default -> {
                session.state = State.FINAL;
                session.byeError = ERROR_UNKNOWN_CODE;
                ImsNetworkStandIn.print("--- USSD: unknown code " + code + ", ends with error-code " + ERROR_UNKNOWN_CODE);
            }
        }
        sip.send(tx, ok);
        session.dialog = tx.getDialog();
        if (session.byeText != null || session.byeError != null) {
            // the BYE goes out on the ACK; if none comes, after two seconds
            sip.timer.schedule(() -> sendBye(callId), 2, TimeUnit.SECONDS);
        }
    }

    void handleAck(RequestEvent event) {
        String callId = ImsNetworkStandIn.callId(event.getRequest());
        Session session = sessions.get(callId);
        if (session != null && session.dialog == null) {
            session.dialog = event.getDialog();
        }
        if (session != null && (session.byeText != null || session.byeError != null)) {
            sip.timer.schedule(() -> sendBye(callId), 200, TimeUnit.MILLISECONDS);
        }
    }

    /** The user's answer inside the session: 200, then the next text in an INFO or the final one in a BYE. */
    void handleInfo(RequestEvent event) throws Exception {
        String callId = ImsNetworkStandIn.callId(event.getRequest());
        Session session = sessions.get(callId);
        String choice = ussdString(event.getRequest());
        sip.respond(event, Response.OK);
        if (session == null || choice == null) {
            return;
        }
        ImsNetworkStandIn.print("--- USSD: user answered '" + choice + "' in state " + session.state);
        String next;
        switch (session.state) {
            case MENU -> {
                switch (choice.trim()) {
                    case "1" -> {
                        session.state = State.FINAL;
                        session.byeText = BALANCE;
                        next = null;
                    }
                    case "2" -> {
                        session.state = State.HELP;
                        next = HELP;
                    }
                    default -> next = "Invalid choice. " + MENU;
                }
            }
            case HELP -> {
                switch (choice.trim()) {
                    case "0" -> {
                        session.state = State.MENU;
                        next = MENU;
                    }
                    case "9" -> {
                        session.state = State.FINAL;
                        session.byeText = "Goodbye.";
                        next = null;
                    }
                    default -> next = "Invalid choice. " + HELP;
                }
            }
            default -> {
                session.byeText = "Session ended.";
                next = null;
            }
        }
        sip.timer.schedule(() -> {
            if (next != null) {
                sendInfo(callId, next);
            } else {
                sendBye(callId);
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    void handleBye(RequestEvent event) throws Exception {
        String callId = ImsNetworkStandIn.callId(event.getRequest());
        sessions.remove(callId);
        ImsNetworkStandIn.print("--- USSD: session " + callId + " ended by the user");
        sip.respond(event, Response.OK);
    }

    void handleCancel(RequestEvent event) throws Exception {
        sessions.remove(ImsNetworkStandIn.callId(event.getRequest()));
        sip.respond(event, Response.OK);
    }

    private void sendInfo(String callId, String text) {
        Session session = sessions.get(callId);
        if (session == null || session.dialog == null) {
            return;
        }
        try {
            Request info = session.dialog.createRequest(Request.INFO);
            info.addHeader(sip.headers.createHeader("Info-Package", INFO_PACKAGE));
            info.addHeader(sip.headers.createContentDispositionHeader("Info-Package"));
            info.setContent(ussdData(text, null), sip.contentType("application", "vnd.3gpp.ussd+xml"));
            sip.send(session.dialog, info);
        } catch (Exception ex) {
            ImsNetworkStandIn.print("!!! USSD: cannot send INFO: " + ex);
        }
    }

    private void sendBye(String callId) {
        Session session = sessions.remove(callId);
        if (session == null || session.dialog == null || session.dialog.getState() != DialogState.CONFIRMED) {
            if (session != null && session.dialog != null && session.dialog.getState() != DialogState.TERMINATED) {
                sessions.put(callId, session);
            }
            return;
        }
        try {
            Request bye = session.dialog.createRequest(Request.BYE);
            bye.setContent(ussdData(session.byeText, session.byeError), sip.contentType("application", "vnd.3gpp.ussd+xml"));
            ImsNetworkStandIn.print("--- USSD: session " + callId + " ends: "
                    + (session.byeError != null ? "error-code " + session.byeError : session.byeText));
            sip.send(session.dialog, bye);
        } catch (Exception ex) {
            ImsNetworkStandIn.print("!!! USSD: cannot send BYE: " + ex);
        }
    }
}
