/*
 * Records each order as a datastore entity of kind Order and adds its quantity to a per-item
 * memcache counter, then reports the order count and the apple total. If the services start empty
 * and apply writes at once, run stores apple orders of 1, 2 and 3, gets a negative pear order
 * refused, and answers "3 orders, 6 apples".
 */
package com.privelor.example;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.memcache.MemcacheServiceFactory;

/**
 * The sample application that the profiler example instruments and runs: its methods branch, call
 * the datastore and memcache, and throw.
 */
public class Shop {

	private final DatastoreService datastore = DatastoreServiceFactory.getDatastoreService();

	public static String run() {
		Shop shop = new Shop();
		for (int i = 1; i <= 3; i++) {
			shop.order("apple", i);
		}
		try {
			shop.order("pear", -1);
		} catch (IllegalArgumentException e) {
			// refused, as it should be
		}
		return shop.report();
	}

	void order(String item, long quantity) {
		// The check comes before the put, so a refused order changes neither the datastore nor the
		// counter.
		if (quantity < 0) {
			throw new IllegalArgumentException("negative quantity");
		}
		Entity order = new Entity("Order");
		order.setProperty("item", item);
		order.setProperty("quantity", quantity);
		datastore.put(order);
		// Initial value 0 creates the counter on the first increment, so the first apple order
		// leaves 1.
		MemcacheServiceFactory.getMemcacheService().increment(item, quantity, 0L);
	}

	String report() {
		Object apples = MemcacheServiceFactory.getMemcacheService().get("apple");
		int orders = datastore.prepare(new Query("Order")).countEntities(FetchOptions.Builder.withDefaults());
		return orders + " orders, " + apples + " apples";
	}
}
