/*
 * Checks that the profiling delegate installed over ApiProxy records datastore and memcache calls
 * into the profiler's call storage. Each call is counted and timed by operation name in
 * per-service attachments, and API time is added to the open frame. setUp wraps the local delegate
 * so every make call sleeps 5 ms, which gives the time assertions a floor. It then clears storage
 * and installs the profiling delegate twice; counts of exactly 1 show that the second install does
 * not record each call twice.
 */
package com.privelor.gae.profiling.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.apphosting.api.ApiProxy;
import com.privelor.traps.CallStorageV1;
import com.privelor.traps.Profiler;
import com.privelor.traps.ProfilerTest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UniveralDelegateTest {

	/**
	 * An unapplied-job percentage of 0 makes every datastore write apply at once.
	 */
	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(
			new LocalDatastoreServiceTestConfig().setDefaultHighRepJobPolicyUnappliedJobPercentage(0),
			new LocalMemcacheServiceTestConfig());

	@Before
	public void setUp() {
		helper.setUp();
		// Every API call under the profiler takes at least 5 ms.
		final Object local = ApiProxy.getDelegate();
		// The dynamic proxy forwards each Delegate method to the original via reflection. It is
		// set before install, so profiled calls pass through the 5 ms sleep.
		ApiProxy.setDelegate((ApiProxy.Delegate<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ApiProxy.Delegate.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().startsWith("make")) {
							Thread.sleep(5);
						}
						return method.invoke(local, args);
					}
				}));
		Profiler.clearStorage();
		UniveralDelegate.install();
		UniveralDelegate.install();
	}

	@After
	public void tearDown() {
		helper.tearDown();
	}

	private static CallStorageV1 storage() throws Exception {
		return ProfilerTest.read(Profiler.getData());
	}

	@Test
	public void apiTimeAndCallCountsReachTheStorageAndAreReset() throws Exception {
		Profiler.enter(1);
		DatastoreServiceFactory.getDatastoreService().put(new Entity("Thing"));
		MemcacheServiceFactory.getMemcacheService().put("k", "v");
		MemcacheServiceFactory.getMemcacheService().get("k");
		Profiler.exit(1);

		CallStorageV1 storage = storage();
		// Field 2 is API time: three API calls of at least 5 ms each give at least 15 on the pair
		// (1, 0).
		assertTrue(ProfilerTest.field(storage, 1, 0, 2) >= 15);
		DataStoreCallProcessor datastore = (DataStoreCallProcessor) storage
				.getAttachment(DataStoreCallProcessor.class);
		// getCalls maps an operation name to an array of count then time; the memcache put is
		// recorded as "Set".
		assertEquals(1, datastore.getCalls().get("Put")[0]);
		assertTrue(datastore.getCalls().get("Put")[1] >= 5);
		MemCacheProcessor memcache = (MemCacheProcessor) storage.getAttachment(MemCacheProcessor.class);
		assertEquals(1, memcache.getCalls().get("Set")[0]);
		assertEquals(1, memcache.getCalls().get("Get")[0]);

		// clearStorage drops the attachments. A put made afterwards, outside any frame, starts a
		// fresh count of 1.
		Profiler.clearStorage();
		assertNull(storage().getAttachment(DataStoreCallProcessor.class));
		DatastoreServiceFactory.getDatastoreService().put(new Entity("Thing"));
		datastore = (DataStoreCallProcessor) storage().getAttachment(DataStoreCallProcessor.class);
		assertEquals(1, datastore.getCalls().get("Put")[0]);
	}
}
