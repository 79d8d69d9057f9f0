/*
 * Reads, writes and walks IData records with no compile-time IData types by calling them through
 * reflection. Static IDataUtil get and put calls handle single keys, instance calls drive an IData
 * cursor, and a static IDataFactory call makes empty records. getAttribute and putAttribute each
 * open their own cursor, make one static call and destroy the cursor. Walking every key instead
 * takes getCursor, first, getKey and getValue, next and hasMoreData, then destroyCursor.
 * Reflection failures are caught, reported, and turned into null, false or no effect.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

/** 
 * IData helper class
 * 
 */
public class IDataExtractor {
	
	/**
	 * The first and last class names are loaded for static calls; the cursor class only names a
	 * parameter type.
	 */
	private static String IDATA_UTIL_CLASS = "com.wm.data.IDataUtil";
	private static String IDATA_CURSOR_CLASS = "com.wm.data.IDataCursor";
	private static String IDATA_FACTORY_CLASS = "com.wm.data.IDataFactory";
	
	private static String STRING_CLASS = "java.lang.String";
	private static String OBJECT_CLASS = "java.lang.Object";
	
	private static String IDATA_GET = "get";
	private static String IDATA_PUT = "put";
	private static String IDATA_CURSOR_GET_VALUE = "getValue";
	private static String IDATA_GET_CURSOR = "getCursor";
	private static String IDATA_DESTROY_CURSOR = "destroy";
	private static String IDATA_FIRST_CURSOR = "first";
	private static String IDATA_NEXT_CURSOR = "next";
	private static String IDATA_KEY_CURSOR = "getKey";
	private static String IDATA_VALUE_CURSOR = "getValue";
	private static String IDATA_CURSOR_HASMORE = "hasMoreData";
	private static String CREATE_IDATA = "create";

	
	
	/**
	 * Single-key get and put, run as static IDataUtil methods that take a cursor and a key.
	 */
	private IReflector _getAttributeReflector;
	private IReflector _putAttributeReflector;
	private IReflector _getCursorReflector;
	private IReflector _destroyCursorReflector;
	private IReflector _firstCursorReflector;
	private IReflector _nextCursorReflector;
	/**
	 * Both this and _valueDataReflector call getValue(); this one backs next().
	 */
	private IReflector _nextDataReflector;
	private IReflector _hasMoreDataReflector;
	private IReflector _keyDataReflector;
	private IReflector _valueDataReflector;
	private IReflector _createIDataReflector;
	
	private AGenericInterceptor _interceptor;

	/**
	 * Builds every reflector once; loadClass comes before each static call, while the cursor
	 * reflectors act on whatever object execute receives.
	 */
	public IDataExtractor(AGenericInterceptor template) {
		this._getAttributeReflector = template.getNewReflectionBuilder().
				loadClass(IDATA_UTIL_CLASS).
				invokeStaticMethod(IDATA_GET, true, new String[]{IDATA_CURSOR_CLASS, STRING_CLASS}).build();
		this._putAttributeReflector = template.getNewReflectionBuilder().
				loadClass(IDATA_UTIL_CLASS).
				invokeStaticMethod(IDATA_PUT, true, new String[]{IDATA_CURSOR_CLASS, STRING_CLASS, OBJECT_CLASS}).build();
		this._getCursorReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(IDATA_GET_CURSOR, true, new String[]{}).build();
		this._destroyCursorReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(IDATA_DESTROY_CURSOR, true, new String[]{}).build();
		this._firstCursorReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(IDATA_FIRST_CURSOR, true, new String[]{}).build();
		this._nextCursorReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(IDATA_NEXT_CURSOR, true, new String[]{}).build();
		this._hasMoreDataReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(IDATA_CURSOR_HASMORE, true, new String[]{}).build();
		this._nextDataReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(IDATA_CURSOR_GET_VALUE, true, new String[]{}).build();
		this._keyDataReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(IDATA_KEY_CURSOR, true, new String[]{}).build();
		this._valueDataReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(IDATA_VALUE_CURSOR, true, new String[]{}).build();

		this._createIDataReflector = template.getNewReflectionBuilder().
				loadClass(IDATA_FACTORY_CLASS).
				invokeStaticMethod(CREATE_IDATA, true, new String[]{}).build();
		
		this._interceptor = template;
	}
	
	public Object create() {
		try {
			// Calls IDataFactory.create() as a static method, hence the null target; it returns a
			// new record, or null on failure.
			return _createIDataReflector.execute(Thread.currentThread().getContextClassLoader(), 
					null, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot get service name " + e.getMessage());
			return null;
		}
	}
	
	public Object getCursor(Object pipeline) {
		try {
			return _getCursorReflector.execute(Thread.currentThread().getContextClassLoader(), 
					pipeline, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot get cursor " + e.getMessage());
			return null;
		}
	}
	
	public void first(Object cursor) {
		try {
			 _firstCursorReflector.execute(Thread.currentThread().getContextClassLoader(), 
					cursor, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke first " + e.getMessage());
		}
	}

	public Object next(Object cursor) {
		try {
			// Advances the cursor; if no entry follows it returns null without reading, otherwise
			// it reads the value at the new position with getValue().
			final boolean haveNext = (boolean) _nextCursorReflector.execute(Thread.currentThread().getContextClassLoader(), 
					cursor, new Object[0][]);
			if(!haveNext) 	return null;
			return _nextDataReflector.execute(Thread.currentThread().getContextClassLoader(), 
					cursor, new Object[0][]);

		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke next " + e.getMessage());
			return null;
		}
	}
	
	public boolean hasMoreData(Object cursor) {
		try {
			// A reflection failure gives false, which ends loops such as the attribute walk in
			// BizDocWrapper.
			return (boolean) _hasMoreDataReflector.execute(Thread.currentThread().getContextClassLoader(), 
					cursor, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke hasMoreData " + e.getMessage());
			return false;	
		}
	}

	
	public Object destroyCursor(Object cursor) {
		try {
			return _destroyCursorReflector.execute(Thread.currentThread().getContextClassLoader(), 
					cursor, new Object[0][]);

		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke destroyCursor " + e.getMessage());
			return null;
		}
	}

	
	public String getKey(Object cursor) {
		String key = null;
		try {
			// Returns null when the call fails; this failure goes to the stack trace, not to the
			// interceptor logger.
			key = (String) _keyDataReflector.execute(Thread.currentThread().getContextClassLoader(), 
					cursor, new Object[0][]);
		} catch (ReflectorException e) {
			e.printStackTrace();
		}
		return key;
	}
	
	public Object getValue(Object cursor) {
		try {
			return _valueDataReflector.execute(Thread.currentThread().getContextClassLoader(), 
					cursor, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke getValue " + e.getMessage());
			return null;
		}
		
	}
	
	
	/** 
	 * IData extractor attribute 
	 * 
	 */  
	public Object getAttribute(Object pipeline, String attribute) {
		try {
			// Opens a private cursor on the record, so no caller cursor is moved.
			Object c = _getCursorReflector.execute(Thread.currentThread().getContextClassLoader(), 
					pipeline, new Object[0][]);
			Object[] params = new Object[]{c, attribute};
			// Calls IDataUtil.get(cursor, attribute) as a static method, so the target is null.
			Object val = _getAttributeReflector.execute(Thread.currentThread().getContextClassLoader(), 
					null, new Object[][]{null, params});
			// The cursor is destroyed after the read and before the value is returned.
			_destroyCursorReflector.execute(Thread.currentThread().getContextClassLoader(), 
					c, new Object[0][]);
			return val;
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke getAttribute " + e.getMessage());
			return null;
		}
	}

	/** 
	 * IData extractor attribute  set
	 * 
	 */  
	public void putAttribute(Object pipeline, String attribute, Object object) {
		try {
			Object c = _getCursorReflector.execute(Thread.currentThread().getContextClassLoader(), 
					pipeline, new Object[0][]);
			// Same cursor pattern as getAttribute, except that IDataUtil.put(cursor, attribute,
			// object) writes the value into the record.
			Object[] params = new Object[]{c, attribute, object};
			_putAttributeReflector.execute(Thread.currentThread().getContextClassLoader(), 
					null, new Object[][]{null, params});
			_destroyCursorReflector.execute(Thread.currentThread().getContextClassLoader(), 
					c, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke putAttribute " + e.getMessage());
		}
	}
}
