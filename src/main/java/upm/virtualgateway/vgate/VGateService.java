/*
 * Keeps two TCP links with vGate and routes SOIP traffic over them. An outbound client socket to
 * the configured vGate host and port carries SOIP responses in and most indications out. An
 * inbound server socket on the iGate port accepts connections only from that host; requests arrive
 * on them and MMS receive indications and confirmations go out on them. Each parsed message is
 * handed to every message listener as a separate task on the shared executor. Each socket open or
 * close calls changeConnectionStatus, which derives one combined status and notifies status
 * listeners. init only builds the worker threads; they run once start is called, and release stops
 * their loops.
 */
package upm.virtualgateway.vgate;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.vgate.soip.SoipConstants;
import upm.vgate.soip.SoipGenerator;
import upm.vgate.soip.SoipParser;
import upm.vgate.soip.message.SoipConfirmation;
import upm.vgate.soip.message.SoipIndication;
import upm.vgate.soip.message.SoipRequest;
import upm.vgate.soip.message.SoipResponse;
import upm.vgate.soip.message.WrongVgateIndication;
import upm.virtualgateway.Configuration;
import upm.virtualgateway.utils.Executor;

@Service("vgate")
@Qualifier("vgate")
@DependsOn("configuration")
public class VGateService {

    final Logger logger = LogManager.getLogger(getClass().getName());

    @Autowired
    private Configuration configuration;

    /**
     * Volatile so the worker threads see the write made by release; it is only checked between
     * iterations, so a thread blocked in accept or in a read keeps blocking.
     */
    private volatile boolean running = true;
    private Thread serverConnectionThread;
    /**
     * Reconnects the outbound link; lives for the whole service.
     */
    private Thread clientConnectionThread;
    /**
     * Points at the reader of the newest inbound connection; a new thread replaces it on each
     * accepted connection.
     */
    private Thread requestThread;

    /* Socket to communicate with vGate */
    private Socket vGateClientSocket;
    /* A connection from vGate to send SOIP Indications */
    private ServerSocket iGateServerSocket;
    /**
     * The current accepted vGate connection; each new accepted connection from vGate replaces it.
     */
    private Socket iGateClientSocket;

    /**
     * Written only inside the synchronized changeConnectionStatus; it stays INITIAL until the
     * first computed status differs.
     */
    private VGateServiceStatus connectionStatus = VGateServiceStatus.INITIAL;
    /**
     * Called synchronously from changeConnectionStatus, on whichever thread changed a socket and
     * while holding this object's lock.
     */
    private List<VGateConnectionStatusListener> connectionStatusListeners = new ArrayList<>();

    public void addStatusListener(VGateConnectionStatusListener listener) {
        this.connectionStatusListeners.add(listener);
    }

    /**
     * Each listener gets its own task per message, so listeners run concurrently and may see
     * messages out of order unless the executor runs tasks one at a time.
     */
    private List<VGateMessageListener> messageListeners = new ArrayList<>();

    public void addVgateMessageListener(VGateMessageListener listener) {
        this.messageListeners.add(listener);
    }

    @PostConstruct
    public void init() {
        // Each processServerConnection call accepts one connection and returns, so this loop keeps
        // accepting; failures are logged and retried at once.
        this.serverConnectionThread = new Thread(() -> {
            while (running) {
                try {
                    processServerConnection();
                } catch (Exception ex) {
                    logger.error(ex);
                }
            }
        }, "GW server");

        // After a failure the socket is closed and the status updated; the finally block then
        // waits one second before reconnecting, and an interrupt during that wait ends the thread.
        this.clientConnectionThread = new Thread(() -> {
            while (running) {
                try {
                    processClientConnection();
                } catch (Exception ex) {
                    logger.error(ex);

                    if (vGateClientSocket != null && !vGateClientSocket.isClosed()) {
                        try {
                            vGateClientSocket.close();
                            changeConnectionStatus();
                        } catch (IOException e) {
                            logger.error("Could not close vGate connection.", ex);
                        }
                    }


                } finally {
                    try {
                        // Throttles connection attempts to one per second while vGate is
                        // unreachable.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        break;
                    }

                }
            }
        }, "vGate client");

    }

    public void start() {
        this.serverConnectionThread.start();
        this.clientConnectionThread.start();
    }

    /**
     * Blocks reading responses until running is false or a read or parse fails; the exception goes
     * to the client thread, which closes the socket.
     */
    private void processClientConnection() throws IOException, SoipParser.SoipParseException {
        vGateClientSocket = new Socket(configuration.getvGateHost(), configuration.getvGatePort());
        // Disables Nagle's algorithm so small SOIP frames are sent without delay.
        vGateClientSocket.setTcpNoDelay(true);
        logger.debug("vGate client socket connected");
        changeConnectionStatus();

        // One buffered stream is reused for every parse on this connection, so bytes already
        // buffered for the next message are not lost.
        DataInputStream responseStream = new DataInputStream(new BufferedInputStream(vGateClientSocket.getInputStream()));
        while (running) {
            processResponse(responseStream);
        }
    }

    private void processServerConnection() throws IOException {
        // The server socket is bound once and reused; if binding fails the exception reaches the
        // server thread, which tries again.
        if (iGateServerSocket == null) {
            iGateServerSocket = new ServerSocket(configuration.getiGatePort());
            logger.debug("Gateway server socket started");
        }

        Socket acceptedSocket = iGateServerSocket.accept();

        String remoteIP = acceptedSocket.getInetAddress().getHostAddress();
        // Compared as strings, so the configured host must be in the same literal form that
        // getHostAddress returns.
        if (remoteIP.equals(configuration.getvGateHost())) {
            logger.debug("vGate connection from {} accepted.", remoteIP);
        } else {
            logger.debug("vGate connection from {} declined.", remoteIP);

            /* Send Wrong VGate Indication */
            WrongVgateIndication ind = new WrongVgateIndication();
            try {
                acceptedSocket.getOutputStream().write(SoipGenerator.generateBytes(ind));
            } catch (SoipGenerator.SoipGeneratorException | IOException ex) {
                logger.error("Couldn't send WrongVgateIndication to vGate {}.", remoteIP, ex);
            }
            acceptedSocket.close();
            return;
        }


        /* Close previous socket if not closed */
        if (iGateClientSocket != null && !iGateClientSocket.isClosed()) {
            iGateClientSocket.close();
        }
        iGateClientSocket = acceptedSocket;
        iGateClientSocket.setTcpNoDelay(true);
        changeConnectionStatus();

        DataInputStream requestStream = new DataInputStream(new BufferedInputStream(iGateClientSocket.getInputStream()));
        // The reader runs on its own thread so processServerConnection can return and the server
        // thread can go back to accepting.
        this.requestThread = new Thread(() -> {
            while (running) {
                try {
                    processRequest(requestStream);
                } catch (SoipParser.SoipParseException | IOException ex) {
                    logger.error(ex);
                    try {
                        // Only this reader's own connection: a newer one may already be in place.
                        acceptedSocket.close();
                        changeConnectionStatus();
                    } catch (IOException e) {
                        logger.error("Could not close vGate connection.", e);
                    }
                    // The reader ends here; the inbound link comes back only when vGate connects
                    // again.
                    break;
                }
            }
        }, "vGate request");
        this.requestThread.start();


    }

    private void processRequest(DataInputStream requestStream) throws IOException, SoipParser.SoipParseException {
        // The cast assumes every message on the inbound connection is a request.
        SoipRequest request = (SoipRequest) SoipParser.parse(requestStream);
        logger.debug("SOIP request received {}", request.toString());
        /* Notify each listener */
        messageListeners.forEach(listener -> CompletableFuture.runAsync(() -> {
            listener.messageReceived(request);
        }, Executor.getExecutor()));

    }

    private void processResponse(DataInputStream responseStream) throws IOException, SoipParser.SoipParseException {
        // Any message that is not a response throws here, and the client thread handles that like
        // any failure: it closes the socket and reconnects.
        SoipResponse response = (SoipResponse) SoipParser.parse(responseStream);
        logger.debug("SOIP response received {}", response.toString());

        /* Notify each listener */
        messageListeners.forEach(listener -> CompletableFuture.runAsync(() -> {
            listener.messageReceived(response);
        }, Executor.getExecutor()));
        
    }

    public boolean sendIndication(SoipIndication indication) {
        boolean result = false;

        // Sets the tag on the caller's object before encoding so the serial number is part of the
        // bytes.
        indication.setTag(configuration.getSerialNumber());

        try {
            logger.debug("SOIP indication {}" , indication.toString());
            byte[] payload = SoipGenerator.generateBytes(indication);
            logger.trace("SOIP indication {} payload: {}", SoipConstants.MessageType.valueOf(indication.getType()),
                    HexFormat.of().formatHex(payload));
            // MMS receive indications go on the inbound connection; every other indication type
            // goes on the outbound one.
            if (indication.getType() == SoipConstants.MessageType.MMS_RCV_MSG_INDICATION.getValue()) {
                iGateClientSocket.getOutputStream().write(payload);
                iGateClientSocket.getOutputStream().flush();
            } else {
                vGateClientSocket.getOutputStream().write(payload);
                vGateClientSocket.getOutputStream().flush();
            }
            logger.debug("SOIP indication {} has been sent",
                    SoipConstants.MessageType.valueOf(indication.getType()));
            // True only when both the write and the flush completed.
            result = true;
        } catch (IOException | SoipGenerator.SoipGeneratorException ex) {
            logger.error("Couldn't send indication to vGate. Closing socket...", ex);
            try {
                // The socket that failed is closed: the inbound one for MMS receive indications.
                (indication.getType() == SoipConstants.MessageType.MMS_RCV_MSG_INDICATION.getValue()
                        ? iGateClientSocket : vGateClientSocket).close();
                changeConnectionStatus();
            } catch (IOException e) {
                logger.debug("Could not close vGate connection.", ex);
            }
        }


        return result;
    }

    /**
     * Always sent on the inbound connection, the one requests are read from; unlike indications,
     * no tag is set.
     */
    public boolean sendConfirmation(SoipConfirmation confirmation) {
        boolean result = false;

        try {
            logger.debug("SOIP confirmation {}" , confirmation.toString());
            byte[] payload = SoipGenerator.generateBytes(confirmation);
            logger.trace("SOIP confirmation {} payload: {}", SoipConstants.MessageType.valueOf(confirmation.getType()),
                    HexFormat.of().formatHex(payload));
            iGateClientSocket.getOutputStream().write(payload);
            iGateClientSocket.getOutputStream().flush();
            logger.debug("SOIP confirmation {} has been sent with error {}",
                    SoipConstants.MessageType.valueOf(confirmation.getType()), confirmation.getErrorCode());
            result = true;
        } catch (IOException | SoipGenerator.SoipGeneratorException ex) {
            logger.error("Couldn't send confirmation to vGate. Closing socket...", ex);
            try {
                // Closing makes the inbound reader fail and exit; the link returns only when vGate
                // reconnects.
                iGateClientSocket.close();
                changeConnectionStatus();
            } catch (IOException e) {
                logger.debug("Could not close vGate connection.", ex);
            }
        }


        return result;
    }

    @PreDestroy
    public void release() {
        this.running = false;
    }


    /**
     * Outbound up and inbound up gives CONNECTED; outbound up alone gives STARTED only from
     * INITIAL, otherwise DISCONNECTED; outbound down gives DISCONNECTED. Example: outbound
     * connects first (INITIAL to STARTED), vGate connects in (CONNECTED), inbound drops
     * (DISCONNECTED). Synchronized so threads compute and publish one at a time.
     */
    private synchronized void changeConnectionStatus() {
        boolean clientConnected = vGateClientSocket != null && !vGateClientSocket.isClosed();
        boolean serverConnected = iGateClientSocket != null && !iGateClientSocket.isClosed();

        VGateServiceStatus newStatus;

        if (clientConnected) {
            if (serverConnected) {
                newStatus = VGateServiceStatus.CONNECTED;
            } else {
                if (connectionStatus == VGateServiceStatus.INITIAL) {
                    newStatus = VGateServiceStatus.STARTED;
                } else {
                    newStatus = VGateServiceStatus.DISCONNECTED;
                }
            }
        } else {
            newStatus = VGateServiceStatus.DISCONNECTED;
        }

        logger.debug("Connection status {} changed to {}", connectionStatus, newStatus);

        // Listeners hear only real transitions, not repeated calls that produce the same state.
        if (newStatus != connectionStatus) {
            connectionStatus = newStatus;
            connectionStatusListeners.forEach(listener -> {
                listener.vGateConnectionStatusChange(newStatus);
            });
        }
    }

    /**
     * The client thread reconnects on its own after the close; the inbound side waits for vGate to
     * connect again.
     */
    public void closeConnection(){
        try {
            logger.debug("Closing vGate connection.");
            vGateClientSocket.close();
            iGateClientSocket.close();
            changeConnectionStatus();
        } catch (IOException e) {
            logger.error("Could not close vGate connection.", e);
        }
    }
}
