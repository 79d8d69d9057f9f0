/*
 * Stand-in for the AppDynamics Java Agent's API bootstrap (the agent is a host program that needs a
 * Controller: not rebuilt). AppdynamicsAgent loads it by this name. Its transaction delegate keeps one
 * business transaction per thread and the exit calls stashed on keys; each exit call's correlation
 * header is computed from the transaction's unique id, the exit call's number in it and its URL.
 */
package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.EventPublisher;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.MetricPublisher;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.bootstrap.IApiBootstrapFacade;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;
import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as the agent API bootstrap: its transaction delegate keeps one business transaction per
 * thread and gives each exit call a correlation header made up of the transaction id, the exit
 * call's number and its URL.
 */
public class ApiBootstrapFacade implements IApiBootstrapFacade {

	private static final int API_LEVEL = 3;
	private static final ApiBootstrapFacade INSTANCE = new ApiBootstrapFacade();

	private final TransactionDelegate _delegate = new TransactionDelegate();

	public static ApiBootstrapFacade getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean isAgentCompatible(int apiLevel) {
		return apiLevel <= API_LEVEL;
	}

	@Override
	public IApiTransactionDelegate getTransactionDelegate() {
		return _delegate;
	}

	/**
	 * Returns null in this stub, whereas the agent supplies a working publisher.
	 */
	@Override
	public MetricPublisher getMetricPublisher() {
		return null;
	}

	@Override
	public EventPublisher getEventPublisher() {
		return null;
	}

	private static class TransactionDelegate extends NoOpTransactionDelegate {

		private static final AtomicInteger COUNT = new AtomicInteger();

		private final ThreadLocal<Transaction> _current = new ThreadLocal<>();
		private final Map<Object, BusinessExitCall> _stashed = new ConcurrentHashMap<>();

		@Override
		public Transaction getTransaction() {
			Transaction t = _current.get();
			return t != null ? t : super.getTransaction();
		}

		@Override
		public Transaction startApiTransaction(String btName, String correlationHeader, String entryType, boolean isAsync) {
			Transaction t = new BusinessTransaction(btName + "-" + COUNT.incrementAndGet());
			_current.set(t);
			return t;
		}

		@Override
		public ExitCall fetchExitCall(Object key) {
			BusinessExitCall exitCall = _stashed.get(key);
			return exitCall != null && !exitCall._ended ? exitCall : super.fetchExitCall(key);
		}

		/** Not a NoOpTransaction: AppdynamicsAgent and the interceptors take those for 'no transaction'. */
		private class BusinessTransaction implements Transaction {

			private final String _id;
			private int _exitCalls;

			BusinessTransaction(String id) {
				_id = id;
			}

			@Override
			public String getUniqueIdentifier() {
				return _id;
			}

			@Override
			public ExitCall startExitCall(String identifyingProperty, String displayName, String exitType, boolean isAsync) {
				return new BusinessExitCall("guid=" + _id + "*exitguid=" + ++_exitCalls + "*url=" + identifyingProperty);
			}

			@Override
			public void end() {
				if (_current.get() == this)
					_current.remove();
			}

			@Override
			public void close() {
				end();
			}

			/**
			 * This and the remaining transaction methods throw UnsupportedOperationException in
			 * this stub, whereas the agent's transactions carry them out.
			 */
			@Override
			public ExitCall startExitCall(Map<String, String> identifyingProperties, String displayName, String exitType, boolean isAsync) {
				throw new UnsupportedOperationException();
			}

			@Override
			public ExitCall startHttpExitCall(Map<String, String> identifyingProperties, URL url, boolean isAsync) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void markHandoff(Object key) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void markAsError(String message) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void endSegment() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isAsyncTransaction() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void collectData(String key, String value, Set<DataScope> scopes) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Map<String, String> getEumMetadata() {
				throw new UnsupportedOperationException();
			}
		}

		private class BusinessExitCall implements ExitCall {

			private final String _correlationHeader;
			private volatile boolean _ended;

			BusinessExitCall(String correlationHeader) {
				_correlationHeader = correlationHeader;
			}

			@Override
			public String getCorrelationHeader() {
				return _correlationHeader;
			}

			@Override
			public void stash(Object key) {
				_stashed.put(key, this);
			}

			@Override
			public void end() {
				_ended = true;
			}
		}
	}
}
