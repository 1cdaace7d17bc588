/*
 * Wraps two Apache HttpClient instances behind one client so that a request failing with a
 * connection reset or a missing response is sent again after a growing pause. The static create
 * method builds a pooled primary client, a retry client that does not keep connections alive, and
 * a background thread that prunes the primary pool. doExecute sends the first attempt through the
 * primary client and every later attempt, once the outer retry handler allows it, through the
 * retry client. Both clients also share an inner retry handler that may repeat a request on its
 * own before the outer loop sees the failure.
 */
package org.apache.http.impl.client;

import com.drarenor.app.eai.DWEAIFuseProperties;
import com.drarenor.http.context.DWLoadBalanceUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/** 封装{@link org.apache.http.impl.client.CloseableHttpClient}變成擴充方案
 * 
 * @see org.apache.http.impl.client.CloseableHttpClient
 */
public class DWEAIHttpClient extends CloseableHttpClient
{
	private static Log log = LogFactory.getLog (DWEAIHttpClient.class);

	private String name;

	/**
	 * Pooled client that receives only the first attempt of each request.
	 */
	private CloseableHttpClient primaryHttpClient;

	/**
	 * Built with NoConnectionReuseStrategy, so each retry runs on a newly opened connection rather
	 * than one kept alive from an earlier exchange.
	 */
	private CloseableHttpClient retryHttpClient;

	/** 創建該類別的實體物件
	 * 
	 * 主要客戶端使用 {@link org.apache.http.impl.conn.PoolingHttpClientConnectionManager},
	 * 重試客戶端則不重用連線
	 * 
	 * @param name 客戶端名稱
	 * @param httpRoutePlanner 路由規劃
	 * @return 新建立的客戶端
	 */
	public static CloseableHttpClient create (String name, HttpRoutePlanner httpRoutePlanner)
	{

		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager ();
		// The per-route limit equals the total, so a single host can take all 500 connections.
		manager.setMaxTotal (500);
		manager.setDefaultMaxPerRoute (500);

		DWEAIDefaultHttpRequestRetryHandler eaiRetryHandler = new DWEAIDefaultHttpRequestRetryHandler ();

		CloseableHttpClient httpClient = HttpClients.custom ()
			.setConnectionManager (manager)
			.setRetryHandler (eaiRetryHandler)
			.setRoutePlanner (httpRoutePlanner)
			.build ();

		// Started before the client is returned; it prunes only the primary client's pool.
		IdleConnectionMonitorThread monitor = new IdleConnectionMonitorThread (manager);
		monitor.start ();

		CloseableHttpClient retryHttpClient = HttpClients.custom ()
			.setConnectionReuseStrategy (new NoConnectionReuseStrategy ())
			.setRetryHandler (eaiRetryHandler)
			.setRoutePlanner (httpRoutePlanner)
			.build ();

		return new DWEAIHttpClient (name, httpClient, retryHttpClient);
	}

	/** 外層的 {@link DWEAIHttpRequestRetryHandler}, 決定是否改由重試客戶端再執行
	 */
	private DWEAIHttpRequestRetryHandler outerRetryHandler = new DWEAIHttpRequestRetryHandler ();

	private DWEAIHttpClient (String name, CloseableHttpClient primaryHttpClient, CloseableHttpClient retryHttpClient)
	{
		super ();
		// A null name falls back to a fixed label so log lines never print null.
		if (name == null)
			name = "Unknown-DWEAIHttpClient";
		this.name = name;
		this.primaryHttpClient = primaryHttpClient;
		this.retryHttpClient = retryHttpClient;
	}

	@Override
	protected CloseableHttpResponse doExecute (HttpHost target, HttpRequest request, final HttpContext context)
		throws IOException, ClientProtocolException
	{
		// execCount is passed to the outer handler, which sleeps 2000 ms times it before allowing
		// another try: failures at counts 1, 2 and 3 wait 2, 4 and 6 seconds, and attempts 2 to 4
		// go to the retry client. A failure at count 4 exceeds maxRetries of 3 and is rethrown,
		// giving at most four sends and twelve seconds of waiting.
		Integer execCount = 1;
		while (true)
		{
			try
			{
				// The primary client's protected doExecute is reachable here because this class
				// sits in its package.
				if (execCount.intValue () == 1)
					return this.primaryHttpClient.doExecute (target, request, context);
				else
				{
					if (context != null)
						DWLoadBalanceUtils.restoreSetting (context);
					DWEAIHttpClient.log.warn (this.name + " - retryHttpClient ready to execute...");
					return this.retryHttpClient.execute (target, request, context);
				}
			}
			catch (final IOException ex)
			{
				// Any IOException the handler rejects propagates unchanged; an accepted one has
				// already been slept on inside retryRequest before the loop goes round.
				if (this.outerRetryHandler.retryRequest (ex, execCount, context))
				{
					if (DWEAIHttpClient.log.isInfoEnabled ())
						DWEAIHttpClient.log.info (this.name + " - I/O exception ("
							+ ex.getClass ().getName () + ") caught when processing request to "
							+ target.toString ()
							+ ": " + ex.getMessage ());
					if (DWEAIHttpClient.log.isDebugEnabled ())
						DWEAIHttpClient.log.debug (this.name + " - " + ex.getMessage (), ex);
				}
				else
					throw ex;
			}
			execCount++;
		}
	}

	// 測試用, 正式程式不呼叫本段程式
	@SuppressWarnings ("unused")
	private boolean canRetry (Integer executionCount)
	{
		int maxRetries = 3;
		// The count is raised before the checks, so an argument of 1 waits 4000 ms and an argument
		// of 3 already stops; the caller's Integer is untouched because the increment rebinds the
		// local parameter.
		executionCount++;
		DWEAIHttpClient.log.warn ("Retry attempt: " + executionCount);
		if (executionCount > maxRetries) {
			DWEAIHttpClient.log.warn ("Maximum retries reached. Exiting.");
			return false;
		}
		
		long backOff = 2000L * (executionCount);
		DWEAIHttpClient.log.warn ("backoff: " + backOff);
		try
		{
			Thread.sleep (backOff);
		}
		catch (InterruptedException e)
		{
			// ignore
		}
		return true;
	}

	@Override
	public void close ()
		throws IOException
	{
		// Closes the primary and the retry client; the monitor thread is left running.
		try
		{
			// If this throws, the finally block still closes the retry client.
			this.primaryHttpClient.close ();
		}
		finally
		{
			this.retryHttpClient.close ();
		}
	}

	@Override
	public HttpParams getParams ()
	{
		// Legacy accessors here and below report the primary client only.
		return this.primaryHttpClient.getParams ();
	}

	@Override
	public ClientConnectionManager getConnectionManager ()
	{
		return this.primaryHttpClient.getConnectionManager ();
	}

	@SuppressWarnings ("rawtypes")
	private static class DWEAIDefaultHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler
	{
		@SuppressWarnings ("unchecked")
		private DWEAIDefaultHttpRequestRetryHandler ()
		{
			// Allows at most three retries, none once the request was fully sent, and none for
			// these exception types. NoHttpResponseException is listed, so that case is left to
			// the outer handler.
			super (3, false, Arrays.asList (InterruptedIOException.class, UnknownHostException.class,
				ConnectException.class, SSLException.class, NoHttpResponseException.class));
		}
	}

	private class DWEAIHttpRequestRetryHandler implements HttpRequestRetryHandler
	{
		private int maxRetries = 3;

		public boolean retryRequest (
				IOException exception, int executionCount, HttpContext context)
		{
			boolean retry = false;
			String errorMessage = exception.getMessage ();
			if (errorMessage == null)
				errorMessage = "null";
			// Only a SocketException whose message contains connection reset, in any letter case,
			// or a NoHttpResponseException qualifies; a null message becomes the text null so the
			// check cannot throw.
			if ((exception instanceof SocketException
					&& errorMessage.toLowerCase ().contains ("connection reset"))
					|| exception instanceof NoHttpResponseException)
			{
				retry = true;
				DWEAIHttpClient.log.warn (DWEAIHttpClient.this.name + " - Retry attempt: " + executionCount);
				// A count equal to maxRetries still retries, so three retries follow the first
				// attempt.
				if (executionCount > this.maxRetries) {
					DWEAIHttpClient.log.warn ("Maximum retries" + this.maxRetries + " reached. Exiting.");
					retry = false;
				}
				else
				{
					long backOff = 2000L * (executionCount);
					DWEAIHttpClient.log.warn (DWEAIHttpClient.this.name + " - backoff: " + backOff);
	
					try
					{
						Thread.sleep (backOff);
					}
					catch (InterruptedException e)
					{
						// Keep the interrupt status and stop retrying.
						Thread.currentThread ().interrupt ();
						retry = false;
					}
				}
			}
			return retry;
		}
	};

	public static class IdleConnectionMonitorThread extends Thread
	{
		private final HttpClientConnectionManager manager;

		/**
		 * volatile so a flag set by shutdown from another thread is seen by the loop's check
		 * outside the lock.
		 */
		private volatile boolean shutdown;

		public IdleConnectionMonitorThread (HttpClientConnectionManager manager)
		{
			super ();
			this.manager = manager;
		}

		@Override
		public void run ()
		{
			try
			{
				while (!this.shutdown)
				{
					synchronized (this)
					{
						// Waiting releases this object's monitor, so notifyAll in shutdown can end
						// the pause early; the pruning still runs once after waking before the
						// flag is checked again.
						wait (5000);
						// Close expired connections
						this.manager.closeExpiredConnections ();
						// Read again on every pass rather than once when the thread starts.
						long maxIdleTime = DWEAIFuseProperties.getHttpClientConnectionMaxIdleTime();
						// Close connections that have been idle longer than maxIdleTime
						this.manager.closeIdleConnections (maxIdleTime, TimeUnit.MILLISECONDS);
					}
				}
			}
			catch (InterruptedException ex)
			{
				// terminate
				DWEAIHttpClient.log.warn ("Interrupted!", ex);
				// Restores the interrupt status and sets the flag so the loop does not run again.
				Thread.currentThread ().interrupt ();
				shutdown ();
			}
		}

		public void shutdown ()
		{
			this.shutdown = true;
			synchronized (this)
			{
				notifyAll ();
			}
		}
	}
}
