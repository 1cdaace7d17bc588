/*
 * Jetty variant of the type-filtered customizer; its container hook and its graceful shutdown both
 * do nothing, so destroy only stops any fail-fast service.
 */
package cn.com.belrezo.ext.autoconfigure.web.container;

import org.springframework.boot.context.embedded.jetty.JettyEmbeddedServletContainerFactory;

public class JettyCustomizer extends SpecifiedEmbeddedServletContainerCustomizer<JettyEmbeddedServletContainerFactory> {

    public JettyCustomizer() {
        super(JettyEmbeddedServletContainerFactory.class);
    }

    @Override
    public void customizeSpecified(JettyEmbeddedServletContainerFactory container) {
    }

    @Override
    public void shutdownGracefully() {

    }
}
