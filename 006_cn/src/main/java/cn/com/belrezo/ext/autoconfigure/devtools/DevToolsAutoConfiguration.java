/*
 * Registers the devtools filter in servlet web applications. When the devtools restarter is
 * initialized and restart is not disabled, it also takes over restarting. The watcher bean's
 * restart strategy is swapped for one that accepts no changed file, so edits no longer restart the
 * app by themselves. A changed-files container bean is added, and the filter injects it to restart
 * on request. Without that bean, the filter is still registered but reports hot restart as
 * unavailable.
 */
package cn.com.belrezo.ext.autoconfigure.devtools;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.devtools.classpath.ClassPathFileSystemWatcher;
import org.springframework.boot.devtools.classpath.PatternClassPathRestartStrategy;
import org.springframework.boot.devtools.filewatch.ChangedFile;
import org.springframework.boot.devtools.restart.ConditionalOnInitializedRestarter;
import org.springframework.boot.devtools.restart.classloader.RestartClassLoader;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@ConditionalOnClass({Servlet.class, DispatcherServlet.class, WebMvcConfigurerAdapter.class})
@ConditionalOnWebApplication
public class DevToolsAutoConfiguration {

    @Configuration
    @ConditionalOnClass({Servlet.class, DispatcherServlet.class, WebMvcConfigurerAdapter.class})
    @ConditionalOnWebApplication
    public static class BootDevToolsFilterConfiguration {

        @Resource
        private ApplicationContext applicationContext;

        // Null when the restart configuration below is inactive; the filter treats null as
        // devtools being absent.
        @Autowired(required = false)
        private ClassPathChangedFilesContainer classPathChangedFilesContainer;

        @Bean
        public FilterRegistrationBean bootDevToolsFilterConfigurer() {
            // Built once at bean creation, so its availability decision is fixed for the life of
            // the context.
            BootDevToolsFilter filter = new BootDevToolsFilter(applicationContext,classPathChangedFilesContainer);
            FilterRegistrationBean  filterRegistrationBean = new FilterRegistrationBean();
            filterRegistrationBean.setFilter(filter);
            List<String> filterUrlPatterns = new ArrayList<String>();
            filterUrlPatterns.add("/devtools/*");
            filterRegistrationBean.setUrlPatterns(filterUrlPatterns);
            // REQUEST only: forwards, includes and error dispatches to these paths skip the
            // filter.
            filterRegistrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // Placed just after the highest precedence, so it sees these paths before almost any
            // other ordered filter.
            filterRegistrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 1);
            return filterRegistrationBean;
        }
    }


    // Active only with the restart class loader present, an initialized restarter, and
    // spring.devtools.restart.enabled unset or true; this matches the property test in the
    // filter's constructor.
    @ConditionalOnClass(RestartClassLoader.class)
    @ConditionalOnInitializedRestarter
    @ConditionalOnProperty(prefix = "spring.devtools.restart", name = "enabled", matchIfMissing = true)
    static class DuibaDevToolsRestartConfiguration {

        @Bean
        @SuppressWarnings("unchecked")
        public SpecifiedBeanPostProcessor classPathRestartStrategyPostProcessor(){
            // Applied only to beans of the type returned by getBeanType; after initialization the
            // bean is returned unchanged.
            return new SpecifiedBeanPostProcessor<ClassPathFileSystemWatcher>() {
                @Override
                public int getOrder() {
                    return 0;
                }

                @Override
                public Class<ClassPathFileSystemWatcher> getBeanType() {
                    return ClassPathFileSystemWatcher.class;
                }

                @Override
                public Object postProcessBeforeInitialization(ClassPathFileSystemWatcher bean, String beanName) throws BeansException {
                    //修改classpathFileSystemWatcher的逻辑，去除文件修改的监听,即用户修改类文件时,不会触发restart
                    Field field = ReflectionUtils.findField(bean.getClass(), "restartStrategy");
                    // Lets ReflectionUtils.setField write the field regardless of its declared
                    // access.
                    field.setAccessible(true);

                    // The pattern covers every path, but the overridden isRestartRequired answers
                    // false for each file, so no change qualifies for restart.
                    PatternClassPathRestartStrategy clearAllStrategy = new PatternClassPathRestartStrategy(new String[]{"/**"}) {
                        @Override
                        public boolean isRestartRequired(ChangedFile file) {
                            return false;
                        }
                    };
                    // Done before initialization, so the watcher starts with the replaced strategy
                    // already in place.
                    ReflectionUtils.setField(field, bean, clearAllStrategy);
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(ClassPathFileSystemWatcher bean, String beanName) throws BeansException {
                    return bean;
                }
            };
        }

        /**
         * Only defined alongside the strategy replacement, so restarts go through the filter only
         * when automatic ones are suppressed.
         */
        @Bean
        public ClassPathChangedFilesContainer classPathChangedFilesContainer(ApplicationContext applicationContext){
            return new ClassPathChangedFilesContainer(applicationContext);
        }
    }

}
