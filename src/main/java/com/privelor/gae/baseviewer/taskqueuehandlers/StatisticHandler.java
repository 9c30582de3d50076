package com.privelor.gae.baseviewer.taskqueuehandlers;

import com.google.appengine.api.NamespaceManager;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.PreparedQuery;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.Query.FilterOperator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stores job progress as one status_entity per job, found by its job_id property. Temporary
 * per-job values live in tmp_storage entities under the same id.
 */
public class StatisticHandler {
	
	public static final String STAT_KIND = "status_entity";
	public static final String STAT_ID = "job_id";
	public static final String STAT_COUNT = "count";
	public static final String STAT_TOTAL = "total";
	public static final String STAT_FINISHED = "finished";
	public static final String STAT_COUNTED = "counted";
	
	public static final String TMP_OBJECT_KIND = "tmp_storage"; 

	
	/**
	 * Init a new process, return it's indentifier
	 * @param kind
	 * @param namespace
	 * @param type
	 * @return
	 */
	public static String initStatistic(String kind, String namespace, int type) {
		// Uses the current namespace; it does not set one. For example, kind "Item", namespace
		// "ns", type 11 and allocated id 42 give "Item_ns_11_42".
		DatastoreService dss = DatastoreServiceFactory.getDatastoreService();
		// the datastore allocates the number, so it is unique across requests and instances
		String calcId = kind + "_" + namespace + "_" + type + "_"
				+ dss.allocateIds(STAT_KIND, 1).getStart().getId();
		
		// make sure that there is no process statistic with the same id
		Query q = new Query(STAT_KIND);
		q.setKeysOnly();
		q.addFilter(STAT_ID, FilterOperator.EQUAL, calcId);
		PreparedQuery pq = dss.prepare(q);
		Iterable<Entity> it = pq.asIterable();
		List<Key> kk = new ArrayList<Key>();
		Iterator<Entity> i = it.iterator();
		while(i.hasNext()) {
			Entity tmp = i.next();
			kk.add(tmp.getKey());
		}
		dss.delete(kk);
		
		
		Entity e = new Entity(STAT_KIND);
		
		e.setProperty(STAT_ID, calcId);
		// -1 marks a counter as unset. increaseParameter replaces a negative value instead of
		// adding to it.
		e.setProperty(STAT_TOTAL, -1);
		e.setProperty(STAT_COUNT, -1);
		e.setProperty(STAT_FINISHED, false);
		e.setProperty(STAT_COUNTED, false);
		dss.put(e);
		
		return calcId;
	}
	
	/**
	 * Increase some param in the process statistic 
	 * @param paramID
	 * @param key
	 * @param namespace
	 * @param totalInc
	 */
	public static void increaseParameter(final String paramID, final String key, final String namespace, long totalInc) {
		// Every method here sets the namespace itself, which stays in effect for the rest of the
		// request.
		NamespaceManager.set(namespace);
		DatastoreService dss = DatastoreServiceFactory.getDatastoreService();
		Query q = new Query(STAT_KIND);
		q.addFilter(STAT_ID, FilterOperator.EQUAL, key);
		PreparedQuery pq = dss.prepare(q);
		// If there is no matching record, or more than one, nothing is updated.
		if(pq.countEntities() == 1) {
			Entity e = pq.asSingleEntity();
			Object t = e.getProperty(paramID);
			// -1, set by initStatistic, means nothing counted yet
			if (t == null || (Long) t < 0) {
				e.setProperty(paramID, totalInc);
			} else {
				// For example, count 400 plus 50 gives 450; from -1 the first increment of 50
				// gives 50.
				long total = (Long)e.getProperty(paramID) + totalInc;
				e.setProperty(paramID, total);
			}
			dss.put(e);
		}
	}
	
	/**
	 * Set finish param in the process statistic
	 * @param key
	 * @param namespace
	 */
	public static void finishJob(final String key, final String namespace) {
		NamespaceManager.set(namespace);
		DatastoreService dss = DatastoreServiceFactory.getDatastoreService();
		Query q = new Query(STAT_KIND);
		q.addFilter(STAT_ID, FilterOperator.EQUAL, key);
		PreparedQuery pq = dss.prepare(q);
		if(pq.countEntities() == 1) {
			Entity e = pq.asSingleEntity();
			e.setProperty(STAT_FINISHED, true);
			dss.put(e);
		}
		// Temporary data is removed even when no statistic record matched.
		clearTmpData(key, namespace);
	}
	
	/**
	 * Set counted property in the process statistic
	 */
	public static void setCounted(final String key, final String namespace) {
		NamespaceManager.set(namespace);
		DatastoreService dss = DatastoreServiceFactory.getDatastoreService();
		Query q = new Query(STAT_KIND);
		q.addFilter(STAT_ID, FilterOperator.EQUAL, key);
		PreparedQuery pq = dss.prepare(q);
		if(pq.countEntities() == 1) {
			Entity e = pq.asSingleEntity();
			e.setProperty(STAT_COUNTED, true);
			dss.put(e);
		}
	}
	
	/**
	 * Return process statistic
	 * @param id
	 * @param namespace
	 * @return
	 */
	public static Entity getStatistic(final String id, final String namespace) {
		NamespaceManager.set(namespace);
		DatastoreService dss = DatastoreServiceFactory.getDatastoreService();
		Query q = new Query(STAT_KIND);
		q.addFilter(STAT_ID, FilterOperator.EQUAL, id);
		PreparedQuery pq = dss.prepare(q);
		// Returns null when there is no matching record or more than one.
		if(pq.countEntities() == 1) {
			return pq.asSingleEntity();
		}
		return null;
	}
	
	/**
	 * Get object from tmp storage, associated with id 
	 * @param id of the object  
	 * @param property	of the object
	 * @param namespace
	 * @return tmp stored object for the given id and property
	 */
	public static Object getTmpStoredObject(final String id, final String property, final String namespace) {
		NamespaceManager.set(namespace);
		DatastoreService dss = DatastoreServiceFactory.getDatastoreService();
		Query q = new Query(TMP_OBJECT_KIND);
		q.addFilter(STAT_ID, FilterOperator.EQUAL, id);
		PreparedQuery pq = dss.prepare(q);
		if(pq.countEntities() == 1) {
			Entity e = pq.asSingleEntity();
			// Null also when the property was never set.
			return e.getProperty(property);
		}
		return null;
	}
	
	/**
	 * set object to tmp storage, associated with id 
	 * @param id of the object  
	 * @param property	of the object
	 * @param namespace
	 * @param object to store
	 */
	public static void setTmpStoredObject(final String id, final String property, Object object, final String namespace) {
		NamespaceManager.set(namespace);
		DatastoreService dss = DatastoreServiceFactory.getDatastoreService();
		Query q = new Query(TMP_OBJECT_KIND);
		q.addFilter(STAT_ID, FilterOperator.EQUAL, id);
		PreparedQuery pq = dss.prepare(q);
		if(pq.countEntities() == 1) {
			Entity e = pq.asSingleEntity();
			e.setProperty(property, object);
			dss.put(e);
		} else if (pq.countEntities() == 0) {
			Entity e = new Entity(TMP_OBJECT_KIND);
			e.setProperty(STAT_ID, id);
			e.setProperty(property, object);
			dss.put(e);
		}
	}
	
	/**
	 * Clear temporarily stored data of the given job from DB
	 */
	private static void clearTmpData(String id, String namespace) {
		NamespaceManager.set(namespace);
		DatastoreService dss = DatastoreServiceFactory.getDatastoreService();
		Query q = new Query(TMP_OBJECT_KIND);
		q.addFilter(STAT_ID, FilterOperator.EQUAL, id);
		PreparedQuery pq = dss.prepare(q);
		// Deletes only when exactly one temporary entity matches.
		if(pq.countEntities() == 1) {
			Entity e = pq.asSingleEntity();
			dss.delete(e.getKey());
		}
	}
}
