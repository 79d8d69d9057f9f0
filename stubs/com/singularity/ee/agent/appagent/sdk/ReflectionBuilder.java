/*
 * Stand-in for the AppDynamics Java Agent's reflection toolbox (the agent is a host program, not rebuilt),
 * built on java.lang.reflect. The host registers it with ReflectorFactory.initialize(...) before it creates
 * any interceptor. A chain of operations runs on the target object, each on the result of the one before;
 * loadClass makes the next (static) operation work on the loaded class. The parameter sets given to
 * execute line up with the operations from the last one backwards; an operation left without one gets no
 * arguments. A method is found by its name and exactly the parameter types given: none, no parameters.
 */
package com.singularity.ee.agent.appagent.sdk;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflectionBuilder;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.OperationParams;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReflectionBuilder implements IReflectionBuilder, IReflector {

	private enum Kind { LOAD_CLASS, STATIC_METHOD, INSTANCE_METHOD, FIELD }

	private static class Operation {
		final Kind _kind;
		final String _name;
		final boolean _searchSuperClass;
		final String[] _paramTypes;

		Operation(Kind kind, String name, boolean searchSuperClass, String[] paramTypes) {
			_kind = kind;
			_name = name;
			_searchSuperClass = searchSuperClass;
			_paramTypes = paramTypes;
		}
	}

	private final List<Operation> _operations = new ArrayList<>();

	private IReflectionBuilder add(Kind kind, String name, boolean searchSuperClass, String... paramTypes) {
		_operations.add(new Operation(kind, name, searchSuperClass, paramTypes));
		return this;
	}

	@Override
	public IReflectionBuilder loadClass(String className) {
		return add(Kind.LOAD_CLASS, className, false);
	}

	@Override
	public IReflectionBuilder invokeStaticMethod(String methodName, boolean searchSuperClass, String... paramTypes) {
		return add(Kind.STATIC_METHOD, methodName, searchSuperClass, paramTypes);
	}

	@Override
	public IReflectionBuilder invokeInstanceMethod(String methodName, boolean searchSuperClass, String... paramTypes) {
		return add(Kind.INSTANCE_METHOD, methodName, searchSuperClass, paramTypes);
	}

	@Override
	public IReflectionBuilder accessFieldValue(String fieldName, boolean searchSuperClass) {
		return add(Kind.FIELD, fieldName, searchSuperClass);
	}

	@Override
	public IReflectionBuilder createObject(String className, String... paramTypes) {
		throw new UnsupportedOperationException("createObject");
	}

	@Override
	public IReflector build() {
		return this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> E execute(ClassLoader loader, Object target, Object[]... params) throws ReflectorException {
		try {
			Object current = target;
			Class<?> loaded = null;
			for (int i = 0; i < _operations.size(); i++) {
				Operation op = _operations.get(i);
				int set = params.length - _operations.size() + i;
				Object[] args = set >= 0 && params[set] != null ? params[set] : new Object[0];
				if (op._kind == Kind.LOAD_CLASS) {
					loaded = Class.forName(op._name, true, loader);
					continue;
				}
				Class<?> owner = op._kind == Kind.STATIC_METHOD && loaded != null ? loaded : current.getClass();
				if (op._kind == Kind.FIELD)
					current = field(owner, op).get(current);
				else
					current = method(owner, op, loader).invoke(op._kind == Kind.STATIC_METHOD ? null : current, args);
				loaded = null;
			}
			return (E) current;
		} catch (Exception e) {
			throw new ReflectorException(e);
		}
	}

	@Override
	public <E> E execute(ClassLoader loader, Object target, OperationParams params) {
		throw new UnsupportedOperationException("execute with OperationParams");
	}

	private static Method method(Class<?> owner, Operation op, ClassLoader loader) throws ClassNotFoundException, NoSuchMethodException {
		Class<?>[] types = new Class<?>[op._paramTypes.length];
		for (int i = 0; i < types.length; i++)
			types[i] = Class.forName(op._paramTypes[i], false, loader);
		for (Class<?> c = owner; c != null; c = op._searchSuperClass ? c.getSuperclass() : null)
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(op._name) && Arrays.equals(m.getParameterTypes(), types)) {
					m.setAccessible(true);
					return m;
				}
		throw new NoSuchMethodException(owner.getName() + "." + op._name + Arrays.toString(op._paramTypes));
	}

	private static Field field(Class<?> owner, Operation op) throws NoSuchFieldException {
		for (Class<?> c = owner; c != null; c = op._searchSuperClass ? c.getSuperclass() : null)
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(op._name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(owner.getName() + "." + op._name);
	}
}
