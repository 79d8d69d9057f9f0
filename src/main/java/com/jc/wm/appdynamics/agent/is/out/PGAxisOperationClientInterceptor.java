/*
 * Wraps each sendRequestToNative on PGAxisOperationClient in an AppDynamics exit call, using only
 * its first argument, a message context. The URL is found in two reflective steps: getTo on the
 * context, then getAddress on the result. The TRANSPORT_HEADERS map, read from getProperty on the
 * same context, receives the correlation header. onMethodBegin acts only when there is a live
 * transaction and no exit call already on the thread. It returns the transaction as state, so that
 * onMethodEnd ends the thread's exit call only for invocations that started one.
 */
package com.jc.wm.appdynamics.agent.is.out;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PGAxisOperationClientInterceptor extends WmInterceptor {
	
	private static final String INTERCEPT_CLASS = "com.softwareag.pg.axis2.PGAxisOperationClient";
	private static final String SEND_METHOD = "sendRequestToNative";
	private static final String GET_CONTEXT_ENDPOINT = "getTo";
	private static final String GET_ENDPOINT_ADDRESS = "getAddress";
	private static final String GET_CONTEXT_HEADERS = "getProperty";

	private String TRANSPORT_HEADERS = "TRANSPORT_HEADERS";

	/**
	 * Three reflectors are built once and reused on every call: context to endpoint, endpoint to
	 * address string, and context to header property.
	 */
	private IReflector _getEndPointFromContext;
	private IReflector _getUrlFromEndpointReflector;
	private IReflector _getHeaderReflector;

	public PGAxisOperationClientInterceptor() {
		getLogger().debug("HttpContextInterceptor interceptor initiated");
		_getEndPointFromContext = getNewReflectionBuilder().invokeInstanceMethod(GET_CONTEXT_ENDPOINT, true).build();
		_getUrlFromEndpointReflector = getNewReflectionBuilder().invokeInstanceMethod(GET_ENDPOINT_ADDRESS, true).build();
		_getHeaderReflector = getNewReflectionBuilder().invokeInstanceMethod(GET_CONTEXT_HEADERS, true, "java.lang.String").build();
	}

	@Override
	public List<Rule> initializeRules() {
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(ruleForClassAndMethod(INTERCEPT_CLASS,SEND_METHOD));
		return rules;
	}
	
	/**
	 * Parameters from send method
	 * @param params[0] - MessageContext
	 */

	@Override
	public Object onMethodBegin(Object objectIntercepted, String className, String methodName, Object[] params) {
		// validate that there is a started transaction and get the current transaction
		Transaction t = AppdynamicsAgent.getTransaction();
		if (t == null || t instanceof NoOpTransaction) 
			return null;

		// Unlike ISServerManager.send, this method receives no endpoint argument, so the endpoint
		// is read from the context itself.
		Object messageContext = params[0];

		ExitCall exitCall = null;
		// A NoOpExitCall means nothing is open on this thread; if an exit call already exists,
		// this send is logged and skipped so the same hop is not counted twice.
		if(AppdynamicsAgent.fetchExitCall(Thread.currentThread()) instanceof NoOpExitCall) {
			getLogger().debug("**JC** - starting exit call from PGAxisOperation " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
			String url = getEndPointUrl(messageContext);
			exitCall = startExitCall(url);
			Map<String, String> headers = getHeaders(messageContext);
			// The header is added only after startExitCall, because the exit call is what supplies
			// its value.
			headers.put("singularityheader", exitCall.getCorrelationHeader());
			return t;
		}
		else getLogger().debug("**JC** - ignoring PGAxisOperation for exit, already initiated " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
		return null;
	}

	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable exception, Object returnVal) {
		ExitCall exitCall = AppdynamicsAgent.fetchExitCall(Thread.currentThread());
		// The exit call is fetched again from the thread because the state carries only the
		// transaction; a null state means nothing was started here.
		if(state != null && exitCall != null && !(exitCall instanceof NoOpExitCall)) {
			Transaction t = AppdynamicsAgent.getTransaction();
			getLogger().debug("**JC** - END exit call from PGAxisOperation for transaction " + t.getUniqueIdentifier() + ", " + Thread.currentThread().getId());
			exitCall.end();
		}
	}

	/**
	 * Two chained calls, each with the context class loader and no arguments. If either throws a
	 * ReflectorException, the error is logged and null is returned, so a failure at getTo also
	 * skips getAddress.
	 */
	public String getEndPointUrl(Object messageContext) {
		try {
			Object endpoint = _getEndPointFromContext.execute(Thread.currentThread().getContextClassLoader(),  messageContext, new Object[][]{ });
			return (String)_getUrlFromEndpointReflector.execute(Thread.currentThread().getContextClassLoader(),  endpoint, new Object[][]{ });
		} catch (ReflectorException e) {
			getLogger().error("**JC** - getEndPointUrl() failed due to " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Calls getProperty("TRANSPORT_HEADERS") on the message context with one String argument. A
	 * ReflectorException is logged and yields null; the unchecked cast assumes a map of String to
	 * String.
	 */
	public Map<String, String> getHeaders(Object messageContext) {
		try {
			String[] params = { TRANSPORT_HEADERS };
			return (Map<String, String>)_getHeaderReflector.execute(Thread.currentThread().getContextClassLoader(), messageContext, new Object[][] { params, });
		} catch (ReflectorException e) {
			getLogger().error("**JC** - getHeaders() failed due to " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}	
}
