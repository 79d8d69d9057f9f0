/*
 * Tests that the four outbound interceptors add a correlation header to calls made inside a
 * business transaction, and leave calls alone outside a transaction or while an exit call is
 * already stashed on the thread. AgentHost runs each target method between the matching
 * interceptors' onMethodBegin and onMethodEnd. Each stubbed target returns the kind, address and
 * transport headers it would send, so the assertions read that string. Transactions are kept per
 * thread, and the @After method ends any that a test started.
 */
package com.jc.wm.appdynamics.agent.is.out;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.EntryTypes;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.ExitTypes;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.singularity.ee.agent.appagent.sdk.AgentHost;
import com.softwareag.apigateway.is.managers.ISServerManager;
import com.softwareag.pg.axis2.PGAxisOperationClient;
import com.wm.app.b2b.server.HTTPRevInvokeDispatch;
import com.wm.net.HttpContext;
import org.apache.axis2.addressing.EndpointReference;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class OutboundInterceptorsTest {

	private static final String URL = "http://orders.example:8080/api/orders";

	private static AgentHost _host;

	private Transaction _transaction;

	@BeforeClass
	public static void startAgent() throws Exception {
		// One host, and so one instance of each interceptor, serves every test in the class.
		_host = new AgentHost(HttpContextInterceptor.class, HTTPRevInvokeDispatchInterceptor.class,
				ISServerManagerInterceptor.class, PGAxisOperationClientInterceptor.class);
	}

	@After
	public void endTransaction() {
		// JUnit makes a new instance for each test, so the field is still null in tests that start
		// no transaction, such as callOutsideTransactionIsUntouched.
		if (_transaction != null)
			_transaction.end();
	}

	private void assertCallCarriesExitCall(Object target, String method, Object... args) throws Throwable {
		_transaction = AppdynamicsAgent.startTransaction("orders", null, EntryTypes.POJO, false);
		String sent = (String) _host.call(target, method, args);
		// The expected header is guid=orders-N*exitguid=1*url=URL: exitguid is 1 because this is
		// the first exit call in a fresh transaction. The sent string is the failure message, so a
		// mismatch shows what was actually sent.
		assertTrue(sent, sent.contains("{singularityheader=guid=" + _transaction.getUniqueIdentifier() + "*exitguid=1*url=" + URL + "}"));
		// fetchExitCall skips ended exit calls, so getting a NoOpExitCall shows that onMethodEnd
		// ended the exit call that onMethodBegin stashed.
		assertTrue(AppdynamicsAgent.fetchExitCall(Thread.currentThread()) instanceof NoOpExitCall);
	}

	@Test
	public void httpContextCallIsAnExitCall() throws Throwable {
		assertCallCarriesExitCall(new HttpContext(URL), "patch");
	}

	@Test
	public void reverseInvokeForwardIsAnExitCall() throws Throwable {
		assertCallCarriesExitCall(new HTTPRevInvokeDispatch(URL), "forwardRequestPayloadToInternalServer");
	}

	@Test
	public void isServerManagerSendIsAnExitCall() throws Throwable {
		assertCallCarriesExitCall(new ISServerManager(), "send", AgentHost.messageContext(URL), new EndpointReference(URL));
	}

	@Test
	public void nativeCallIsAnExitCall() throws Throwable {
		assertCallCarriesExitCall(new PGAxisOperationClient(), "sendRequestToNative", AgentHost.messageContext(URL));
	}

	@Test
	public void callOutsideTransactionIsUntouched() throws Throwable {
		// Outside a transaction the headers print as an empty map, so no correlation header was
		// added.
		assertEquals("GET " + URL + " {}", _host.call(new HttpContext(URL), "get"));
		assertTrue(AppdynamicsAgent.fetchExitCall(Thread.currentThread()) instanceof NoOpExitCall);
	}

	@Test
	public void callDuringRunningExitCallStartsNoOtherAndEndsNone() throws Throwable {
		_transaction = AppdynamicsAgent.startTransaction("orders", null, EntryTypes.POJO, false);
		// An exit call stashed by hand stands for one already in progress; none of the four calls
		// below may add a header or end or replace it.
		ExitCall running = _transaction.startExitCall(URL, URL, ExitTypes.HTTP, false);
		running.stash(Thread.currentThread());
		assertEquals("POST " + URL + " {}", _host.call(new HttpContext(URL), "post"));
		assertEquals("FORWARD " + URL + " {}", _host.call(new HTTPRevInvokeDispatch(URL), "forwardRequestPayloadToInternalServer"));
		assertEquals("SEND " + URL + " {}", _host.call(new ISServerManager(), "send", AgentHost.messageContext(URL), new EndpointReference(URL)));
		assertEquals("NATIVE " + URL + " {}", _host.call(new PGAxisOperationClient(), "sendRequestToNative", AgentHost.messageContext(URL)));
		// assertSame also proves the running call was not ended, because fetchExitCall would
		// return a no-op for an ended one.
		assertSame(running, AppdynamicsAgent.fetchExitCall(Thread.currentThread()));
	}
}
