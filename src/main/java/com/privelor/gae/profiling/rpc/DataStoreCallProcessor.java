package com.privelor.gae.profiling.rpc;

import com.privelor.traps.ICallStorageAttachment;
import com.privelor.traps.Profiler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Counts datastore calls per RPC method name, with their total milliseconds, in an attachment of
 * the profiler's storage.
 */
public class DataStoreCallProcessor implements ICallStorageAttachment {

	/**
	 * Shared by every thread. MemCacheProcessor hides it with a field of its own, so the two
	 * counters never share an instance.
	 */
	private static DataStoreCallProcessor cached;

	/**
	 * Method name to {call count, total milliseconds}.
	 */
	private final TreeMap<String, long[]> calls = new TreeMap<String, long[]>();

	public static synchronized void process(String methodName, long time) {
		if (cached == null) {
			// Reuses an attachment the storage already holds, so after clear counting resumes in
			// whatever attachment the storage has then.
			cached = attached(new DataStoreCallProcessor());
		}
		cached.count(methodName, time);
	}

	/**
	 * Forgets the cached attachment, so counting starts again in the profiler's current storage.
	 */
	public static synchronized void clear() {
		cached = null;
	}

	// The attachment already in the profiler's storage, or else the fresh one, put there.
	@SuppressWarnings("unchecked")
	static <T extends DataStoreCallProcessor> T attached(T fresh) {
		// Looked up by runtime class, so each subclass keeps a separate attachment.
		ICallStorageAttachment existing = Profiler.getAttachment(fresh.getClass());
		if (existing != null) {
			return (T) existing;
		}
		Profiler.putAttachment(fresh);
		return fresh;
	}

	synchronized void count(String methodName, long time) {
		long[] entry = calls.get(methodName);
		if (entry == null) {
			entry = new long[2];
			calls.put(methodName, entry);
		}
		// Two calls of 5 and 7 ms leave {2, 12}.
		entry[0]++;
		entry[1] += time;
	}

	public synchronized Map<String, long[]> getCalls() {
		// Only the map is copied; the arrays are still the live counters.
		return new TreeMap<String, long[]>(calls);
	}

	public synchronized void store(DataOutputStream stream) throws IOException {
		stream.writeInt(calls.size());
		for (Map.Entry<String, long[]> e : calls.entrySet()) {
			stream.writeUTF(e.getKey());
			stream.writeLong(e.getValue()[0]);
			stream.writeLong(e.getValue()[1]);
		}
	}

	public synchronized void read(DataInputStream stream) throws IOException {
		int size = stream.readInt();
		for (int a = 0; a < size; a++) {
			// Same layout as store. A name already present is replaced, not added to.
			calls.put(stream.readUTF(), new long[] { stream.readLong(), stream.readLong() });
		}
	}
}
