package upm.eapaka;

/**
 * Stand-in replacement for the EAP-AKA library: an AKA exchange that cannot go on (bad packet,
 * wrong MAC, no SIM answer).
 */
public class EapAkaException extends Exception {
    private static final long serialVersionUID = 1L;

    public EapAkaException(String message) {
        super(message);
    }
}
