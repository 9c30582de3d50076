package com.privelor.gae.profiling.rpc;

import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.api.ApiProxy.ApiConfig;
import com.google.apphosting.api.ApiProxy.Delegate;
import com.google.apphosting.api.ApiProxy.Environment;
import com.google.apphosting.api.ApiProxy.LogRecord;
import com.privelor.traps.Profiler;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wraps the App Engine API delegate: every call is handed on unchanged, and its elapsed time is
 * charged to the calling thread's open frames and to the datastore and memcache counters.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class UniveralDelegate implements Delegate<Environment> {

	private final Delegate<Environment> delegate;

	UniveralDelegate(Delegate<Environment> delegate) {
		this.delegate = delegate;
	}

	/**
	 * Wraps the current delegate once; a delegate that is already wrapped, or none, is left alone.
	 */
	public static synchronized void install() {
		// Synchronized so two threads cannot both wrap the same delegate.
		Delegate current = ApiProxy.getDelegate();
		if (current != null && !(current instanceof UniveralDelegate)) {
			ApiProxy.setDelegate(new UniveralDelegate(current));
		}
	}

	// Set while a call is charged, so that the profiler's own calls then (loading its storage) are
	// not charged in turn.
	private static final ThreadLocal<Boolean> charging = new ThreadLocal<Boolean>();

	// Calls made while the profiler saves itself are not charged.
	static void charge(String packageName, String methodName, long start) {
		if (Profiler.dumping || charging.get() != null) {
			return;
		}
		charging.set(Boolean.TRUE);
		try {
			// Elapsed milliseconds, narrowed to int before being charged.
			int time = (int) (System.currentTimeMillis() - start);
			Profiler.incCPU(time);
			if (packageName.equals("datastore_v3")) {
				DataStoreCallProcessor.process(methodName, time);
			} else if (packageName.equals("memcache")) {
				MemCacheProcessor.process(methodName, time);
			}
		} finally {
			// Cleared in finally, so a failing counter does not silence the thread's later calls.
			charging.remove();
		}
	}

	public byte[] makeSyncCall(Environment environment, String packageName,
			String methodName, byte[] request) throws ApiProxy.ApiProxyException {
		long start = System.currentTimeMillis();
		try {
			return delegate.makeSyncCall(environment, packageName, methodName, request);
		} finally {
			// Runs in finally, so calls that throw are charged too.
			charge(packageName, methodName, start);
		}
	}

	/**
	 * The call is charged when its result is first taken from the future.
	 */
	public Future<byte[]> makeAsyncCall(Environment environment, final String packageName,
			final String methodName, byte[] request, ApiConfig apiConfig) {
		// Taken at dispatch, so the charge also covers any wait before the result is fetched.
		final long start = System.currentTimeMillis();
		final Future<byte[]> future = delegate.makeAsyncCall(environment, packageName,
				methodName, request, apiConfig);
		return new Future<byte[]>() {
			// Guarded by done's lock, so concurrent get calls charge only once.
			private boolean charged;

			private synchronized void done() {
				if (!charged) {
					charged = true;
					charge(packageName, methodName, start);
				}
			}

			public boolean cancel(boolean mayInterruptIfRunning) {
				// A call that is cancelled and never fetched is never charged.
				return future.cancel(mayInterruptIfRunning);
			}

			public boolean isCancelled() {
				return future.isCancelled();
			}

			public boolean isDone() {
				return future.isDone();
			}

			public byte[] get() throws InterruptedException, ExecutionException {
				try {
					return future.get();
				} finally {
					// Charged even when get throws, whether interrupted or failed.
					done();
				}
			}

			public byte[] get(long timeout, TimeUnit unit) throws InterruptedException,
					ExecutionException, TimeoutException {
				// A timeout throws before done runs, which leaves the call uncharged until a later
				// get succeeds.
				byte[] result = future.get(timeout, unit);
				done();
				return result;
			}
		};
	}

	public void log(Environment environment, LogRecord record) {
		delegate.log(environment, record);
	}

	public void flushLogs(Environment environment) {
		delegate.flushLogs(environment);
	}

	public List<Thread> getRequestThreads(Environment environment) {
		return delegate.getRequestThreads(environment);
	}
}
