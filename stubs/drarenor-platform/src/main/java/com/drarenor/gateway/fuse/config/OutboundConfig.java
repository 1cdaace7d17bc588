// Stand-in for the service platform's outbound fuse settings: a named config that carries the metrics registry.
package com.drarenor.gateway.fuse.config;

import io.prometheus.client.CollectorRegistry;

public class OutboundConfig {

    private final String key;
    private CollectorRegistry collectorRegistry;

    private OutboundConfig(String key) {
        this.key = key;
    }

    public static OutboundConfig create(String key) {
        return new OutboundConfig(key);
    }

    public void setCollectorRegistry(CollectorRegistry collectorRegistry) {
        this.collectorRegistry = collectorRegistry;
    }

    @Override
    public String toString() {
        return "OutboundConfig{key=" + key + ", collectorRegistry=" + collectorRegistry + "}";
    }
}
