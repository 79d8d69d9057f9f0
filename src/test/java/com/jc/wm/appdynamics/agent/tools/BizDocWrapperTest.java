/*
 * Tests how BizDocWrapper reads the document id, sender, receiver, type, correlation id and
 * attributes from IData records built by record(...).
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.jc.wm.appdynamics.agent.is.out.HttpContextInterceptor;
import com.singularity.ee.agent.appagent.sdk.AgentHost;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BizDocWrapperTest {

	private AGenericInterceptor _interceptor;

	@Before
	public void startAgent() throws Exception {
		_interceptor = new AgentHost(HttpContextInterceptor.class).getInterceptors().get(0);
	}

	/**
	 * Takes keys and values in alternating order; each key must be a String, and an odd number of
	 * arguments fails at keysAndValues[i + 1].
	 */
	private static IData record(Object... keysAndValues) {
		IData record = IDataFactory.create();
		IDataCursor c = record.getCursor();
		for (int i = 0; i < keysAndValues.length; i += 2)
			IDataUtil.put(c, (String) keysAndValues[i], keysAndValues[i + 1]);
		c.destroy();
		return record;
	}

	@Test
	public void readsBizDocFields() {
		BizDocWrapper bizDoc = new BizDocWrapper(record("DocumentID", "doc-1", "SenderID", "ACME", "ReceiverID", "GLOBEX",
				"DocType", record("TypeName", "Purchase Order")), _interceptor);
		assertEquals("doc-1", bizDoc.getBizDocId());
		assertEquals("ACME", bizDoc.getSenderId());
		assertEquals("GLOBEX", bizDoc.getReceiverId());
		assertEquals("Purchase Order", bizDoc.getBizDocType());
	}

	@Test
	public void correlationIdSetIsReadBack() {
		BizDocWrapper bizDoc = new BizDocWrapper(record("DocumentID", "doc-2"), _interceptor);
		bizDoc.setCorrelationId("corr-42");
		assertEquals("corr-42", bizDoc.getCorrelationId());
	}

	@Test
	public void bizDocWithoutCorrelationIdHasNone() {
		// A record that has attributes but no correlation id still gives null.
		BizDocWrapper bizDoc = new BizDocWrapper(record("Attributes", record("Priority", "high")), _interceptor);
		assertNull(bizDoc.getCorrelationId());
	}

	@Test
	public void attributesKeepSimpleValuesAndFilterShortensKeys() {
		BizDocWrapper bizDoc = new BizDocWrapper(record("Attributes", record("Priority", "high", "Urgent", true, "Lines", 3,
				"Amount", 12.5d, "Rate", 0.5f, "Received", new Date(), "appDynamics-region", "emea")), _interceptor);
		Map<String, String> expected = new HashMap<>();
		expected.put("Priority", "high");
		expected.put("Urgent", "true");
		expected.put("Lines", "3");
		expected.put("Amount", "12.5");
		expected.put("Rate", "0.5");
		expected.put("appDynamics-region", "emea");
		// Received (a Date) is missing from the expected map, so only strings, booleans and
		// numbers are kept, each turned into its string form (12.5d becomes "12.5"); a null prefix
		// keeps the keys unchanged.
		assertEquals(expected, bizDoc.getBizDocAttributes(null));
		// With the prefix "appDynamics-", only keys that start with it are kept, and the prefix is
		// removed: "appDynamics-region" becomes "region".
		assertEquals(Collections.singletonMap("region", "emea"), bizDoc.getBizDocAttributes("appDynamics-"));
	}
}
