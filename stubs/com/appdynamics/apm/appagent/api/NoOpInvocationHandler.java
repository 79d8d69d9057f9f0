/*
 * Stand-in for the AppDynamics Java Agent's no-op handler (the agent is a host program, not rebuilt):
 * AppdynamicsAgent backs its metric and event publishers with it until the agent hands real ones.
 */
package com.appdynamics.apm.appagent.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class NoOpInvocationHandler implements InvocationHandler {

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		return null;
	}
}
