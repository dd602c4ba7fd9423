/*
 * Holds one subscriber's EAP-AKA state: its identifiers, digest-auth parameters, session keys and
 * resync token. SIM authentication is passed to an injected SuMuxAuthenticateSession together with
 * the stored session id and application. getIdentity builds a 3GPP network access identifier from
 * the lain and IMSI, and authType picks the form of that identifier. The callers must set the
 * session id, the lain, the IMSI and the authenticator before anything asks for authentication or
 * the identity.
 */
package upm.virtualgateway.ims;

import upm.eapaka.EapAkaContext;
import upm.virtualgateway.sumux.SuMuxAuthenticateSession;

public class EapAkaContextImpl implements EapAkaContext {
    private int sessionId;

    private String imsi;
    private String lain;
    private String imei;
    private int application;

    private SuMuxAuthenticateSession suMuxAuth;

    // Digest Auth
    private String algorithm;
    private String username;
    private String realm;
    private String passwd;
    private String nonce;
    private String nc;
    private String cnonce;
    /**
     * Defaults to "REGISTER" until setMethod replaces it; every other digest field starts null.
     */
    private String method = "REGISTER";
    private String uri;
    private String entity;
    private String qop;
    private String response;

    private byte[] ik;
    private byte[] ck;
    private String auts;
    private int authType;

    /**
     * Application and authType are fixed here and have no setters. Application is passed on each
     * SIM authentication call, and authType selects the identity form.
     */
    public EapAkaContextImpl(int application, int authType) {
        this.application = application;
        this.authType = authType;
    }

    /**
     * Reports the lain as the SIM operator, the same string from which getIdentity takes the MCC
     * and MNC.
     */
    public String getSimOperator() {
        return lain;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getImei() {
        return imei;
    }

    /**
     * Passes the challenge data, the current sessionId and the application to the authenticator.
     * It throws NullPointerException if setSuMuxAuth was never called, and it passes 0 as the
     * session if setSessionId was not called first.
     */
    public String getIccAuthentication(String data) {
        return suMuxAuth.authenticate(sessionId, application, data);
    }

    public void setLain(String lain) {
        this.lain = lain;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSubscriberId() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public int getApplication() {
        return application;
    }

    public void setSuMuxAuth(SuMuxAuthenticateSession suMuxAuth) {
        this.suMuxAuth = suMuxAuth;
    }


    public String getIdentity() {
        if (lain == null || lain.length() < 5 || imsi == null)
            return null;

        final String mcc = lain.substring(0, 3);
        String mnc = lain.substring(3);
        if (mnc.length() == 2)
            mnc = "0" + mnc;

        String result = null;
        switch (authType) {
            case 0:
                result = "0" + imsi + "@nai.epc" + ".mnc" + mnc + ".mcc" + mcc + ".3gppnetwork.org";
                break;

            case 1:
                result = imsi + "@ims.mnc" + mnc + ".mcc" + mcc + ".3gppnetwork.org";
                break;
        }

        return result;
    }

    @Override
    public String toString() {
        // The username shown here comes from getIdentity, not from the username field, so it can
        // differ from what getUsername returns.
        return "EapAkaContextImpl [sessionId=" + sessionId + ", imsi=" + imsi
                + ", lain=" + lain + ", imei=" + imei + ", appType="
                + application + ", algorithm=" + algorithm
                + ", username=" + getIdentity() + ", realm=" + realm
                + ", passwd=" + passwd + ", nonce=" + nonce + ", nc=" + nc
                + ", cnonce=" + cnonce + ", method=" + method + ", digest_uri="
                + uri + ", entity=" + entity + ", qop=" + qop
                + "]";
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getCnonce() {
        return cnonce;
    }

    @Override
    public String getEntity() {
        return entity;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getNc() {
        return nc;
    }

    @Override
    public String getNonce() {
        return nonce;
    }

    @Override
    public String getQop() {
        return qop;
    }

    @Override
    public String getRealm() {
        return realm;
    }

    @Override
    public String getUri() {
        return uri;
    }

    /**
     * Returns only the value given to setUsername; it does not fall back to getIdentity.
     */
    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void setRealm(String realm) {
        this.realm = realm;
    }

    @Override
    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    @Override
    public void setNc(String nc) {
        this.nc = nc;
    }

    @Override
    public void setCnonce(String cnonce) {
        this.cnonce = cnonce;
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public void setEntity(String entity) {
        this.entity = entity;
    }

    @Override
    public void setQop(String qop) {
        this.qop = qop;
    }

    public String getResponse() {
        return this.response;
    }

    @Override
    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public byte[] getIk() {
        return this.ik;
    }

    @Override
    public void setIk(byte[] ik) {
        this.ik = ik;
    }

    @Override
    public byte[] getCk() {
        return this.ck;
    }

    @Override
    public void setCk(byte[] ck) {
        this.ck = ck;
    }

    /**
     * The fixed constructor value, which getIdentity uses to pick the identity format.
     */
    @Override
    public int getAuthType() {
        return this.authType;
    }

    public void setAuts(String auts) {
        this.auts = auts;
    }

    public String getAuts() {
        return this.auts;
    }
}
