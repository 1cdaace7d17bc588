package com.telvizo.labs.enviz.visualization.pathway;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.wikipathways.cytoscapeapp.ResultTask;
import org.xml.sax.InputSource;

/**
 * Base class for tasks that fetch XML over HTTP and parse it to a DOM.
 */
abstract class XmlFetchTask extends ResultTask
{
// We need to keep references to these fields so that we can cancel
// the request from a different thread.
	protected volatile boolean cancelled = false;
	protected volatile org.apache.http.client.methods.HttpRequestBase request = null;
	protected volatile org.apache.http.client.methods.CloseableHttpResponse response = null;
	protected volatile InputStream responseStream = null;

	final WikiPathwaysClient client;

	XmlFetchTask(WikiPathwaysClient client) {
		this.client = client;
	}

	/**
	 * Fetch the result of a url request to the wikipathways web service,
	 * parsing the result into an XML document.
	 */
	@SneakyThrows
	public final Document fetchXml(final String baseUrl, final String... query) {
		URI uri;
		// build the request uri
		try {
			org.apache.http.client.utils.URIBuilder uriBuilder = new org.apache.http.client.utils.URIBuilder(baseUrl);
			// Query values come in name-value pairs; an odd count throws for the last name.
			for (int i = 0; i < query.length; i += 2) {
				uriBuilder.addParameter(query[i], query[i + 1]);
			}
			uri = uriBuilder.build();
		} catch (Exception ex) {
			// Any failure building the uri becomes an IllegalArgumentException that carries the
			// cause.
			throw new IllegalArgumentException("Invalid URL request", ex);
		}

		// Do the request
		request = new org.apache.http.client.methods.HttpGet(uri);
		// The request is stored before sending so cancel from another thread can abort it.
		try {
			// hold a reference to the response
			response = client.httpClient.execute(request);
			// extract the character encoding
			final org.apache.http.HttpEntity entity = response.getEntity();
			final org.apache.http.Header contentType = entity.getContentType();
			final org.apache.http.HeaderElement[] contentTypeElements = (
					contentType != null
					? contentType.getElements()
					: new org.apache.http.HeaderElement[0]);
			final org.apache.http.NameValuePair charSetParam = (
					contentTypeElements.length > 0
					? contentTypeElements[0].getParameterByName("charset")
					: null);
			final String charSet = (
					charSetParam != null
					? charSetParam.getValue()
					: null);

			// extract the input stream and parse it into a DOM
			responseStream = entity.getContent();
			final InputSource xmlSource = new InputSource(responseStream);
			if (charSet != null) {
				xmlSource.setEncoding(charSet);
			}
			return client.documentBuilder.parse(xmlSource);
		} catch (IOException e) {
			// An IOException caused by cancel is swallowed and the method returns null; any other
			// is rethrown.
			if (!cancelled) {
				throw e;
			}
		} finally {
			// release the response parts and clear reference pointers
			// of any we may have earlier.
			request.releaseConnection();
			// Response and stream references are cleared after every outcome so a later cancel
			// touches nothing stale.
			if (response != null) {
				response.close();
			}
			request = null;
			response = null;
			responseStream = null;
		}

		// cancelled: no document.
		return null;
	}

	@Override
	public final void cancel() {
		// flag the request as cancelled, then halt the other external processes
		// that we have running.
		cancelled = true;
		
		// Copied locally because the fetch thread may clear the field between the check and the
		// call.
		final org.apache.http.client.methods.HttpRequestBase localRequest = request;
		if (localRequest != null) {
			localRequest.abort();
		}

		final InputStream localResStream = responseStream;
		if (localResStream != null) {
			try {
				// Closing the stream unblocks a parse that is waiting on data; failures here are
				// ignored.
				localResStream.close();
			}
			catch (IOException ex) {
				
			}
		}
	}
}
