/*
 * Stand-in for the IMS network, not part of the gateway: the P-CSCF/registrar part of the IMS
 * network stand-in (IMS AKA challenge with the stand-ins' test key, digest check, registrations).
 */
package upm.stubs.ims;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.SipURI;
import javax.sip.address.TelURL;
import javax.sip.address.URI;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import upm.stubs.TestAka;

/**
 * Stand-in for the IMS network, not part of the gateway: P-CSCF and registrar. A REGISTER without
 * a usable Authorization gets 401 with an AKAv1-MD5 challenge (nonce = Base64(RAND || AUTN), AUTN
 * from {@link TestAka}); a REGISTER with one is checked (RFC 3310 over RFC 2617, RES as password)
 * and gets 200 or 403; AUTS resynchronises the sequence number. Keeps IMPU -> Contact.
 */
final class Registrar {
    /** One registered public identity. */
    static final class Registration {
        final int number;
        final String impu;
        volatile String impi;
        volatile String imsi;
        volatile String msisdn;
        volatile URI contact;
        volatile String source;
        volatile long expiresAt;

        Registration(int number, String impu) {
            this.number = number;
            this.impu = impu;
        }

        boolean active() {
            return contact != null && expiresAt > System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "#" + number + " " + impu + (imsi != null ? " imsi=" + imsi : "") + (msisdn != null ? " msisdn=+" + msisdn : "")
                    + (contact != null ? " contact=" + contact : "");
        }
    }

    private static final Pattern PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|[^\\s,]+)");

    private final ImsNetworkStandIn sip;
    private final TestAka aka = TestAka.fromSystemProperty();
    private final AtomicLong sequence = new AtomicLong(1);
    private final AtomicInteger numbers = new AtomicInteger();
    /** IMPU -> registration, in order of first registration; entries stay (with contact null) after de-registration. */
    private final Map<String, Registration> registrations = new LinkedHashMap<>();

    Registrar(ImsNetworkStandIn sip) {
        this.sip = sip;
    }

    void handleRegister(RequestEvent event, String remoteIp, int remotePort) throws Exception {
        ServerTransaction tx = sip.serverTransaction(event);
        if (tx == null) {
            return;
        }
        Request request = event.getRequest();
        String impu = uriKey(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI());
        String realm = realm(request);
        Map<String, String> auth = authorization(request);
        String nonce = auth.get("nonce");
        if (nonce == null || nonce.isEmpty()) {
            challenge(tx, request, realm, false);
            return;
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(nonce);
        } catch (IllegalArgumentException ex) {
            data = new byte[0];
        }
        byte[] rand = data.length >= 32 ? Arrays.copyOfRange(data, 0, 16) : null;
        if (rand == null || !aka.checkAutn(rand, Arrays.copyOfRange(data, 16, 32))) {
            ImsNetworkStandIn.print("--- registrar: nonce not issued by this stand-in, new challenge (stale)");
            challenge(tx, request, realm, true);
            return;
        }
        String auts = auth.get("auts");
        // MAC-S in AUTS is never verified here: the SIM's sequence number is taken from the first
        // six bytes and the counter jumps past it. In 3GPP AKA the AuC checks MAC-S before it
        // resynchronises.
        if (auts != null && !auts.isEmpty()) {
            // SQN_MS xor AK || MAC-S; AK is zero for the test function, so the first 6 bytes are SQN_MS
            byte[] a = Base64.getDecoder().decode(auts);
            long sqnMs = 0;
            for (int i = 0; i < 6 && i < a.length; i++) {
                sqnMs = (sqnMs << 8) | (a[i] & 0xff);
            }
            sequence.set(sqnMs + 1);
            ImsNetworkStandIn.print("--- registrar: synchronisation failure, SIM sequence " + sqnMs + ", new challenge");
            challenge(tx, request, realm, false);
            return;
        }
        boolean ok = DigestCheck.check(auth.get("response"), auth.get("username"), auth.get("realm"), aka.res(rand),
                request.getMethod(), auth.get("uri"), nonce, auth.get("nc"), auth.get("cnonce"), auth.get("qop"));
        if (!ok) {
            ImsNetworkStandIn.print("--- registrar: digest response of " + auth.get("username") + " is wrong -> 403");
            sip.send(tx, sip.messages.createResponse(Response.FORBIDDEN, request));
            return;
        }

        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        int expires = requestedExpires(request, contact);
        Response ok200 = sip.messages.createResponse(Response.OK, request);
        Registration reg;
        synchronized (registrations) {
            reg = registrations.computeIfAbsent(impu, k -> new Registration(numbers.incrementAndGet(), k));
        }
        // A wildcard Contact de-registers whatever Expires says and however many Contacts come
        // with it, whereas RFC 3261 answers 400 to a wildcard unless it is the only Contact and
        // Expires is 0.
        if (expires == 0 || contact == null || contact.getAddress().isWildcard()) {
            reg.contact = null;
            reg.expiresAt = 0;
            ok200.setHeader(sip.expires(0));
            if (contact != null && !contact.getAddress().isWildcard()) {
                ContactHeader c = (ContactHeader) contact.clone();
                c.setExpires(0);
                ok200.setHeader(c);
            }
            ImsNetworkStandIn.print("--- registrar: de-registered " + reg);
        } else {
            int granted = Math.min(expires, Integer.getInteger("ims.expires", expires));
            reg.impi = auth.get("username");
            // The IMSI is not taken from subscriber data as an HSS would provide it. It is the
            // user part of the IMPI, else of the IMPU, when that part has 6 to 15 digits, and
            // otherwise the IMPI itself.
            reg.imsi = imsi(reg.impi, impu);
            // The MSISDN is derived unless an ims.msisdn.<imsi> property gives it. For example,
            // IMSI 001010123456789 gives 1555 plus its last seven digits, 15553456789. An IMSI
            // with fewer than seven digits is padded with zeros.
            reg.msisdn = System.getProperty("ims.msisdn." + reg.imsi, msisdn(reg.imsi));
            reg.contact = (URI) contact.getAddress().getURI().clone();
            reg.source = remoteIp + ":" + remotePort;
            reg.expiresAt = System.currentTimeMillis() + granted * 1000L;
            ContactHeader c = (ContactHeader) contact.clone();
            c.setExpires(granted);
            ok200.setHeader(c);
            ok200.setHeader(sip.expires(granted));
            ok200.addHeader(sip.headers.createHeader("P-Associated-URI", "<" + impu + ">"));
            ok200.addHeader(sip.headers.createHeader("P-Associated-URI", "<tel:+" + reg.msisdn + ">"));
            ok200.addHeader(sip.headers.createHeader("Service-Route",
                    "<sip:orig@" + sip.host + ":" + sip.port + ";lr>"));
            ImsNetworkStandIn.print("--- registrar: registered " + reg + " for " + granted + " s");
        }
        sip.send(tx, ok200);
    }

    private void challenge(ServerTransaction tx, Request request, String realm, boolean stale) throws Exception {
        byte[] rand = TestAka.newRand();
        long seq = sequence.getAndIncrement();
        String nonce = DigestCheck.nonce(rand, aka.autn(rand, seq));
        Response response = sip.messages.createResponse(Response.UNAUTHORIZED, request);
        response.addHeader(sip.headers.createHeader("WWW-Authenticate", "Digest realm=\"" + realm + "\", nonce=\""
                + nonce + "\", algorithm=AKAv1-MD5, qop=\"auth\"" + (stale ? ", stale=TRUE" : "")));
        ImsNetworkStandIn.print("--- registrar: challenge realm " + realm + " RAND " + ImsNetworkStandIn.hex(rand)
                + " SQN " + seq);
        sip.send(tx, response);
    }

    /** The realm: the Request-URI's domain, or the To domain when the Request-URI names an address. */
    private String realm(Request request) {
        String host = request.getRequestURI() instanceof SipURI u ? u.getHost() : null;
        if (host == null || host.isEmpty() || Character.isDigit(host.charAt(0)) || host.startsWith("[")) {
            URI to = ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI();
            host = to instanceof SipURI u ? u.getHost() : sip.domain;
        }
        return host;
    }

    private static int requestedExpires(Request request, ContactHeader contact) {
        if (contact != null && contact.getExpires() >= 0) {
            return contact.getExpires();
        }
        ExpiresHeader eh = request.getExpires();
        return eh != null ? eh.getExpires() : 3600;
    }

    /** The parameters of the Authorization header (raw text, so that every parameter is kept as sent). */
    static Map<String, String> authorization(Request request) {
        Map<String, String> params = new LinkedHashMap<>();
        Header h = request.getHeader("Authorization");
        if (h == null) {
            return params;
        }
        String text = h.toString();
        text = text.substring(text.indexOf(':') + 1).trim();
        if (text.regionMatches(true, 0, "Digest", 0, 6)) {
            text = text.substring(6);
        }
        Matcher m = PARAM.matcher(text);
        while (m.find()) {
            params.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
        }
        return params;
    }

    /** scheme:user@host of a URI (no parameters), or a tel URI's number. */
    static String uriKey(URI uri) {
        if (uri instanceof SipURI s) {
            return s.getScheme() + ":" + (s.getUser() != null ? s.getUser() + "@" : "") + s.getHost();
        }
        if (uri instanceof TelURL t) {
            return "tel:" + (t.isGlobal() ? "+" : "") + t.getPhoneNumber();
        }
        return uri.toString();
    }

    private static String imsi(String impi, String impu) {
        for (String s : new String[] { impi, impu.replaceFirst("^sips?:", "") }) {
            if (s != null) {
                String user = s.contains("@") ? s.substring(0, s.indexOf('@')) : s;
                if (user.matches("\\d{6,15}")) {
                    return user;
                }
            }
        }
        return impi;
    }

    /** A number for the IMSI: 1555 and its last seven digits. */
    private static String msisdn(String imsi) {
        String digits = imsi == null ? "" : imsi.replaceAll("\\D", "");
        digits = "0000000" + digits;
        return "1555" + digits.substring(digits.length() - 7);
    }

    /** Finds an active registration by number, IMPU (or part of it), IMSI or MSISDN. */
    Registration find(String key) {
        String k = key.startsWith("+") ? key.substring(1) : key;
        synchronized (registrations) {
            for (Registration r : registrations.values()) {
                if (r.active() && (String.valueOf(r.number).equals(k) || r.impu.equals(key) || k.equals(r.imsi)
                        || k.equals(r.msisdn))) {
                    return r;
                }
            }
            for (Registration r : registrations.values()) {
                if (r.active() && r.impu.contains(key)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The registration that sent a request: by From IMPU, else by the contact's address. */
    Registration findBySender(Request request, String remoteIp) {
        String from = uriKey(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI());
        List<Registration> all;
        synchronized (registrations) {
            all = new ArrayList<>(registrations.values());
        }
        for (Registration r : all) {
            if (r.active() && (r.impu.equals(from) || from.equals("tel:+" + r.msisdn))) {
                return r;
            }
        }
        for (Registration r : all) {
            if (r.active() && r.contact instanceof SipURI s && sameAddress(s.getHost(), remoteIp)) {
                return r;
            }
        }
        return null;
    }

    private static boolean sameAddress(String a, String b) {
        try {
            return InetAddress.getByName(a).equals(InetAddress.getByName(b));
        } catch (Exception ex) {
            return a.equals(b);
        }
    }

    void printList() {
        List<Registration> all;
        synchronized (registrations) {
            all = new ArrayList<>(registrations.values());
        }
        StringBuilder sb = new StringBuilder("registrations:");
        ListIterator<Registration> it = all.listIterator();
        while (it.hasNext()) {
            Registration r = it.next();
            long left = (r.expiresAt - System.currentTimeMillis()) / 1000;
            sb.append("\n  ").append(r).append(r.active() ? " (" + left + " s left, from " + r.source + ")" : " (not registered)");
        }
        ImsNetworkStandIn.print(all.isEmpty() ? "no registrations" : sb.toString());
    }
}
