// Stand-in for the ftp4j client API: how the client reaches the server.
package it.sauronsoftware.ftp4j.connectors;

import java.net.InetSocketAddress;
import java.net.Proxy;

public abstract class FTPConnector {
    private final Proxy proxy;

    FTPConnector(Proxy.Type type, String host, int port) {
        proxy = new Proxy(type, InetSocketAddress.createUnresolved(host, port));
    }

    /** The proxy the connections go through. */
    public Proxy getProxy() {
        return proxy;
    }
}
