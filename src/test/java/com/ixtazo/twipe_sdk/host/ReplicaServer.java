// Test server for the reader library's queries and downloads (tests and examples): a loopback HTTP
// server that answers at once with scripted replies, in order (the last one repeats), and records the paths asked for.
package com.ixtazo.twipe_sdk.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each reply is sent in full as soon as the request body has been read. paths can be checked while
 * the server runs.
 */
public class ReplicaServer implements AutoCloseable {

    /**
     * One scripted answer; a null content type leaves the header unset.
     */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer mServer;

    public ReplicaServer(Reply... replies) throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            Reply reply;
            // Recording the path and picking the reply in one block keeps request counts and
            // replies in step. With replies A and B, request 1 gets A, request 2 gets B, and
            // request 3 gets min(3, 2) - 1 = 1, B again. At least one reply must be given.
            synchronized (paths) {
                paths.add(exchange.getRequestURI().getPath());
                reply = replies[Math.min(paths.size(), replies.length) - 1];
            }
            // The request body is read fully before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            if (reply.contentType != null) exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            // An empty body is sent as length -1, meaning no body.
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        });
        mServer.start();
    }

    /**
     * Builds URLs from the address actually bound, so tests need not know the port.
     */
    public String url(String path) {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + path;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
