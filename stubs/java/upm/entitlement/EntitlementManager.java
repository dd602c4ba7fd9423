package upm.entitlement;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in replacement for the entitlement library: a GSMA TS.43-like entitlement exchange over
 * HTTP. A GET names the EAP-AKA identity (EAP_ID), the IMEI (terminal_id) and the application; the
 * server answers with an EAP-AKA challenge in "eap-relay-packet" (JSON), which the caller's
 * handler answers and which goes back in a POST on the same session (cookie); the server ends with
 * the application's "EntitlementStatus" or an EAP-Failure.
 */
public class EntitlementManager {
    private static final Logger logger = LogManager.getLogger(EntitlementManager.class.getName());

    private static final String EAP_RELAY = "eap-relay-packet";
    private static final String EAP_RELAY_TYPE = "application/vnd.gsma.eap-relay.v1.0+json";
    private static final String DEFAULT_APP = "ap2004";
    private static final int MAX_ROUNDS = 3;
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final ObjectMapper mapper = new ObjectMapper();

    private EntitlementManager() {
    }

    /**
     * Runs one entitlement exchange for the subscriber. challengeHandler gets each Base64
     * EAP-Request and gives the Base64 EAP-Response (null: no answer, the exchange fails).
     */
    public static CompletableFuture<EntitlementResult> processEntitlement(String imsi, String imei,
            IEntitlementConfiguration configuration, Function<String, CompletableFuture<String>> challengeHandler) {
        try {
            if (configuration.getProtocol() != EntitlementProtocolType.TS43)
                throw new IllegalArgumentException("Unsupported protocol " + configuration.getProtocol());
            String mccmnc = configuration.getMccmnc();
            if (imsi == null || mccmnc == null || mccmnc.length() < 5)
                throw new IllegalArgumentException("IMSI or MCC/MNC missing");
            String mnc = mccmnc.substring(3);
            if (mnc.length() == 2)
                mnc = "0" + mnc;
            String identity = "0" + imsi + "@nai.epc.mnc" + mnc + ".mcc" + mccmnc.substring(0, 3) + ".3gppnetwork.org";
            String app = configuration.getProtocolVariation();
            if (app == null || app.isBlank())
                app = DEFAULT_APP;

            String url = configuration.getServerUrl();
            URI serverUri = URI.create(url);
            URI startUri = URI.create(url + (url.contains("?") ? "&" : "?") + "vers=0&entitlement_version=2.0"
                    + "&terminal_id=" + encode(imei == null ? "" : imei) + "&EAP_ID=" + encode(identity)
                    + "&app=" + encode(app));

            HttpClient client = HttpClient.newBuilder()
                    .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
                    .connectTimeout(TIMEOUT).build();
            HttpRequest request = HttpRequest.newBuilder(startUri).timeout(TIMEOUT)
                    .header("Accept", EAP_RELAY_TYPE + ", application/json").GET().build();
            logger.debug("Entitlement request {}", startUri);
            final String appId = app;
            return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenCompose(response -> handle(client, serverUri, appId, challengeHandler, response, 1));
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static CompletableFuture<EntitlementResult> handle(HttpClient client, URI serverUri, String app,
            Function<String, CompletableFuture<String>> challengeHandler, HttpResponse<String> response, int round) {
        try {
            logger.debug("Entitlement answer {}: {}", response.statusCode(), response.body());
            JsonNode body = null;
            try {
                body = mapper.readTree(response.body());
            } catch (IOException e) {
                // not JSON: judged by the status code below
            }

            if (body != null && body.hasNonNull(EAP_RELAY)) {
                String eap = body.get(EAP_RELAY).asText();
                byte[] packet = Base64.getDecoder().decode(eap);
                int code = packet.length > 0 ? packet[0] : 0;
                if (code == 4)
                    return CompletableFuture.completedFuture(new EntitlementResult(false, -1, "EAP authentication refused"));
                if (code != 1)
                    throw new IOException("Unexpected EAP code " + code);
                if (round > MAX_ROUNDS)
                    throw new IOException("Too many EAP rounds");
                return challengeHandler.apply(eap).thenCompose(answer -> {
                    if (answer == null)
                        return CompletableFuture.failedFuture(new IOException("EAP challenge not answered"));
                    String json = mapper.createObjectNode().put(EAP_RELAY, answer).toString();
                    HttpRequest post = HttpRequest.newBuilder(serverUri).timeout(TIMEOUT)
                            .header("Content-Type", EAP_RELAY_TYPE)
                            .header("Accept", EAP_RELAY_TYPE + ", application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(json)).build();
                    return client.sendAsync(post, HttpResponse.BodyHandlers.ofString())
                            .thenCompose(r -> handle(client, serverUri, app, challengeHandler, r, round + 1));
                });
            }

            if (response.statusCode() != 200)
                throw new IOException("Entitlement server answered HTTP " + response.statusCode());
            JsonNode status = body == null ? null : body.path(app).get("EntitlementStatus");
            if (status == null)
                throw new IOException("No EntitlementStatus for " + app);
            int value = status.asInt(-1);
            return CompletableFuture.completedFuture(new EntitlementResult(value == 1, value,
                    body.path(app).path("Message").asText("EntitlementStatus " + value)));
        } catch (IOException | RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
