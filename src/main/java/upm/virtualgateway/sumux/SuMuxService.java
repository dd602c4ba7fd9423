/*
 * Reads IMS identities and answers IMS authentication challenges for a port through the SuMux
 * client. imsParams and authenticate each open a session on the port's SIM unit address, card and
 * position, and run one request chain on it. When the chain ends, on success or failure, they
 * close the session if a positive session id was stored. authenticate fills an EapAkaContextImpl
 * from the SIP challenge and gives it the authenticateSession callback, which relays Base64
 * challenges to the SIM over the same client and blocks for the answer. The static generators
 * build the domain, IMPI and IMPU list from the port's lain, IMSI and own number for SIMs without
 * an ISIM. init must run before start.
 */
package upm.virtualgateway.sumux;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.sip.header.WWWAuthenticateHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.eapaka.EapAkaApi;
import upm.sumux.client.SuMuxClient;
import upm.sumux.protocol.SumuxApi;
import upm.virtualgateway.Configuration;
import upm.virtualgateway.gw.Port;
import upm.virtualgateway.ims.EapAkaContextImpl;
import upm.virtualgateway.operator.OperatorConfiguration;
import upm.virtualgateway.utils.Executor;

@Service("sumux")
@Qualifier("sumux")
@DependsOn({ "configuration", "operator_configuration"})
public class SuMuxService {
    final Logger logger = LogManager.getLogger(getClass().getName());
 
    @Autowired 
    private Configuration configuration;

    @Autowired 
    private OperatorConfiguration operatorConfiguration;
 
    // Created in init. Start, release and every request method dereference it, so they need init
    // to have run; main sets it directly instead.
    private SuMuxClient suMuxClient;

    @PostConstruct
    public void init() {
        suMuxClient = new SuMuxClient(configuration.getSuMuxHost(), configuration.getSuMuxPort());
    }

    public void start() { 
        suMuxClient.start();
    }

    @PreDestroy
    public void release() {  
        suMuxClient.stop();
    }

    public SuMuxClient getSuMuxClient() { 
        return suMuxClient;
    }

    // The params object is shared by both stages and by the close step, which is how the session
    // id set in the first stage reaches whenComplete.
    public CompletableFuture<SuMuxImsParams> imsParams(Port port) {
        final String suIp = port.getSimUnitIP().getHostAddress();
        final int suPort = port.getSimUnitPort();
        final int suCard = port.getSimUnitCardId();
        final int suPos = port.getSimUnitCardPosition();
        SuMuxImsParams params = new SuMuxImsParams(); 
        // Any failure in creating the session, or in checking its reply, becomes a failed future.
        // The second stage is then skipped and the returned future fails.
        CompletableFuture<SuMuxImsParams> future = suMuxClient.createSession(suIp, suPort, suCard, suPos)
                .thenComposeAsync(sumuxMessage -> {
                    try {
                        SumuxApi.CreateSessionResponse response = sumuxMessage.getCreateSessionResponse();
                        if (response.getError() != SumuxApi.ErrorCode.SUCCESS) {
                            throw new RuntimeException("Create session error");
                        }
                        final int sessionId = sumuxMessage.getCreateSessionResponse().getSessionId();
                        params.setSessionId(sessionId);
                        return suMuxClient.getImsParams(sessionId);
                    } catch (Exception ex) {
                        return CompletableFuture.failedFuture(ex);
                    }
                }, Executor.getExecutor())
                .thenCompose(sumuxMessage -> {
                    CompletableFuture<SuMuxImsParams> f = new CompletableFuture<>();
                    final  SumuxApi.SimGetImsParamsResponse response = sumuxMessage.getGetImsResponse();
                    // ERROR fails the future. NO_ISIM fills app 0 with identities generated from
                    // the port. Any other code, SUCCESS included, takes impi, the impu list and
                    // domain from the SIM and marks app 0x01.
                    if (response.getError() == SumuxApi.ErrorCode.ERROR) { 
                        f.completeExceptionally(new Throwable("Read SIM card error"));
                    } else if (response.getError() == SumuxApi.ErrorCode.NO_ISIM) {
                        params.setApp(0);
                        params.setImpi(generateImpi(port));
                        generateImpuList(port).forEach(i -> params.addImpu(i));
                        params.setDomain(generateDomain(port));
                        f.complete(params);
                    } else {
                        params.setApp(0x01);
                        params.setImpi(response.getImpi());
                        response.getImpuList().forEach(i -> params.addImpu(i));
                        params.setDomain(response.getDomain());
                        f.complete(params);
                    }
                    return f;
                }); 
        // Runs on success and failure alike. sessionId stays at its default 0 when creation
        // failed, so only a positive id is closed, and the close is not awaited.
        future.whenComplete((r,ex)-> {
            final int sessionId = params.getSessionId();
            if (sessionId > 0) {
                suMuxClient.closeSession(sessionId);
            }
        });
        return future;
    } 
 
    /**
     * Authenticates port
     * @param port       Port to be authenticated
     * @param authHeader AKA challenge
     * @param username   Username
     * @param application Application type
     * @return EAP-AKA authentication context filled with the SIM response
     */
    public CompletableFuture<EapAkaContextImpl> authenticate(Port port, WWWAuthenticateHeader authHeader,
            String username, int application) {
        final String suIp = port.getSimUnitIP().getHostAddress();
        final int suPort = port.getSimUnitPort();
        final int suCard = port.getSimUnitCardId();
        final int suPos = port.getSimUnitCardPosition();

        // Prepare EAP-AKA authentication context
        EapAkaContextImpl eapAkaContext = new EapAkaContextImpl(application, 0x01);
        // The context carries the callback so the EAP-AKA code can reach the SIM through this
        // service's client. The following setters copy the port identity and the challenge header,
        // and the request URI is the header domain with a sip: prefix.
        eapAkaContext.setSuMuxAuth(authenticateSession);
        eapAkaContext.setLain(port.getLain());
        eapAkaContext.setImsi(port.getImsi());
        eapAkaContext.setImei(port.getImei());
        eapAkaContext.setAlgorithm(authHeader.getAlgorithm());
        eapAkaContext.setNonce(authHeader.getNonce());
        eapAkaContext.setRealm(authHeader.getRealm());
        eapAkaContext.setUsername(username);
        eapAkaContext.setUri("sip:" + authHeader.getDomain());
        String qop = authHeader.getQop();
        eapAkaContext.setQop(qop);
        // nc and cnonce are set only when the challenge names a qop; with a null or empty qop both
        // stay unset.
        if (qop != null && !qop.isEmpty()) {
            // Fixed nc and cnonce
            eapAkaContext.setNc("00000001");
            eapAkaContext.setCnonce("3c02fc74ac82cab9d3aa95eff8f41bc6");
        }

        // The session id is stored on the context before the EAP-AKA exchange starts, so the close
        // step can find it even if the exchange fails. This stage runs on the shared executor.
        CompletableFuture<EapAkaContextImpl> future = suMuxClient.createSession(suIp, suPort, suCard, suPos)
                .thenComposeAsync(sumuxMessage -> {
                    try {
                        SumuxApi.CreateSessionResponse response = sumuxMessage.getCreateSessionResponse();
                        if (response.getError() != SumuxApi.ErrorCode.SUCCESS) {
                            throw new RuntimeException("Create session error");
                        }
                        final int sessionId = sumuxMessage.getCreateSessionResponse().getSessionId();
                        eapAkaContext.setSessionId(sessionId);
                        logger.debug("EapAka context: {}", eapAkaContext.toString());
                        EapAkaApi eapAkaApi = new EapAkaApi(eapAkaContext);
                        return eapAkaApi.getEapAkaResponse(authHeader.getNonce());
                    } catch (Exception ex) {
                        return CompletableFuture.failedFuture(ex);
                    }
                }, Executor.getExecutor())
                .thenCompose(response -> {
                    CompletableFuture<EapAkaContextImpl> f = new CompletableFuture<EapAkaContextImpl>();
                    logger.debug("Authentication callback response: {}", response);
                    // A null EAP-AKA response fails the future. Otherwise the response, AUTS, IK
                    // and CK are copied onto the context. AUTS is copied even when null. A
                    // non-null AUTS signals a synchronization failure, which is logged while the
                    // future still completes normally.
                    if (response == null) { 
                        f.completeExceptionally(new Throwable("Authentication failed"));
                    } else {
                        eapAkaContext.setResponse(response.response());
                        eapAkaContext.setAuts(response.synchronizationFailureResponse());
                        eapAkaContext.setIk(response.Ik());
                        eapAkaContext.setCk(response.Ck());
                        if (response.synchronizationFailureResponse() != null) {
                            logger.debug("AKA-Synchronization-Failure: {}", response.synchronizationFailureResponse());
                        }
                        f.complete(eapAkaContext);
                    }
                    return f;
                });
        // Same close rule as imsParams: only a positive stored session id is closed, whatever the
        // outcome.
        future.whenComplete((r,ex)-> {
            final int sessionId = eapAkaContext.getSessionId();
            if (sessionId > 0) {
                suMuxClient.closeSession(eapAkaContext.getSessionId());
            }
        });
        return future;
    }

    // Decodes the Base64 challenge, sends it to the SIM in the given session, and blocks on get
    // until the reply arrives. Returns the Base64 of the response bytes on SUCCESS. Returns null
    // on any other code, or when the wait is interrupted or the request fails. Malformed Base64
    // raises IllegalArgumentException, which is not caught here.
    private SuMuxAuthenticateSession authenticateSession = (sessionId, appType, data) -> {
        String result = null;
        logger.debug("Auth callback for challenge; {}", data);
        try {
            byte[] challenge = Base64.getDecoder().decode(data);
            CompletableFuture<SumuxApi.SumuxMessage> future = suMuxClient.authenticate(sessionId, appType, challenge);
            SumuxApi.AuthenticateResponse response = future.get().getAuthenticateResponse();
            if (response != null && response.getError() == SumuxApi.ErrorCode.SUCCESS) {
                result = Base64.getEncoder().encodeToString(response.getResponse().toByteArray());
            }
        } catch (final InterruptedException | ExecutionException ex) {
            logger.error("Sim auth failed", ex);
        }
        return result;
    };

    /**
     * Generates domain for SIP messages
     * @param vGatePort  Port
     * @return IMS domain
     */
    public static String generateDomain(final Port vGatePort) {
        // Needs at least five characters of lain: the first three are the MCC and the rest the
        // MNC. A null or shorter lain gives null.
        final String lain = vGatePort.getLain();
        if (lain == null || lain.length() < 5) {
            return null;
        }

        final String mcc = lain.substring(0, 3);
        String mnc = lain.substring(3);
        // A two-digit MNC is zero-padded to three. For example, lain 25002 gives mcc 250 and mnc
        // 002, so the domain is ims.mnc002.mcc250.3gppnetwork.org. A six-digit lain such as 310260
        // keeps mnc 260.
        if (mnc.length() == 2) {
            mnc = "0" + mnc;
        }
        return "ims.mnc" + mnc + ".mcc" + mcc + ".3gppnetwork.org";
    }
    
    /**
     * Generates IMPI - private IMS identity
     * @param vGatePort  Port
     * @return IMPI
     */
    public static String generateImpi(final Port vGatePort) {
        // Uses the same lain-derived domain as generateImpuList.
        return String.format("%s@%s", vGatePort.getImsi(), generateDomain(vGatePort));
    }
    
    /**
     * Generates IMPU - public IMS identity
     * @param vGatePort  Port
     * @return List of IMPUs
     */
    public static List<String> generateImpuList(final Port vGatePort) {
        List<String> result = new ArrayList<>();
        final String domain = generateDomain(vGatePort);
        if (domain == null) {
            return result;
        }

        final String imsi = vGatePort.getImsi();
        if (imsi != null && !imsi.isBlank()) {
            result.add(String.format("sip:%s@%s", imsi, domain));
        }

        final String msisdn = vGatePort.getOwnNumber();
        if (msisdn != null && !msisdn.isBlank()) {
            result.add(String.format("sip:+%s@%s", msisdn, domain));
        }
        return result;
    }

    /**
     * Testing structure, parameters
     */
    public static void main(String[] args) {
        // Builds the service outside Spring, so init never runs and the autowired configuration
        // stays unset; the client is assigned directly before start.
        try {
            final SuMuxService service = new SuMuxService();
            service.suMuxClient = new SuMuxClient("127.0.0.1", 57446);
            service.start();
            Port port = new Port(0);
            port.setSimUnitIP(InetAddress.getByName("192.168.33.209"));
            port.setSimUnitPort(51500);
            port.setSimUnitCardId(0);
            port.setSimUnitCardPosition(2);
            port.setLain("25002");
            port.setImsi("250020000000001"); 
        } catch (Exception e) {
            System.out.println("Failed to get auth:" + e);
        }
    }
}
