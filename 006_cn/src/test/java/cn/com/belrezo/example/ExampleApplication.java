package cn.com.belrezo.example;

import cn.com.belrezo.ext.autoconfigure.cat.annotation.CatTransaction;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.EnableAdvancedFeignClients;
import cn.com.belrezo.example.api.EchoApi;
import cn.com.duiba.boot.exception.BizException;
import cn.com.duiba.boot.perftest.PerfTestContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import java.util.List;

/**
 * Example host of the auto-configuration: a web service that provides {@link EchoApi} and calls it
 * through its Feign client ({@code GET /call?text=...}). Start: {@code mvn -q -f 006_cn/pom.xml exec:exec}.
 */
@SpringBootApplication
@EnableAdvancedFeignClients
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Runs on Tomcat: the library's optional Undertow and Jetty jars are on this module's own class
     * path (for its customizers), where Boot would otherwise also pick Undertow.
     */
    @Bean
    public TomcatEmbeddedServletContainerFactory tomcatEmbeddedServletContainerFactory() {
        return new TomcatEmbeddedServletContainerFactory();
    }

    /** The provider side: mappings and arguments come from {@link EchoApi}. */
    @RestController
    public static class EchoController implements EchoApi {

        @Override
        public String echo(String text) {
            return text + (PerfTestContext.isCurrentInPerfTestMode() ? " (perf test)" : "");
        }

        @Override
        public String join(List<String> parts) {
            return String.join("+", parts);
        }

        @Override
        public String fail(String code) {
            throw new BizException("refused: " + code).withCode(code);
        }
    }

    /** The consumer side. */
    @RestController
    public static class CallController {

        @Autowired
        private EchoApi echoApi;

        @Autowired
        private Greeter greeter;

        @RequestMapping("/call")
        public String call(@RequestParam("text") String text) {
            return greeter.greet(echoApi.echo(text));
        }
    }

    @Component
    public static class Greeter {

        @CatTransaction(type = "Greeting")
        public String greet(String text) {
            return "echo: " + text;
        }
    }
}
