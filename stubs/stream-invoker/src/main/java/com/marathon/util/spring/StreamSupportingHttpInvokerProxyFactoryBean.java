// Stand-in for the stream-supporting Spring HTTP invoker proxy: InputStream arguments travel as their bytes.
package com.marathon.util.spring;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * HTTP invoker proxy whose calls may take InputStream arguments: each is read on the client and
 * handed to the service as a new stream over the same bytes.
 */
public class StreamSupportingHttpInvokerProxyFactoryBean extends HttpInvokerProxyFactoryBean
{
    @Override
    protected RemoteInvocation createRemoteInvocation(final MethodInvocation methodInvocation)
    {
        return new StreamRemoteInvocation(methodInvocation);
    }

    /**
     * Invocation that carries the contents of its stream arguments; the exporting side must have
     * this class on its class path.
     */
    public static class StreamRemoteInvocation extends RemoteInvocation
    {
        private static final long serialVersionUID = 1L;

        /** Contents of the stream argument at each index, null for other arguments. */
        private final byte[][] mStreams;

        public StreamRemoteInvocation(final MethodInvocation methodInvocation)
        {
            super(methodInvocation);
            final Object[] arguments = getArguments().clone();
            mStreams = new byte[arguments.length][];
            for (int i = 0; i < arguments.length; i++)
            {
                if (arguments[i] instanceof InputStream)
                {
                    try
                    {
                        mStreams[i] = ((InputStream) arguments[i]).readAllBytes();
                    }
                    catch (final IOException e)
                    {
                        throw new RemoteAccessException("Could not read stream argument " + i, e);
                    }
                    arguments[i] = null;
                }
            }
            setArguments(arguments);
        }

        @Override
        public Object invoke(final Object targetObject)
                throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
        {
            final Object[] arguments = getArguments().clone();
            for (int i = 0; i < arguments.length; i++)
            {
                if (mStreams[i] != null)
                {
                    arguments[i] = new ByteArrayInputStream(mStreams[i]);
                }
            }
            setArguments(arguments);
            return super.invoke(targetObject);
        }
    }
}
