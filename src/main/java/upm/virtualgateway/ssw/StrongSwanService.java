/*
 * Bridges the gateway's ports to a strongSwan control client. Each port can own an IMS channel and
 * an MMS channel, and a channel's id is the port id plus the channel type's value. Spring runs
 * init to build the client and attach the inner event listener; start must be called afterwards to
 * run it, and release stops it on shutdown. Connect and disconnect replies are folded into one
 * integer per call. Status events arrive through the inner listener and fan out to the registered
 * service and IMS data listeners.
 */
package upm.virtualgateway.ssw;

import com.google.protobuf.ProtocolStringList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.strongswan.client.StrongSwanClient;
import upm.strongswan.client.StrongSwanEventListener;
import upm.strongswan.protocol.SswCtrl;
import upm.virtualgateway.Configuration;
import upm.virtualgateway.gw.ChannelStatus;
import upm.virtualgateway.gw.ChannelType;
import upm.virtualgateway.gw.Port;
import upm.virtualgateway.operator.OperatorConfiguration;
import upm.virtualgateway.operator.OperatorSettings;

@Service("strongswan")
@Qualifier("strongswan")
@DependsOn({ "configuration", "operator_configuration" })
public class StrongSwanService {
    final Logger logger = LogManager.getLogger(getClass().getName());

    @Autowired
    private Configuration configuration;

    @Autowired
    private OperatorConfiguration operatorConfiguration;

    private StrongSwanClient sswClient;

    // Kept as a plain list, so a listener added twice is called twice, and calls follow
    // registration order.
    private List<SswServiceListener> sswServicelisteners = new ArrayList<>();

    public void addSswServiceListener(SswServiceListener sswServiceListener) {
        this.sswServicelisteners.add(sswServiceListener);
    }

    // These listeners receive address data only for channels that reach CONNECTED with an id at or
    // above the IMS type value.
    private List<SswImsDataListener> sswDatalisteners = new ArrayList<>();

    public void addSswImsDataListener(SswImsDataListener sswDataListener) {
        this.sswDatalisteners.add(sswDataListener);
    }

    @PostConstruct
    public void init() {
        sswClient = new StrongSwanClient(configuration.getSswHost(), configuration.getSswPort());
        // The listener field is set by its initializer during construction, so it is already
        // non-null here even though it is declared further down.
        sswClient.addEventListener(listener);
    }

    // Needs init to have run first, otherwise sswClient is still null.
    public void start() {
        sswClient.start();
    }

    @PreDestroy
    public void release() {
        sswClient.stop();
    }

    private StrongSwanEventListener listener = new StrongSwanEventListener() {
        @Override
        public void strongSwanConnect() {
            sswServicelisteners.forEach(l -> l.serviceConnect());
        }

        @Override
        public void strongSwanDisconnect() {
            sswServicelisteners.forEach(l -> l.serviceDisconnect());
        }

        @Override
        public void statusChange(SswCtrl.StatusResponse event) {
            int channelId = event.getChannelId();
            SswCtrl.ConnectionStatus status = event.getStatus();
            logger.debug("Status {} for channel {} received ", status, channelId);
            // Maps the protocol status one to one; any value not listed here is treated as FAILED.
            ChannelStatus s = switch (status) {
            case INITIAL -> ChannelStatus.INITIAL;
            case CONNECTING -> ChannelStatus.CONNECTING;
            case DISCONNECTED -> ChannelStatus.DISCONNECTED;
            case FAILED -> ChannelStatus.FAILED;
            case CONNECTED -> ChannelStatus.CONNECTED;
            default -> ChannelStatus.FAILED;
            };
            sswServicelisteners.forEach(l -> l.channelStatusChanged(channelId, s));
            // Service listeners have already seen the status. IMS data follows only for CONNECTED,
            // and channels with ids below the IMS value get the status alone.
            if (s == ChannelStatus.CONNECTED && channelId >= ChannelType.IMS.getValue()) {
                String ownIp = event.getIp();
                String ownIp6 = event.getIp6();
                ProtocolStringList pcscfList = event.getPcscfList();
                logger.debug("OwnIP: {}, ownIP6: {}, pcscfIps: {} for channel {} received ", ownIp, ownIp6, pcscfList,
                        channelId);
                for (SswImsDataListener l : sswDatalisteners) {
                    l.imsChannelDataChanged(channelId, ownIp, ownIp6, pcscfList);
                }
            }
        }
    };

    // Resolves to 0 if any requested channel answers SUCCESS or CONNECTION_ALREADY_ESTABLISHED,
    // and to 4098 otherwise. For example, IMS failing and MMS succeeding gives 0. A port with
    // neither flag makes allOf complete at once with nothing to match, giving 4098. After 30
    // seconds completeOnTimeout resolves the future with 0, and a later complete call then has no
    // effect.
    public CompletableFuture<Integer> registerPort(Port port) {
        //  Register Port
        CompletableFuture<Integer> future = new CompletableFuture<Integer>().completeOnTimeout(0, 30,
                TimeUnit.SECONDS);
        LinkedList<CompletableFuture<SswCtrl.SswCtrlMessage>> futures = new LinkedList<>();
        if (port.isRegisterImsApn()) {
            futures.add(createChannel(ChannelType.IMS, port));
        }
        if (port.isRegisterMmsApn()) {
            futures.add(createChannel(ChannelType.MMS, port));
        }
        List<SswCtrl.ErrorCode> successCodes = Arrays.asList(SswCtrl.ErrorCode.SUCCESS,
                SswCtrl.ErrorCode.CONNECTION_ALREADY_ESTABLISHED);
        // allOf waits for every channel. A channel whose request failed, for example on a lost
        // link to the daemon, counts as not connected.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).whenComplete((r, ex) -> {
            // Exceptionally completed futures are filtered out first, so join only sees normal
            // replies and cannot throw here.
            boolean result = futures.stream()
                    .filter(s -> !s.isCompletedExceptionally())
                    .map(s -> s.join())
                    .collect(Collectors.toList())
                    .stream()
                    .anyMatch(msg -> successCodes.contains(msg.getConnectResponse().getError()));
            future.complete(result ? 0 : 4098);
        });
        return future;
    }

    public CompletableFuture<Integer> unregisterPort(Port port) {
        return unregisterPorts(List.of(port));
    }

    // Resolves to 0 once every disconnect has finished, whether it failed or not, or after 30
    // seconds. An empty list, or ports without either flag, complete at once.
    public CompletableFuture<Integer> unregisterPorts(List<Port> ports) {
        // Unregister Ports
        CompletableFuture<Integer> future = new CompletableFuture<Integer>().completeOnTimeout(0, 30,
                TimeUnit.SECONDS);
        LinkedList<CompletableFuture<SswCtrl.SswCtrlMessage>> futures = new LinkedList<>();
        ports.stream().forEach(port -> {
            if (port.isRegisterMmsApn()) {
                // Channel ids must be built as in createChannel, port id plus type value, or the
                // wrong channel is disconnected.
                futures.add(sswClient.disconnect(port.getPortId() + ChannelType.MMS.getValue()));
            }
            if (port.isRegisterImsApn()) {
                futures.add(sswClient.disconnect(port.getPortId() + ChannelType.IMS.getValue()));
            }
        });
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).whenComplete((r, ex) -> {
            future.complete(0);
        });
        return future;
    }

    // The port's APN is replaced by the operator settings found under the port's lain when they
    // hold a non-null APN for this type. Every type other than IMS takes the MMS APN.
    private CompletableFuture<SswCtrl.SswCtrlMessage> createChannel(ChannelType channelType, Port port) {
        int channelId = port.getPortId() + channelType.getValue();
        String apn = (channelType == ChannelType.IMS) ? port.getImsApn() : port.getMmsApn();
        // use preconfigured APN configuration by operator
        Optional<OperatorSettings> operatorSettingsOpt = operatorConfiguration.getOperatorSettings(port.getLain());
        if (operatorSettingsOpt.isPresent()) {
            OperatorSettings operatorSettings = operatorSettingsOpt.get();
            if (channelType == ChannelType.IMS && operatorSettings.getImsApn() != null) {
                apn = operatorSettings.getImsApn();
            } else if (channelType == ChannelType.MMS && operatorSettings.getMmsApn() != null) {
                apn = operatorSettings.getMmsApn();
            }
        }
        return sswClient.connect(channelId, port.getSimUnitIP().getHostAddress(), port.getSimUnitPort(),
                port.getSimUnitCardId(),
                port.getSimUnitCardPosition(), port.getImsi(), port.getLain().length(), apn, port.getImei());
    }

    // Queries one channel per port: the IMS channel when the port registers IMS, and the MMS
    // channel otherwise. Whatever status returns is dropped, and the result is already complete
    // with 0.
    public CompletableFuture<Integer> statusPorts(List<Port> ports) {
        ports.stream()
                .forEach(port -> sswClient
                        .status(port.getPortId()
                                + (port.isRegisterImsApn() ? ChannelType.IMS.getValue() : ChannelType.MMS.getValue())));
        return CompletableFuture.completedFuture(0);
    }
}
