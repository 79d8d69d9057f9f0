/*
 * Tests APIContextExtractor against a stubbed API Gateway handler that has two services on the
 * same path, one for GET and one for POST. The extractor is built with an interceptor that
 * AgentHost creates after registering the reflection toolbox.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.jc.wm.appdynamics.agent.is.out.ISServerManagerInterceptor;
import com.singularity.ee.agent.appagent.sdk.AgentHost;
import com.softwareag.apigateway.api.model.ApiDefinition;
import com.softwareag.apigateway.api.model.GatewayAPI;
import com.softwareag.pg.dispatch.ServiceFinderMatch;
import com.softwareag.pg.mediator.MediatorHttpHandler;
import com.softwareag.pg.mediator.Service;
import com.softwareag.pg.rest.RestMessageContext;
import org.junit.Before;
import org.junit.Test;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class APIContextExtractorTest {

	/** Request types: indexes into the extractor's HTTP methods */
	private static final int GET = 0;
	/**
	 * Index 2 must name POST in the extractor's HTTP method list, or requestTypePicksHttpMethod
	 * would not find CreateOrder.
	 */
	private static final int POST = 2;

	private static final String ORDERS_PATH = "/gateway/Orders/1.0/orders";
	private static final URI ORDERS_NATIVE = URI.create("http://orders.internal:8080/orders");
	private static final List<String> ORDERS_TAGS = Arrays.asList("orders", "internal");

	private final MediatorHttpHandler _handler = new MediatorHttpHandler(
			new Service("Orders", ORDERS_PATH, "GET", new GatewayAPI(new ApiDefinition(ORDERS_NATIVE, ORDERS_TAGS))),
			new Service("CreateOrder", ORDERS_PATH, "POST", new GatewayAPI(new ApiDefinition(ORDERS_NATIVE, ORDERS_TAGS))));

	private APIContextExtractor _extractor;

	@Before
	public void startAgent() throws Exception {
		// A fresh host for each test; get(0) is the only interceptor it creates.
		_extractor = new APIContextExtractor(new AgentHost(ISServerManagerInterceptor.class).getInterceptors().get(0));
	}

	@Test
	public void readsDeployedApiOfRequest() {
		Map<String, String> headers = Collections.singletonMap("x-request-id", "r-1");
		RestMessageContext context = new RestMessageContext(new ServiceFinderMatch(ORDERS_PATH), headers);
		assertEquals("Orders", _extractor.getApiName(GET, _handler, context));
		assertEquals(ORDERS_NATIVE, _extractor.getNativeUrlFromContext(GET, _handler, context));
		assertEquals(ORDERS_TAGS, _extractor.tags(GET, _handler, context));
		assertEquals(headers, _extractor.getRequestHeaders(context));
	}

	@Test
	public void requestTypePicksHttpMethod() {
		RestMessageContext context = new RestMessageContext(new ServiceFinderMatch(ORDERS_PATH), null);
		// Both services share ORDERS_PATH, so only the request type tells CreateOrder (POST) from
		// Orders (GET).
		assertEquals("CreateOrder", _extractor.getApiName(POST, _handler, context));
	}

	@Test
	public void requestNoApiServesHasNoName() {
		RestMessageContext context = new RestMessageContext(new ServiceFinderMatch("/gateway/Billing/1.0"), null);
		// No deployed service has the Billing path, so the handler's lookup finds none and the API
		// name is null rather than an exception.
		assertNull(_extractor.getApiName(GET, _handler, context));
	}
}
