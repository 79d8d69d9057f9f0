/*
 * Pulls API details out of an API Gateway request by calling gateway methods through AppDynamics
 * SDK reflectors, so no gateway class is needed at compile time. The constructor builds one
 * reflector per target method and keeps the interceptor for logging. Most lookups run a chain.
 * getAPIService reads the URL-parts property from the message context and passes it, with an HTTP
 * method name, to the handler's getService. getAPIDefinition goes from that service to its gateway
 * API and then to its definition, and the URL and tag getters read from that definition. Each
 * public method catches a ReflectorException, logs it and returns null instead of throwing.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.net.URI;
import java.util.List;
import java.util.Map;

/** 
 * Extracts relevant API info from API Gateway Mediator context, service and headers
 * 
 */
public class APIContextExtractor {

	private static String REST_MESSAGE_CONTEXT_CLASS = "com.softwareag.pg.rest.RestMessageContext";
	/**
	 * Names of the gateway methods invoked by reflection; they must match the gateway's method
	 * names exactly, or the lookups that use them fail and return null.
	 */
	private static String CONTEXT_GET_PROPERTY = "getProperty";
	private static String MEDIATOR_HTTP_HANDLER_GET_SERVICE = "getService";
	private static String REST_MESSAGE_GET_HEADERS = "getRequestHeaders";
	private static String SERVICE_GET_APIGATEWAY = "getGatewayAPI";
	private static String SERVICE_GET_APINAME = "getApiName";
	private static String APIGATEWAY_GET_DEFINITION = "getApiDefinition";
	private static String API_GET_URI = "getUri";
	private static String API_GET_TAGS = "getApiTags";

	/**
	 * Fully qualified parameter type names that pick the exact signatures of getProperty and
	 * getService.
	 */
	private static String JAVA_STRING = "java.lang.String";
	private static String SERVICE_FINDER_MATCH = "com.softwareag.pg.dispatch.ServiceFinderMatch";
	/**
	 * Context property key whose value becomes the first argument of getService.
	 */
	private static String PROPERTY_CLIENT_REQUEST_PARTS = "client.request.url-parts";
	
	/**
	 * Reflectors are built once in the constructor and reused on every call, each wrapping one
	 * gateway method named above.
	 */
	private IReflector _getPropertyReflector;
	private IReflector _getServiceReflector;
	private IReflector _getRequestHeadersReflector;
	private IReflector _getAPIName;
	private IReflector _getAPIGateway;
	private IReflector _getApiDefinitionReflector;
	private IReflector _getApiUri;
	private IReflector _getApiTags;
	/**
	 * HTTP method names indexed by the integer request type, so 0 maps to GET, 2 to POST and 8 to
	 * PATCH; the order fixes which number means which method.
	 */
	private static final String[] reqStrType = { "GET", "PUT", "POST", "HEAD", "CONNECT", "OPTIONS", "DELETE", "TRACE", "PATCH" };

	/**
	 * Interceptor kept for its logger.
	 */
	private AGenericInterceptor _caller;


	/**
	 * Builds every reflector up front from the interceptor's reflection builder; the type-name
	 * arrays select the exact signature, and an empty array means a no-argument method.
	 */
	public APIContextExtractor(AGenericInterceptor template) {
		_getPropertyReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(CONTEXT_GET_PROPERTY, true, new String[]{JAVA_STRING}).build();
		_getServiceReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(MEDIATOR_HTTP_HANDLER_GET_SERVICE, true, new String[]{SERVICE_FINDER_MATCH,JAVA_STRING}).build();
		_getRequestHeadersReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(REST_MESSAGE_GET_HEADERS, true, new String[]{}).build();
		_getAPIName = template.getNewReflectionBuilder().
				invokeInstanceMethod(SERVICE_GET_APINAME, true, new String[]{}).build();
		_getAPIGateway = template.getNewReflectionBuilder().
				invokeInstanceMethod(SERVICE_GET_APIGATEWAY, true, new String[]{}).build();
		_getApiDefinitionReflector = template.getNewReflectionBuilder().
				invokeInstanceMethod(APIGATEWAY_GET_DEFINITION, true, new String[]{}).build();
		_getApiUri = template.getNewReflectionBuilder().
				invokeInstanceMethod(API_GET_URI, true, new String[]{}).build();
		_getApiTags = template.getNewReflectionBuilder().
				invokeInstanceMethod(API_GET_TAGS, true, new String[]{}).build();
	
		_caller = template;
	}
	
	/** 
	 * Extract headers from Gateway context
	 * 
	 */  
	@SuppressWarnings("unchecked")
	public Map<String, String> getRequestHeaders(Object context) {
		try {
			// Invokes getRequestHeaders() on the context with the thread's context class loader;
			// the unchecked cast assumes String keys and values.
			return (Map<String, String>) _getRequestHeadersReflector.execute(Thread.currentThread().getContextClassLoader(), context, new Object[0][]);
		} catch (ReflectorException e) {
			_caller.getLogger().error(
					new StringBuilder("**JC** - getRequestHeaders failed ").append(e.getLocalizedMessage()).toString());
			return null;
		}

	}

	
	/** 
	 * Extract api name from request type, http mediator and message context
	 * 
	 */  
	public String getApiName(final int requestType, final Object mediatorHttpHandler, final Object context) {
		// Resolves the service first; a null service from a failed lookup is still passed on to
		// getApiName.
		Object service = getAPIService(requestType, mediatorHttpHandler, context);
		return getApiName(service);
	}
	
	/** 
	 * Extract api name from API Gateway 'service' object.
	 * 
	 */  
	public String getApiName(final Object service) {
		String name;
		try {
			// Calls getApiName() on the service object and casts the result to String.
			name = (String) _getAPIName.execute(Thread.currentThread().getContextClassLoader(), service, new Object[0][]);
		} catch (ReflectorException e) {
			_caller.getLogger().error(
					new StringBuilder("**JC** - getApiName failed ").append(e.getLocalizedMessage()).toString());
			return null;
		}
		return name;
	}

	/** 
	 * Extract native API URL from request type, http mediator and message context 
	 * 
	 */  
	public URI getNativeUrlFromContext(final int requestType, final Object mediatorHttpHandler, final Object context) {
		// Walks from the service to the gateway API to the definition; if any step fails, apiDef
		// is null and is still handed to getUri.
		Object apiDef = getAPIDefinition(requestType, mediatorHttpHandler, context);
		try {
			
			final ClassLoader targetLoader = Thread.currentThread().getContextClassLoader();
			return (URI) _getApiUri.execute(targetLoader, apiDef, new Object[0][]);
		} catch (ReflectorException e) {
			_caller.getLogger().error(
					new StringBuilder("**JC** - getNativeUrlFromContext failed ").append(e.getLocalizedMessage()).toString());
			return null;
		}
	}
	
	/** 
	 * Extract native tags from request type, http mediator and message context 
	 * 
	 */  
	@SuppressWarnings("unchecked")
	public List<String> tags(final int requestType, final Object mediatorHttpHandler, final Object context) {
		// Uses the same definition lookup as getNativeUrlFromContext, then calls getApiTags() on
		// the definition.
		Object apiDef = getAPIDefinition(requestType, mediatorHttpHandler, context);
		try {
			
			final ClassLoader targetLoader = Thread.currentThread().getContextClassLoader();
			return (List<String>) _getApiTags.execute(targetLoader, apiDef, new Object[0][]);
		} catch (ReflectorException e) {
			_caller.getLogger().error(
					new StringBuilder("**JC** - tags failed ").append(e.getLocalizedMessage()).toString());
			return null;
		}
	}

	/** 
	 * Extract native API definition from request type, http mediator and message context 
	 * 
	 */  
	public Object getAPIDefinition(int requestType, Object mediatorHttpHandler, Object context) {
		Object def;
		try {
			ClassLoader targetLoader = Thread.currentThread().getContextClassLoader();
			// Chains two calls with the same class loader: getGatewayAPI() on the resolved
			// service, then getApiDefinition() on its result; a failure in either is caught below
			// and yields null.
			Object gatewayApi = _getAPIGateway.execute(targetLoader, getAPIService(requestType, mediatorHttpHandler, context), new Object[0][]);
			def = _getApiDefinitionReflector.execute(targetLoader, gatewayApi, new Object[0][]);
			
		} catch (ReflectorException e) {
			_caller.getLogger().error(
					new StringBuilder("**JC** - getAPIDefinition failed ").append(e.getLocalizedMessage()).toString());
			return null;
		}
		return def;
	}

	/** 
	 * Extract API Gateway 'service' object from request type, http mediator and message context
	 * 
	 */  
	public Object getAPIService(int requestType, Object mediatorHttpHandler, Object context) {
		try {
			ClassLoader targetLoader = Thread.currentThread().getContextClassLoader();
			Object[] pparams = new Object[]{PROPERTY_CLIENT_REQUEST_PARTS};
			// Reads the URL-parts property from the context; the single Object[] row carries
			// getProperty's one String argument.
			Object finderMatch = this._getPropertyReflector.execute(targetLoader, context, new Object[][] { pparams });
			// Writes the property value to the error log each time a service is resolved.
			_caller.getLogger().error(
					new StringBuilder("**JC** - finder is ").append(finderMatch.toString()).toString());
			// requestType picks the HTTP method name, e.g. 1 gives PUT; it must lie in 0 to 8,
			// because other values throw ArrayIndexOutOfBoundsException, which this catch does not
			// handle.
			Object[] fparams = new Object[]{finderMatch, reqStrType[requestType] };
			// Calls getService(finderMatch, methodName) on the handler, matching the
			// ServiceFinderMatch, String signature chosen in the constructor.
			return this._getServiceReflector.execute(targetLoader, mediatorHttpHandler, new Object[][] { fparams });
		} catch (ReflectorException e) {
			_caller.getLogger().error(
					new StringBuilder("**JC** - getService failed ").append(e.getLocalizedMessage()).toString());
			return null;
		}
	}
}
