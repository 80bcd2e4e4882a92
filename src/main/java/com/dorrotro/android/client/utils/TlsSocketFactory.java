/*
 * Wraps the platform's default SSL socket factory and limits every socket it creates to a fixed
 * protocol list. Each createSocket overload hands creation to the delegate, then passes the result
 * through enableProtocols before returning it. Cipher suite queries go to the delegate unchanged.
 */
package com.dorrotro.android.client.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory whose sockets use only the given protocols (e.g. "TLSv1.2").
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    private final String[] protocols;

    public TlsSocketFactory(String[] protocols) {
        // The default factory is captured once here, so a later change to the HttpsURLConnection
        // default does not reach this instance.
        this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
        this.protocols = protocols;
    }

    /**
     * Sockets that are not SSLSocket instances come back untouched. For SSL sockets, a protocol
     * name the provider does not support makes setEnabledProtocols throw IllegalArgumentException.
     */
    private Socket enableProtocols(Socket socket) {
        if (socket instanceof SSLSocket)
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over the already connected socket s; with autoClose true, closing the returned
     * socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }
}
