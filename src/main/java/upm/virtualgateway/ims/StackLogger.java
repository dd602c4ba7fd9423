package upm.virtualgateway.ims;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logger of the SIP stack that writes to Log4j 2. The stack loads it by the class name in
 * gov.nist.javax.sip.STACK_LOGGER through the no-argument constructor, then passes its properties
 * to setStackProperties.
 */
public class StackLogger implements gov.nist.core.StackLogger {
    /**
     * Named after the stack, not this class, so the stack's output is configured apart from the
     * gateway's own loggers (logging.level.gov.nist).
     */
    final Logger logger = LogManager.getLogger("gov.nist.javax.sip");

    /**
     * Highest stack level written, from gov.nist.javax.sip.TRACE_LEVEL. Until the properties
     * arrive, or when the property is absent, only the Log4j 2 configuration filters.
     */
    private volatile int traceLevel = TRACE_TRACE;
    private volatile boolean enabled = true;
    private final AtomicInteger lineCount = new AtomicInteger();

    public StackLogger() {
    }

    /**
     * Stack levels map to Log4j 2 levels: 2 FATAL, 4 ERROR, 8 WARN, 16 INFO, 32 DEBUG, 64 TRACE.
     * A value between two levels takes the more verbose one.
     */
    private static Level toLevel(int traceLevel) {
        if (traceLevel <= TRACE_FATAL) return Level.FATAL;
        if (traceLevel <= TRACE_ERROR) return Level.ERROR;
        if (traceLevel <= TRACE_WARN) return Level.WARN;
        if (traceLevel <= TRACE_INFO) return Level.INFO;
        if (traceLevel <= TRACE_DEBUG) return Level.DEBUG;
        return Level.TRACE;
    }

    /**
     * TRACE_LEVEL is either a number (for example 32) or a level name (NONE, FATAL, ERROR, WARN,
     * INFO, DEBUG, TRACE). An unknown value leaves the current level.
     */
    private int parseTraceLevel(String value) {
        var level = value.strip().toUpperCase();
        switch (level) {
            case "NONE", "OFF": return TRACE_NONE;
            case "FATAL": return TRACE_FATAL;
            case "ERROR": return TRACE_ERROR;
            case "WARN", "WARNING": return TRACE_WARN;
            case "INFO": return TRACE_INFO;
            case "DEBUG": return TRACE_DEBUG;
            case "TRACE", "ALL": return TRACE_TRACE;
            default:
                try {
                    return Integer.parseInt(level);
                } catch (NumberFormatException ex) {
                    logger.warn("Unknown SIP stack trace level: {}", value);
                    return traceLevel;
                }
        }
    }

    private void log(int level, String message, Throwable throwable) {
        if (isLoggingEnabled(level)) {
            lineCount.incrementAndGet();
            logger.log(toLevel(level), message, throwable);
        }
    }

    /**
     * Logs the current call stack at DEBUG.
     */
    @Override
    public void logStackTrace() {
        logStackTrace(TRACE_DEBUG);
    }

    @Override
    public void logStackTrace(int traceLevel) {
        log(traceLevel, "Stack trace", new Throwable("Stack trace"));
    }

    /**
     * Number of messages written since the logger was created.
     */
    @Override
    public int getLineCount() {
        return lineCount.get();
    }

    @Override
    public void logException(Throwable ex) {
        log(TRACE_ERROR, ex.getMessage(), ex);
    }

    @Override
    public void logDebug(String message) {
        log(TRACE_DEBUG, message, null);
    }

    @Override
    public void logDebug(String message, Exception ex) {
        log(TRACE_DEBUG, message, ex);
    }

    @Override
    public void logTrace(String message) {
        log(TRACE_TRACE, message, null);
    }

    @Override
    public void logFatalError(String message) {
        log(TRACE_FATAL, message, null);
    }

    @Override
    public void logError(String message) {
        log(TRACE_ERROR, message, null);
    }

    /**
     * True when anything at all is written, that is when FATAL passes both the stack level and the
     * Log4j 2 configuration.
     */
    @Override
    public boolean isLoggingEnabled() {
        return isLoggingEnabled(TRACE_FATAL);
    }

    /**
     * A level is written when logging is enabled, it is within TRACE_LEVEL and Log4j 2 lets its
     * mapped level through.
     */
    @Override
    public boolean isLoggingEnabled(int logLevel) {
        return enabled && logLevel > TRACE_NONE && logLevel <= traceLevel && logger.isEnabled(toLevel(logLevel));
    }

    @Override
    public void logError(String message, Exception ex) {
        log(TRACE_ERROR, message, ex);
    }

    @Override
    public void logWarning(String message) {
        log(TRACE_WARN, message, null);
    }

    @Override
    public void logInfo(String message) {
        log(TRACE_INFO, message, null);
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
        log(TRACE_INFO, "SIP stack build timestamp: " + buildTimeStamp, null);
    }

    /**
     * Reads gov.nist.javax.sip.TRACE_LEVEL. Where the output goes is up to the Log4j 2
     * configuration, so the stack's log file properties are not used.
     */
    @Override
    public void setStackProperties(Properties stackProperties) {
        var level = stackProperties.getProperty("gov.nist.javax.sip.TRACE_LEVEL");
        if (level != null) {
            traceLevel = parseTraceLevel(level);
        }
    }

    @Override
    public String getLoggerName() {
        return logger.getName();
    }
}
