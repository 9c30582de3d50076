/*
 * Exercises the data viewer's binary request handling end to end against the App Engine local
 * services. Each test builds a request with Viewer as a run of parts: a Request code, then a
 * payload written to its out stream or as an entity. It posts the request and reads the
 * DataInputStream answer back in the same order the parts were written. Datastore results are
 * checked directly through ds, and blob results through the dev blob storage. setUp starts the
 * local services before ds is fetched. tearDown stops them and clears the access-key property so a
 * key set by one test does not carry into the next.
 */
package com.privelor.gae.baseviewer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.appengine.api.NamespaceManager;
import com.google.appengine.api.blobstore.BlobInfo;
import com.google.appengine.api.blobstore.BlobKey;
import com.google.appengine.api.blobstore.dev.BlobStorageFactory;
import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Text;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.privelor.auth.SessionManager;
import com.privelor.gae.baseviewer.taskqueuehandlers.StatisticHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ViewerTest {

	private final LocalServiceTestHelper helper = Viewer.helper();
	private DatastoreService ds;

	@Before
	public void setUp() {
		helper.setUp();
		ds = DatastoreServiceFactory.getDatastoreService();
	}

	@After
	public void tearDown() {
		helper.tearDown();
		System.clearProperty(SessionManager.ACCESS_KEY_PROPERTY);
	}

	/**
	 * Builds a Thing with a key name, so repeated calls with the same name address the same
	 * datastore row; n is boxed as a long, which is what the assertions compare against.
	 */
	private static Entity thing(String name, long n) {
		Entity e = new Entity("Thing", name);
		e.setProperty("n", n);
		return e;
	}

	@Test
	public void addUpdateAndRemoveEntities() throws Exception {
		Entity added = new Entity("Thing");
		added.setProperty("n", 1L);
		Entity named = thing("a", 2);
		// The second Viewer argument matches the number of parts written, in every test here. The
		// entity named added has no key name, so the datastore assigns it an id, and the count of
		// 2 shows both parts were stored.
		new Viewer("", 2, "").part(Request.ADD).entity(added).part(Request.ADD).entity(named).post();
		assertEquals(2, ds.prepare(new com.google.appengine.api.datastore.Query("Thing")).countEntities());

		named.setProperty("n", 5L);
		// UPDATE with the same key replaces the stored value, so n reads back as 5.
		new Viewer("", 1, "").part(Request.UPDATE).entity(named).post();
		assertEquals(5L, ds.get(named.getKey()).getProperty("n"));

		new Viewer("", 1, "").part(Request.REMOVE).entity(named).post();
		// The get must throw EntityNotFoundException after REMOVE; fail() is reached only if the
		// row survived.
		try {
			ds.get(named.getKey());
			fail();
		} catch (EntityNotFoundException expected) {
		}
	}

	@Test
	public void renameThroughOldKeyMarkers() throws Exception {
		ds.put(thing("old", 1));
		Entity renamed = thing("new", 1);
		// The marker properties name the old key. After the update the row exists only under the
		// new name, the old row is gone (count 1), and both markers are stripped before storing.
		renamed.setProperty("$$OLD_KEY_SET", true);
		renamed.setProperty("$$OLD_KEY__key__", KeyFactory.createKey("Thing", "old"));
		new Viewer("", 1, "").part(Request.UPDATE).entity(renamed).post();

		Entity stored = ds.get(KeyFactory.createKey("Thing", "new"));
		assertFalse(stored.hasProperty("$$OLD_KEY_SET"));
		assertFalse(stored.hasProperty("$$OLD_KEY__key__"));
		assertEquals(1, ds.prepare(new com.google.appengine.api.datastore.Query("Thing")).countEntities());
	}

	@Test
	public void getOneFoundOrNotAndBulkGet() throws Exception {
		ds.put(Arrays.asList(thing("a", 1), thing("b", 2)));
		Entity keys = new Entity("Keys");
		keys.setProperty("key", Arrays.asList(KeyFactory.createKey("Thing", "a"),
				KeyFactory.createKey("Thing", "b"), KeyFactory.createKey("Thing", "missing")));
		// The answer is read back strictly in part order. First comes a flag 1 and the found
		// entity a. Then come two ints, both 2, and then the two entities the bulk get found, in
		// key order. The missing key yields no entity, and read() returning -1 proves nothing
		// trails.
		Viewer v = new Viewer("", 3, "");
		v.part(Request.GET_ENTITY).entity(thing("a", 0));
		v.part(Request.GET_ENTITY).entity(thing("missing", 0));
		v.part(Request.BULK_GET_ENTITY).out.writeInt(0);
		v.entity(keys);
		DataInputStream in = v.post();

		assertEquals(1, in.readInt());
		assertEquals(1L, EntityAccess.read(in).getProperty("n"));
		assertEquals(2, in.readInt());
		assertEquals(2, in.readInt());
		assertEquals("a", EntityAccess.read(in).getKey().getName());
		assertEquals("b", EntityAccess.read(in).getKey().getName());
		assertEquals(-1, in.read());
	}

	private static DataInputStream view(String orderBy, boolean ascending, Entity filters, int limit,
			boolean keysOnly, boolean count, boolean forStoring) throws Exception {
		return view("", orderBy, ascending, filters, limit, keysOnly, count, forStoring);
	}

	/**
	 * Writes the VIEW fields in the exact order the handler reads them: kind, order property (""
	 * for none), ascending, filter entity, limit, an empty string, keysOnly, count and forStoring.
	 * The namespace goes to Viewer rather than NamespaceManager. A limit of -1 returns every match
	 * in these tests.
	 */
	private static DataInputStream view(String namespace, String orderBy, boolean ascending, Entity filters, int limit,
			boolean keysOnly, boolean count, boolean forStoring) throws Exception {
		Viewer v = new Viewer("", 1, namespace).part(Request.VIEW);
		v.out.writeUTF("Thing");
		v.out.writeUTF(orderBy);
		v.out.writeBoolean(ascending);
		v.entity(filters);
		v.out.writeInt(limit);
		v.out.writeUTF("");
		v.out.writeBoolean(keysOnly);
		v.out.writeBoolean(count);
		v.out.writeBoolean(forStoring);
		return v.post();
	}

	/**
	 * Pairs the filter value with a companion property holding the operator code for that same
	 * property name.
	 */
	private static Entity filter(String property, Object value, long operator) {
		Entity filters = new Entity("Filters");
		filters.setProperty(property, value);
		filters.setProperty("$ONPOSITIVE_FILTER_OPERATOR_" + property, operator);
		return filters;
	}

	/**
	 * Joins key names in row order, so one string checks both which rows came back and their
	 * order, for example "cde".
	 */
	private static String names(List<Entity> rows) {
		StringBuilder b = new StringBuilder();
		for (Entity e : rows) {
			b.append(e.getKey().getName());
		}
		return b.toString();
	}

	@Test
	public void queryWithFiltersSortLimitCountAndKeysOnly() throws Exception {
		for (int i = 1; i <= 5; i++) {
			ds.put(thing(String.valueOf((char) ('a' + i - 1)), i));
		}
		// With n running from 1 to 5, these strings pin operator codes 0 to 4 to =, >, >=, < and
		// <= against 3.
		String[] expected = { "c", "de", "cde", "ab", "abc" };
		for (int op = 0; op <= 4; op++) {
			assertEquals("operator " + op, expected[op],
					names(Viewer.rows(view("n", true, filter("n", 3L, op), -1, false, false, false))));
		}
		// A filter without an operator property is expected to act as equality, so n = 4 selects
		// only d.
		Entity noOperator = new Entity("Filters");
		noOperator.setProperty("n", 4L);
		assertEquals("d", names(Viewer.rows(view("", true, noOperator, -1, false, false, false))));

		// Descending by n with limit 2, keys only and count on. Two ints come before the rows, and
		// the second, 5, equals the number of stored Things. The limit still cuts the rows to e
		// then d, and keys-only rows carry no properties.
		DataInputStream in = view("n", false, new Entity("Filters"), 2, true, true, false);
		assertEquals(6, in.readInt());
		assertEquals(5, in.readInt());
		List<Entity> rows = Viewer.rows(in);
		assertEquals("ed", names(rows));
		assertTrue(rows.get(0).getProperties().isEmpty());
	}

	@Test
	public void queryByPrimaryKeyAndAncestor() throws Exception {
		Key parent = KeyFactory.createKey("Owner", "o");
		ds.put(Arrays.asList(thing("a", 1), thing("b", 2), new Entity("Thing", "child", parent)));
		// The primary-key filter uses operator 0 and selects b alone.
		assertEquals("b", names(Viewer.rows(view("", true, filter("ONPOSITIVE_FILTER_FOR_PRIMARY_KEY",
				KeyFactory.createKey("Thing", "b"), 0), -1, false, false, false))));
		Entity ancestor = new Entity("Filters");
		// The parent-key filter has no operator companion and returns only the entity stored under
		// that parent.
		ancestor.setProperty("ONPOSITIVE_FILTER_FOR_PARENT_KEY", parent);
		assertEquals("child", names(Viewer.rows(view("", true, ancestor, -1, false, false, false))));
	}

	@Test
	public void longTextAndBlobsAreShortenedUnlessForStoring() throws Exception {
		char[] chars = new char[1500];
		Arrays.fill(chars, 'x');
		Entity big = new Entity("Thing", "big");
		big.setProperty("text", new Text(new String(chars)));
		big.setProperty("shortText", new Text("short"));
		big.setProperty("blob", new Blob(new byte[] { 1, 2, 3 }));
		big.setProperty("list", Arrays.asList(new Text(new String(chars)), "s"));
		ds.put(big);

		// When not for storing, the 1500-char Text comes back as 103 chars and the short Text
		// stays untouched. The Blob comes back empty, and a list element Text shrinks below 200
		// chars. Only the blob is named in the shortened-properties marker, as "blob=" plus the
		// blob's string form.
		Entity shown = Viewer.rows(view("", true, new Entity("Filters"), -1, false, false, false)).get(0);
		assertEquals(103, ((Text) shown.getProperty("text")).getValue().length());
		assertEquals("short", ((Text) shown.getProperty("shortText")).getValue());
		assertEquals(0, ((Blob) shown.getProperty("blob")).getBytes().length);
		assertTrue(((List<?>) shown.getProperty("list")).get(0).toString().length() < 200);
		assertEquals("blob=" + new Blob(new byte[] { 1, 2, 3 }),
				shown.getProperty("ONPOSITIVE_MAGIC_SHORTENED_PROPERTIES"));

		// With forStoring set, full values come back and no marker property is added.
		Entity stored = Viewer.rows(view("", true, new Entity("Filters"), -1, false, false, true)).get(0);
		assertEquals(1500, ((Text) stored.getProperty("text")).getValue().length());
		assertEquals(3, ((Blob) stored.getProperty("blob")).getBytes().length);
		assertFalse(stored.hasProperty("ONPOSITIVE_MAGIC_SHORTENED_PROPERTIES"));
	}

	@Test
	public void blobsUploadUrlListServeAndRemove() throws Exception {
		// The blob bytes and a matching BlobInfo of size 3 go straight into dev storage, so the
		// handler's listing finds them.
		BlobKey key = new BlobKey("blob-1");
		OutputStream out = BlobStorageFactory.getBlobStorage().storeBlob(key);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		BlobStorageFactory.getBlobInfoStorage().saveBlobInfo(
				new BlobInfo(key, "text/plain", new Date(), "a.txt", 3));

		Viewer v = new Viewer("", 2, "");
		// The ADD_BLOB payload is a raw UTF-8 path ended by a newline, not writeUTF. Its answer is
		// an int length followed by the upload URL bytes, which come before the VIEW_BLOB rows.
		v.part(Request.ADD_BLOB).out.write("/uploaded\n".getBytes("UTF-8"));
		v.part(Request.VIEW_BLOB).out.writeInt(10);
		DataInputStream in = v.post();
		byte[] url = new byte[in.readInt()];
		in.readFully(url);
		assertTrue(new String(url, "UTF-8"), new String(url, "UTF-8").contains("/_ah/upload/"));
		List<Entity> blobs = Viewer.rows(in);
		assertEquals(1, blobs.size());
		assertEquals("a.txt", blobs.get(0).getProperty(Request.BlobRequestPart.FILENAME_PROP));
		assertEquals(key, blobs.get(0).getProperty(Request.BlobRequestPart.BLOBKEY_PROP));

		v = new Viewer("", 1, "").part(Request.STORE_BLOB).entity(blobs.get(0));
		v.post();
		// STORE_BLOB answers by setting the X-AppEngine-BlobKey header, captured in v.headers.
		assertEquals("blob-1", v.headers.get("X-AppEngine-BlobKey"));

		new Viewer("", 1, "").part(Request.REMOVE_BLOB).entity(blobs.get(0)).post();
		assertNull(BlobStorageFactory.getBlobInfoStorage().loadBlobInfo(key));
	}

	@Test
	public void aRequestKeepsItsNamespaceAndResponseWhileAnotherIsRead() throws Exception {
		// The first request is built in namespace ns1 but not run until a second request, in the
		// default namespace, has also been built. When first runs, it must still answer into its
		// own stream: an int 200, then the statistic entity for jobId. The blob-key header lands
		// only in first's map, and otherHeaders stays empty.
		NamespaceManager.set("ns1");
		String jobId = StatisticHandler.initStatistic("Thing", "ns1", Request.REMOVE_ALL);
		Entity blob = new Entity(Request.BLOB_KIND);
		blob.setProperty(Request.BlobRequestPart.BLOBKEY_PROP, new BlobKey("blob-1"));
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		Map<String, String> headers = new HashMap<String, String>();
		Viewer v = new Viewer("", 2, "ns1").part(Request.CHECK_STATUS);
		v.out.writeUTF(jobId);
		Request first = v.part(Request.STORE_BLOB).entity(blob).request(Viewer.response(answer, headers));
		Map<String, String> otherHeaders = new HashMap<String, String>();
		new Viewer("", 1, "").part(Request.STORE_BLOB).entity(blob)
				.request(Viewer.response(new ByteArrayOutputStream(), otherHeaders));

		first.run();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
		assertEquals(200, in.readInt());
		assertEquals(jobId, EntityAccess.read(in).getProperty(StatisticHandler.STAT_ID));
		assertEquals("blob-1", headers.get("X-AppEngine-BlobKey"));
		assertTrue(otherHeaders.isEmpty());
	}

	@Test
	public void aRequestFromAnotherMachineNeedsTheAccessKey() throws Exception {
		// From a non-local address, both the empty key and a wrong key add nothing while no access
		// key is configured. Once the property is set, a request carrying that same key stores its
		// entity.
		String remote = "10.1.2.3";
		new Viewer("", 1, "").part(Request.ADD).entity(thing("a", 1)).post(remote, 500);
		new Viewer("guess", 1, "").part(Request.ADD).entity(thing("a", 1)).post(remote, 500);
		assertEquals(0, ds.prepare(new com.google.appengine.api.datastore.Query("Thing")).countEntities());

		System.setProperty(SessionManager.ACCESS_KEY_PROPERTY, "secret");
		new Viewer("secret", 1, "").part(Request.ADD).entity(thing("a", 1)).post(remote, 200);
		assertEquals(1, ds.prepare(new com.google.appengine.api.datastore.Query("Thing")).countEntities());
	}

	@Test
	public void theRequestsNamespaceIsUsed() throws Exception {
		// The entity lands only in ns1. The views at the end show that the namespace sent in the
		// request, not NamespaceManager (here ""), decides what a VIEW sees.
		new Viewer("", 1, "ns1").part(Request.ADD).entity(thing("a", 1)).post();
		NamespaceManager.set("ns1");
		assertEquals(1L, ds.get(KeyFactory.createKey("Thing", "a")).getProperty("n"));
		NamespaceManager.set("");
		assertEquals(0, ds.prepare(new com.google.appengine.api.datastore.Query("Thing")).countEntities());
		assertEquals("", names(Viewer.rows(view("", "", true, new Entity("Filters"), -1, false, false, false))));
		assertEquals("a", names(Viewer.rows(view("ns1", "", true, new Entity("Filters"), -1, false, false, false))));
	}
}
