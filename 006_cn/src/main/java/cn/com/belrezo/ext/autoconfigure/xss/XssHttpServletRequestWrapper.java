/*
 * Escapes request parameters on every read through the three parameter accessors. Other request
 * data, such as headers, the query string and the body, comes back unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.xss;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands out request parameters with the HTML special characters escaped, e.g.
 * {@code <script>} becomes {@code &lt;script&gt;}.
 */
public class XssHttpServletRequestWrapper extends HttpServletRequestWrapper {

	public XssHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getParameter(String name) {
		return clean(super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		// An absent parameter stays null instead of becoming an empty array.
		if (values == null) {
			return null;
		}
		String[] cleaned = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			cleaned[i] = clean(values[i]);
		}
		return cleaned;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A new map is built on each call and filled through getParameterValues, so every value is
		// escaped. Changes to the map do not reach the request.
		Map<String, String[]> cleaned = new LinkedHashMap<>();
		for (String name : super.getParameterMap().keySet()) {
			cleaned.put(name, getParameterValues(name));
		}
		return cleaned;
	}

	static String clean(String value) {
		if (value == null) {
			return null;
		}
		// Only angle brackets and both quote characters are replaced; for example, say "hi"
		// becomes say &quot;hi&quot;.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
