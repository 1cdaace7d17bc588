package it.oberon.eem.b;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Named values sent to the portal: the URL query of a GET (toString), the fields of a multipart
 * POST (getValues) and the XML document that is logged or attached (toXml).
 */
public class PortalRequest {

	private final String root;
	private final String[] pairs;

	/** pairs: name, value, name, value... A null value is sent empty. */
	protected PortalRequest(String root, String... pairs) {
		this.root = root;
		this.pairs = pairs;
		for (int i = 1; i < pairs.length; i += 2) {
			if (pairs[i] == null) pairs[i] = "";
		}
	}

	public String[] getValues() {
		String[] values = new String[pairs.length / 2];
		for (int i = 0; i < values.length; i++) {
			values[i] = pairs[2 * i + 1];
		}
		return values;
	}

	public String toXml() {
		StringBuilder xml = new StringBuilder("<" + root + ">");
		for (int i = 0; i < pairs.length; i += 2) {
			xml.append('<').append(pairs[i]).append('>').append(StringEscapeUtils.escapeXml(pairs[i + 1]))
					.append("</").append(pairs[i]).append('>');
		}
		return xml.append("</").append(root).append('>').toString();
	}

	/** The URL query, e.g. "?identifier=...&customerCode=...". */
	@Override
	public String toString() {
		StringBuilder query = new StringBuilder();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				query.append(i == 0 ? '?' : '&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
