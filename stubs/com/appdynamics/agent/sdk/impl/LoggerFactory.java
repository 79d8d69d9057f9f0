/*
 * Stand-in for the AppDynamics Java Agent's logger factory (the agent is a host program, not rebuilt).
 * agent-api's ASDKPlugin and AppdynamicsAgent ask it for their loggers; these print level, logger
 * name and message to standard output.
 */
package com.appdynamics.agent.sdk.impl;

import com.appdynamics.instrumentation.sdk.logging.ISDKLogger;

import java.lang.reflect.Proxy;
import java.util.regex.Matcher;

public class LoggerFactory {

	private static final LoggerFactory INSTANCE = new LoggerFactory();

	public static LoggerFactory getInstance() {
		return INSTANCE;
	}

	public ISDKLogger getNewLogger(final String name) {
		return (ISDKLogger) Proxy.newProxyInstance(ISDKLogger.class.getClassLoader(), new Class<?>[] { ISDKLogger.class },
				(proxy, method, args) -> {
					if (method.getName().startsWith("is"))
						return true;
					String message = String.valueOf(args[0]);
					if (args.length > 1 && args[1] instanceof Object[])
						for (Object param : (Object[]) args[1])
							message = message.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(param)));
					else if (args.length > 1)
						message += " " + args[1];
					System.out.println(method.getName().replace("Params", "").toUpperCase() + " [" + name + "] " + message);
					return null;
				});
	}
}
