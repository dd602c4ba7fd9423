package upm.eapaka;

import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in replacement for the EAP-AKA library: the SIM AUTHENTICATE command in the 3G context
 * (3GPP TS 31.102/31.103) and its answer, RES/CK/IK (tag 0xDB) or AUTS (tag 0xDC).
 */
final class SimAuthentication {
    byte[] res;
    byte[] ck;
    byte[] ik;
    byte[] auts;

    /**
     * Asks the SIM through the context. Returns null when the SIM gives no answer.
     */
    static SimAuthentication run(EapAkaContext ctx, byte[] rand, byte[] autn) throws EapAkaException {
        byte[] command = new byte[2 + rand.length + autn.length];
        command[0] = (byte) rand.length;
        System.arraycopy(rand, 0, command, 1, rand.length);
        command[1 + rand.length] = (byte) autn.length;
        System.arraycopy(autn, 0, command, 2 + rand.length, autn.length);

        String answer = ctx.getIccAuthentication(Base64.getEncoder().encodeToString(command));
        if (answer == null)
            return null;

        byte[] data = Base64.getDecoder().decode(answer);
        SimAuthentication result = new SimAuthentication();
        try {
            if (data.length > 0 && (data[0] & 0xff) == 0xDB) {
                int[] pos = { 1 };
                result.res = next(data, pos);
                result.ck = next(data, pos);
                result.ik = next(data, pos);
            } else if (data.length > 0 && (data[0] & 0xff) == 0xDC) {
                result.auts = next(data, new int[] { 1 });
            } else {
                throw new EapAkaException("Unknown SIM authentication answer");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new EapAkaException("Truncated SIM authentication answer");
        }
        return result;
    }

    private static byte[] next(byte[] data, int[] pos) throws EapAkaException {
        int length = data[pos[0]] & 0xff;
        int start = pos[0] + 1;
        if (start + length > data.length)
            throw new EapAkaException("Truncated SIM authentication answer");
        pos[0] = start + length;
        return Arrays.copyOfRange(data, start, start + length);
    }
}
