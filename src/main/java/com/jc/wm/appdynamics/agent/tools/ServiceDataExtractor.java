/*
 * Reads the request URL from an intercepted dispatch object by reflection, calling its no-argument
 * getRequestUrl method. The constructor builds the reflector once from the interceptor. Each
 * lookup reuses it, logging any failure through the same interceptor and returning null.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

/** 
 * Service data extractor helper class
 * 
 */
public class ServiceDataExtractor {

	private static String GET_REQUEST_URL = "getRequestUrl";

	private IReflector _getRequestUrlReflector;

	private AGenericInterceptor _interceptor;

	public ServiceDataExtractor(AGenericInterceptor interceptor) {
		this._getRequestUrlReflector = interceptor.getNewReflectionBuilder().
				invokeInstanceMethod(GET_REQUEST_URL, true, new String[] {}).build();
		this._interceptor = interceptor;
	}

	/**
	 * Returns the request URL of the intercepted dispatch.	
	 * 
	 */
	public String getRequestUrl(final Object dispatch) {
		try {
			return (String)_getRequestUrlReflector.execute(Thread.currentThread().getContextClassLoader(), 
					dispatch, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke getRequestUrl " + e.getMessage());
		}
		// Reached only after a ReflectorException, so callers must handle a null URL.
		return null;
	}
}
