/*
 * Produces TLS sockets by delegating to the socket factory of a single SSLContext that the
 * constructor builds, fetching that factory again on each createSocket call. Callers either create
 * an unconnected socket and connect it themselves, or layer TLS over a socket they have already
 * connected.
 */
package com.tencent.qqlive.multimedia.tvkplayer.drm;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSLSocketFactory backed by a TLS SSLContext. Only the unconnected and the
 * layered createSocket variants are supported; the others return null.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    private SSLContext sslContext;

    public TlsSocketFactory(@NonNull KeyStore keyStore) {
        try {
            // Initialising with three nulls makes the provider use its default key managers, trust
            // managers and SecureRandom.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
        } catch (Exception e) {

        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return null;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return null;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // Wraps the already connected socket s; host and port name the peer for the handshake, and
        // with autoClose true closing the TLS socket also closes s.
        return sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException, UnknownHostException {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port)
            throws IOException {
        return null;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return null;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The returned socket is unconnected, and the caller must connect it before the TLS
        // handshake can start.
        return sslContext.getSocketFactory().createSocket();
    }

    public class TrustAllManager implements X509TrustManager {
        public TrustAllManager() {

        }

        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
