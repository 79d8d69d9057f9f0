/*
 * Adds a header to an outbound HTTP request by reflection: it reads the request's
 * internalRequestHeader field and calls addField(key, value) on the object found there. Failures
 * are logged and swallowed, so the caller carries on without the header.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

/**
 * HTTP rev invoke dispatch wrapper.
 */
public class HTTPRevInvokeDispatchExtractor {

	/** Wrapped methods */
	private IReflector _requestHeadersReflector;
	private IReflector _addHeaderReflector;
	
	/** Constants */
	private static String INTERNAL_REQUEST_HEADERS = "internalRequestHeader";
	private static String ADD_FIELD_METHOD = "addField";
	private static String STRING_CLASS = "java.lang.String";

	private AGenericInterceptor _interceptor;

	/**
	 * Both reflectors are built once, and the String, String signature selects the addField
	 * overload.
	 */
	public HTTPRevInvokeDispatchExtractor(AGenericInterceptor template) {
		this._requestHeadersReflector = template.getNewReflectionBuilder().
				accessFieldValue(INTERNAL_REQUEST_HEADERS, true).build();
		this._addHeaderReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(ADD_FIELD_METHOD, true, new String[]{STRING_CLASS, STRING_CLASS}).build();
		this._interceptor = template;
	}

	public void addHeaderFieldToInternalHttpRequest(
			Object classInstance, 
			String key, String value) {
		try {
			Object[] params = new Object[]{key, value};
			// Fetches the header holder from the field on every call, then passes key and value to
			// addField on that holder as its two String arguments.
			Object headers = _requestHeadersReflector.execute(Thread.currentThread().getContextClassLoader(), 
					classInstance, new Object[0][]);
			this._addHeaderReflector.execute(Thread.currentThread().getContextClassLoader(), 
					headers, new Object[][]{params});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - " +
					"failed to update outbound http header in "
					+ " HTTPRevInvokeDispatch: " + e.getMessage());
		}
	}

}
