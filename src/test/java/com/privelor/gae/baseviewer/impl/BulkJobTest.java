/*
 * Runs bulk datastore jobs end to end on local services. Most tests seed entities of kind Thing
 * and queue a job through the viewer request path with start. finish then drains the task queue
 * and reads the job's status entity back. It checks that the job finished and that its total and
 * count equal the expected number. One test runs a single queued task through the worker servlet
 * by hand. Another feeds single batches to QueueHandlerServlet to see how the batch limit and
 * resume key passed to the next task change.
 */
package com.privelor.gae.baseviewer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.taskqueue.dev.QueueStateInfo.TaskStateInfo;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.privelor.gae.baseviewer.taskqueuehandlers.AbstractHandler;
import com.privelor.gae.baseviewer.taskqueuehandlers.StatisticHandler;
import com.privelor.gae.tools.servlets.QueueHandlerServlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BulkJobTest {

	/**
	 * setUp and tearDown bracket each test with fresh local services built by the shared helper.
	 */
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
	}

	/**
	 * Keys are named t1 to tN and n holds i as a long, so the tests compare with 1L. Property u is
	 * unindexed, so the rename test can check that indexing carries over.
	 */
	private void things(int count) {
		List<Entity> things = new ArrayList<Entity>();
		for (int i = 1; i <= count; i++) {
			Entity e = new Entity("Thing", "t" + i);
			e.setProperty("n", (long) i);
			e.setUnindexedProperty("u", "x");
			things.add(e);
		}
		ds.put(things);
	}

	private List<Entity> all() {
		return ds.prepare(new Query("Thing")).asList(com.google.appengine.api.datastore.FetchOptions.Builder.withDefaults());
	}

	/**
	 * Queues a job on kind Thing through the viewer; answers its id.
	 */
	private static String start(int type, Object... args) throws Exception {
		// Writes an empty key, one part and the default namespace, then the job type and kind
		// Thing. Each argument is written by its runtime type: String as UTF, Integer as int,
		// Boolean as boolean. Anything else is cast to Entity, and a different type would throw
		// ClassCastException.
		Viewer v = new Viewer("", 1, "").part(type);
		v.out.writeUTF("Thing");
		for (Object a : args) {
			if (a instanceof String) {
				v.out.writeUTF((String) a);
			} else if (a instanceof Integer) {
				v.out.writeInt((Integer) a);
			} else if (a instanceof Boolean) {
				v.out.writeBoolean((Boolean) a);
			} else {
				v.entity((Entity) a);
			}
		}
		DataInputStream in = v.post();
		// post has already read the HTTP status 200; the answer then holds 0 for an accepted
		// request, followed by the new job's id.
		assertEquals(0, in.readInt());
		return in.readUTF();
	}

	/**
	 * Runs the queue to its end, then checks the job's status through the viewer.
	 */
	private static Entity finish(String jobId, long total) throws Exception {
		// Each job in these tests must take at least three queued tasks, counting those the
		// handlers add, before its status is read.
		assertTrue(Viewer.runQueue() >= 3);
		Viewer v = new Viewer("", 1, "").part(Request.CHECK_STATUS);
		v.out.writeUTF(jobId);
		Entity status = EntityAccess.read(v.post());
		assertEquals(jobId, status.getProperty(StatisticHandler.STAT_ID));
		assertEquals(true, status.getProperty(StatisticHandler.STAT_COUNTED));
		assertEquals(true, status.getProperty(StatisticHandler.STAT_FINISHED));
		// Total and count are both compared with a long, so the status entity must store them as
		// Long values equal to the number of entities processed.
		assertEquals(total, status.getProperty(StatisticHandler.STAT_TOTAL));
		assertEquals(total, status.getProperty(StatisticHandler.STAT_COUNT));
		return status;
	}

	@Test
	public void removeAllInBatches() throws Exception {
		things(120);
		finish(start(Request.REMOVE_ALL), 120);
		assertEquals(0, all().size());
	}

	@Test
	public void removeAProperty() throws Exception {
		things(3);
		finish(start(Request.REMOVE_PROP, "n"), 3);
		for (Entity e : all()) {
			assertFalse(e.hasProperty("n"));
		}
	}

	@Test
	public void renameAPropertyKeepingItsIndexing() throws Exception {
		things(3);
		finish(start(Request.RENAME_PROP, "u", "v"), 3);
		for (Entity e : all()) {
			assertFalse(e.hasProperty("u"));
			assertTrue(e.isUnindexedProperty("v"));
		}
	}

	@Test
	public void changeIndexing() throws Exception {
		things(3);
		// true makes n unindexed and false makes it indexed again; only the first entity returned
		// is checked.
		finish(start(Request.INDEXATION, "n", true), 3);
		assertTrue(all().get(0).isUnindexedProperty("n"));
		finish(start(Request.INDEXATION, "n", false), 3);
		assertFalse(all().get(0).isUnindexedProperty("n"));
	}

	@Test
	public void copyAnEntityNTimes() throws Exception {
		things(1);
		// The job's total is the copy count 70, while the kind ends up with 71 entities; the
		// entity at position 70 of the default query still carries n equal to 1.
		finish(start(Request.COPY_ENT, 70, KeyFactory.keyToString(KeyFactory.createKey("Thing", "t1"))), 70);
		List<Entity> all = all();
		assertEquals(71, all.size());
		assertEquals(1L, all.get(70).getProperty("n"));
	}

	@Test
	public void setAPropertyValueEverywhereOrOnlyWhereMissing() throws Exception {
		things(2);
		Entity missing = new Entity("Thing", "t3");
		ds.put(missing);
		Entity value = new Entity("Value");
		value.setProperty("n", 7L);
		// Setting by default leaves existing values alone, so t1 keeps 1 while t3, which lacked n,
		// gets 7. The total is still 3, since every entity of the kind is counted.
		finish(start(Request.SET_PROP_VALUE_BY_DEF, "n", true, value), 3);
		assertEquals(1L, ds.get(KeyFactory.createKey("Thing", "t1")).getProperty("n"));
		assertEquals(7L, ds.get(missing.getKey()).getProperty("n"));

		// The plain set overwrites every value, so t1 becomes 7. Afterwards no entity of
		// TMP_OBJECT_KIND may remain.
		finish(start(Request.SET_PROP_VALUE, "n", false, value), 3);
		assertEquals(7L, ds.get(KeyFactory.createKey("Thing", "t1")).getProperty("n"));
		assertEquals(0, ds.prepare(new Query(StatisticHandler.TMP_OBJECT_KIND)).countEntities());
	}

	@Test
	public void theWorkerServletRunsAQueuedTask() throws Exception {
		things(3);
		String jobId = start(Request.REMOVE_ALL);
		// The task is deleted before being run by hand so that finish's queue run does not run it
		// again; the worker must leave exactly one follow-up task.
		TaskStateInfo task = Viewer.tasks().get(0);
		LocalTaskQueueTestConfig.getLocalTaskQueue().deleteTask(Viewer.QUEUE, task.getTaskName());
		BaseViewerWorkerServletImpl.process(null, Viewer.task(task),
				Viewer.response(new ByteArrayOutputStream(), new HashMap<String, String>()));
		assertEquals(1, Viewer.tasks().size());
		finish(jobId, 3);
		assertEquals(0, all().size());
	}

	/**
	 * Builds the parameters of one batch on property n, with an optional second name, and hands
	 * them straight to QueueHandlerServlet. It then takes and deletes the first follow-up task and
	 * returns that task's parameters, each reduced to its first value.
	 */
	private static Map<String, String> nextTask(int type, int limit, String second) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put(AbstractHandler.TYPE_PARAM_NAME, String.valueOf(type));
		params.put(AbstractHandler.NAMESPACE_PARAM_NAME, "");
		params.put(AbstractHandler.KIND_PARAM_NAME, "Thing");
		params.put(AbstractHandler.JOB_ID_PARAM_NAME, "job");
		params.put(AbstractHandler.LIMIT_PARAM_NAME, String.valueOf(limit));
		params.put(AbstractHandler.PROP_FIRST_PARAM_NAME, "n");
		if (second != null) {
			params.put(AbstractHandler.PROP_SECOND_PARAM_NAME, second);
		}
		QueueHandlerServlet.handleRequest(Viewer.request(Viewer.LOCAL, null, new byte[0], params));
		TaskStateInfo task = Viewer.tasks().get(0);
		LocalTaskQueueTestConfig.getLocalTaskQueue().deleteTask(Viewer.QUEUE, task.getTaskName());
		Map<String, String> next = new HashMap<String, String>();
		for (Map.Entry<String, String[]> e : ((Map<String, String[]>) Viewer.task(task).getParameterMap()).entrySet()) {
			next.put(e.getKey(), e.getValue()[0]);
		}
		return next;
	}

	@Test
	public void theBatchLimitGrowsAfterSuccessAndShrinksAfterAnError() throws Exception {
		things(3);
		Map<String, String> next = nextTask(AbstractHandler.REMOVE_PROP, 50, null);
		// A successful batch of 50 doubles the next limit to 100 and passes a last key to resume
		// from; a limit of 400 stays at 400.
		assertEquals("100", next.get(AbstractHandler.LIMIT_PARAM_NAME));
		assertNotNull(next.get(AbstractHandler.LAST_KEY_PARAM_NAME));
		assertEquals("400", nextTask(AbstractHandler.REMOVE_PROP, 400, null).get(AbstractHandler.LIMIT_PARAM_NAME));

		// Putting t1 to t3 again restores property n, which the removal above took away, because
		// the keys are the same.
		things(3);
		// Renaming to a missing name fails, so the batch is tried again, halved, from the same place.
		next = nextTask(AbstractHandler.RENAME_PROP, 50, null);
		// A failed batch of 50 halves the next limit to 25 and gives no last key, so the batch
		// restarts from the same place; a limit of 1 stays at 1.
		assertEquals("25", next.get(AbstractHandler.LIMIT_PARAM_NAME));
		assertEquals(null, next.get(AbstractHandler.LAST_KEY_PARAM_NAME));
		assertEquals("1", nextTask(AbstractHandler.RENAME_PROP, 1, null).get(AbstractHandler.LIMIT_PARAM_NAME));
	}
}
