package com.telvizo.labs.enviz.data;

/**
 * The archive settings: a settings map with one child per analysis results archive.
 */
class DefaultNetworkSettings extends SettingsMap implements NetworkSettings {
}
