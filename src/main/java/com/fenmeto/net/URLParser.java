/*
 * Splits a URL's query string into a map from each parameter name to every value given for it, in
 * order of appearance.
 */
package com.fenmeto.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class URLParser {
	
	private URL url;
	private Map<String, String[]> parameters;
	
	public URLParser(String url) throws MalformedURLException {
		this(new URL(url));
	}
	
	public URLParser(URL url) {
		this.url = url;
		parameters = new HashMap<String, String[]>();
		
		parse();
	}
	
	private void parse() {
		String query = this.url.getQuery();
		// a URL without a query has no parameters
		if (query == null) return;
		String[] params = query.split("&");
		
		String[] param = null;
		String[] value = null;
		String[] copy = null;
		String key = null;
		
		for(int i=0; i<params.length; i++) {
			// Splitting at most once keeps later '=' signs in the value, so "a=b=c" gives key a
			// the value "b=c"; "a=" keeps an empty value, while a bare "flag" with no '=' is
			// dropped.
			param = params[i].split("=", 2);
			
			if (param.length > 1) {
				key = param[0];
				value = this.parameters.get(key);
				
				if (value == null) {
					value = new String[] { param[1] };
					
				}
				else {
					// A repeated key grows its array by one per occurrence, so "x=1&x=2" maps x to
					// {"1", "2"}.
					copy = new String[value.length + 1];
					System.arraycopy(value, 0, copy, 0, value.length);
					copy[value.length] = param[1];
					
					value = copy;
				}
				
				this.parameters.put(key, value);
			}
		}
	}
	
	/**
	 * Returns the first value, or null for a key that never appeared.
	 */
	public String getParameter(String key) {
		String[] value = this.parameters.get(key);
		
		if (value != null && value.length > 0) {
			return value[0];
			
		}
		else {
			return null;
			
		}		
	}

	/**
	 * Returns the map's own array, or null when the key is absent.
	 */
	public String[] getParameterValues(String key) {
		return this.parameters.get(key);
	}

}
