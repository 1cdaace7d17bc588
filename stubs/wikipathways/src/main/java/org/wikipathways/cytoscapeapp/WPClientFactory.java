// Stand-in for the WikiPathways app's services: makes web-service clients.
package org.wikipathways.cytoscapeapp;

public interface WPClientFactory {
    WPClient create();
}
