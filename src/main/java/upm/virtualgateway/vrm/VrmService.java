/*
 * Sends VRM messages as single UDP datagrams to the configured host and port. If no VRM host is
 * configured, init creates no socket and every send quietly does nothing, so the feature is off.
 * Sending is fire-and-forget: each message is serialized into one datagram, and failures are
 * logged rather than passed to the caller. release closes the socket at shutdown, after which
 * sends are logged as errors.
 */
package upm.virtualgateway.vrm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HexFormat;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.virtualgateway.Configuration;
import upm.virtualgateway.vrm.messages.VrmMessage;

@Service("vrm")
@Qualifier("vrm")
@DependsOn("configuration")
public class VrmService {

    final Logger logger = LogManager.getLogger(getClass().getName());

    @Autowired
    private Configuration configuration;

    /**
     * Unbound until first use, so it sends from a system-chosen local port; null when the feature
     * is off.
     */
    private DatagramSocket socket;
    /**
     * Built once in init, so the host name is looked up at startup rather than for each message.
     */
    private SocketAddress socketAddress;

    @PostConstruct
    public void init() throws SocketException {
        if (Strings.isNotBlank(configuration.getVrmHost())) {
            socket = new DatagramSocket();
            socketAddress = new InetSocketAddress(configuration.getVrmHost(), configuration.getVrmPort());
        }
    }

    /**
     * Does nothing, because init already sets up the socket.
     */
    public void start() {
    }

    public void sendVrmMessage(VrmMessage message) {
        if (socket == null) {
            return;
        }
        logger.debug("Sending vrm message: {}", message.toString());
        try {
            // After release the socket is closed, so the message is logged and dropped.
            if (!socket.isClosed() && socketAddress != null) {
                byte[] payload = message.toByteArray();
                // Guarded so the hex string is built only when trace logging is on; an empty
                // payload logs as an empty string.
                if (logger.isTraceEnabled()) {
                    String trace = payload.length > 0 ? HexFormat.of().formatHex(payload) : "";
                    logger.trace("Vrm message payload {}", trace);
                }

                // UDP gives no delivery or ordering guarantee and no reply is read.
                DatagramPacket packet = new DatagramPacket(payload, payload.length, socketAddress);
                socket.send(packet);
            } else {
                logger.error("Failed to send vrm message: {}. Socket is closed.", message.toString());
            }
        } catch (IOException e) {
            logger.error("Failed to send vrm message: {}", message.toString(), e);
        }
    }

    @PreDestroy
    public void release() {
        if (socket != null) {
            socket.close();

        }
    }
}
