/*
 * Tracks per-thread call events and aggregated call statistics, and saves the statistics to
 * memcache and the datastore. The static entry points enter, exit, exception, enterBinaryCall,
 * exitBinaryCall and incCPU route each event to the calling thread's own CallStackHandler,
 * obtained through a ThreadLocal. When exit or exception reports that the handler has exited, the
 * shared storage is serialized and saved under one fixed key. At class initialization the storage
 * is loaded from memcache first and then from the datastore. Each copy starts with an int version,
 * and only version 1 is decoded. getData returns the saved statistics followed by a timestamp and
 * every live thread's handler state.
 */
package com.privelor.traps;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.privelor.gae.profiling.rpc.DataStoreCallProcessor;
import com.privelor.gae.profiling.rpc.MemCacheProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class Profiler {

	private static final String DATA = "data";
	private static final String COM_ONPOSITIVE_TRAPS_CALL_STORAGE = "com.privelor.traps.CallStorage";
	/**
	 * Shared aggregated statistics used by the synchronized static methods, several of which call
	 * initStorage again when this is null.
	 */
	static CallStorageV1 storage;

	/**
	 * Weak keys let handlers of finished threads be collected; getData snapshots the values to
	 * report every live thread. Threads add their handlers concurrently, so the map is synchronized.
	 */
	private static Map<Thread, CallStackHandler> currentMap = Collections.synchronizedMap(new WeakHashMap<Thread, CallStackHandler>());

	/**
	 * A thread's first stack.get() creates its handler and also registers it in currentMap, which
	 * is what makes that thread visible to getData.
	 */
	static ThreadLocal<CallStackHandler> stack = new ThreadLocal<CallStackHandler>() {

		@Override
		protected CallStackHandler initialValue() {
			CallStackHandler handler = new CallStackHandler();
			currentMap.put(Thread.currentThread(), handler);
			return handler;
		}
	};
	/**
	 * When true, each event prints the frame that raised it and the current stack depth to
	 * standard output.
	 */
	public static boolean trace;

	static {
		initStorage();
	}

	public static void enterBinaryCall(int call) {
		CallStackHandler callStackHandler = stack.get();
		if (trace) {
			Exception e = new Exception();
			e.fillInStackTrace();
			// Element 0 is this method, so element 1 is the instrumented caller that raised the
			// event.
			StackTraceElement[] stackTrace = e.getStackTrace();
			System.out.println("Enter Binary:" + stackTrace[1] + ":"
					+ callStackHandler.depth() + ":" + call);
		}
		callStackHandler.enteredBinary(call);
	}

	public static void incCPU(int time) {
		CallStackHandler callStackHandler = stack.get();
		callStackHandler.incCPU(time);
	}

	public static void exitBinaryCall(int call) {
		CallStackHandler callStackHandler = stack.get();

		if (trace) {
			Exception e = new Exception();
			e.fillInStackTrace();
			StackTraceElement[] stackTrace = e.getStackTrace();
			System.out.println("Exit Binary:" + stackTrace[1] + ":"
					+ callStackHandler.depth() + ":" + call);
		}
		callStackHandler.exitBinary(call);
	}

	public synchronized static int getJSPId(String location) {
		if (storage == null) {
			initStorage();
		}
		return storage.getJspId(location);
	}

	public static void enter(int call) {
		CallStackHandler callStackHandler = stack.get();

		if (trace) {
			Exception e = new Exception();
			e.fillInStackTrace();
			StackTraceElement[] stackTrace = e.getStackTrace();
			System.out.println(stackTrace[1] + ":" + callStackHandler.depth());
		}
		callStackHandler.entered(call);
	}

	public static void exit(int call) {
		CallStackHandler callStackHandler = stack.get();
		if (trace) {
			Exception e = new Exception();
			e.fillInStackTrace();

			StackTraceElement[] stackTrace = e.getStackTrace();
			System.out
					.println("Exit:" + stackTrace[1] + ":"
							+ callStackHandler.depth());

		}
		// A true result means the handler has finished the call, and the whole statistics store is
		// then saved.
		boolean exited = callStackHandler.exited(call);

		if (exited) {
			dumpStorage();

		}
	}

	public static void exception(int call) {
		CallStackHandler callStackHandler = stack.get();
		if (trace) {
			Exception e = new Exception();
			e.fillInStackTrace();

			StackTraceElement[] stackTrace = e.getStackTrace();
			System.out.println("Exception:" + stackTrace[1] + ":"
					+ callStackHandler.depth());

		}
		// An exception unwinds through the same exited bookkeeping as a normal return, so it may
		// also trigger a save.
		boolean exited = callStackHandler.exited(call);

		if (exited) {
			dumpStorage();
		}

	}

	/**
	 * The empty store is saved at once, overwriting the memcache and datastore copies, before the
	 * processors' own data is cleared.
	 */
	public static void clearStorage() {
		Profiler.storage = new CallStorageV1();
		dumpStorage();
		DataStoreCallProcessor.clear();
		MemCacheProcessor.clear();
	}

	/**
	 * Memcache is tried first, and a missing, unreadable or non-version-1 value falls through to
	 * the datastore entity.
	 */
	private static void initStorage() {

		MemcacheService memcacheService = MemcacheServiceFactory
				.getMemcacheService();
		byte[] bts = (byte[]) memcacheService
		        .get(COM_ONPOSITIVE_TRAPS_CALL_STORAGE);
		if (bts != null) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bts));
			try {
				int version = dis.readInt();
				if (version == 1) {
					storage = new CallStorageV1(dis);
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			DatastoreService datastoreService = DatastoreServiceFactory
					.getDatastoreService();
			Entity e = datastoreService.get(getKey());
			if (e == null) {
				return;
			}
			// The DATA property holds the same bytes that dumpStorage writes.
			Blob r = (Blob) e.getProperty(DATA);
			bts = r.getBytes();
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bts));
			try {
				int version = dis.readInt();
				// Only format 1 is read; any other value starts from empty statistics.
				if (version == 1) {
					storage = new CallStorageV1(dis);
					return;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// An unreadable datastore blob also starts from empty statistics.
			storage = new CallStorageV1();

		} catch (EntityNotFoundException e) {
			storage = new CallStorageV1();
		}
	}

	/**
	 * The kind is the class-name string and the id is 1, so there is only one stored entity.
	 */
	private static Key getKey() {
		return KeyFactory.createKey(COM_ONPOSITIVE_TRAPS_CALL_STORAGE, 1);
	}

	/**
	 * True only while dumpStorage runs, and the finally block clears it even when a write fails.
	 */
	public static volatile boolean dumping;

	/**
	 * Serializes storage once and writes the same bytes to both services. Any Throwable is printed
	 * and swallowed, so a failed save does not propagate into the instrumented code.
	 */
	private static synchronized void dumpStorage() {
		try {
			dumping = true;
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bs);
			storage.store(dos);
			dos.close();
			byte[] byteArray = bs.toByteArray();

			MemcacheServiceFactory.getMemcacheService().put(
					COM_ONPOSITIVE_TRAPS_CALL_STORAGE, byteArray);

			Entity ee = new Entity(getKey());

			ee.setProperty(DATA, new Blob(byteArray));
			DatastoreServiceFactory.getDatastoreService().put(ee);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			dumping = false;
		}
	}

	public synchronized static byte[] getData() {
		long time = System.currentTimeMillis();
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bs);
		try {
			storage.store(dos);

			ArrayList<CallStackHandler> arrayList;
			// A synchronized map's views must be iterated under the map's own lock, so the values
			// are copied here and written after the lock is released.
			synchronized (currentMap) {
				arrayList = new ArrayList<CallStackHandler>(currentMap.values());
			}
			// The statistics are followed by the long timestamp taken on entry, an int handler
			// count and then each handler's encoding. For example, two live threads give a count
			// of 2 followed by two handler blocks.
			dos.writeLong(time);
			dos.writeInt(arrayList.size());
			for (CallStackHandler h : arrayList) {
				h.store(dos);
			}
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On an exception, the bytes written so far are returned, so the result may be cut short.
		return bs.toByteArray();
	}

	public synchronized static void record(int from, int to, int cpuTime) {
		if (storage == null) {
			initStorage();
		}
		storage.record(from, to, cpuTime);
	}

	public synchronized static ICallStorageAttachment getAttachment(Class<? extends ICallStorageAttachment> attachmentClass) {
		if (storage == null) {
			initStorage();
		}
		return storage.getAttachment(attachmentClass);
	}

	public synchronized static void putAttachment(ICallStorageAttachment attachment) {
		if (storage == null) {
			initStorage();
		}
		storage.putAttachment(attachment);
	}

	public synchronized static void incCpu(int from, int to, int cpuDelta) {
		if (storage == null) {
			initStorage();
		}
		storage.incCpu(from, to, cpuDelta);
	}

}
