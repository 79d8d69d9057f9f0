/*
 * Opens an AppDynamics exit call each time a webMethods reverse-invoke dispatcher forwards a
 * request payload to an internal server, so that the downstream hop joins the current business
 * transaction. onMethodBegin first checks that there is a live transaction and that no exit call
 * is already open on this thread. It then takes the URL from the default extractor, starts the
 * exit call and adds the exit call's correlation header to the internal HTTP request. The
 * transaction it returns is the state the SDK passes to onMethodEnd, which ends the thread's exit
 * call only when that state is non-null.
 */
package com.jc.wm.appdynamics.agent.is.out;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.HTTPRevInvokeDispatchExtractor;
import com.jc.wm.appdynamics.agent.tools.ServiceDataExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;

public class HTTPRevInvokeDispatchInterceptor extends WmInterceptor {
	
	private static final String INTERCEPT_CLASS = "com.wm.app.b2b.server.HTTPRevInvokeDispatch";
	private static final String CALL_METHOD = "forwardRequestPayloadToInternalServer";

	/**
	 * Both extractors are built once in the constructor and reused for every intercepted call;
	 * each is given this interceptor.
	 */
	private ServiceDataExtractor defaultExtractor = null;
	private HTTPRevInvokeDispatchExtractor httpExtractor = null;

	public HTTPRevInvokeDispatchInterceptor() { 
		getLogger().debug("HTTPRevInvokeDispatchInterceptor outbound interceptor initiated");
		defaultExtractor = new ServiceDataExtractor(this);
		httpExtractor = new HTTPRevInvokeDispatchExtractor(this);
	}
	
	@Override
	public List<Rule> initializeRules() {
		List<Rule> rules = new ArrayList<Rule>();	
		// A single rule, so only forwardRequestPayloadToInternalServer on this class is
		// instrumented.
		rules.add(ruleForClassAndMethod(INTERCEPT_CLASS,CALL_METHOD));
		return rules;
	}

	@Override
	public Object onMethodBegin(Object interceptedObject, String className, String methodName, Object[] params) {
		Transaction t = AppdynamicsAgent.getTransaction();
		// Without a real transaction no exit call is made, and returning null makes onMethodEnd
		// skip ending one.
		if (t == null || t instanceof NoOpTransaction) 
			return null;

		ExitCall exitCall = null;
		// A NoOpExitCall means no exit call is active on this thread; if one is already open, this
		// call is left to it so the same hop is not counted twice.
		if(AppdynamicsAgent.fetchExitCall(Thread.currentThread()) instanceof NoOpExitCall) {
			getLogger().debug("**JC** - starting exit call from HTTPRevInvokeDispatch " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
			String url = defaultExtractor.getRequestUrl(interceptedObject);
			exitCall = startExitCall(url);
			// The header is added before the intercepted method runs, so it travels with the
			// forwarded request.
			httpExtractor.addHeaderFieldToInternalHttpRequest(interceptedObject, "singularityheader", exitCall.getCorrelationHeader());
			return t;
		}	
		else getLogger().debug("**JC** - ignoring HTTPRevInvokeDispatch for exit, already initiated " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
		return null;
	}

	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable exception, Object returnVal) {
		ExitCall exitCall = AppdynamicsAgent.fetchExitCall(Thread.currentThread());
		// A null state means onMethodBegin started nothing, so an exit call opened elsewhere on
		// this thread is not ended here.
		if(state != null && exitCall != null && !(exitCall instanceof NoOpExitCall)) {
			Transaction t = AppdynamicsAgent.getTransaction();
			getLogger().debug("**JC** - END exit call from HTTPRevInvokeDispatch for transaction " + t.getUniqueIdentifier() + ", " + Thread.currentThread().getId());
			exitCall.end();
		}
	}
}
