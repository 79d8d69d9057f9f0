/*
 * Stand-in for webMethods Integration Server's com.wm.net.HttpContext (Integration Server is a host
 * program, not rebuilt): an outgoing HTTP request to one URL. Each HTTP method returns what it would
 * send: the method, the URL and the headers.
 */
package com.wm.net;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpContext {

	private final String _url;
	private final HttpHeader tempHeaderInfo = new HttpHeader();

	public HttpContext(String url) {
		_url = url;
	}

	public String getURL() {
		return _url;
	}

	public String getBaseURL() throws MalformedURLException {
		URL url = new URL(_url);
		return url.getProtocol() + "://" + url.getAuthority();
	}

	public String get() {
		return send("GET");
	}

	public String post() {
		return send("POST");
	}

	public String put() {
		return send("PUT");
	}

	public String delete() {
		return send("DELETE");
	}

	public String patch() {
		return send("PATCH");
	}

	private String send(String method) {
		return method + " " + _url + " " + tempHeaderInfo;
	}
}
