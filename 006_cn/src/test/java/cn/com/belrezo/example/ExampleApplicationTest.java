/*
 * Exercises the running example host end to end, with one Spring context shared by all tests. HTTP
 * calls go through TestRestTemplate to the defined port, and the EchoApi Feign client calls back
 * into the same process. The tests also check beans the auto-configuration sets up: the Ribbon
 * rule and ping, the error decoder, the scheduled executor, Eureka metadata, Logback appenders and
 * CAT message trees. The port and system properties are set in a static block before SpringRunner
 * builds the context. waitFor polls for effects that land after a response, and find picks CAT
 * trees by type and name.
 */
package cn.com.belrezo.example;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Logger;
import cn.com.belrezo.example.api.EchoApi;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix.FeignClientException;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.RibbonCustomAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.threadpool.ThreadPoolAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ScheduledThreadPoolExecutorWrapper;
import cn.com.belrezo.ext.autoconfigure.web.BootMonitorCheckFilter;
import cn.com.duiba.boot.exception.BizException;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.MessageTree;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolProperties;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesFactory;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.DummyPing;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;
import feign.Response;
import feign.codec.ErrorDecoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The example host started on a loopback port with the auto-configuration active (CAT on the
 * in-memory stand-in, the security manager off: {@link SecurityManagerTest} has it).
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"duiba.securitymanager.enable=false", "duiba.threadpool.enabled=true"})
public class ExampleApplicationTest {

    // Chosen once at class load; with DEFINED_PORT the server binds to server.port, and the Ribbon
    // tests build servers that point at this same port.
    static final int PORT = freePort();

    static {
        // Set in the static block so they are in place before SpringRunner creates the context.
        System.setProperty("server.port", String.valueOf(PORT));
        System.setProperty("cat.enable", "true");
    }

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private EchoApi echoApi;

    @Autowired
    private ApplicationContext context;

    // Binds port 0, reads the port the OS chose, then closes the socket so the caller can use that
    // port.
    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void monitorCheckAnswersOnceWarmUpMarkedTheServerInService() {
        ResponseEntity<String> check = rest.getForEntity("/monitor/check", String.class);
        assertEquals(200, check.getStatusCodeValue());
        assertEquals("OK", check.getBody());
        // Flips static state on the shared filter; it is restored in finally so later tests see
        // the server in service again.
        BootMonitorCheckFilter.setInService(false);
        try {
            assertEquals(503, rest.getForEntity("/monitor/check", String.class).getStatusCodeValue());
        } finally {
            BootMonitorCheckFilter.setInService(true);
        }
    }

    @Test
    public void cspReportIsLogged() {
        try (LogCapture log = new LogCapture("duibaCspReportLog")) {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.valueOf("application/csp-report"));
            String report = "{\"csp-report\":{\"blocked-uri\":\"http://evil.example\"}}";
            rest.postForEntity("/csp/report", new HttpEntity<>(report, headers), String.class);
            // Exactly one message is expected, and it must equal the posted report body verbatim.
            assertEquals(Collections.singletonList(report), log.messages());
        }
    }

    @Test
    public void devtoolsCheckTellsWhetherHotRestartIsPossible() {
        String body = rest.getForObject("/devtools/check", String.class);
        // The body is passed as the assertion message so a failure shows what came back.
        assertTrue(body, body.contains("\"success\":\"true\"") && body.contains("\"canHotRestart\":false"));
    }

    @Test
    public void scheduledExecutorRunsTasksAndUncaughtErrorsAreLogged() throws Exception {
        ScheduledExecutorService scheduled = context.getBean("scheduledExecutorService", ScheduledExecutorService.class);
        assertTrue(scheduled instanceof ScheduledThreadPoolExecutorWrapper);
        // The bounded get keeps a task that never runs from hanging the test.
        assertEquals("done", scheduled.schedule(() -> "done", 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));

        try (LogCapture log = new LogCapture(ThreadPoolAutoConfiguration.class.getName())) {
            // A plain thread outside any pool; the test expects one logged message that names the
            // thread.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "failing-worker");
            thread.start();
            // join returns only after the thread has died, and its uncaught exception is handled
            // before that, so the log check below sees the message.
            thread.join();
            assertEquals(1, log.messages().size());
            assertTrue(log.messages().get(0).contains("failing-worker"));
        }
    }

    @Test
    public void fileAppendersAreMadeAsynchronous() {
        Logger logger = (Logger) LoggerFactory.getLogger("example.file");
        // The configured file appender is expected to have been replaced by an AsyncAppender whose
        // name is the original name with a prefix.
        assertTrue(logger.getAppender("BelreZoAutoAsync_EXAMPLE_FILE") instanceof AsyncAppender);
        assertEquals(null, logger.getAppender("EXAMPLE_FILE"));
    }

    @Test
    public void requestsGetAJsonAccessLogLine() {
        try (LogCapture log = new LogCapture("duiba_access_log")) {
            rest.getForObject("/call?text=logged", String.class);
            // The access log line is written after the response is sent, so the test polls; only
            // the /call line is used because other requests may also log.
            waitFor(() -> log.messages().stream().anyMatch(m -> m.contains("\"url_path\":\"/call\"")));
            Map<?, ?> line = log.messages().stream().map(m -> com.alibaba.fastjson.JSON.parseObject(m, Map.class))
                    .filter(m -> "/call".equals(m.get("url_path"))).findFirst().orElseThrow(AssertionError::new);
            assertEquals("GET", line.get("http_method"));
            // rc is compared as the integer 200 because fastjson parses it as a JSON number.
            assertEquals(200, line.get("rc"));
        }
    }

    @Test
    public void xssFilterCleansParametersOfOutsideRequests() {
        // The {t} variable is expanded and URL-encoded, so "<b>hi" arrives as a parameter and is
        // expected back escaped to "&lt;b&gt;hi" after the echo and greet round trip.
        assertEquals("echo: &lt;b&gt;hi", rest.getForObject("/call?text={t}", String.class, "<b>hi"));
    }

    @Test
    public void feignClientCallsTheProviderWithJsonParametersAndKryoBody() {
        // Both calls go through the Feign client to EchoController in the same JVM.
        assertEquals("hello", echoApi.echo("hello"));
        assertEquals("a+b+c", echoApi.join(new ArrayList<>(Arrays.asList("a", "b", "c"))));
    }

    @Test
    public void errorBodyBecomesTheBusinessException() {
        try {
            echoApi.fail("E42");
            // Reached only if no exception was thrown; the provider's BizException is expected to
            // be rebuilt on the caller side from the error body.
            fail();
        } catch (BizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("refused: E42"));
        }
    }

    @Test
    public void hystrixSettingsComeFromTheAnnotations() {
        // The call makes the client create its Hystrix command first, so the properties read by
        // key below are the ones set from the annotations.
        echoApi.echo("warm");
        HystrixCommandProperties command = HystrixPropertiesFactory.getCommandProperties(
                HystrixCommandKey.Factory.asKey("EchoApi#echo(String)"), null);
        assertEquals(5000, (int) command.executionTimeoutInMilliseconds().get());
        HystrixThreadPoolProperties pool = HystrixPropertiesFactory.getThreadPoolProperties(
                HystrixThreadPoolKey.Factory.asKey("echo"), null);
        assertEquals(4, (int) pool.coreSize().get());
    }

    @Test
    public void ribbonPingDropsAServerWhoseMonitorCheckFailsAndTheRuleChoosesTheOther() {
        // the client's own rule and ping, over a fixed server list (no Eureka here to list them)
        SpringClientFactory clients = context.getBean(SpringClientFactory.class);
        IRule rule = clients.getInstance("example-provider", IRule.class);
        assertTrue(rule instanceof RibbonCustomAutoConfiguration.CustomZoneAvoidanceRule);
        // A load balancer built by hand with the client's own ping and rule, because no Eureka
        // server is present to supply one.
        BaseLoadBalancer lb = new BaseLoadBalancer(clients.getInstance("example-provider", IPing.class), rule);
        Server good = server(PORT);
        // A freshly freed port with nothing listening, so its monitor check cannot succeed.
        Server bad = server(freePort());
        lb.addServers(Arrays.asList(good, bad));
        // Forces pings until at least one server is reachable, for at most 5 seconds.
        waitFor(() -> {
            lb.forceQuickPing();
            return !lb.getReachableServers().isEmpty();
        });
        assertEquals(Collections.singletonList(good), lb.getReachableServers());
        // Choosing twice shows the rule keeps returning the reachable server rather than
        // alternating to the dropped one.
        assertEquals(good, lb.chooseServer(null));
        assertEquals(good, lb.chooseServer(null));
    }

    @Test
    public void ruleKeepsChoosingAfterItsRoundRobinCounterWraps() {
        IRule rule = context.getBean(SpringClientFactory.class).getInstance("wrap-provider", IRule.class);
        BaseLoadBalancer lb = new BaseLoadBalancer(new DummyPing(), rule);
        lb.addServers(Arrays.asList(server("localhost", PORT), server("127.0.0.1", PORT)));
        ((AtomicInteger) ReflectionTestUtils.getField(rule, "nextIndex")).set(Integer.MAX_VALUE - 1);
        for (int i = 0; i < 4; i++) {
            assertNotNull(lb.chooseServer(null));
        }
    }

    @Test
    public void errorResponseWithoutAJsonBodyBecomesAFeignClientException() {
        ErrorDecoder decoder = context.getBean(ErrorDecoder.class);
        // An HTML body and an empty body; neither is JSON, and both must decode to
        // FeignClientException.
        for (String body : Arrays.asList("<html><body>502 Bad Gateway</body></html>", "")) {
            Response response = Response.builder().status(502).reason("Bad Gateway")
                    .headers(Collections.emptyMap()).body(body, StandardCharsets.UTF_8).build();
            Exception e = decoder.decode("EchoApi#echo(String)", response);
            assertTrue(String.valueOf(e), e instanceof FeignClientException);
        }
    }

    private static Server server(int port) {
        return server("localhost", port);
    }

    private static Server server(String host, int port) {
        // Builds an UP instance so the discovery server counts as up; the HTTP home page points at
        // the given host and port.
        InstanceInfo info = InstanceInfo.Builder.newBuilder().setAppName("example-provider")
                .setInstanceId(host + ":" + port).setHostName(host).setIPAddr("127.0.0.1").setPort(port)
                .setHomePageUrl(null, "http://" + host + ":" + port + "/")
                .setStatus(InstanceInfo.InstanceStatus.UP).build();
        // false means the plain, not the secure, port is used.
        return new DiscoveryEnabledServer(info, false);
    }

    @Test
    public void eurekaMetadataHoldsStartTimeWeightAndVersions() {
        Map<String, String> metadata = context.getBean(ApplicationInfoManager.class).getInfo().getMetadata();
        // The start time is stored as epoch milliseconds and must not lie in the future.
        assertTrue(Long.parseLong(metadata.get("serverStartUpTime")) <= System.currentTimeMillis());
        assertEquals("100", metadata.get("weight"));
        assertEquals("1.5.22.RELEASE", metadata.get("springBootVersion"));
        assertEquals("1", metadata.get("isPerfTestSupportted"));
    }

    @Test
    public void perfTestMarkTravelsThroughFeign() {
        // The _duibaPerf parameter must reach the provider through the Feign call for the suffix
        // to appear; the second call shows the mark does not stick to later requests.
        assertEquals("echo: x (perf test)", rest.getForObject("/call?text=x&_duibaPerf=1", String.class));
        assertEquals("echo: x", rest.getForObject("/call?text=x", String.class));
    }

    @Test
    public void catRecordsTheRequestTheRpcCallAndTheProviderSideLinkedByMessageIds() {
        // Finished trees accumulate across the shared context, so only those added after this
        // count are examined.
        int before = Cat.getManager().getFinishedTrees().size();
        assertEquals("echo: cat", rest.getForObject("/call?text=cat", String.class));
        // The URL transaction finishes after the response is sent, so the test waits for it.
        waitFor(() -> Cat.getManager().getFinishedTrees().stream().skip(before)
                .anyMatch(t -> "URL".equals(t.getMessage().getType())));
        List<MessageTree> trees = Cat.getManager().getFinishedTrees();
        trees = trees.subList(before, trees.size());

        MessageTree url = find(trees, "URL", "/call");
        List<String> children = new ArrayList<>();
        for (Message m : ((Transaction) url.getMessage()).getChildren()) {
            children.add(m.getType() + ":" + m.getName());
        }
        // The URL transaction's direct children must include the RPC call and the annotated greet
        // method.
        assertTrue(children.toString(), children.contains("PigeonCall:EchoApi.echo"));
        assertTrue(children.toString(), children.contains("Greeting:Greeter.greet"));

        MessageTree provider = find(trees, "PigeonService", "EchoApi.echo");
        assertNotNull(url.getMessageId());
        // The provider tree's parent id equals the caller's URL message id, which links the two
        // sides of the call.
        assertEquals(url.getMessageId(), provider.getParentMessageId());
        assertEquals(Message.SUCCESS, provider.getMessage().getStatus());
    }

    /** The access log and the URL transaction end after the response is sent; pings run on their own. */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // Polls every 20 ms for up to 5 seconds and returns quietly on timeout, leaving the
        // assertions after it to fail.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Returns the first tree whose root message matches both type and name; otherwise it throws an
    // AssertionError giving the number of trees searched.
    private static MessageTree find(List<MessageTree> trees, String type, String name) {
        for (MessageTree tree : trees) {
            if (tree.getMessage() != null && type.equals(tree.getMessage().getType()) && name.equals(tree.getMessage().getName())) {
                return tree;
            }
        }
        throw new AssertionError("no " + type + ":" + name + " among " + trees.size() + " trees");
    }
}
