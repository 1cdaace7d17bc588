/*
 * An Apache HttpClient SSLSocketFactory whose sockets come from its own TLS SSLContext, set up
 * with trust managers built from the given key store. Layered sockets, made over an existing
 * connection, have the host name checked by the inherited verifier before they are returned.
 */
package com.telmeno.helpers;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {

  /**
   * Created per instance. getInstance may throw, which is why the constructor declares
   * NoSuchAlgorithmException.
   */
  SSLContext sslContext = SSLContext.getInstance("TLS");

  public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
    super(truststore);

    // server certificates are checked against the given trust store, or the system one when it is null
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(truststore);

    // No key managers are passed, so no client certificate is offered; the null random source
    // selects the default.
    sslContext.init(null, tmf.getTrustManagers(), null);
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
    SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    getHostnameVerifier().verify(host, sslSocket);
    return sslSocket;
  }

  @Override
  public Socket createSocket() throws IOException {
    // Returns an unconnected socket with no host name check here, since no host is known yet.
    return sslContext.getSocketFactory().createSocket();
  }
}
