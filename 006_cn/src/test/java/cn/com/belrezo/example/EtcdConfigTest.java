/*
 * Runs a non-web Spring Boot application whose only property besides its name points at a minimal
 * etcd v2 key API served by a JDK HttpServer. The test then reads values from the resulting
 * Environment, including one nested in a subdirectory.
 */
package cn.com.belrezo.example;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/**
 * With {@code duiba.cloud.etcd.uris} set, the application's etcd directory becomes a property
 * source (served here by a small etcd v2 key API on loopback).
 */
public class EtcdConfigTest {

    @Configuration
    static class Empty {
    }

    @Test
    public void etcdDirectoryIsLoadedAsPropertySource() throws Exception {
        // Port 0 lets the OS pick a free loopback port; the real port is read back when building
        // the etcd URI.
        HttpServer etcd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        etcd.createContext("/v2/keys/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body;
            int status = 200;
            // Only the directory for spring.application.name answers; the body nests a db
            // subdirectory so the test can check how nested keys are flattened.
            if (path.equals("/v2/keys/config/example-app")) {
                body = "{\"action\":\"get\",\"node\":{\"key\":\"/config/example-app\",\"dir\":true,\"nodes\":["
                        + "{\"key\":\"/config/example-app/greeting\",\"value\":\"hello from etcd\",\"modifiedIndex\":7,\"createdIndex\":7},"
                        + "{\"key\":\"/config/example-app/db\",\"dir\":true,\"nodes\":[{\"key\":\"/config/example-app/db/pool\",\"value\":\"8\",\"modifiedIndex\":8,\"createdIndex\":8}],\"modifiedIndex\":6,\"createdIndex\":6}"
                        + "],\"modifiedIndex\":5,\"createdIndex\":5}}";
            } else {
                // Any other key gets an etcd-style 404 error body.
                status = 404;
                body = "{\"errorCode\":100,\"message\":\"Key not found\",\"cause\":\"" + path.substring("/v2/keys".length()) + "\",\"index\":8}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.getResponseHeaders().add("X-Etcd-Index", "8");
            // The byte length is sent up front, so the response carries a fixed Content-Length.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        etcd.start();
        // web(false) starts no server, and the empty configuration adds no beans, so the
        // properties can only come from the etcd source.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Empty.class).web(false)
                .properties("spring.application.name=example-app",
                        "duiba.cloud.etcd.uris=http://127.0.0.1:" + etcd.getAddress().getPort()).run()) {
            assertEquals("hello from etcd", context.getEnvironment().getProperty("greeting"));
            // The key /config/example-app/db/pool surfaces as db.pool, relative to the application
            // directory with slashes turned into dots.
            assertEquals("8", context.getEnvironment().getProperty("db.pool"));
        } finally {
            // The server is stopped in finally so its thread does not outlive a failed assertion.
            etcd.stop(0);
        }
    }
}
