package upm.eapaka;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in replacement for the EAP-AKA library: the peer's answer to an AKA-Challenge (RFC 4187):
 * EAP-Response/AKA-Challenge with AT_RES and AT_MAC, or AKA-Synchronization-Failure with AT_AUTS.
 */
public class EapAkaResponse {
    private static final Logger logger = LogManager.getLogger(EapAkaResponse.class.getName());

    private final byte[] packet;

    private EapAkaResponse(byte[] packet) {
        this.packet = packet;
    }

    /** The EAP response packet in Base64. */
    public String response() {
        return Base64.getEncoder().encodeToString(packet);
    }

    /**
     * Runs the challenge through the SIM, checks the request's AT_MAC with K_aut derived from the
     * context's identity, IK and CK (stored in the context), and builds the answer.
     */
    public static EapAkaResponse respondToEapAkaChallenge(EapAkaContext ctx, EapAkaChallenge challenge)
            throws EapAkaException, IOException {
        SimAuthentication sim = SimAuthentication.run(ctx, challenge.getRand(), challenge.getAutn());
        if (sim == null)
            throw new EapAkaException("SIM gave no answer to the AKA challenge");

        if (sim.auts != null) {
            logger.debug("SIM reports synchronisation failure");
            ByteArrayOutputStream attributes = new ByteArrayOutputStream();
            attributes.write(EapAkaSupport.AT_AUTS);
            attributes.write(4);
            attributes.write(sim.auts);
            return new EapAkaResponse(packet(challenge.getIdentifier(),
                    EapAkaSupport.SUBTYPE_SYNCHRONIZATION_FAILURE, attributes.toByteArray()));
        }

        String identity = ctx.getIdentity();
        if (identity == null)
            throw new EapAkaException("No identity for the key derivation");
        byte[] kAut = EapAkaSupport.authenticationKey(identity, sim.ik, sim.ck);
        if (!challenge.checkMac(kAut))
            throw new EapAkaException("AT_MAC of the AKA-Challenge is wrong");
        ctx.setIk(sim.ik);
        ctx.setCk(sim.ck);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream attributes = new DataOutputStream(buffer);
        int padded = (sim.res.length + 3) / 4 * 4;
        attributes.write(EapAkaSupport.AT_RES);
        attributes.write(1 + padded / 4);
        attributes.writeShort(sim.res.length * 8);
        attributes.write(sim.res);
        attributes.write(new byte[padded - sim.res.length]);
        attributes.write(EapAkaSupport.AT_MAC);
        attributes.write(5);
        attributes.write(new byte[18]);
        attributes.flush();

        byte[] packet = packet(challenge.getIdentifier(), EapAkaSupport.SUBTYPE_CHALLENGE, buffer.toByteArray());
        int macOffset = packet.length - 16;
        System.arraycopy(EapAkaSupport.mac(kAut, packet, macOffset), 0, packet, macOffset, 16);
        return new EapAkaResponse(packet);
    }

    private static byte[] packet(int identifier, int subtype, byte[] attributes) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.write(EapAkaSupport.CODE_RESPONSE);
        out.write(identifier);
        out.writeShort(8 + attributes.length);
        out.write(EapAkaSupport.TYPE_AKA);
        out.write(subtype);
        out.writeShort(0);
        out.write(attributes);
        out.flush();
        return buffer.toByteArray();
    }
}
