package com.privelor.gae.profiling.rpc;

/**
 * Counts memcache calls per RPC method name, with their total milliseconds, in an attachment of
 * the profiler's storage of its own.
 */
public class MemCacheProcessor extends DataStoreCallProcessor {

	/**
	 * Separate from the datastore cache and guarded by this class's own lock.
	 */
	private static MemCacheProcessor cached;

	public static synchronized void process(String methodName, long time) {
		if (cached == null) {
			cached = attached(new MemCacheProcessor());
		}
		cached.count(methodName, time);
	}

	public static synchronized void clear() {
		cached = null;
	}
}
