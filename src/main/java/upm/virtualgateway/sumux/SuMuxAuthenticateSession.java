/*
 * Callback relaying an authentication challenge through a SIM session and returning the answer.
 */
package upm.virtualgateway.sumux;

public interface SuMuxAuthenticateSession {
    String authenticate(int sessionId, int appType, String data);
}
