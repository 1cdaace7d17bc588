/*
 * Exposes one shared DefaultNetworkSettings instance as the DEFAULT network view.
 */
package com.telvizo.labs.enviz.data;

public interface NetworkSettings extends NetworkView {
	NetworkSettings DEFAULT = new DefaultNetworkSettings();
}
