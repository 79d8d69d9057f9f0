package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.ExitTypes;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;

/** 
 * Base of the webMethods outbound interceptors: rules and exit calls
 * 
 */
public abstract class WmInterceptor extends AGenericInterceptor {

	/**
	 * Rule intercepting the given method of the given class.
	 * 
	 */
	protected Rule ruleForClassAndMethod(String className, String methodName) {
		return new Rule.Builder(className).methodMatchString(methodName).build();
	}

	/**
	 * Starts an HTTP exit call to url in the current transaction and stashes it
	 * on the current thread, where onMethodEnd fetches it.
	 * 
	 */
	protected ExitCall startExitCall(String url) {
		ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(url, url, ExitTypes.HTTP, false);
		exitCall.stash(Thread.currentThread());
		return exitCall;
	}
}
