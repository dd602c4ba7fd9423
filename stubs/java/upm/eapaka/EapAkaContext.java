package upm.eapaka;

/**
 * Stand-in replacement for the EAP-AKA library: the context that the caller supplies. It holds the
 * digest fields of an IMS AKA challenge, receives the keys, and reaches the SIM.
 */
public interface EapAkaContext {
    /**
     * Runs the SIM AUTHENTICATE command. data is the Base64 command data (0x10 || RAND || 0x10 ||
     * AUTN); the answer is the Base64 response data (0xDB ... or 0xDC ...), or null on failure.
     */
    String getIccAuthentication(String data);

    /** The EAP identity (NAI) that the keys are derived from. */
    String getIdentity();

    int getAuthType();

    String getAlgorithm();

    void setAlgorithm(String algorithm);

    String getUsername();

    void setUsername(String username);

    String getRealm();

    void setRealm(String realm);

    String getNonce();

    void setNonce(String nonce);

    String getNc();

    void setNc(String nc);

    String getCnonce();

    void setCnonce(String cnonce);

    String getMethod();

    void setMethod(String method);

    String getUri();

    void setUri(String uri);

    String getEntity();

    void setEntity(String entity);

    String getQop();

    void setQop(String qop);

    void setResponse(String response);

    byte[] getIk();

    void setIk(byte[] ik);

    byte[] getCk();

    void setCk(byte[] ck);
}
