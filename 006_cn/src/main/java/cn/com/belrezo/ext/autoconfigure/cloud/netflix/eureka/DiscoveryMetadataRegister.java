package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import java.util.Map;

/**
 * Adds entries to the metadata this instance registers in Eureka.
 */
public interface DiscoveryMetadataRegister {

    void registerMetadata(Map<String, String> appMetadata);
}
