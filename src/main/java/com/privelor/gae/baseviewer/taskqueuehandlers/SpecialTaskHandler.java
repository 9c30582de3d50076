/*
 * Shared batch loop for handlers that walk all entities of a kind in key order. Each task reads
 * its parameters through interpreteParameters and fetches up to limit entities after the last key.
 * It lets handleEntity change and select them, then hands the selected ones to commit. The key of
 * the last entity read is stored so the next queued task continues after it.
 */
package com.privelor.gae.baseviewer.taskqueuehandlers;

import com.google.appengine.api.datastore.DatastoreFailureException;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.PreparedQuery;
import com.google.appengine.api.datastore.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class SpecialTaskHandler  
  extends AbstractHandler {

	public SpecialTaskHandler(int id) {
		super(id);
	}

	@Override
	protected int handleRequest(HttpServletRequest req) {
		this.interpreteParameters();
		DatastoreService dss=DatastoreServiceFactory.getDatastoreService();
		Query q=new Query(this.kind);
		FetchOptions fo=this.insertParametersToQueue(q);
		PreparedQuery pq=dss.prepare(q);
		boolean finish=false;
		// An empty query result or an empty batch ends the job with FINISH.
		if ((pq.countEntities())>0){
			boolean thrown=false;
			Entity lst=null;
			int readed=-1;
			try {
				List<Entity> arr=pq.asList(fo);
				if (arr.size()>0){
					lst=arr.get(arr.size()-1);
				}else{
					finish=true;
				}
				ArrayList<Entity> forUpdate = new ArrayList<Entity>();
				for (Entity e:arr){
					boolean handled = handleEntity(e);
					if (handled){
						forUpdate.add(e);
					}
				}
				commit(dss,forUpdate);
				readed=arr.size();
			} catch (DatastoreFailureException e) {
				thrown=true;
			}			
			catch (Throwable e) {
				thrown=true;
			}
	
			if (!thrown){
				// The progress statistic grows by the number of entities read, not only by those
				// changed.
				StatisticHandler.increaseParameter(StatisticHandler.STAT_COUNT, this.idJob, namespace, readed);
				
				if (lst!=null){
					Key lstKey = lst.getKey();
					keyString=KeyFactory.keyToString(lstKey);
				}
			}
			if (thrown){
				return WITH_ERRORS;
			}
		}else{
			finish=true;
		}
		if (finish){
			return FINISH;
		}else{
			return NO_ERRORS;
		}
		
	}
	
	protected abstract boolean handleEntity(Entity e);

	protected abstract void interpreteParameters();
	
	@Override
	protected void writeQueueParameters(Map<String, String> params) {
		super.writeQueueParameters(params);
		// The last key is sent only when it is non-empty. Without it, the next task starts from
		// the first entity.
		if (this.keyString!=null){
			if (this.keyString.length()>0){
				params.put(LAST_KEY_PARAM_NAME,this.keyString);
			}
		}
	}
	
	protected void commit(DatastoreService dss, Collection<Entity> objects){
		if (objects.size()!=0){
			dss.put(objects);
		}
	}
}
