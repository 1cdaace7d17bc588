package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix;

import org.springframework.boot.actuate.endpoint.AbstractEndpoint;

import java.util.HashMap;
import java.util.Map;

/**
 * Actuator endpoint {@code /circuitbreaker}: the Hystrix commands of the Feign clients as
 * {@code app -> group (or thread pool) -> command}.
 */
public class CircuitBreakerEndpoint extends AbstractEndpoint<Map<String, Object>> {

    private final HashMap<String, Object> circuitBreakerProperty;

    public CircuitBreakerEndpoint(HashMap<String, Object> circuitBreakerProperty) {
        super("circuitbreaker");
        this.circuitBreakerProperty = circuitBreakerProperty;
    }

    @Override
    public Map<String, Object> invoke() {
        return circuitBreakerProperty;
    }
}
