// Stand-in for the Develocity server and its Edge, which cannot be had here. It answers the
// server check-in with itself as the user's preferred Edge, and always refuses the Edge check-in,
// so no cache request ever follows. It serves HTTP/1.1 and HTTP/2 (also with prior knowledge).
package com.torronix.develocity.artifactcache.stubs;

import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.server.Server;

import java.net.InetSocketAddress;

public final class StandInServer {

    /**
     * The identifier "develocity" makes the client use the server's own address for the Edge.
     */
    private static final String CHECK_IN_BODY =
        "{\"userPreferredEdge\":{\"identifier\":\"develocity\",\"locationName\":\"Stand-in\",\"publicAddress\":\"http://unused\"}}";

    private StandInServer() {
    }

    /**
     * Usage: StandInServer [port]; port 0 or none picks a free one. Listens on the loopback address.
     */
    public static void main(String[] args) {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.activeLocalPort());
    }

    public static Server start(int port) {
        Server server = Server.builder()
            .http(new InetSocketAddress("127.0.0.1", port))
            .service("/build-agent/checkin/v1", (ctx, req) -> HttpResponse.of(HttpStatus.OK, MediaType.JSON, CHECK_IN_BODY))
            .service("/artifact-cache/check-in", (ctx, req) -> HttpResponse.of(
                ResponseHeaders.builder(HttpStatus.FORBIDDEN).add("X-Edge", "stand-in, 2.0").contentType(MediaType.PLAIN_TEXT_UTF_8).build(),
                HttpData.ofUtf8("Refused by stand-in server")))
            .build();
        server.start().join();
        return server;
    }
}
