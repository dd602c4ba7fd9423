package upm.eapaka;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in replacement for the EAP-AKA library: RFC 4187 constants, key derivation (MK and the
 * FIPS 186-2 PRF), AT_MAC and attribute lookup, shared by the peer side and the entitlement server
 * stand-in.
 */
public final class EapAkaSupport {
    public static final int CODE_REQUEST = 1;
    public static final int CODE_RESPONSE = 2;
    public static final int CODE_FAILURE = 4;
    public static final int TYPE_AKA = 23;
    public static final int SUBTYPE_CHALLENGE = 1;
    public static final int SUBTYPE_SYNCHRONIZATION_FAILURE = 4;
    public static final int AT_RAND = 1;
    public static final int AT_AUTN = 2;
    public static final int AT_RES = 3;
    public static final int AT_AUTS = 4;
    public static final int AT_MAC = 11;

    private EapAkaSupport() {
    }

    /** MK = SHA1(Identity | IK | CK). */
    private static byte[] masterKey(String identity, byte[] ik, byte[] ck) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(identity.getBytes(StandardCharsets.UTF_8));
            sha1.update(ik);
            sha1.update(ck);
            return sha1.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** K_aut: bytes 16..31 of the PRF output (K_encr, K_aut, MSK, EMSK) keyed with MK. */
    public static byte[] authenticationKey(String identity, byte[] ik, byte[] ck) {
        return Arrays.copyOfRange(prf(masterKey(identity, ik, ck), 32), 16, 32);
    }

    /**
     * The FIPS 186-2 (change notice 1) PRF of RFC 4187 section 7: XKEY = MK, XSEED = 0, G = the
     * SHA-1 compression function, 2 x 160 bits per round.
     */
    private static byte[] prf(byte[] mk, int length) {
        byte[] xkey = Arrays.copyOf(mk, 20);
        byte[] out = new byte[(length + 39) / 40 * 40];
        for (int pos = 0; pos < length; pos += 20) {
            byte[] w = sha1Compress(xkey);
            System.arraycopy(w, 0, out, pos, 20);
            // XKEY = (1 + XKEY + w) mod 2^160
            int carry = 1;
            for (int i = 19; i >= 0; i--) {
                int sum = (xkey[i] & 0xff) + (w[i] & 0xff) + carry;
                xkey[i] = (byte) sum;
                carry = sum >> 8;
            }
        }
        return Arrays.copyOf(out, length);
    }

    /** SHA-1 compression of one zero-padded 512-bit block from the standard initial state. */
    private static byte[] sha1Compress(byte[] block20) {
        int[] h = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };
        byte[] block = Arrays.copyOf(block20, 64);
        int[] w = new int[80];
        for (int i = 0; i < 16; i++)
            w[i] = ((block[4 * i] & 0xff) << 24) | ((block[4 * i + 1] & 0xff) << 16)
                    | ((block[4 * i + 2] & 0xff) << 8) | (block[4 * i + 3] & 0xff);
        for (int i = 16; i < 80; i++)
            w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; i++) {
            int f, k;
            if (i < 20) {
                f = (b & c) | (~b & d);
                k = 0x5A827999;
            } else if (i < 40) {
                f = b ^ c ^ d;
                k = 0x6ED9EBA1;
            } else if (i < 60) {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8F1BBCDC;
            } else {
                f = b ^ c ^ d;
                k = 0xCA62C1D6;
            }
            int t = Integer.rotateLeft(a, 5) + f + e + k + w[i];
            e = d;
            d = c;
            c = Integer.rotateLeft(b, 30);
            b = a;
            a = t;
        }
        int[] r = { h[0] + a, h[1] + b, h[2] + c, h[3] + d, h[4] + e };
        byte[] out = new byte[20];
        for (int i = 0; i < 5; i++) {
            out[4 * i] = (byte) (r[i] >>> 24);
            out[4 * i + 1] = (byte) (r[i] >>> 16);
            out[4 * i + 2] = (byte) (r[i] >>> 8);
            out[4 * i + 3] = (byte) r[i];
        }
        return out;
    }

    /**
     * HMAC-SHA1-128 with K_aut over the packet whose AT_MAC value (16 bytes at macOffset) is
     * taken as zero.
     */
    public static byte[] mac(byte[] kAut, byte[] packet, int macOffset) {
        byte[] copy = packet.clone();
        Arrays.fill(copy, macOffset, macOffset + 16, (byte) 0);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(kAut, "HmacSHA1"));
            return Arrays.copyOf(mac.doFinal(copy), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Offset of the first attribute of the given type in an EAP-AKA packet (attributes start at
     * byte 8), or -1. Throws IllegalArgumentException on a malformed attribute list.
     */
    public static int findAttribute(byte[] packet, int type) {
        int end = Math.min(packet.length, length(packet));
        int pos = 8;
        while (pos + 2 <= end) {
            int attrLength = (packet[pos + 1] & 0xff) * 4;
            if (attrLength == 0 || pos + attrLength > end)
                throw new IllegalArgumentException("Malformed EAP-AKA attribute at " + pos);
            if ((packet[pos] & 0xff) == type)
                return pos;
            pos += attrLength;
        }
        return -1;
    }

    /** The EAP Length field. */
    public static int length(byte[] packet) {
        return ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
    }
}
