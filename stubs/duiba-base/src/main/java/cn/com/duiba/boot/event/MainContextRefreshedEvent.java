// Stand-in for the maker's base library (cn.com.duiba): published once the main (not a child) application context is refreshed.
package cn.com.duiba.boot.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;

public class MainContextRefreshedEvent extends ApplicationEvent {

    public MainContextRefreshedEvent(ApplicationContext source) {
        super(source);
    }

    public ApplicationContext getApplicationContext() {
        return (ApplicationContext) getSource();
    }
}
