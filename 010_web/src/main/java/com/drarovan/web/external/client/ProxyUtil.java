package com.drarovan.web.external.client;

import com.marathon.util.spring.StreamSupportingHttpInvokerProxyFactoryBean;

/**
 * Utility class to make proxies for Spring services
 */
public class ProxyUtil
{

    /**
     * @param aService
     *            The service interface
     * @param aUrl
     *            The URL of the service
     * @param <T>
     *            The type of the service
     * @return The HTTP service proxy
     * @throws CommunicationsException
     *             If the proxy couldn't be created
     */
    @SuppressWarnings("unchecked")
    public static <T> T getHTTPProxy(final Class<T> aService, final String aUrl) throws CommunicationsException
    {
        try
        {
            // A fresh factory per call; afterPropertiesSet must run after both setters and before
            // getObject, or no proxy is prepared.
            final StreamSupportingHttpInvokerProxyFactoryBean factory = new StreamSupportingHttpInvokerProxyFactoryBean();
            factory.setServiceUrl(aUrl);
            factory.setServiceInterface(aService);
            factory.afterPropertiesSet();
            // Unchecked cast; the proxy implements aService because it was set as the service
            // interface above.
            return (T) factory.getObject();
        }
        catch (final Exception e)
        {
            // Any failure while building the proxy, including a bad URL, is reported as a
            // CommunicationsException.
            throw new CommunicationsException(e);
        }
    }

}
