/*
 * Copies one datastore entity a given number of times over a chain of queue tasks. firstProp holds
 * the source key string and secondProp the number of copies still to make. Each task saves at most
 * limit copies and stores the reduced count back into secondProp, and the base handle requeues
 * with it until a task sees zero.
 */
package com.privelor.gae.baseviewer.taskqueuehandlers;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Класс создаёт копии сущности пачками
 */
public class CopyEntityTaskHandler extends AbstractHandler {
	
	/**
	 * Конструктор
	 */
	public CopyEntityTaskHandler() {
		super(AbstractHandler.COPY_ENT);
	}
	
	/**
	 * Rebuilds a key with the same kind and name or numeric id, handling the parents first. An id
	 * of 0 marks a named key, and an incomplete key yields null.
	 */
	private Key createCopyOfKey(Key original)
	{
		
		
		Key parent =original.getParent();
		if (parent!=null){
			parent=createCopyOfKey(parent);
		}
		if (original.isComplete())
		{
			long id = original.getId();
			try {
				if (id == 0) {
					return KeyFactory.createKey(parent,
							original.getKind(), original.getName());
				} else {
					return KeyFactory.createKey(parent,
							original.getKind(), original.getId());
				}
			} catch (SecurityException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	@Override
	protected int handleRequest(HttpServletRequest req) {
		int count =-1;
		if (this.parameter_2!=null){
			count=Integer.parseInt(this.parameter_2);
		}else{
			count=0;
		}
		
		boolean finish=count==0;
		boolean thrown=false;
		int delta=count;
		if (!finish){
			DatastoreService dss=DatastoreServiceFactory.getDatastoreService();
			Key original=null;
			Entity orE=null;
			original=KeyFactory.stringToKey(this.parameter_1);
			try {
				orE=dss.get(original);
				if (this.limitString!=null){
					limit=Integer.parseInt(limitString);
				}
				limit=Math.max(MIN_ENT_COUNT, Math.min(limit, MAX_ENT_COUNT));
				// Example: with 120 copies left and limit 50, this task saves 50 and leaves 70.
				// The base then doubles limit to 100, so the next task saves the last 70, and the
				// task after that sees 0 and finishes.
				if (count<=limit){
					delta=count;
				}else{
					delta=limit;
				}
				ArrayList<Entity> list = new ArrayList<Entity>();
				for (int i=0;i<delta;i++){
					Entity tmpE=null;
					Key pOr=original.getParent();
					if (pOr!=null){
						Key pMod=createCopyOfKey(pOr);
						tmpE = new Entity(original.getKind(),pMod);
					}else{
						tmpE = new Entity(original.getKind());
					}
					tmpE.setPropertiesFrom(orE);
					list.add(tmpE);
				}
				dss.put(list);
				
			} catch (EntityNotFoundException e) {
				e.printStackTrace();
				delta=0;
				finish=true;
			} catch(Throwable e){
				thrown = true;
			}
			if (!thrown){
				StatisticHandler.increaseParameter(StatisticHandler.STAT_COUNT,this.idJob, namespace, delta);
			}
			// After a failure the count is not reduced, so the same number of copies is retried
			// with a halved limit.
			int rest=thrown?count:count-delta;
			this.parameter_2=rest+"";
			if (thrown){
				return WITH_ERRORS;
			}
		}
		if (finish){
			return FINISH;
		}else{
			return NO_ERRORS;
		}
	}
	
	
}
