// Stand-in for the ftp4j client API: connects through an HTTP proxy.
package it.sauronsoftware.ftp4j.connectors;

import java.net.Proxy;

public class HTTPTunnelConnector extends FTPConnector {
    public HTTPTunnelConnector(String proxyHost, int proxyPort) {
        super(Proxy.Type.HTTP, proxyHost, proxyPort);
    }
}
