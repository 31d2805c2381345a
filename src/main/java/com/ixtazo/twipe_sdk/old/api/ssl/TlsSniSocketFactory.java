/*
 * Produces TLS client sockets that send the host name as SNI and check the server certificate
 * against it, along two paths. The Apache client takes a plain socket from createSocket(),
 * connects it through connectSocket, and gets it back wrapped. HttpsURLConnection calls the
 * host-and-port overloads, which open a plain socket and wrap it. Both paths end in the
 * four-argument createSocket, which has the platform's default factory build the TLS layer and
 * then adjusts its parameters. One shared instance serves both clients.
 */
package com.ixtazo.twipe_sdk.old.api.ssl;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS sockets that name the server (SNI) in the handshake. Serves both the Apache client's "https"
 * scheme (as a LayeredSocketFactory) and HttpsURLConnection (as an SSLSocketFactory).
 */
public class TlsSniSocketFactory extends SSLSocketFactory implements LayeredSocketFactory {

    private static final TlsSniSocketFactory INSTANCE = new TlsSniSocketFactory();

    /**
     * Captured once, when this factory is created. A default set later on HttpsURLConnection is
     * not picked up.
     */
    private final SSLSocketFactory mDefault = HttpsURLConnection.getDefaultSSLSocketFactory();

    public static TlsSniSocketFactory getSocketFactory() {
        return INSTANCE;
    }

    // Apache scheme: a plain socket is connected first, then TLS is layered over it.

    @Override
    public Socket createSocket() {
        return new Socket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException {
        // Binds only when a local address or port is requested. Math.max turns a negative port
        // into 0, meaning any free port; for example, a given address with port -1 binds to port
        // 0.
        if (localAddress != null || localPort > 0) {
            sock.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // The connect timeout and read timeout come from the Apache params, where 0 means wait
        // without limit.
        sock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        // Passing autoClose as true means closing the TLS socket also closes the plain socket
        // beneath it.
        return createSocket(sock, host, port, true);
    }

    @Override
    public boolean isSecure(Socket sock) {
        // Only sockets that went through the wrapping step count as secure; the plain socket from
        // createSocket() does not.
        return sock instanceof SSLSocket;
    }

    // Shared: TLS over a connected socket, with the host name sent as SNI and checked in the handshake.

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The parameters are read, changed and written back, because changing the returned object
        // alone does not affect the socket.
        SSLSocket ssl = (SSLSocket) mDefault.createSocket(s, host, port, autoClose);
        SSLParameters parameters = ssl.getSSLParameters();
        // Sends exactly this one name as SNI, replacing any list the default factory set.
        parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
        // HTTPS endpoint identification makes the handshake itself fail when the certificate does
        // not match the host name.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(parameters);
        return ssl;
    }

    // HttpsURLConnection: sockets opened straight to the host.

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // The Socket constructor resolves the name and connects at once, without the timeouts that
        // connectSocket applies.
        return createSocket(new Socket(host, port), host, port, true);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(new Socket(host, port, localHost, localPort), host, port, true);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // With only an address, getHostName supplies the name for SNI and the certificate check.
        // It may do a reverse lookup, and returns the address text when none is found.
        return createSocket(new Socket(host, port), host.getHostName(), port, true);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(new Socket(address, port, localAddress, localPort), address.getHostName(), port, true);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites are reported from the default factory, since it builds the TLS layer of
        // every socket.
        return mDefault.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDefault.getSupportedCipherSuites();
    }
}
