package upm.eapaka;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in replacement for the EAP-AKA library: IMS AKA (RFC 3310, AKAv1-MD5). The digest nonce
 * holds RAND (16) || AUTN (16) || server data; the SIM answers RES/CK/IK, or AUTS on a
 * synchronisation failure; the digest response follows RFC 2617 with RES as the password (the
 * empty password together with AUTS on a synchronisation failure).
 */
public class EapAkaApi {
    private static final Logger logger = LogManager.getLogger(EapAkaApi.class.getName());

    /**
     * The outcome of one challenge: the digest response, the Base64 AUTS (null unless the SIM
     * reported a synchronisation failure), and the keys (null on a synchronisation failure).
     */
    public record AkaResult(String response, String synchronizationFailureResponse, byte[] Ik, byte[] Ck) {
        @Override
        public String toString() {
            return "AkaResult [response=" + response + ", auts=" + synchronizationFailureResponse + "]";
        }
    }

    private final EapAkaContext ctx;

    public EapAkaApi(EapAkaContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Answers the challenge in nonce (Base64) through the SIM. Runs on the calling thread (the SIM
     * call blocks); completes with null when the SIM gives no answer, exceptionally on a bad nonce
     * or algorithm.
     */
    public CompletableFuture<AkaResult> getEapAkaResponse(String nonce) {
        try {
            String algorithm = ctx.getAlgorithm();
            if (algorithm != null && !algorithm.equalsIgnoreCase("AKAv1-MD5"))
                throw new EapAkaException("Unsupported algorithm " + algorithm);

            byte[] data;
            try {
                data = Base64.getDecoder().decode(nonce.trim());
            } catch (IllegalArgumentException e) {
                throw new EapAkaException("Nonce is not Base64");
            }
            if (data.length < 32)
                throw new EapAkaException("Nonce too short for RAND and AUTN");

            SimAuthentication sim = SimAuthentication.run(ctx, Arrays.copyOfRange(data, 0, 16),
                    Arrays.copyOfRange(data, 16, 32));
            if (sim == null)
                return CompletableFuture.completedFuture(null);

            ctx.setNonce(nonce);
            chooseQop();
            if (sim.auts != null) {
                String auts = Base64.getEncoder().encodeToString(sim.auts);
                logger.debug("SIM reports synchronisation failure");
                return CompletableFuture.completedFuture(new AkaResult(digest(new byte[0]), auts, null, null));
            }
            return CompletableFuture.completedFuture(new AkaResult(digest(sim.res), null, sim.ik, sim.ck));
        } catch (EapAkaException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Reduces a qop list from the challenge to the one value used ("auth" when offered), fills in nc
     * and cnonce when missing, and stores them in the context for the Authorization header.
     */
    private void chooseQop() {
        String offered = ctx.getQop();
        if (offered == null || offered.isBlank()) {
            ctx.setQop(null);
            return;
        }
        String chosen = null;
        for (String option : offered.replace("\"", "").split(",")) {
            option = option.trim();
            if (option.equalsIgnoreCase("auth")) {
                chosen = "auth";
                break;
            }
            if (option.equalsIgnoreCase("auth-int"))
                chosen = "auth-int";
        }
        if (chosen == null)
            chosen = offered.trim();
        ctx.setQop(chosen);
        if (ctx.getNc() == null)
            ctx.setNc("00000001");
        if (ctx.getCnonce() == null) {
            byte[] cnonce = new byte[16];
            new SecureRandom().nextBytes(cnonce);
            ctx.setCnonce(HexFormat.of().formatHex(cnonce));
        }
    }

    /** RFC 2617 digest response over the context's fields with the given password bytes. */
    private String digest(byte[] password) {
        String username = ctx.getUsername() != null ? ctx.getUsername() : ctx.getIdentity();
        String method = ctx.getMethod() != null ? ctx.getMethod() : "REGISTER";
        String qop = ctx.getQop();

        ByteArrayOutputStream a1 = new ByteArrayOutputStream();
        a1.writeBytes((username + ":" + nullToEmpty(ctx.getRealm()) + ":").getBytes(StandardCharsets.UTF_8));
        a1.writeBytes(password);
        String ha1 = md5Hex(a1.toByteArray());

        String a2 = method + ":" + nullToEmpty(ctx.getUri());
        if ("auth-int".equalsIgnoreCase(qop))
            a2 += ":" + md5Hex(nullToEmpty(ctx.getEntity()).getBytes(StandardCharsets.UTF_8));
        String ha2 = md5Hex(a2.getBytes(StandardCharsets.UTF_8));

        String kd = qop != null
                ? ha1 + ":" + ctx.getNonce() + ":" + ctx.getNc() + ":" + ctx.getCnonce() + ":" + qop + ":" + ha2
                : ha1 + ":" + ctx.getNonce() + ":" + ha2;
        return md5Hex(kd.getBytes(StandardCharsets.UTF_8));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String md5Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
