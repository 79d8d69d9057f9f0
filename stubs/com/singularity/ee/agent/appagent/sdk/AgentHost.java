/*
 * Stand-in for the AppDynamics Java Agent's plug-in host (the agent is a host program that needs a
 * Controller: not rebuilt). As the agent does with its sdk-plugins folder, it opens a plug-in jar and
 * creates every concrete AGenericInterceptor in it, then runs intercepted calls: onMethodBegin of each
 * interceptor whose rules name the target's class and the method, the call, then onMethodEnd with the
 * state, the return value or exception. An exception thrown by an interceptor is logged and the call
 * goes on.
 *
 * main(args): args[0] the plug-in jar, then one or more URLs. One HttpContext call outside any
 * transaction, then per URL, inside a business transaction, one call of each intercepted kind.
 */
package com.singularity.ee.agent.appagent.sdk;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.EntryTypes;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorFactory;
import com.softwareag.apigateway.is.managers.ISServerManager;
import com.softwareag.pg.axis2.PGAxisOperationClient;
import com.wm.app.b2b.server.HTTPRevInvokeDispatch;
import com.wm.net.HttpContext;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AgentHost {

	private final List<AGenericInterceptor> _interceptors = new ArrayList<>();

	public AgentHost(List<Class<?>> interceptorClasses) throws ReflectiveOperationException {
		ReflectorFactory.initialize(ReflectionBuilder.class);
		for (Class<?> c : interceptorClasses)
			_interceptors.add((AGenericInterceptor) c.getConstructor().newInstance());
	}

	public AgentHost(Class<?>... interceptorClasses) throws ReflectiveOperationException {
		this(Arrays.asList(interceptorClasses));
	}

	public List<AGenericInterceptor> getInterceptors() {
		return _interceptors;
	}

	/** The concrete AGenericInterceptor classes of a plug-in jar. */
	public static List<Class<?>> pluginClasses(File jar) throws Exception {
		List<Class<?>> classes = new ArrayList<>();
		ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, AgentHost.class.getClassLoader());
		try (JarFile file = new JarFile(jar)) {
			for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements();) {
				String name = entries.nextElement().getName();
				if (!name.endsWith(".class"))
					continue;
				Class<?> c = Class.forName(name.replace('/', '.').replace(".class", ""), false, loader);
				if (AGenericInterceptor.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()))
					classes.add(c);
			}
		}
		return classes;
	}

	/** Calls the target's method as the instrumented program would, around the interceptors that match it. */
	public Object call(Object target, String methodName, Object... args) throws Throwable {
		String className = target.getClass().getName();
		List<AGenericInterceptor> matched = new ArrayList<>();
		List<Object> states = new ArrayList<>();
		for (AGenericInterceptor interceptor : _interceptors)
			for (Rule rule : interceptor.getRules())
				if (rule.getClassMatchString().equals(className) && rule.getMethodMatchString().equals(methodName)) {
					matched.add(interceptor);
					states.add(begin(interceptor, target, className, methodName, args));
					break;
				}
		Object returnValue = null;
		Throwable exception = null;
		try {
			Method method = null;
			for (Method m : target.getClass().getMethods())
				if (m.getName().equals(methodName) && m.getParameterCount() == args.length)
					method = m;
			returnValue = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			exception = e.getCause();
		}
		for (int i = 0; i < matched.size(); i++)
			try {
				matched.get(i).onMethodEnd(states.get(i), target, className, methodName, args, exception, returnValue);
			} catch (Exception e) {
				AppdynamicsAgent.getLogger().error("interceptor " + matched.get(i).getClass().getName() + " failed in onMethodEnd", e);
			}
		if (exception != null)
			throw exception;
		return returnValue;
	}

	private static Object begin(AGenericInterceptor interceptor, Object target, String className, String methodName, Object[] args) {
		try {
			return interceptor.onMethodBegin(target, className, methodName, args);
		} catch (Exception e) {
			AppdynamicsAgent.getLogger().error("interceptor " + interceptor.getClass().getName() + " failed in onMethodBegin", e);
			return null;
		}
	}

	/** An Axis2 message to url, with an empty transport headers map, as API Gateway builds it. */
	public static MessageContext messageContext(String url) {
		MessageContext messageContext = new MessageContext();
		messageContext.setTo(new EndpointReference(url));
		messageContext.setProperty(MessageContext.TRANSPORT_HEADERS, new HashMap<String, String>());
		return messageContext;
	}

	public static void main(String[] args) throws Throwable {
		AgentHost host = new AgentHost(pluginClasses(new File(args[0])));
		System.out.println("outside a transaction: " + host.call(new HttpContext(args[1]), "get"));
		for (String url : Arrays.copyOfRange(args, 1, args.length)) {
			Transaction t = AppdynamicsAgent.startTransaction("webMethods", null, EntryTypes.POJO, false);
			System.out.println("transaction " + t.getUniqueIdentifier() + ":");
			System.out.println("  " + host.call(new HttpContext(url), "post"));
			System.out.println("  " + host.call(new HTTPRevInvokeDispatch(url), "forwardRequestPayloadToInternalServer"));
			System.out.println("  " + host.call(new ISServerManager(), "send", messageContext(url), new EndpointReference(url)));
			System.out.println("  " + host.call(new PGAxisOperationClient(), "sendRequestToNative", messageContext(url)));
			t.end();
		}
	}
}
