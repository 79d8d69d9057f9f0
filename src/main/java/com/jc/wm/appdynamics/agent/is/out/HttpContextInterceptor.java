/*
 * Records outbound HTTP requests made through webMethods' HttpContext as AppDynamics exit calls
 * and passes the correlation header downstream. Five rules, one for each verb method (get, post,
 * put, delete and patch), all lead into the same onMethodBegin. There, given a live transaction
 * and no exit call already on the thread, the URL read by HttpContextExtractor names a new exit
 * call, and that call's correlation header is set as a request header before the request goes out.
 * The returned transaction becomes the state for onMethodEnd, which ends the thread's exit call
 * only when that state is non-null.
 */
package com.jc.wm.appdynamics.agent.is.out;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.HttpContextExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;

public class HttpContextInterceptor extends WmInterceptor {
	
	private static final String HTTP_INTERCEPT_CLASS = "com.wm.net.HttpContext";
	private static final String HTTP_GET_METHOD = "get";
	private static final String HTTP_POST_METHOD = "post";
	private static final String HTTP_PUT_METHOD = "put";
	private static final String HTTP_DELETE_METHOD = "delete";
	private static final String HTTP_PATCH_METHOD = "patch";

	/**
	 * Built once in the constructor; it reads the URL from the intercepted HttpContext and writes
	 * request headers onto it.
	 */
	private HttpContextExtractor _httpExtractor;

	public HttpContextInterceptor() {
		getLogger().debug("HttpContextInterceptor interceptor initiated");
		_httpExtractor = new HttpContextExtractor(this);
	}

	@Override
	public List<Rule> initializeRules() {
		// All five verbs share one begin/end pair, and neither hook looks at methodName, so every
		// verb is handled the same way.
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS,HTTP_GET_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS,HTTP_POST_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS,HTTP_PUT_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS,HTTP_DELETE_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS,HTTP_PATCH_METHOD));
		return rules;
	}

	@Override
	public Object onMethodBegin(Object objectIntercepted, String className, String methodName, Object[] params) {
		// validate that there is a started transaction and get the current transaction
		Transaction t = AppdynamicsAgent.getTransaction();
		if (t == null || t instanceof NoOpTransaction) return null;

		ExitCall exitCall = null;
		// An exit call starts only when the thread has none active; otherwise the call is logged
		// and ignored, and the null return keeps onMethodEnd from closing the exit call that is
		// already open.
		if(AppdynamicsAgent.fetchExitCall(Thread.currentThread()) instanceof NoOpExitCall) {
			getLogger().debug("**JC** - starting exit call from HttpContext " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
			String url = _httpExtractor.getUrl(objectIntercepted);
			exitCall = startExitCall(url);
			// The header is set before the intercepted method proceeds, so it is part of the
			// outgoing request.
			_httpExtractor.setRequestHeader(objectIntercepted, "singularityheader", exitCall.getCorrelationHeader());
			return t;
		}
		else getLogger().debug("**JC** - ignoring HttpContext for exit, already initiated " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
		return null;
	}

	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable exception, Object returnVal) {
		ExitCall exitCall = AppdynamicsAgent.fetchExitCall(Thread.currentThread());
		// The state holds only the transaction, so the exit call is looked up again from the
		// thread; a null state means this invocation opened nothing.
		if(state != null && exitCall != null && !(exitCall instanceof NoOpExitCall)) {
			Transaction t = AppdynamicsAgent.getTransaction();
			getLogger().debug("**JC** - END exit call from HttpContext for transaction " + t.getUniqueIdentifier() + ", " + Thread.currentThread().getId());
			exitCall.end();
		}
	}
}
