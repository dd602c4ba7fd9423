/*
 * Owns one JAIN SIP stack and acts as the only SipListener this class registers on each provider
 * passed to addSipListener. Each event is forwarded to the delegate stored for the provider that
 * raised it. init builds the stack after injection, so getSipStack returns null before then.
 * Callers create providers from that stack and then call addSipListener, and removeSipListener
 * undoes both steps. Events from providers without an entry are dropped. The class also works out
 * local IP addresses by asking the OS which interface routes toward the PBX host, and caches the
 * SIP one.
 */
package upm.virtualgateway.sip;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import upm.virtualgateway.Configuration;

@Service("sip_stack")
@Qualifier("sip_stack")
public class SipStackService implements SipListener {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    @Autowired
    private Configuration configuration;

    private SipStack sipStack;

    /**
     * Maps each provider to the delegate that gets its events; it is a concurrent map because
     * events can arrive while providers are being added or removed.
     */
    private final ConcurrentHashMap<SipProvider, SipListener> imsSipProviders = new ConcurrentHashMap<>();

    /**
     * Cached result of detectSipIp; stays null until a detection succeeds, so a failed attempt is
     * retried on the next call.
     */
    private String sipIp;

    /**
     * Runs once after Spring injection; a PeerUnavailableException from the factory fails the
     * bean's initialisation.
     */
    @PostConstruct
    public void init() throws PeerUnavailableException {
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "IMS SIP Client");
        properties.setProperty("gov.nist.javax.sip.STACK_LOGGER", "upm.virtualgateway.ims.StackLogger");
        properties.setProperty("gov.nist.javax.sip.LOG_MESSAGE_CONTENT", "true");
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "32");
        properties.setProperty("javax.sip.USE_ROUTER_FOR_ALL_URIS", "true");

        SipFactory sipFactory = SipFactory.getInstance();
        sipStack = sipFactory.createSipStack(properties);
    }

    public void addSipListener(SipProvider sipProvider, SipListener sipListener) {
        try {
            // The entry is stored before registering so it is in place for the first event; if the
            // provider refuses another listener the exception is logged, not rethrown, and the
            // entry stays.
            imsSipProviders.put(sipProvider, sipListener);

            sipProvider.addSipListener(this);
        } catch (TooManyListenersException ex) {
            logger.error("Cannot add listener.", ex);
        }
    }

    public void removeSipListener(SipProvider sipProvider) {
        // Deregistering first stops new events before the mapping is removed; an event already
        // being delivered may then find no entry and be dropped.
        sipProvider.removeSipListener(this);

        imsSipProviders.remove(sipProvider);
    }


    @Override
    public void processRequest(RequestEvent requestEvent) {
        // The event source is the provider that received the message, which is how one listener
        // serves several providers; the other five handlers dispatch the same way.
        var sipProvider = (SipProvider) requestEvent.getSource();
        var client = imsSipProviders.get(sipProvider);

        if (client != null) {
            client.processRequest(requestEvent);
        }
    }

    @Override
    public void processResponse(ResponseEvent responseEvent) {
        var sipProvider = (SipProvider) responseEvent.getSource();
        var client = imsSipProviders.get(sipProvider);

        if (client != null) {
            client.processResponse(responseEvent);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {
        var sipProvider = (SipProvider) timeoutEvent.getSource();
        var client = imsSipProviders.get(sipProvider);

        if (client != null) {
            client.processTimeout(timeoutEvent);
        }
    }

    @Override
    public void processIOException(IOExceptionEvent exceptionEvent) {
        var sipProvider = (SipProvider) exceptionEvent.getSource();
        var client = imsSipProviders.get(sipProvider);

        if (client != null) {
            client.processIOException(exceptionEvent);
        }
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        var sipProvider = (SipProvider) transactionTerminatedEvent.getSource();
        var client = imsSipProviders.get(sipProvider);

        if (client != null) {
            client.processTransactionTerminated(transactionTerminatedEvent);
        }
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        var sipProvider = (SipProvider) dialogTerminatedEvent.getSource();
        var client = imsSipProviders.get(sipProvider);

        if (client != null) {
            client.processDialogTerminated(dialogTerminatedEvent);
        }
    }


    /**
     * Connecting a UDP socket sends no packet; it only makes the OS choose a route and hence the
     * local address it would use. A non-blank override host replaces the PBX host, but the PBX
     * port is used either way. Not cached; returns null if the host cannot be resolved or the
     * socket fails.
     */
    public String detectMediaIp() {
        var detectIpAddr = Strings.isNotBlank(configuration.getDetectMediaIpHostOverride()) ? configuration.getDetectMediaIpHostOverride() : configuration.getPbxHost();
        try (final DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(detectIpAddr), configuration.getPbxPort());

            return socket.getLocalAddress().getHostAddress();
        } catch (SocketException | UnknownHostException ex) {
            logger.error("Cannot detect IP address.", ex);
        }

        return null;
    }


    /**
     * Same route lookup as detectMediaIp but always toward the PBX host; the first success is
     * cached in sipIp and returned on later calls even if the configuration changes.
     */
    public String detectSipIp() {
        if (sipIp != null) {
            return sipIp;
        }

        try (final DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(configuration.getPbxHost()), configuration.getPbxPort());
            sipIp = socket.getLocalAddress().getHostAddress();

            return sipIp;
        } catch (SocketException | UnknownHostException ex) {
            logger.error("Cannot detect IP address.", ex);
        }

        return null;
    }

    /**
     * Null until init has run.
     */
    public SipStack getSipStack() {
        return sipStack;
    }


    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
}
