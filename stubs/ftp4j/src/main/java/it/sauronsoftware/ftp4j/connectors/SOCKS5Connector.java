// Stand-in for the ftp4j client API: connects through a SOCKS proxy.
package it.sauronsoftware.ftp4j.connectors;

import java.net.Proxy;

public class SOCKS5Connector extends FTPConnector {
    public SOCKS5Connector(String socksHost, int socksPort) {
        super(Proxy.Type.SOCKS, socksHost, socksPort);
    }
}
