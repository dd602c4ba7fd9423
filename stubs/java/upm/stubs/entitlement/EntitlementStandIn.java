package upm.stubs.entitlement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import upm.eapaka.EapAkaSupport;
import upm.stubs.TestAka;

/**
 * Stand-in for the operator's entitlement server (GSMA TS.43-like, JSON): a GET with EAP_ID gets
 * an EAP-Request/AKA-Challenge made with the shared test key (TestAka), the POSTed
 * EAP-Response/AKA-Challenge is checked (AT_RES, AT_MAC), and the answer is the application's
 * EntitlementStatus (1; 0 with -Dentitled=false) or an EAP-Failure. Prints what it receives.
 *
 * Start: java -cp ... upm.stubs.entitlement.EntitlementStandIn [host] [port]
 * (defaults from -Dentitlement.host=127.0.0.1, -Dentitlement.port=8480; key from -Daka.key).
 */
public class EntitlementStandIn {
    private static final String EAP_RELAY = "eap-relay-packet";
    private static final String COOKIE = "EAPSESSION";

    private record Session(String identity, String app, int identifier, byte[] rand, byte[] kAut) {
    }

    private final TestAka aka = TestAka.fromSystemProperty();
    private final boolean entitled = Boolean.parseBoolean(System.getProperty("entitled", "true"));
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() / 1000);
    private final SecureRandom random = new SecureRandom();
    private final ObjectMapper mapper = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : System.getProperty("entitlement.host", "127.0.0.1");
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("entitlement.port", "8480"));
        EntitlementStandIn standIn = new EntitlementStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("Entitlement stand-in on http://" + host + ":" + port + "/ entitled=" + standIn.entitled);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("<< " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie") + (body.isEmpty() ? "" : " " + body));
            if ("GET".equals(exchange.getRequestMethod()))
                start(exchange);
            else if ("POST".equals(exchange.getRequestMethod()))
                answer(exchange, body);
            else
                send(exchange, 405, mapper.createObjectNode());
        } catch (RuntimeException e) {
            System.out.println("!! " + e);
            send(exchange, 400, mapper.createObjectNode().put("error", String.valueOf(e.getMessage())));
        }
    }

    /** GET: a new session and its AKA-Challenge. */
    private void start(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String identity = query.get("EAP_ID");
        if (identity == null) {
            send(exchange, 400, mapper.createObjectNode().put("error", "EAP_ID missing"));
            return;
        }
        String app = query.getOrDefault("app", "ap2004");
        byte[] rand = TestAka.newRand();
        byte[] autn = aka.autn(rand, sequence.incrementAndGet());
        byte[] kAut = EapAkaSupport.authenticationKey(identity, aka.ik(rand), aka.ck(rand));
        int identifier = random.nextInt(256);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { EapAkaSupport.CODE_REQUEST, (byte) identifier, 0, 0,
                EapAkaSupport.TYPE_AKA, EapAkaSupport.SUBTYPE_CHALLENGE, 0, 0 });
        out.writeBytes(new byte[] { EapAkaSupport.AT_RAND, 5, 0, 0 });
        out.writeBytes(rand);
        out.writeBytes(new byte[] { EapAkaSupport.AT_AUTN, 5, 0, 0 });
        out.writeBytes(autn);
        out.writeBytes(new byte[] { EapAkaSupport.AT_MAC, 5, 0, 0 });
        out.writeBytes(new byte[16]);
        byte[] packet = out.toByteArray();
        packet[3] = (byte) packet.length;
        System.arraycopy(EapAkaSupport.mac(kAut, packet, packet.length - 16), 0, packet, packet.length - 16, 16);

        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, new Session(identity, app, identifier, rand, kAut));
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sessionId + "; Path=/");
        System.out.println("   challenge for " + identity + " app " + app + " imei " + query.get("terminal_id"));
        send(exchange, 200, mapper.createObjectNode().put(EAP_RELAY, Base64.getEncoder().encodeToString(packet)));
    }

    /** POST: the EAP-Response of the session named by the cookie. */
    private void answer(HttpExchange exchange, String body) throws IOException {
        Session session = sessions.remove(sessionId(exchange.getRequestHeaders().getFirst("Cookie")));
        JsonNode json = mapper.readTree(body);
        if (session == null || !json.hasNonNull(EAP_RELAY)) {
            send(exchange, 400, mapper.createObjectNode().put("error", "no session or no eap-relay-packet"));
            return;
        }
        byte[] packet = Base64.getDecoder().decode(json.get(EAP_RELAY).asText());
        String failure = check(session, packet);
        if (failure != null) {
            System.out.println("   refused " + session.identity() + ": " + failure);
            byte[] eapFailure = { EapAkaSupport.CODE_FAILURE, (byte) session.identifier(), 0, 4 };
            send(exchange, 403, mapper.createObjectNode().put(EAP_RELAY, Base64.getEncoder().encodeToString(eapFailure)));
            return;
        }
        System.out.println("   authenticated " + session.identity() + ", entitled=" + entitled);
        ObjectNode result = mapper.createObjectNode();
        result.putObject("Token").put("token", UUID.randomUUID().toString()).put("validity", 86400);
        result.putObject(session.app()).put("EntitlementStatus", entitled ? 1 : 0)
                .put("Message", entitled ? "service enabled" : "service not entitled");
        send(exchange, 200, result);
    }

    /** Null when the packet is an AKA-Challenge response with the right AT_RES and AT_MAC. */
    private String check(Session session, byte[] packet) {
        if (packet.length < 8 || EapAkaSupport.length(packet) != packet.length)
            return "bad EAP length";
        if (packet[0] != EapAkaSupport.CODE_RESPONSE || (packet[1] & 0xff) != session.identifier()
                || packet[4] != EapAkaSupport.TYPE_AKA)
            return "not an EAP-Response/AKA with identifier " + session.identifier();
        if (packet[5] != EapAkaSupport.SUBTYPE_CHALLENGE)
            return "subtype " + packet[5] + " (2 authentication reject, 4 synchronization failure)";
        int resPos = EapAkaSupport.findAttribute(packet, EapAkaSupport.AT_RES);
        int macPos = EapAkaSupport.findAttribute(packet, EapAkaSupport.AT_MAC);
        if (resPos < 0 || macPos < 0)
            return "AT_RES or AT_MAC missing";
        int resBits = ((packet[resPos + 2] & 0xff) << 8) | (packet[resPos + 3] & 0xff);
        byte[] res = Arrays.copyOfRange(packet, resPos + 4, resPos + 4 + resBits / 8);
        if (!Arrays.equals(res, aka.res(session.rand())))
            return "wrong AT_RES";
        byte[] mac = Arrays.copyOfRange(packet, macPos + 4, macPos + 20);
        if (!Arrays.equals(mac, EapAkaSupport.mac(session.kAut(), packet, macPos + 4)))
            return "wrong AT_MAC";
        return null;
    }

    private static String sessionId(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE))
                    return pair[1];
            }
        }
        return "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] pair = part.split("=", 2);
                result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private void send(HttpExchange exchange, int status, ObjectNode json) throws IOException {
        byte[] data = mapper.writeValueAsBytes(json);
        System.out.println(">> " + status + " " + json);
        exchange.getResponseHeaders().add("Content-Type", json.has(EAP_RELAY)
                ? "application/vnd.gsma.eap-relay.v1.0+json" : "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(data);
        }
    }
}
