/*
 * Tests the runtime profiler. Profiler.enter and exit keep a call stack for each thread and record
 * count, time and API time for each callee and caller pair in a CallStorageV1. At the outermost
 * exit the storage is written to memcache and to the datastore under KEY. When Profiler.storage is
 * null, it is reloaded from memcache first and then from the datastore. read and field are public
 * so other tests can decode Profiler.getData() the same way. Each test starts from fresh local
 * services and a cleared storage.
 */
package com.privelor.traps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProfilerTest {

	/**
	 * Used both as the memcache key and as the datastore kind of the saved record with id 1.
	 */
	private static final String KEY = "com.privelor.traps.CallStorage";

	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(
			new LocalDatastoreServiceTestConfig().setDefaultHighRepJobPolicyUnappliedJobPercentage(0),
			new LocalMemcacheServiceTestConfig());
	private MemcacheService memcache;

	@Before
	public void setUp() {
		helper.setUp();
		memcache = MemcacheServiceFactory.getMemcacheService();
		Profiler.clearStorage();
	}

	@After
	public void tearDown() {
		helper.tearDown();
	}

	/**
	 * The storage at the head of saved bytes or of Profiler.getData().
	 */
	public static CallStorageV1 read(byte[] bytes) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		assertEquals(1, in.readInt());
		return new CallStorageV1(in);
	}

	/**
	 * The pair's count, time or api time (field 0, 1 or 2); -1 when the pair is not there.
	 */
	public static int field(CallStorageV1 storage, final int from, final int to, final int field) {
		// A one-element array lets the anonymous iterator hand back the match. It stays -1 when no
		// pair matches, and index is the pair's offset into data.
		final int[] found = { -1 };
		storage.iterate(new CallStorageV1.StorageIterator() {
			public void accept(int f, int t, int index, int[] data) {
				if (f == from && t == to) {
					found[0] = data[index + field];
				}
			}
		});
		return found[0];
	}

	@Test
	public void callsAreSavedAtTheOutermostExitAndReloaded() throws Exception {
		Profiler.enter(1);
		Profiler.enter(2);
		Profiler.exit(2);
		Profiler.enterBinaryCall(3);
		Profiler.exitBinaryCall(3);
		// Memcache already holds a storage here, but without the pair (2, 1): nothing is saved
		// until the outermost frame exits.
		assertEquals(-1, field(read((byte[]) memcache.get(KEY)), 2, 1, 0));
		Profiler.exit(1);

		assertEquals(1, field(read((byte[]) memcache.get(KEY)), 2, 1, 0));
		Blob saved = (Blob) DatastoreServiceFactory.getDatastoreService().get(KeyFactory.createKey(KEY, 1))
				.getProperty("data");
		// The binary call 3 is recorded under its caller 1 in the datastore copy.
		assertEquals(1, field(read(saved.getBytes()), 3, 1, 0));

		// Nulling storage forces getJSPId to reload: first from memcache, then, once memcache is
		// cleared, from the datastore copy.
		Profiler.storage = null;
		Profiler.getJSPId("/a.jsp");
		assertEquals(1, field(Profiler.storage, 1, 0, 0));
		memcache.clearAll();
		Profiler.storage = null;
		Profiler.getJSPId("/a.jsp");
		assertEquals(1, field(Profiler.storage, 3, 1, 0));

		// clearStorage wipes both saved copies, so the reload starts empty.
		Profiler.clearStorage();
		Profiler.storage = null;
		Profiler.getJSPId("/a.jsp");
		assertEquals(-1, field(Profiler.storage, 1, 0, 0));
	}

	@Test
	public void aSavedRecordOfAnotherFormatOrCutShortStartsEmptyStatistics() {
		// Each saved record is only four bytes: the first pass carries format 2 and the second
		// format 1 with no storage body. Either way the profiler is expected to start empty and
		// count the new pair once.
		for (byte format : new byte[] { 2, 1 }) {
			Entity saved = new Entity(KeyFactory.createKey(KEY, 1));
			saved.setProperty("data", new Blob(new byte[] { 0, 0, 0, format }));
			DatastoreServiceFactory.getDatastoreService().put(saved);
			memcache.clearAll();
			Profiler.storage = null;
			Profiler.enter(1);
			Profiler.exit(1);
			assertEquals(1, field(Profiler.storage, 1, 0, 0));
		}
	}

	@Test
	public void getDataHoldsTheStorageTheTimeAndEachThreadsOpenFrames() throws Exception {
		long before = System.currentTimeMillis();
		Profiler.enter(1);
		// getData is taken while frame 1 is open. It holds the format int, the storage, a
		// timestamp, a handler count and each handler; depth 0 marks one open frame.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Profiler.getData()));
		Profiler.exit(1);
		assertEquals(1, in.readInt());
		new CallStorageV1(in);
		assertTrue(in.readLong() >= before);
		boolean open = false;
		for (int handlers = in.readInt(); handlers > 0; handlers--) {
			open |= new CallStackHandler(in).depth() == 0;
		}
		assertEquals(-1, in.read());
		assertTrue(open);
	}

	@Test
	public void jspIdsCountDownFromMaxValueAndAreSaved() throws Exception {
		// JSP ids count down from Integer.MAX_VALUE, the same path gets the same id, and after a
		// save and reload /b.jsp still maps to MAX_VALUE - 1.
		assertEquals(Integer.MAX_VALUE, Profiler.getJSPId("/a.jsp"));
		assertEquals(Integer.MAX_VALUE - 1, Profiler.getJSPId("/b.jsp"));
		assertEquals(Integer.MAX_VALUE, Profiler.getJSPId("/a.jsp"));
		Profiler.enter(Integer.MAX_VALUE);
		Profiler.exit(Integer.MAX_VALUE);
		Profiler.storage = null;
		assertEquals(Integer.MAX_VALUE - 1, Profiler.getJSPId("/b.jsp"));
		assertEquals(1, field(Profiler.storage, Integer.MAX_VALUE, 0, 0));
	}

	@Test
	public void framesThatAThrowLeftOpenAreClosedByTheExitingCaller() {
		CallStackHandler h = new CallStackHandler();
		h.entered(1);
		h.entered(2);
		h.entered(3);
		// exited(1) while 2 and 3 are still open unwinds them, recording each under its own caller
		// before closing 1.
		assertTrue(h.exited(1));
		assertEquals(1, field(Profiler.storage, 3, 1, 0));
		assertEquals(1, field(Profiler.storage, 2, 1, 0));
		assertEquals(1, field(Profiler.storage, 1, 0, 0));
	}

	@Test
	public void unwoundFramesAreTimedFromTheirOwnEntryAndJspFramesAreNotCounted() throws Exception {
		CallStackHandler h = new CallStackHandler();
		h.entered(1);
		Thread.sleep(50);
		h.entered(2);
		h.entered(Integer.MAX_VALUE);
		assertTrue(h.exited(1));
		// Frame 1 is timed from its own entry, so the 50 ms sleep shows up even though 2 and the
		// JSP frame were unwound on the way out.
		assertTrue(field(Profiler.storage, 1, 0, 1) >= 50);
		assertEquals(1, field(Profiler.storage, Integer.MAX_VALUE, 1, 0));
	}

	@Test
	public void recursionDeeperThanAThousandFramesIsProfiledAndReported() throws Exception {
		// 1500 nested entries of 3 give a deepest depth of 1499. On the way out, 1499 calls are
		// recorded as 3 from 3 and one as 3 from the top.
		for (int i = 0; i < 1500; i++) {
			Profiler.enter(3);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Profiler.getData()));
		in.readInt();
		new CallStorageV1(in);
		in.readLong();
		int deepest = -1;
		for (int handlers = in.readInt(); handlers > 0; handlers--) {
			deepest = Math.max(deepest, new CallStackHandler(in).depth());
		}
		assertEquals(1499, deepest);
		for (int i = 0; i < 1500; i++) {
			Profiler.exit(3);
		}
		assertEquals(1499, field(Profiler.storage, 3, 3, 0));
		assertEquals(1, field(Profiler.storage, 3, 0, 0));
	}

	@Test
	public void binaryFramesAnswerToTheNearestFrameThatIsNotBinary() {
		CallStackHandler h = new CallStackHandler();
		h.entered(1);
		h.enteredBinary(5);
		h.enteredBinary(6);
		h.incCPU(7);
		h.exitBinary(6);
		h.exitBinary(5);
		assertTrue(h.exited(1));
		// Frame 6 is recorded under caller 1, not 5, and the 7 units of API time are charged both
		// to (6, 1) and to the outer frame's pair (1, 0).
		assertEquals(1, field(Profiler.storage, 6, 1, 0));
		assertEquals(7, field(Profiler.storage, 6, 1, 2));
		assertEquals(1, field(Profiler.storage, 5, 1, 0));
		assertEquals(7, field(Profiler.storage, 1, 0, 2));
	}

	/**
	 * A minimal attachment whose read must mirror store: one UTF string each way.
	 */
	public static class Note implements ICallStorageAttachment {
		String text;

		public void store(DataOutputStream stream) throws IOException {
			stream.writeUTF(text);
		}

		public void read(DataInputStream stream) throws IOException {
			text = stream.readUTF();
		}
	}

	@Test
	public void storageGrowsPastItsThresholdAndReadsBackWithAttachments() throws Exception {
		CallStorageV1 storage = new CallStorageV1();
		// 4000 distinct pairs make the storage grow; i % 7 sends 10 to caller 3, so the extra
		// record below hits that same pair.
		for (int i = 1; i <= 4000; i++) {
			storage.record(i, i % 7, i);
		}
		storage.record(10, 3, 5);
		storage.incCpu(10, 3, 4);
		Note note = new Note();
		note.text = "hello";
		storage.putAttachment(note);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		storage.store(new DataOutputStream(bytes));

		CallStorageV1 back = read(bytes.toByteArray());
		for (int i = 1; i <= 4000; i++) {
			assertEquals(i == 10 ? 2 : 1, field(back, i, i % 7, 0));
		}
		// Pair (10, 3) ends with count 2 and time 10 + 5 = 15, and incCpu adds 4 to its API time.
		assertEquals(15, field(back, 10, 3, 1));
		assertEquals(4, field(back, 10, 3, 2));
		assertEquals("hello", ((Note) back.getAttachment(Note.class)).text);
	}
}
