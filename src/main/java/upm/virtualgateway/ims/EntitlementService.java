/*
 * Runs carrier entitlement for one gateway port. It builds the entitlement settings from the
 * operator settings for the port's lain and builds an EAP-AKA context. It then opens a SuMux
 * session on the port's SIM unit card and stores the session id in the context. After that it
 * hands control to EntitlementManager, whose AKA challenges are answered on the shared executor by
 * authenticating against the SIM through SuMux. The session is closed when the returned future
 * completes, whether it succeeds or fails. The lifecycle hooks hold no logic.
 */
package upm.virtualgateway.ims;

import java.io.IOException;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.eapaka.EapAkaChallenge;
import upm.eapaka.EapAkaException;
import upm.eapaka.EapAkaResponse;
import upm.entitlement.EntitlementManager;
import upm.entitlement.EntitlementProtocolType;
import upm.entitlement.EntitlementResult;
import upm.entitlement.IEntitlementConfiguration;
import upm.sumux.protocol.SumuxApi;
import upm.virtualgateway.Configuration;
import upm.virtualgateway.gw.Port;
import upm.virtualgateway.operator.OperatorConfiguration;
import upm.virtualgateway.operator.OperatorSettings;
import upm.virtualgateway.sumux.SuMuxAuthenticateSession;
import upm.virtualgateway.sumux.SuMuxService;
import upm.virtualgateway.utils.Executor;

@Service("entitlement")
@Qualifier("entitlement")
@DependsOn({"configuration", "operator_configuration", "sumux"})

public class EntitlementService {
    final Logger logger = LogManager.getLogger(getClass().getName());

    @Autowired
    private Configuration configuration;

    @Autowired
    private OperatorConfiguration operatorConfiguration;

    @Autowired
    private SuMuxService suMuxService;

    @PostConstruct
    public void init() {
    }

    public void start() {
    }

    @PreDestroy
    public void release() {
    }

    // Throws at once, before any SuMux session is opened, when no settings or no known protocol
    // exist for the port's lain. Otherwise it returns a future of the entitlement result.
    public CompletableFuture<EntitlementResult> handleEntitlement(Port port) {
        final String suIp = port.getSimUnitIP().getHostAddress();
        final int suPort = port.getSimUnitPort();
        final int suCard = port.getSimUnitCardId();
        final int suPos = port.getSimUnitCardPosition();

        IEntitlementConfiguration entitlementConfiguration = createEntitlementConfiguration(port);
        if (entitlementConfiguration == null)
            throw new RuntimeException("Could not find entitlement settings");

        EapAkaContextImpl eapAkaContext = createEapAkaContext(port);

        return suMuxService.getSuMuxClient().createSession(suIp, suPort, suCard, suPos)
                .thenCompose(sumuxMessage -> {
                    // The session id must reach the context before any challenge is answered,
                    // because getIccAuthentication reads it at that moment.
                    int sessionId = sumuxMessage.getCreateSessionResponse().getSessionId();
                    eapAkaContext.setSessionId(sessionId);
                    return EntitlementManager.processEntitlement(port.getImsi(), port.getImei(),
                            entitlementConfiguration, akaChallenge -> {
                                // Parsing and answering the challenge run on Executor's threads.
                                // This matters because the SIM authentication path blocks on
                                // future.get.
                                return CompletableFuture.supplyAsync(() -> {
                                    EapAkaChallenge challenge = EapAkaChallenge.parseEapAkaChallenge(eapAkaContext, akaChallenge);
                                    EapAkaResponse eapAkaResponse = null;

                                    try {
                                        eapAkaResponse = EapAkaResponse.respondToEapAkaChallenge(eapAkaContext, challenge);
                                    } catch (EapAkaException | IOException e) {
                                        e.printStackTrace();
                                        // A failed AKA exchange is logged to stderr, and the
                                        // callback completes with null instead of completing
                                        // exceptionally.
                                        return null;
                                    }

                                    return eapAkaResponse.response();
                                }, Executor.getExecutor());
                            });
                }).whenComplete((r, ex) -> {
                    // Runs after success or failure. If createSession itself failed, setSessionId
                    // was never called, so this closes session 0.
                    suMuxService.getSuMuxClient().closeSession(eapAkaContext.getSessionId());
                });
    }

    // Used as the context's SIM authenticator: it decodes the Base64 challenge, sends it to SuMux
    // and blocks for the reply, then returns the reply Base64-encoded. It returns null when the
    // reply is missing or not SUCCESS, or when the wait is interrupted or fails. A malformed
    // Base64 input throws IllegalArgumentException from the decoder, and that is not caught here.
    private SuMuxAuthenticateSession entitlementAuthenticateSession = (sessionId, appType, data) -> {
        String result = null;

        try {
            byte[] challenge = Base64.getDecoder().decode(data);
            CompletableFuture<SumuxApi.SumuxMessage> future = suMuxService.getSuMuxClient().authenticate(sessionId, appType,
                    challenge);
            SumuxApi.AuthenticateResponse response =
                    future.get().getAuthenticateResponse();

            if (response != null && response.getError() == SumuxApi.ErrorCode.SUCCESS) {
                result = Base64.getEncoder().encodeToString(response.getResponse().toByteArray());
            }
        } catch (InterruptedException | ExecutionException ex) {
            logger.error("Sim auth failed", ex);
        }

        return result;
    };

    private IEntitlementConfiguration createEntitlementConfiguration(final Port port) {
        final String lain = port.getLain();
        Optional<OperatorSettings> osOpt = operatorConfiguration.getOperatorSettings(lain);

        if (osOpt.isPresent()) {
            OperatorSettings os = osOpt.get();
            logger.debug("Operator settings found {}", os);

            String serviceUrl = os.getEntitlementUrl();
            if (Strings.isNotBlank(serviceUrl) && !serviceUrl.contains("://")) {
                serviceUrl = "https://" + serviceUrl;
            }
            // The anonymous class below needs an effectively final copy, because serviceUrl may
            // have been reassigned.
            final String url = serviceUrl;
            final EntitlementProtocolType protocol = EntitlementProtocolType.getByValue(os.getEntitlementType());
            final String variation = os.getEntitlementVariation();
            final String msisdnPrefix = os.getMsisdnPrefix();

            logger.debug("Entitlement protocol={}/{} url={} for lain {}", protocol, variation, url, lain);

            if (null != protocol)
                return new IEntitlementConfiguration() {
                    @Override
                    public EntitlementProtocolType getProtocol() {
                        return protocol;
                    }

                    @Override
                    public String getProtocolVariation() {
                        return variation;
                    }

                    @Override
                    public String getServerUrl() {
                        return url;
                    }

                    @Override
                    public String getMccmnc() {
                        return lain;
                    }

                    @Override
                    public String getMsisdnPrefix() {
                        return msisdnPrefix;
                    }
                };
        }

        return null;
    }

    // Builds a context with no session id yet; handleEntitlement sets it once the SuMux session
    // exists.
    private EapAkaContextImpl createEapAkaContext(final Port port) {
        final String lain = port.getLain();
        // application 0, auth type 0 (EAP-AKA identity form)
        EapAkaContextImpl result = new EapAkaContextImpl(0, 0);
        result.setSuMuxAuth(entitlementAuthenticateSession);
        result.setLain(lain);
        result.setImsi(port.getImsi());
        result.setImei(port.getImei());

        return result;
    }
}
