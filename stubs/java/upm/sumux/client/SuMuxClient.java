/**
 * Stand-in replacement for the SuMux client library: a TCP client to a SIM unit multiplexer that
 * speaks length-delimited SumuxApi messages. start() connects and keeps reconnecting in the
 * background; each request returns a future that the reply with the same request id completes,
 * and that fails when the link is down, goes down or no reply comes in time.
 */
package upm.sumux.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

import com.google.protobuf.ByteString;

import upm.stubs.ProtobufLinkClient;
import upm.sumux.protocol.SumuxApi;

public class SuMuxClient extends ProtobufLinkClient<SumuxApi.SumuxMessage> {

    public SuMuxClient(String host, int port) {
        super(host, port, "sumux-client");
    }

    public CompletableFuture<SumuxApi.SumuxMessage> createSession(String ip, int port, int card, int position) {
        return send(SumuxApi.SumuxMessage.newBuilder().setCreateSessionRequest(SumuxApi.CreateSessionRequest
                .newBuilder().setIp(ip).setPort(port).setCard(card).setPosition(position)));
    }

    public CompletableFuture<SumuxApi.SumuxMessage> closeSession(int sessionId) {
        return send(SumuxApi.SumuxMessage.newBuilder()
                .setCloseSessionRequest(SumuxApi.CloseSessionRequest.newBuilder().setSessionId(sessionId)));
    }

    public CompletableFuture<SumuxApi.SumuxMessage> getImsParams(int sessionId) {
        return send(SumuxApi.SumuxMessage.newBuilder()
                .setGetImsRequest(SumuxApi.SimGetImsParamsRequest.newBuilder().setSessionId(sessionId)));
    }

    public CompletableFuture<SumuxApi.SumuxMessage> authenticate(int sessionId, int application, byte[] data) {
        return send(SumuxApi.SumuxMessage.newBuilder().setAuthenticateRequest(SumuxApi.AuthenticateRequest
                .newBuilder().setSessionId(sessionId).setApplication(application).setData(ByteString.copyFrom(data))));
    }

    private CompletableFuture<SumuxApi.SumuxMessage> send(SumuxApi.SumuxMessage.Builder message) {
        return send(id -> message.setRequestId(id).build());
    }

    @Override
    protected SumuxApi.SumuxMessage parse(InputStream in) throws IOException {
        return SumuxApi.SumuxMessage.parseDelimitedFrom(in);
    }

    @Override
    protected int requestId(SumuxApi.SumuxMessage message) {
        return message.getRequestId();
    }
}
