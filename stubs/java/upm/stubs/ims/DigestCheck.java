package upm.stubs.ims;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Stand-in code, not part of the gateway: the network side of IMS AKA (RFC 3310 AKAv1-MD5) for the
 * IMS network stand-in: the digest nonce from RAND and AUTN, and the expected digest response
 * (RFC 2617) with RES as the password (empty password when the client sends auts).
 */
public final class DigestCheck {
    private DigestCheck() {
    }

    /** nonce = Base64(RAND || AUTN). */
    public static String nonce(byte[] rand, byte[] autn) {
        byte[] data = Arrays.copyOf(rand, rand.length + autn.length);
        System.arraycopy(autn, 0, data, rand.length, autn.length);
        return Base64.getEncoder().encodeToString(data);
    }

    /** The expected response; qop null or empty means the RFC 2069 form MD5(HA1:nonce:HA2). */
    public static String expected(String username, String realm, byte[] password, String method, String uri,
            String nonce, String nc, String cnonce, String qop) {
        ByteArrayOutputStream a1 = new ByteArrayOutputStream();
        a1.writeBytes((username + ":" + realm + ":").getBytes(StandardCharsets.UTF_8));
        a1.writeBytes(password);
        String ha1 = md5(a1.toByteArray());
        String ha2 = md5((method + ":" + uri).getBytes(StandardCharsets.UTF_8));
        String kd = qop == null || qop.isEmpty() ? ha1 + ":" + nonce + ":" + ha2
                : ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2;
        return md5(kd.getBytes(StandardCharsets.UTF_8));
    }

    /** True when response is the one RES gives (case of the hex ignored). */
    public static boolean check(String response, String username, String realm, byte[] res, String method,
            String uri, String nonce, String nc, String cnonce, String qop) {
        return response != null
                && response.equalsIgnoreCase(expected(username, realm, res, method, uri, nonce, nc, cnonce, qop));
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
