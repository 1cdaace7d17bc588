package it.oberon.eem.http;

import it.oberon.eem.AppConfig;
import it.oberon.eem.b.ExplorerInfo;
import it.oberon.eem.b.InstallKey;
import it.oberon.eem.b.LastUpload;
import it.oberon.eem.b.LogRequest;
import it.oberon.eem.b.PostInfo;
import it.oberon.eem.b.RunInfo;
import it.oberon.eem.util.LicenseCipher;
import it.oberon.eem.util.NetworkDiscoveryRequest;
import it.oberon.eem.logUtils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Classe che si occupa della creazione delle richieste HTTP e della gestione delle risposte ricevute.
 */
public final class HttpHandler {

	/**
	 * Attempt counter shared by both send helpers; each send resets it to 1, so one instance
	 * should carry only one send at a time or the counts and waits mix.
	 */
	private int attempt = 1;

	
	/**
	 * Metodo che impartisce la richiesta al server della chiave di licenza.
	 * @param :  riceve un istanza iniziata di tipo InstallKey
	 * @return :  ritorna un boolean true, se la chiave ricevuta corrisponde quella interna al device o false in caso contrario
	 */

	public boolean sendCryptedLicenseRequest(final InstallKey ik) {
		// Returns true only when the decrypted reply has exactly three "_"-separated fields and
		// the first two match this InstallKey; any exception gives false.
		boolean controlResult = false;
		boolean licenseStatus = false;
		// If encryption fails this is "", and the request goes to the bare URL with no id
		// parameter.
		String query = getCriptedLicense(ik);

		Logger.debug("HTTPHandler", "------------------- sendCryptedLicenseRequest ------------------");

		try {
			Logger.debug("HTTPHandler", "generating CryptedLicense request");
			String serverURL = portal() + "/customer/CryptedLicense";
			String response = sendHttpDocument(serverURL, query);
					
					//dechiper della risposta
			String decipheredResponse = LicenseCipher.decrypt(response);
			
			
			
			//verifica corretta risposta
			String[] vals = decipheredResponse.split("_");
			
			// split never returns null; the length test is what matters. "a_b_c" passes, "a_b" or
			// "a_b_c_d" fail. The third field is not checked.
			if (vals== null || vals.length != 3 ) {
				controlResult= false;
			} else {
				if (ik.matchesUuid(vals[0]) && ik.matchesCustomerCode(vals[1])) {
					controlResult =  true;
				} else {
					controlResult =  false;
				}
				
			}
			Logger.debug("CryptedLicense", " Control result ::  "+controlResult );
			
			if (controlResult) {
				licenseStatus = true;
			}else {
				Logger.debug("HTTPHandler", " Response: " + decipheredResponse);
			}
			
			
		} catch (Exception e) {
			Logger.error("HTTPHandler", "sendCryptedLicenseRequest : Exception : ", e);
			return false;
		} finally {
			Logger.debug("HTTPHandler", "------------------- sendCryptedLicenseRequest ------------------");

		}

		return licenseStatus;
	}

	/**
	 * Metodo che impartisce la richiesta al server di conoscere i parametri di esecuzione dell'applicazione.
	 * @return :  ritorna una stringa contenete la stringa di risposta dl sercver
	 */
	public String sendRunInfoRequest(){
		// Like the other public send methods, this never throws: on any failure it logs and
		// returns "".
		String response = "";
		Logger.debug("HTTPHandler", "------------------- sendRunInfoRequest ------------------");

		try {
			// creating a xml request
			Logger.debug("HTTPHandler", "generating RunInfoRequest ...");	
			String serverUrl = portal() + "/explorer/GetRunInfo";

			RunInfo ri = new RunInfo();
			String query = ri.toString();
			Logger.info("HTTPHandler", ri.toXml());


			Logger.info("HTTPHandler", " request to send " + query);
			response = sendHttpDocument(serverUrl, query);

			Logger.debug("HTTPHandler", "Response: " + response);
			

		} catch (Exception e) {
			Logger.error("HTTPHandler", "sendRunInfoRequest : Exception  ", e);
		} finally {
			Logger.debug("HTTPHandler", "------------------- sendRunInfoRequest ------------------");
		}
		return response;
	}
	
	/**
	 * Metodo che impartisce la richiesta al server di notificare la presenza del l'Agent (EE - Explorer Embedded).
	 * @return :  ritorna una stringa contenente la stringa di risposta dl sercver
	 */
	public String sendPostAgentInfoRequest(){
		String response = "";
		Logger.debug("HTTPHandler", "------------------- sendPostAgentInfoRequest ------------------");

		try {
			// creating a xml request
			Logger.debug("HTTPHandler", "generating PostAgentInfoRequest ...");
			String serverUrl = portal() + "/explorer/PostAgentInfo";

			
			ExplorerInfo explorerInfo = new ExplorerInfo();
			String query = explorerInfo.toString();
			Logger.info("HTTPHandler", explorerInfo.toXml());


			Logger.info("HTTPHandler", " request to send " + query);
			response = sendHttpDocument(serverUrl, query);

			Logger.debug("HTTPHandler", "Response: " + response);
			

		} catch (Exception e) {
			Logger.error("HTTPHandler", "sendPostAgentInfoRequest : Exception  ", e);
		} finally {
			Logger.debug("HTTPHandler", "------------------- sendPostAgentInfoRequest ------------------");
		}
		return response;
	}
	
	/**
	 * Metodo che impartisce la richiesta al server di impostare la data di ultimo uso/scansione del device.
	 * @return :  ritorna una stringa contenente la stringa di risposta dl sercver
	 */
	public String sendSetLastUploadRequest(){
		String response = "";
		Logger.debug("HTTPHandler", "------------------- sendSetLastUploadRequest ------------------");

		try {
			// creating a xml request
			Logger.debug("HTTPHandler", "generating SetLastUploadRequest ...");
			String serverUrl = portal() + "/explorer/SetLastUpload";

			LastUpload lu = new LastUpload();
			String query = lu.toString();
			Logger.info("HTTPHandler", lu.toXml());


			Logger.info("HTTPHandler", " request to send " + query);
			response = sendHttpDocument(serverUrl, query);

			Logger.debug("HTTPHandler", "Response: " + response);
			

		} catch (Exception e) {
			Logger.error("HTTPHandler", "sendPostAgentInfoRequest : Exception  ", e);			
		} finally {
			Logger.debug("HTTPHandler", "------------------- sendSetLastUploadRequest ------------------");
		}
		return response;
	}
	
	/**
	 * Metodo che impartisce la richiesta al server informazioni essenziali per la scoperta del Device nella rete.
	 * 
	 * @param id : stringa contenente l'identificativo del Device
	 * 
	 * @param sName : stringa contente il nome del Device
	 * 
	 * @return :  ritorna una stringa contenente la stringa di risposta dl sercver
	 */
		
	public String sendPostNetworkDiscoveryRequest(String id, String sName) {

		Logger.debug("HTTPHandler", "------------------- sendPostNetworkDiscoveryRequest ------------------");
		
		String response = "";
		
        try {
        	
			String serverUrl = portal() + "/explorer/PostNetworkDiscovery";
			
			Logger.debug("HTTPHandler", "Generating PostNetworkDiscovery request...");
			// creating and saving to file a xml with registration parameters	
			NetworkDiscoveryRequest request = new NetworkDiscoveryRequest(id, sName);
			String xmlInstall = request.toXml();
			// The file is rewritten only when the XML is non-empty; otherwise the upload below
			// attaches whatever xmlInstall.xml already exists at that path.
			if (xmlInstall.equals("")) {
				Logger.warn("PostNetworkDiscovery", "xml installation file is empty");
			} else {
				try {
					// The path is serviceLabel concatenated directly with the file name, so
					// serviceLabel must end with a separator if it names a directory. false means
					// overwrite, not append.
					PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(AppConfig.serviceLabel + "xmlInstall.xml",
							false)));
					out.println(xmlInstall);
					out.flush();
					out.close();
				} catch (IOException e) {
					Logger.error("PostNetworkDiscovery", "error writing xmlInstall.xml", e);
					e.printStackTrace();
					throw e;
				}			
			}
			Logger.debug("HTTPHandler", "xml attachment created");
			String[] values = request.getValues(); 
			Logger.info("HTTPHandler", request.getLogInfo());
			
			// Must use the same path written above.
			response = sendHttpMultipartDocument(serverUrl, values, AppConfig.serviceLabel + "xmlInstall.xml", "application/xml");
			Logger.debug("HTTPHandler", "Response: " + response);
			

		} catch (Exception e) {
			Logger.error("HTTPHandler", "sendPostNetworkDiscoveryRequest exception : ", e);
		}
		Logger.debug("HTTPHandler", "------------------- sendPostNetworkDiscoveryRequest ------------------");

		return response;
	}

	/**
	 * Metodo che impartisce la richiesta al server informazioni essenziali per l'installazione e l'utilizzo di Embedded
	 * 
	 * @param id : stringa contenente l'identificativo del Device
	 * 
	 * @param sName : stringa contente il nome del Device
	 * 
	 * @return :  ritorna una stringa contenete la stringa di risposta dl sercver
	 */
	public String sendPostInfoRequest(String id, String sName) {
		Logger.debug("HTTPHandler", "------------------- sendPostInfoRequest ------------------");

		String response = "";
		String serverUrl;
		
		Logger.debug("HTTPHandler", "installation GUID created");
		
		try {
			serverUrl = portal() + "/explorer/PostInfo";
			Logger.debug("HTTPHandler", "Generating PostInfo request...");
			// creating and saving to file a xml with registration parameters			
			
			PostInfo request = new PostInfo(id, sName);
			request.saveToFile();
			Logger.debug("HTTPHandler", "xml attachment created");
			String[] values = request.getValues();

			Logger.info("HTTPHandler", request.toXml());
			Logger.info("HTTPHandler", request.toInfoXml());
			
			// The attachment is read from xmlReg.xml under serviceLabel, so it must already exist
			// when this runs.
			response = sendHttpMultipartDocument(serverUrl, values, AppConfig.serviceLabel + "xmlReg.xml", "application/xml");
			Logger.debug("HTTPHandler", "Response: " + response);
			

		} catch (Exception e) {
			Logger.error("HTTPHandler", "sendPostInfoRequest exception : ", e);
			
		}
		Logger.debug("HTTPHandler", "------------------- sendPostInfoRequest ------------------");

		return response;
	}

	/**
	 * Metodo che impartisce la richiesta al server di inviare lo zip con i risultati della scansione
	 * @param zipPath : path di una stringa contenente il percorso del file .zip con i risultati della scansione
	 * @return :  ritorna una stringa contenete la stringa di risposta dl sercver
	 */
	
	public String sendIndexRequest(String zipPath) {
		String response = "";
		Logger.debug("HTTPHandler", "------------------- sendIndexRequest ------------------");
		
		try {
			Logger.debug("HTTPHandler", "generating IndexRequest ...");
			String serverUrl = System.getProperty("eem.files.url", "https://embeddedfiles.service.example") + "/File/UploadWalk";
			// Null values makes the helper use the 180 s timeout and send only the "file" part.
			response = sendHttpMultipartDocument(serverUrl, null, zipPath, "application/zip");
			Logger.debug("HTTPHandler", " response ::" + response);

		} catch (Exception e) {
			Logger.error("HTTPHandler", "sendIndexRequest : Exception : ", e);
		}
		Logger.debug("HTTPHandler", "------------------- sendIndexRequest ------------------");
		return response;
	}

	// metodi utili

	/** Base URL of the portal; the setting eem.portal.url (and eem.files.url for the walk upload) points elsewhere. */
	private static String portal() {
		return System.getProperty("eem.portal.url", "https://embedded.service.example");
	}

	private static String getCriptedLicense(final InstallKey ik) {
		String response = "";
		try {
			String license = LicenseCipher.encrypt(ik.toString());
			// Result is appended as-is to the URL by sendHttpDocument, e.g. base + "?id=" +
			// ciphertext.
			response = "?id=" + license;
		} catch (Exception e) {
			Logger.error("HTTPHandler", "getCriptedLicense :: ", e);
		}
		return response;
	}

	
	public String sendExplorerLogs (String zipPath) {

		String response = "";
		Logger.debug("HTTPHandler", "------------------- SendExplorerLogs ------------------");
		
		try {
			Logger.debug("HTTPHandler", "generating send exploreLog request");
			String serverUrl = portal() + "/explorer/SendExplorerLogs";

		    LogRequest lr = new LogRequest();
		    
		    String[] values = lr.getValues();
		    
		    Logger.info("HTTPHandler", lr.toXml());

		    
			 response = sendHttpMultipartDocument(serverUrl, values, zipPath, "application/zip");
			Logger.debug("HTTPHandler", "response ::" + response);

		} catch (Exception e) {
			Logger.error("HTTPHandler", "SendExplorerLogs : Exception : ", e);
		}
		Logger.debug("HTTPHandler", "------------------- SendExplorerLogs ------------------");
		return response;
	
		
	}
	
	
	
	
	
	/**
	 * Registers plain HTTP on port 80 and the TLS factory on port 443 in this client's own scheme
	 * registry; must run before execute.
	 */
	private HttpClient configureSchemes(HttpClient httpclient) throws Exception {

		/* Set SSL socket factory used for HTTPS */
		Scheme httpsPredefinedScheme = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
		SSLSocketFactory sslSocketFactory = createSslSocketFactory();
		Scheme httpsAcceptAllScheme = new Scheme("https", 443, sslSocketFactory);
		SchemeRegistry schemeRegistry = httpclient.getConnectionManager().getSchemeRegistry();
		schemeRegistry.register(httpsPredefinedScheme);
		schemeRegistry.register(httpsAcceptAllScheme);

		return httpclient;
	}

	/**
	 * Creates SSL socket factory that validates server certificates against the default trust store.
	 * 
	 * Needed to support HTTPS connections.
	 * 
	 * @return Created SSL socket factory
	 */
	private SSLSocketFactory createSslSocketFactory() throws Exception {
		SSLSocketFactory socketFactory = null;
		try {
			// A null KeyStore makes the Apache factory fall back to the JVM default trust
			// material.
			socketFactory = new SSLSocketFactory((KeyStore) null);
		} catch (final NoSuchAlgorithmException e) {
			throw new Exception("Failed to initialize SSL handling : " + e);
		} catch (final KeyManagementException e) {
			throw new Exception("Failed to initialize SSL handling : " + e);
		} catch (final KeyStoreException e) {
			throw new Exception("Failed to initialize SSL handling : " + e);
		} catch (final UnrecoverableKeyException e) {
			throw new Exception("Failed to initialize SSL handling : " + e);
		}
		return socketFactory;
	}

	
	
	/**
	 * GET to serverUrl + query with up to three attempts. Returns the body (possibly empty) on the
	 * first 200; after the third failure throws with the last error message.
	 */
	private String sendHttpDocument(String serverUrl, String query) throws Exception {

		Logger.debug("HTTPHandler", "************** sendHttpDocument **************");
		String response = "";
		boolean retry = false;
		// Reset per call so each request gets its own three attempts.
		attempt = 1;
		String errorString = "";
		// Seconds; multiplied by 1000 below because the HttpClient parameters are in milliseconds
		// (10 s becomes 10000).
		final int socketTimeOut = 10;
		do {
			retry = false;
			Logger.debug("HTTPHandler", "HTTP_ATTEMPT :: " + attempt);
			Logger.debug("HTTPHandler", "Set socket timeout to " + socketTimeOut + " sec.");
			HttpParams httpParams = new BasicHttpParams();
			httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// Disables Expect: 100-continue so the request is not held back waiting for an interim
			// reply.
			httpParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			httpParams.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
			httpParams.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024);
			// A fresh client per attempt; its connection manager is shut down in finally, so no
			// connection is reused between attempts.
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(socketTimeOut * 1000));
			httpclient.getParams()
					.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(socketTimeOut * 1000));
			httpclient.getParams()
					.setParameter("http.connection-manager.timeout", new Integer(socketTimeOut * 1000));
			try {
				httpclient = configureSchemes(httpclient);
				// query is appended verbatim, so it must already be URI-legal or the URI
				// constructor throws, which counts as a failed attempt.
				HttpGet httptarget = new HttpGet(new URI(serverUrl + query));
				httptarget.getParams()
						.setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(socketTimeOut * 1000));
				Logger.debug("HTTPHandler", "Sending request via HttpGet");
				HttpResponse httpResponse = httpclient.execute(httptarget);
				String status = httpResponse.getStatusLine().toString();
				Logger.debug("HTTPHandler", "HTTP_STATUS :: " + status);
				// Matches "200" anywhere in the status line, e.g. "HTTP/1.1 200 OK". Any other
				// status throws and is retried like a network error.
				if (status.indexOf("200") == -1) {
					throw new Exception();
				}
				Logger.debug("HTTPHandler", "HttpPost waiting for response...");
				HttpEntity entity = httpResponse.getEntity();
				if (entity == null) {
					throw new IllegalArgumentException("HTTP entity may not be null");
				}
				// An empty body is still a success and is returned as "".
				response = EntityUtils.toString(entity);
				final long httpContentLength = response.length();
				if (httpContentLength <= 0) {
					Logger.debug("HTTPHandler", "response has length <= 0");
				} else {
					Logger.debug("HTTPHandler", "HTTP_CONTENT_LENGTH :: " + httpContentLength);
				}
			} catch (SocketTimeoutException e) {
				retry = true;
				errorString = "Connection : Read Timeout.";
				Logger.error("HTTPHandler", "SocketTimeoutException :: ", e);
				attempt++;
			} catch (final Exception e) {
				retry = true;
				// Can be null (e.g. the bare Exception thrown for a non-200 status), making the
				// final exception message null.
				errorString = e.getMessage();
				Logger.error("HTTPHandler", "Exception  ", e);
				e.printStackTrace();
				attempt++;
			}

			finally {
				// Livecycle-Verwaltung

				// When HttpClient instance is no longer needed,
				// shut down the connection manager to ensure
				// immediate deallocation of all system resources
				httpclient.getConnectionManager().shutdown();
			}

			if (retry) {
				// Waits follow the counter after it is incremented: attempt 1 fails → 5 s, attempt
				// 2 fails → 2 s, attempt 3 fails → 2 s, then the loop exits. Worst case adds 9 s
				// of waiting.
				int waitingSeconds = 2;
				if (attempt == 2) {
					waitingSeconds = 5;
				}
				Logger.warn("HTTPHandler", "Waiting " + waitingSeconds + " sec. before repeat connection...");
				try {
					// Interruption cuts the wait short, keeps the interrupt status and ends the retries.
					Thread.sleep(waitingSeconds * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw e;
				}
			}

		} while (retry && attempt <= 3);

		Logger.debug("HTTPHandler", "************** sendHttpDocument **************");

		// retry is still true only when every attempt failed.
		if (retry) {
			throw new Exception(errorString);
		}

		return response;

	}
	
	/**
	 * POST multipart with the file as part "file" plus fields from values; same retry and wait
	 * scheme as sendHttpDocument.
	 */
	private String sendHttpMultipartDocument(String serverUrl, String[] values, String attachName, String mimeType) throws Exception {
		
		Logger.debug("HTTPHandler", "************** sendHttpMultipartDocument **************");		
		String response = "";
		boolean retry = false;
		attempt = 1;
		String errorString = "";
		// 15 s per timeout, or 180 s when values is null (e.g. the scan zip upload), giving 180000
		// ms.
		int socketTimeOut = 15;
		do {
			retry = false;
			
			if (values == null) {
				// uploads without identifying values get a longer timeout
				socketTimeOut = 180;
			}
			
			Logger.debug("HTTPHandler", "HTTP_ATTEMPT :: " + attempt);
			Logger.debug("HTTPHandler", "Set socket timeout to " + socketTimeOut + " sec.");
			HttpParams httpParams = new BasicHttpParams();
			httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			httpParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			httpParams.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
			httpParams.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					new Integer(socketTimeOut * 1000));
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
					new Integer(socketTimeOut * 1000));
			httpclient.getParams().setParameter("http.connection-manager.timeout",
					new Integer(socketTimeOut * 1000));
			try {
				httpclient = configureSchemes(httpclient);
				HttpPost httppost = new HttpPost(new URI(serverUrl));
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				// The file is not checked here; a missing file fails inside the attempt and is
				// retried like any other error.
				File sourceFile = new File(attachName);
				FileBody data = new FileBody(sourceFile, mimeType);
				entity.addPart("file", data);
				// Field layout depends on length: 3 gives identifier, systemname and customerCode;
				// 2 gives identifier and systemname; 4 sends only the first three, with
				// "systemName" in that casing plus "isEmbedded". Any other length sends the file
				// alone.
				if (values != null && values.length == 3) {
					entity.addPart("identifier", new StringBody(values[0]));
					entity.addPart("systemname", new StringBody(values[1]));
					entity.addPart("customerCode", new StringBody(values[2]));
				} else if (values!= null && values.length == 2) {
					entity.addPart("identifier", new StringBody(values[0]));
					entity.addPart("systemname", new StringBody(values[1]));
					
				} else if (values != null && values.length == 4) {
					entity.addPart("identifier", new StringBody(values[0]));
					entity.addPart("systemName", new StringBody(values[1]));
					entity.addPart("isEmbedded", new StringBody(values[2]));
				}
				

				
				httppost.setEntity(entity);
				httppost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
						new Integer(socketTimeOut * 1000));
				Logger.debug("HTTPHandler", "Sending request via HttpPost");
				HttpResponse httpResponse = httpclient.execute(httppost);
				String status = httpResponse.getStatusLine().toString();
				Logger.debug("HTTPHandler", "HTTP_STATUS :: " + status);
				// Same substring status test as the GET helper; a non-200 reply is retried.
				if (status.indexOf("200") == -1) {
					throw new Exception();
				}
				HttpEntity responseEntity = httpResponse.getEntity();
				Logger.debug("HTTPHandler", "HttpPost waiting for response...");
				if (responseEntity == null) {
					throw new IllegalArgumentException("HTTP entity may not be null");
				}
				// An empty body is returned as "" and is not treated as a failure.
				response = EntityUtils.toString(responseEntity);
				final long httpContentLength = response.length();
				if (httpContentLength <= 0) {
					Logger.debug("HTTPHandler", " the recived response has length <= 0");
				} else {
					Logger.debug("HTTPHandler", "HTTP_CONTENT_LENGTH :: " + httpContentLength);
				}
			} catch (SocketTimeoutException e) {
				retry = true;
				errorString = "Connection : Read Timeout.";
				Logger.error("HTTPHandler", "SocketTimeoutException :: " + errorString ,e);
				attempt++;
			} catch (final Exception e) {
				retry = true;
				errorString = e.getMessage();
				Logger.error("HTTPHandler", "Exception :: " , e);
				e.printStackTrace();
				attempt++;
			}

			finally {
				// Livecycle-Verwaltung

				// When HttpClient instance is no longer needed,
				// shut down the connection manager to ensure
				// immediate deallocation of all system resources
				httpclient.getConnectionManager().shutdown();
			}
			if (retry) {
				int waitingSeconds = 2;
				// Same wait sequence as the GET path: 5 s, then 2 s, then 2 s.
				if (attempt == 2) {
					waitingSeconds = 5;
				}
				Logger.warn("HTTPHandler", "Waiting " + waitingSeconds + " sec. before repeat connection...");
				try {
					Thread.sleep(waitingSeconds * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		} while (retry && attempt <= 3);

		Logger.debug("HTTPHandler", "************** sendHttpMultipartDocument **************");
		// Reached only after three failed attempts; the message is from the last one and may be
		// null.
		if (retry) {
			throw new Exception(errorString);
		}
		return response;
	}	
	
}
