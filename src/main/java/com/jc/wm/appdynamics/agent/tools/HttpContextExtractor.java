/*
 * Reads URLs from an HTTP context object and puts request header values into it, with every call
 * going through SDK reflectors built once in the constructor. Each method logs a
 * ReflectorException and returns null instead of throwing.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

/** 
 * HTTP context extractor helper class
 * 
 */
public class HttpContextExtractor {
	
	private static String GET_URL = "getURL";
	private static String GET_BASE_URL = "getBaseURL"; 
	private static String TEMP_HEADER_INFO = "tempHeaderInfo"; 
	private static String TEMP_HEADER_INFO_PUT = "put"; 

	private static String STRING_CLASS = "java.lang.String";
	
	private IReflector _getUrlReflector;
	private IReflector _getBaseUrlReflector;
	private IReflector _tempHeaderInfoReflector;

	private AGenericInterceptor _interceptor;
	
	/** 
	 * HTTPContext wrapper allows to get basic information about accessed service and
	 * set request header values on it. It is based on reflection.
	 * 
	 */
	public HttpContextExtractor(AGenericInterceptor interceptor) {
		this._getUrlReflector = interceptor.getNewReflectionBuilder().
				invokeInstanceMethod(GET_URL, true, new String[] {}).build();
		this._getBaseUrlReflector = interceptor.getNewReflectionBuilder().
				invokeInstanceMethod(GET_BASE_URL, true, new String[] {}).build();
		// This is a two-step reflector: it reads the tempHeaderInfo field, then calls put(String,
		// String) on the value found, so the header goes into that field's object rather than into
		// the context itself.
		this._tempHeaderInfoReflector = interceptor.getNewReflectionBuilder().
				accessFieldValue(TEMP_HEADER_INFO, true).
				invokeInstanceMethod(TEMP_HEADER_INFO_PUT, true, new String[] {STRING_CLASS,STRING_CLASS}).build();
		this._interceptor = interceptor;

	}
	
	/**
	 * Returns service URL.	
	 * 
	 */
	public String getUrl(final Object httpContext) {
		try {
			// Calls getURL() on the context and casts the result to String.
			return (String)_getUrlReflector.execute(Thread.currentThread().getContextClassLoader(), 
					httpContext, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke getUrl " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns base URL.	
	 * 
	 */
	public String getBaseUrl(final Object httpContext) {
		try {
			// Same pattern as getUrl, but it invokes getBaseURL().
			return (String)_getBaseUrlReflector.execute(Thread.currentThread().getContextClassLoader(), 
					httpContext, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke getBaseUrl " + e.getMessage());
		}
		return null;
	}

	/**
	 * Set pair key-value to request header.	
	 * 
	 */
	public String  setRequestHeader(
			final Object httpContext, 
			final String key, final String value) {
		try {
			Object[] params = new Object[]{key, value};
			// Runs the field read and the put in one execute call; whatever put returns is cast to
			// String and handed back.
			return (String)_tempHeaderInfoReflector.execute(Thread.currentThread().getContextClassLoader(), 
					httpContext, new Object[][]{params});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke setRequestHeader " + e.getMessage());
		}
		return null;
	}

}
