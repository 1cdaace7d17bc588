/*
 * Sends and fetches data over HTTPS with the Apache HttpClient API. uploadFile builds a multipart
 * body and hands it to post, while download fetches through httpGet and streams the body into a
 * ".part" file that is renamed when the stream ends. Each request builds its own client with an
 * https-only scheme registry on port 443 and 60-second connect and read timeouts. On
 * IllegalStateException it retries once with a default route planner. Failures are logged and show
 * up as a null return rather than being thrown.
 */
package com.telmeno.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
	
	/**
	 * Value that download returns after body bytes were written and the part file renamed.
	 */
	public static String successResult="success";
	/**
	 * Uploads a file to a platform url
	 * 
	 * @return response body from server
	 */
	public static String uploadFile(String url, String fileType, String filePath, String... paramNameValues) {
    	// Returns the server's response body, or null when the file is missing, posting fails or
    	// an exception is thrown.
    	LogUtils.logDebug("HTTPHelper uploadFile " + url);
		
		String ret = null;
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
            // Extra fields come as name, value pairs; an odd count drops them all, e.g. ("id",
            // "7", "x") adds no text parts while the file is still sent.
            if ((paramNameValues.length % 2) == 0) {
                for (int i = 0; i < paramNameValues.length; i+=2) {
                    builder.addTextBody(paramNameValues[i], paramNameValues[i+1]);
                }
            }
            // Nothing is posted when the path does not exist, so ret stays null.
            if(FileUtils.fileExists(filePath)){
				File file = new File(filePath);
				builder.addPart(fileType, new FileBody(file));
				ret = post(url, builder.build());
            }
			
		} catch (Exception e) {
		    LogUtils.logWarn("HTTPHelper", "Error upload file " + e);
		}
		return ret;
	}
/**
 * Posts request to the platform url
 * 
 * @return response body, or null
 */
	private static String post(String url, HttpEntity entity) {
	    // The finally block shuts the client's connection manager down, so the response is read
	    // into a string before that happens.
	    LogUtils.logDebug("HTTPHelper POST " + url);
		String result = null;
		try {
			HttpPost httppost = new HttpPost(url);
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 60000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

			httppost.setParams(httpParams);
	    	if (entity != null)
	        	httppost.setEntity(entity);

			// Only https on port 443 is registered in this client's scheme registry.
			SSLSocketFactory factory = null;
			factory = SSLSocketFactory.getSocketFactory();
			factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", factory, 443));

			ClientConnectionManager cm = new SingleClientConnManager(httppost.getParams(), schemeRegistry);
			DefaultHttpClient httpClient = new DefaultHttpClient(cm, httppost.getParams());
			HttpResponse httpResponse;
			try {
			// retry with a default route planner if the first attempt fails
			try {
				httpResponse = httpClient.execute(httppost);
			}catch(IllegalStateException e){
				// The request is sent once more after a DefaultHttpRoutePlanner over the same
				// registry is set; a second failure falls to the outer catch.
				httpClient.setRoutePlanner(new DefaultHttpRoutePlanner(schemeRegistry));
				httpResponse = httpClient.execute(httppost);
			}
			HttpEntity responseEntity = httpResponse.getEntity();
			if (responseEntity != null) {
				// A response without an entity leaves result null.
				result = EntityUtils.toString(responseEntity);
			}
			} finally {
			// Close client connection
			httpClient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
		    e.printStackTrace();
		    LogUtils.logError("HTTPHelper","post exception: " + e);
		}
		return result;
	}


	/**
	 * Returns successResult after a body is saved to localFile, or the trimmed first chunk when it
	 * looks like a status message. It returns null when the GET fails, the body is empty, or an
	 * I/O error occurs.
	 */
	public static String download(String urlTo, String localFile)
	{
		String ret = null;
		// Data goes to localFile plus ".part" first, so localFile itself appears only after the
		// stream ends.
		File partFile = new File(localFile + ".part");
		HttpResponse resp = httpGet(urlTo);  // Make resp equal to the response for this request

		if (resp != null) {
			HttpEntity respEntity = resp.getEntity();
			InputStream is = null;
			OutputStream os = null;

			try {
				is = respEntity.getContent();
				byte[] buf = new byte[1024];
				int rdSz = 0;
				int totalRdSz = 0;
				// Reads in 1024-byte chunks. The output file opens only when the first chunk is
				// kept, so an early status reply leaves no file behind.
				while((rdSz=is.read(buf))>0) {
					String headerString = new String(buf, "UTF-8");
					// Only the first chunk is checked. If it contains, ignoring case, "html", "no
					// pdb", "in queue", "in progress" or "failure", it is returned as a server
					// message instead of being saved.
					if(totalRdSz == 0 && headerString != null
							&&(headerString.toLowerCase().contains("html")
							|| headerString.toLowerCase().contains("no pdb")
							|| headerString.toLowerCase().contains("in queue")
							|| headerString.toLowerCase().contains("in progress")
							|| headerString.toLowerCase().contains("failure"))) {
						ret = headerString.trim();
						break;
					}
					if(os == null){
						os = new FileOutputStream(partFile);
					}
					os.write(buf, 0, rdSz);
					totalRdSz += rdSz;
				}
				if(os != null){
					os.close();
					File ensuredFile = new File(localFile);
					partFile.renameTo(ensuredFile);
					// Set once the part file is closed and renameTo has been called; renameTo's
					// boolean result is not consulted.
					ret = successResult;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try { if (os != null) os.close(); } catch (IOException e) { e.printStackTrace(); }
				try { if (is != null) is.close(); } catch (IOException e) { e.printStackTrace(); }
			}

		}
		return ret;
	}

	private static HttpResponse httpGet(String urlTo)
	{
		LogUtils.logDebug("HTTPHelper GET " + urlTo);
		HttpResponse resp = null;
		try {
			SSLSocketFactory factory = null;
			factory = SSLSocketFactory.getSocketFactory();
			factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", factory, 443));

			// Null params are passed here; the timeouts are set on the request itself below.
			ClientConnectionManager cm = new SingleClientConnManager(null, schemeRegistry);
			DefaultHttpClient httpClient = new DefaultHttpClient(cm, null);

			HttpGet httpGet = new HttpGet();
			URI uri = new URI(urlTo);
			httpGet.setURI(uri);

		    HttpParams httpParams = new BasicHttpParams();
			int connTimeout = 60000;
			HttpConnectionParams.setConnectionTimeout(httpParams, connTimeout);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int soTimeout = 60000;
			HttpConnectionParams.setSoTimeout(httpParams, soTimeout);

			httpGet.setParams(httpParams);
			// retry with a default route planner if the first attempt fails
			try {
				resp = httpClient.execute(httpGet);
			}catch(IllegalStateException e){
				httpClient.setRoutePlanner(new DefaultHttpRoutePlanner(schemeRegistry));
				resp = httpClient.execute(httpGet);
			}
		} catch (Exception e) {
			LogUtils.logError("HTTPHelper","post exception: " + e);
		}
		// Null when building or executing the request throws, which makes download return null.
		return(resp);
	}
}
