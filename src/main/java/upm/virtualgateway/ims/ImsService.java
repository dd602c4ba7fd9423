/*
 * Keeps one IMS SIP client per gateway port in a concurrent map keyed by port id. Each client is
 * created on demand from the operator settings found for the port's lain, and is stopped when
 * removed or at shutdown. Listeners set on the service are passed on: the status listener to each
 * new client at creation, and the call listener when a client reports an incoming call. A shared
 * atomic counter supplies call ids. init must run before any client is created, and listeners
 * should be set before initImsClient, since later changes do not reach existing clients.
 */
package upm.virtualgateway.ims;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.virtualgateway.Configuration;
import upm.virtualgateway.gw.Port;
import upm.virtualgateway.operator.OperatorConfiguration;
import upm.virtualgateway.operator.OperatorSettings;
import upm.virtualgateway.rtp.RtpGeneratorService;
import upm.virtualgateway.sip.SipStackService;
import upm.virtualgateway.sip.sdp.MediaStructure;
import upm.virtualgateway.sumux.SuMuxService;

@Service("ims")
@Qualifier("ims")
@DependsOn({"configuration", "operator_configuration", "sumux", "sip_stack"})
public class ImsService {

    final Logger logger = LogManager.getLogger(getClass().getName());
    @Autowired
    private Configuration configuration;
    @Autowired
    private OperatorConfiguration operatorConfiguration;
    @Autowired
    private SuMuxService suMuxService;
    @Autowired
    private SipStackService sipStackService;
    @Autowired
    private RtpGeneratorService rtpGeneratorService;
    private ConcurrentHashMap<Integer, ImsSipClient> imsSipClients;
    // Shared by all ports and starts at 0, so the first id is 1; after Integer.MAX_VALUE it wraps
    // to negative values.
    private final AtomicInteger iGateCallId = new AtomicInteger();

    ImsStatusListener imsStatusListener;
    ImsCallListener imsCallListener;

    public void setImsStatusListener(ImsStatusListener imsStatusListener) {
        this.imsStatusListener = imsStatusListener;
    }

    public void setImsCallListener(ImsCallListener imsCallListener) {
        this.imsCallListener = imsCallListener;
    }

    public int generateNewIGateCallId() {
        return iGateCallId.incrementAndGet();
    }

    @PostConstruct
    public void init() {
        // The map is null until this runs; its initial capacity is the configured port count.
        imsSipClients = new ConcurrentHashMap<>(configuration.getPortCount());
    }

    @PreDestroy
    public void release() {

        // Stops without waiting; the returned futures are ignored.
        imsSipClients.values().forEach(client -> client.stop(false));
    }

    public Optional<ImsSipClient> initImsClient(Port port) {

        int portId = port.getPortId();

        // The mapping function, including the 2 s pause, runs atomically for an absent key, so
        // concurrent calls for the same port get the same client; a null result stores nothing and
        // a later call retries.
        ImsSipClient sipClient = imsSipClients.computeIfAbsent(portId, k -> {

            ImsSipClient isc = null;

            Optional<OperatorSettings> operatorSettingOpt = operatorConfiguration.getOperatorSettings(port.getLain());
            if (operatorSettingOpt.isPresent()) {
                try {
                    OperatorSettings operatorSettings = operatorSettingOpt.get();
                    // One channel more than the configured calls, e.g. 4 calls give 5 channels.
                    port.setTotalChannels(operatorSettings.getNumberOfCallsOnPort() + 1);
                    Thread.sleep(2000);
                    isc = new ImsSipClient(this, operatorSettings, port);
                    isc.addImsStatusListener(imsStatusListener);
                    isc.initImsSipClient();
                } catch (Exception ex) {
                    logger.error("{}: Could not create ims sip client for port", port, ex);
                    // Returning here skips linking, so the port is not updated and no map entry is
                    // made.
                    return null;
                }
            } else {
                // isc stays null: the port is linked to null and nothing is stored.
                logger.error("{}: Could not find operator settings for lain {}", port, port.getLain());
            }
            //link ImsSipClient to Port
            port.setImsSipClient(isc);
            return isc;
        });

        // Empty when creation failed; an existing client is returned whatever its status.
        return Optional.ofNullable(sipClient);
    }

    public Optional<ImsSipClient> getImsClient(int portId) {

        ImsSipClient client = imsSipClients.get(portId);
        // Only registered clients count; INITIAL, CONNECTING and the other states give an empty
        // result.
        if (client != null && client.getImsSipStatus() == ImsSipStatus.CONNECTED) {
            return Optional.of(client);
        }

        return Optional.empty();
    }

    public CompletableFuture<Boolean> stopImsClient(Port port) {
        return stopImsClient(port, false);
    }

    public CompletableFuture<Boolean> stopImsClient(Port port, boolean waitForCompletion) {

        // Removing first lets a new initImsClient for this port create a fresh client while the
        // old one stops.
        ImsSipClient imsClient = imsSipClients.remove(port.getPortId());
        port.setImsSipClient(null);
        if (imsClient != null) {
            return imsClient.stop(waitForCompletion);
        }

        // No client was registered for the port, so the result is false at once.
        return CompletableFuture.completedFuture(false);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public OperatorConfiguration getOperatorConfiguration() {
        return operatorConfiguration;
    }

    public void setOperatorConfiguration(OperatorConfiguration operatorConfiguration) {
        this.operatorConfiguration = operatorConfiguration;
    }

    public SuMuxService getSuMuxService() {
        return suMuxService;
    }

    public void setSuMuxService(SuMuxService suMuxService) {
        this.suMuxService = suMuxService;
    }

    public SipStackService getSipStackService() {
        return sipStackService;
    }

    public void setSipStackService(SipStackService sipStackService) {
        this.sipStackService = sipStackService;
    }

    public RtpGeneratorService getRtpGeneratorService() {
        return rtpGeneratorService;
    }

    public void setRtpGeneratorService(RtpGeneratorService rtpGeneratorService) {
        this.rtpGeneratorService = rtpGeneratorService;
    }

    // Returns null when no call listener is set, so callers must handle a null callback.
    protected ImsCallListener.ImsCallCallback incomingCall(ImsSipClient imsSipClient,
            String fromPhoneNumber, String toPhoneNumber, String imsi, String gwSerialNumber,
            int portNumber, String simNumber, MediaStructure mediaStructure, String imsCallId) {
        if (imsCallListener != null) {
            return imsCallListener.incomingCall(imsSipClient, fromPhoneNumber, toPhoneNumber,
                    imsi, gwSerialNumber,
                    portNumber, simNumber, mediaStructure, imsCallId);
        }
        return null;
    }
}
