package upm.eapaka;

import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in replacement for the EAP-AKA library: a parsed EAP-Request/AKA-Challenge (RFC 4187) with
 * RAND, AUTN and the AT_MAC position.
 */
public class EapAkaChallenge {
    private final byte[] packet;
    private final int identifier;
    private final byte[] rand;
    private final byte[] autn;
    private final int macOffset;

    private EapAkaChallenge(byte[] packet, int identifier, byte[] rand, byte[] autn, int macOffset) {
        this.packet = packet;
        this.identifier = identifier;
        this.rand = rand;
        this.autn = autn;
        this.macOffset = macOffset;
    }

    /**
     * Parses the Base64 EAP packet. Throws IllegalArgumentException when it is not an
     * EAP-Request/AKA-Challenge with AT_RAND, AT_AUTN and AT_MAC.
     */
    public static EapAkaChallenge parseEapAkaChallenge(EapAkaContext ctx, String base64) {
        if (base64 == null)
            throw new IllegalArgumentException("No EAP packet");
        byte[] packet = Base64.getDecoder().decode(base64.trim());
        if (packet.length < 8 || EapAkaSupport.length(packet) > packet.length)
            throw new IllegalArgumentException("Truncated EAP packet");
        packet = Arrays.copyOf(packet, EapAkaSupport.length(packet));
        if (packet[0] != EapAkaSupport.CODE_REQUEST || packet[4] != EapAkaSupport.TYPE_AKA
                || packet[5] != EapAkaSupport.SUBTYPE_CHALLENGE)
            throw new IllegalArgumentException("Not an EAP-Request/AKA-Challenge");

        int randPos = EapAkaSupport.findAttribute(packet, EapAkaSupport.AT_RAND);
        int autnPos = EapAkaSupport.findAttribute(packet, EapAkaSupport.AT_AUTN);
        int macPos = EapAkaSupport.findAttribute(packet, EapAkaSupport.AT_MAC);
        if (randPos < 0 || autnPos < 0 || macPos < 0)
            throw new IllegalArgumentException("AKA-Challenge lacks AT_RAND, AT_AUTN or AT_MAC");
        if (packet[randPos + 1] != 5 || packet[autnPos + 1] != 5 || packet[macPos + 1] != 5)
            throw new IllegalArgumentException("Bad attribute length in AKA-Challenge");

        return new EapAkaChallenge(packet, packet[1] & 0xff,
                Arrays.copyOfRange(packet, randPos + 4, randPos + 20),
                Arrays.copyOfRange(packet, autnPos + 4, autnPos + 20), macPos + 4);
    }

    public int getIdentifier() {
        return identifier;
    }

    public byte[] getRand() {
        return rand.clone();
    }

    public byte[] getAutn() {
        return autn.clone();
    }

    /** True when AT_MAC is the one that K_aut gives. */
    boolean checkMac(byte[] kAut) {
        return Arrays.equals(EapAkaSupport.mac(kAut, packet, macOffset),
                Arrays.copyOfRange(packet, macOffset, macOffset + 16));
    }
}
