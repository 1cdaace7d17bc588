package cn.com.belrezo.example;

import cn.com.belrezo.ext.autoconfigure.security.SecurityManagerAutoConfiguration;
import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The security manager the auto-configuration installs: {@code id} and the white list run, other
 * commands and dangerous white-list entries are refused.
 */
public class SecurityManagerTest {

    @Test
    public void blocksCommandsOutsideTheWhiteList() throws Exception {
        // loaded before a security manager exists: loading it under one makes the TTL agent's
        // class transformer recurse into it
        Class.forName("java.security.AccessController$AccHolder");
        ConfigurableApplicationContext context = new SpringApplicationBuilder(SecurityManagerAutoConfiguration.class)
                .web(false).properties("duiba.securitymanager.whiteShellList=true,bash").run();
        try {
            assertEquals(0, Runtime.getRuntime().exec("id").waitFor());
            assertEquals(0, Runtime.getRuntime().exec("true").waitFor());
            assertBlocked("ls");
            assertBlocked("bash");
        } finally {
            System.setSecurityManager(null);
            context.close();
        }
    }

    private static void assertBlocked(String command) throws Exception {
        try {
            Runtime.getRuntime().exec(command).waitFor();
            fail(command + " was run");
        } catch (SecurityException expected) {
            // refused by the security manager
        }
    }
}
