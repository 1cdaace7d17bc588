/*
 * Installs a process-wide SecurityManager when the Spring context first refreshes, unless a
 * manager is already set. The manager lets command execution through only for an allow-list of
 * executables. init builds that list from fixed id paths plus a comma-separated property value,
 * and drops a few shell names from the property entries. Every other command falls back to the
 * default exec check. Most other checks are overridden to do nothing, checkMemberAccess rejects a
 * few process classes, and checkPermission applies the default check only to execute-only
 * FilePermissions and to names held in forbiddenPermNames. The configuration is active when its
 * enable property is missing or equals true.
 */
package cn.com.belrezo.ext.autoconfigure.security;

import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;

import java.io.FileDescriptor;
import java.io.FilePermission;
import java.io.SerializablePermission;
import java.lang.reflect.ReflectPermission;
import java.net.InetAddress;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.Permission;
import java.security.SecurityPermission;
import java.sql.SQLPermission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.logging.LoggingPermission;

import javax.annotation.PostConstruct;
import javax.security.auth.AuthPermission;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;

/**
 * SecurityManagerAutoConfiguration
 *
 * 【DuibaSecurityManager】 在 springboot 的 tomcat 容器中运行时，默认是没有开启 SecurityManager 的，
 * 所以我们在 spring-boot-ext 中默认开启它。
 * 它会阻止执行白名单以外的外部命令，以及部分危险的permission。
 */
@Configuration
@ConditionalOnProperty(name = "duiba.securitymanager.enable",havingValue = "true",matchIfMissing = true)
@EnableConfigurationProperties(SecurityProperties.class)
public class SecurityManagerAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(SecurityManagerAutoConfiguration.class);

    /**
     * A static set shared with the anonymous SecurityManager. checkPermission uses it both to
     * exempt RuntimePermissions and to pick names for the default check.
     */
    static Set<String> forbiddenPermNames= new HashSet<>(10);

    @Autowired
    private SecurityProperties securityProperties;

    /**
     * The executable allow-list, filled in init and read by the listener. Matching is exact and
     * case-sensitive against the command string passed to checkExec.
     */
    private Set<String> whiteShells = new HashSet<>();

    static {
        forbiddenPermNames.add("queuePrintJob");
        // In unit-test mode only queuePrintJob is forbidden, so setIO (redirecting
        // System.in/out/err) and setSecurityManager stay allowed.
        if (!SpringBootUtils.isUnitTestMode()) {
            forbiddenPermNames.add("setIO");
            forbiddenPermNames.add("setSecurityManager");
        }
    }

    @PostConstruct
    public void init() {
        // The fixed id paths are added before the property is read, so they stay allowed even when
        // the property is empty.
        whiteShells.addAll(Arrays.asList("/usr/bin/id","/bin/id","id","/usr/xpg4/bin/id"));
        String [] forbiddenShells = {"sh","bash","source","exec","fork"};
        String whiteShellList = securityProperties.getWhiteShellList();
        // commons-lang split returns null for a null value and treats adjacent commas as one.
        // Entries are not trimmed, so " bash" differs from "bash" both here and in later exec
        // matching.
        String[] shells = StringUtils.split(whiteShellList,',');
        if (shells == null) {
            return;
        }
        for (String shell : shells) {
            // The match ignores case: for "BASH,/opt/tool", BASH is rejected with a warning and
            // /opt/tool is added.
            if (isForbiddenShell(shell,forbiddenShells)) {
                logger.warn("你设置的shell白名单(duiba.securitymanager.whiteShellList)中包含过于危险的shell：`{}`, 已排除.", shell);
            } else {
                whiteShells.add(shell);
            }
        }
    }

    /**
     * Returns true only when the whole entry equals one of the forbidden names, ignoring case.
     */
    private boolean isForbiddenShell(String shell, String[] forbiddenShells) {
        for (String forbiddenShell : forbiddenShells) {
            if (forbiddenShell.equalsIgnoreCase(shell)) {
                return true;
            }
        }
        return false;
    }

    private static boolean conditionalOnMissingClass(String... classNames) {
        boolean existsOne = false;
        for (String className : classNames) {
            try {
                Class.forName(className);
                existsOne = true;
                break;
            } catch (ClassNotFoundException e) {
            }
        }

        return !existsOne;
    }

    @Bean
    public DuibaSecurityManagerConfiguarApplicationListener duibaSecurityManagerConfiguarApplicationListener() {
        return new DuibaSecurityManagerConfiguarApplicationListener();
    }

    /**
     * A non-static inner class, so the listener and its anonymous manager read the enclosing
     * instance's whiteShells. Order -10 runs it ahead of listeners with higher order values.
     */
    class DuibaSecurityManagerConfiguarApplicationListener implements ApplicationListener<ContextRefreshedEvent>, Ordered {

        /**
         * Cleared after the first refresh event, so later ContextRefreshedEvents never try to
         * install a manager again.
         */
        private boolean flag = true;

        private boolean isInWhiteShellList(String cmd) {
            if (whiteShells.contains(cmd)) {
                return true;
            }
            return false;
        }

        @Override
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            if (flag) {
                SecurityManager sm = System.getSecurityManager();
                // An existing manager is left in place, and the flag is still cleared.
                if (sm == null) {
                   System.setSecurityManager(new SecurityManager() {
                       @Override
                       public void checkExec(String cmd) {
                           // Allow-listed commands return at once. For others, super.checkExec
                           // builds an execute FilePermission and calls this class's
                           // checkPermission, which reaches the execute-only branch and the
                           // default access check. The resulting AccessControlException is logged
                           // and rethrown.
                           if (isInWhiteShellList(cmd)) {
                               return;
                           }
                           try {
                               super.checkExec(cmd);
                           } catch (AccessControlException e) {
                               logger.warn("some one try to execute shell:`{}`, block it", cmd);
                               throw e;
                           }
                       }

                       // Each empty override below permits its operation with no check.
                       @Override
                       public void checkCreateClassLoader() {

                       }

                       @Override
                       public void checkRead(String file) {

                       }

                       @Override
                       public void checkRead(String file, Object context) {

                       }

                       @Override
                       public void checkWrite(String file) {

                       }

                       @Override
                       public void checkDelete(String file) {

                       }

                       @Override
                       public void checkPackageAccess(String pkg) {

                       }

                       @Override
                       public void checkAccess(Thread t) {

                       }

                       @Override
                       public void checkAccess(ThreadGroup g) {

                       }

                       @Override
                       public void checkMemberAccess(Class<?> clazz, int which) {
                           // Only these three class names are refused, and any other class passes.
                           String className = clazz.getName();
                           if (className.equals("java.lang.ProcessImpl") ||
                                   className.equals("java.lang.UNIXProcess") ||
                                   className.equals("java.lang.ProcessBuilder")) {
                               throw new AccessControlException("not allowed to reflect access class:" + className);
                           }
                       }

                       @Override
                       public void checkPermission(Permission perm) {
                           // RuntimePermission is allowed unless its name is in forbiddenPermNames,
                           // which then reaches the default check below.
                           if (perm.getName().equals("getClassLoader") ||
                                   perm.getName().equals("getProtectionDomain") ||
                                   perm.getName().equals("accessDeclaredMembers") ||
                                   perm.getName().equals("<all permissions>") ||
                                   (perm.getClass().getName().equals("java.lang.RuntimePermission") &&
                                           !forbiddenPermNames.contains(perm.getName()))) {
                               return;
                           }
                           // Only a FilePermission whose action string is exactly "execute" gets
                           // the default check, so read or write FilePermissions fall through to
                           // the later tests.
                           if (perm.getClass().getName().equals("java.io.FilePermission")) {
                               FilePermission fp = (FilePermission) perm;
                               if (fp.getActions().equals("execute")) {
                                   super.checkPermission(perm);
                                   return;
                               }
                           }
                           // Permissions of these types are granted with no check.
                           if (perm instanceof AllPermission ||
                                   perm instanceof PropertyPermission ||
                                   perm instanceof SerializablePermission ||
                                   perm instanceof ReflectPermission ||
                                   perm instanceof NetPermission ||
                                   perm instanceof SQLPermission ||
                                   perm instanceof SecurityPermission ||
                                   perm instanceof LoggingPermission ||
                                   perm instanceof AuthPermission ||
                                   perm instanceof SocketPermission) {
                               return;
                           }
                           // Only names in forbiddenPermNames reach the default check here. Any
                           // other permission returns without a check, such as a FilePermission
                           // for reading, whose name is a path.
                           if (forbiddenPermNames.contains(perm.getName())) {
                               super.checkPermission(perm);
                           }
                       }

                       // The two-argument form performs no check.
                       @Override
                       public void checkPermission(Permission perm, Object context) {

                       }

                       // System.exit is permitted.
                       @Override
                       public void checkExit(int status) {

                       }

                       @Override
                       public void checkLink(String lib) {
                           // 不需要校验
                       }

                       @Override
                       public void checkRead(FileDescriptor fd) {

                       }

                       @Override
                       public void checkWrite(FileDescriptor fd) {

                       }

                       @Override
                       public void checkConnect(String host, int port) {

                       }

                       @Override
                       public void checkConnect(String host, int port, Object context) {

                       }

                       @Override
                       public void checkListen(int port) {

                       }

                       @Override
                       public void checkAccept(String host, int port) {

                       }

                       @Override
                       public void checkMulticast(InetAddress maddr) {

                       }

                       @Override
                       public void checkMulticast(InetAddress maddr, byte ttl) {

                       }

                       @Override
                       public void checkPropertiesAccess() {

                       }

                       @Override
                       public void checkPropertyAccess(String key) {

                       }

                       @Override
                       public void checkPackageDefinition(String pkg) {

                       }

                       @Override
                       public void checkSetFactory() {

                       }

                       @Override
                       public void checkSecurityAccess(String target) {

                       }
                   });
                }
                // Set whether or not a new manager was installed, so the check happens once.
                flag = false;
            }
        }

        @Override
        public int getOrder() {
            return -10;
        }
    }
}
