/*
 * Mutable holder for IMS identities, either read from a SIM or generated from port data, together
 * with the session they were read in and an application type.
 */
package upm.virtualgateway.sumux;

import java.util.LinkedList;
import java.util.List;

public class SuMuxImsParams {
    private int sessionId;
    private String impi;
    /**
     * Starts empty and only grows through addImpu. getImpuList hands out this same list, so
     * callers can change it.
     */
    private List<String> impuList = new LinkedList<>();
    private String domain;
    private int app;

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public String getImpi() {
        return impi;
    }

    public void setImpi(String impi) {
        this.impi = impi;
    }

    public List<String> getImpuList() {
        return impuList;
    }

    public void addImpu(String impu) { 
        impuList.add(impu);
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getApp() {
        return app;
    }

    public void setApp(int app) {
        this.app = app;
    }

    @Override
    public String toString() {
        // The app field is left out of this text.
        return "SuMuxImsParams [sessionId=" + sessionId + ", impi=" + impi + ", impu=" + impuList + ", domain=" + domain + "]";
    }

}
