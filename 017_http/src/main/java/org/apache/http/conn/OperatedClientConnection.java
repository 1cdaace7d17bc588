package org.apache.http.conn;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpHost;
import org.apache.http.HttpInetConnection;
import org.apache.http.params.HttpParams;

/**
 * Client-side operated HTTP connection.
 * Operated connections follow a sequence of steps to establish a route.
 * Those steps can modify the connection, for example by wrapping or
 * upgrading a socket.
 */
@Deprecated
public interface OperatedClientConnection 
    extends HttpInetConnection, HttpClientConnection {


    /**
     * Obtains the target host for this connection.
     *
     * @return the target host, or <code>null</code>
     */
    HttpHost getTargetHost()
    ;


    /**
     * Tells whether this connection is secure.
     *
     * @return  <code>true</code> if this connection is secure,
     *          <code>false</code> otherwise
     */
    boolean isSecure()
    ;


    /**
     * Obtains the socket used by this connection.
     *
     * @return  the socket, or <code>null</code> if there is none
     */
    Socket getSocket()
    ;



    /**
     * Sets status information and properties of this connection.
     *
     * @param sock      the socket for the connection, or
     *                  <code>null</code> when shutting down
     * @param target    the target host for the connection
     * @param secure    <code>true</code> if this connection is
     *                  (to be) secure,
     *                  <code>false</code> otherwise
     * @param params    the parameters for this connection
     *
     * @throws IOException      in case of a problem
     */
    void update(Socket sock, HttpHost target,
                boolean secure, HttpParams params)
        throws IOException
    ;



    /**
     * Signals that opening the connection has completed.
     *
     * @param secure    <code>true</code> if the connection is secure,
     *                  <code>false</code> otherwise
     * @param params    the parameters for further operations
     *
     * @throws IOException in case of a problem
     */
    void openCompleted(boolean secure, HttpParams params)
        throws IOException
    ;


    /**
     * Called when a socket is created for this connection.
     *
     * @param sock      the newly created socket
     * @param target    the target host for this connection
     *
     * @throws IOException in case of a problem
     */
    void opening(Socket sock, HttpHost target)
        throws IOException
    ;



}
