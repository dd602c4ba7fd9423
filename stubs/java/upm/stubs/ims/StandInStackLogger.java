/*
 * Stand-in for the IMS network, not part of the gateway: the SIP stack's logger for the IMS network
 * stand-in.
 */
package upm.stubs.ims;

import java.util.Properties;

/**
 * Stand-in for the IMS network, not part of the gateway: a SIP stack logger (the stack's default
 * one needs Log4j 1) that prints the stack's warnings, errors and exceptions to standard output.
 */
public class StandInStackLogger implements gov.nist.core.StackLogger {
    private volatile boolean enabled = true;

    private void print(String level, String text) {
        // the stack's start-up notes on TLS settings are of no interest on a UDP-only stand-in
        if (enabled && text != null && !text.toLowerCase().matches("(?s).*(tls|keystore|truststore).*")) {
            ImsNetworkStandIn.print("[sip stack " + level + "] " + text);
        }
    }

    @Override
    public void logStackTrace() {
    }

    @Override
    public void logStackTrace(int traceLevel) {
    }

    @Override
    public int getLineCount() {
        return 0;
    }

    @Override
    public void logException(Throwable ex) {
        print("exception", String.valueOf(ex));
    }

    @Override
    public void logDebug(String message) {
    }

    @Override
    public void logDebug(String message, Exception ex) {
    }

    @Override
    public void logTrace(String message) {
    }

    @Override
    public void logFatalError(String message) {
        print("fatal", message);
    }

    @Override
    public void logError(String message) {
        print("error", message);
    }

    @Override
    public boolean isLoggingEnabled() {
        return enabled;
    }

    @Override
    public boolean isLoggingEnabled(int logLevel) {
        return enabled && logLevel <= TRACE_WARN;
    }

    @Override
    public void logError(String message, Exception ex) {
        print("error", message + ": " + ex);
    }

    @Override
    public void logWarning(String message) {
        print("warning", message);
    }

    @Override
    public void logInfo(String message) {
    }

    @Override
    public void disableLogging() {
        enabled = false;
    }

    @Override
    public void enableLogging() {
        enabled = true;
    }

    @Override
    public void setBuildTimeStamp(String buildTimeStamp) {
    }

    @Override
    public void setStackProperties(Properties properties) {
    }

    @Override
    public String getLoggerName() {
        return "ims-network-stand-in";
    }
}
