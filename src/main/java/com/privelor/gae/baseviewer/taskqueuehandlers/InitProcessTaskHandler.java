/*
 * Runs before the actual bulk job. It counts the entities of the kind in keys-only batches, adds
 * each batch size to the job's total statistic and requeues itself with the last key seen. When
 * counting ends, or a precomputed total arrives in totalPre, it marks the job counted and queues
 * the first task of the handler whose type came in itype. Namespace, kind, job id and the two
 * property parameters are forwarded to that task.
 */
package com.privelor.gae.baseviewer.taskqueuehandlers;

import com.google.appengine.api.NamespaceManager;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.PreparedQuery;
import com.google.appengine.api.datastore.Query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Класс проставляет начальные параметры для групп задач, которые обрабатываются
 * одним процессом
 *
 */
public class InitProcessTaskHandler extends AbstractHandler {
	/**
	 * Этот тип зарезервирован для классов платформы
	 * Удаление одного свойства из всех сущностей
	 */
	public static final int REMOVE_PROP = 12;
	/**
	 * Этот тип зарезервирован для классов платформы
	 * Переименование определённого свойства у каждой сущности
	 * определённой категории
	 */
	public static final int RENAME_PROP = 13;

	/**
	 * Конструктор
	 */
	public InitProcessTaskHandler() {
		super(AbstractHandler.INIT);
	}

	
	
	/* (non-Javadoc)
	 * @see com.privelor.gae.baseviewer.taskqueuehandlers.AbstractHandler#handle(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void handle(HttpServletRequest req) {
		// Replaces the base handle entirely, so batch sizing and requeueing are done here, and
		// every run queues another task instead of finishing the job.
		Map<String,String> params = new HashMap<String,String>();
		this.parseCommonParameters(req);
		NamespaceManager.set(namespace);
		boolean calculate_total_stage_ended=false;
		boolean preCalc = req.getParameterMap().containsKey(PRE_CALCULATED_TOTAL_PARAM_NAME);
		boolean thrown = false;
		Entity lst = null;
		int total = 0;
		// This local limit shadows the field. It takes the clamped field value through the fetch
		// options and becomes the next counting batch size.
		int limit =0;
		
		if (!preCalc){
			DatastoreService dss=DatastoreServiceFactory.getDatastoreService();
			
			Query q=new Query(this.kind);
		
			q.setKeysOnly();
			FetchOptions fo=this.insertParametersToQueue(q);
			PreparedQuery pq=dss.prepare(q);
			limit = fo.getLimit();
			if ((pq.countEntities())>0){
				try{
					List<Entity> arr=pq.asList(fo);
					total=arr.size();
					if (total>0){
					lst=arr.get(arr.size()-1);
					}else{
						calculate_total_stage_ended=true;
					}					
				} catch(Throwable e){
					thrown = true;
				}
			}else{
				calculate_total_stage_ended=true;
			}	
			if (!thrown){
			StatisticHandler.increaseParameter(StatisticHandler.STAT_TOTAL, this.idJob, namespace, total);
			}
		}else{
			calculate_total_stage_ended=true;
			String totalStr=req.getParameter(PRE_CALCULATED_TOTAL_PARAM_NAME);
			if (totalStr!=null){
				total=Integer.parseInt(totalStr);
				StatisticHandler.increaseParameter(StatisticHandler.STAT_TOTAL, this.idJob, namespace, total);
				StatisticHandler.setCounted(idJob, namespace);
				params.put(PRE_CALCULATED_TOTAL_PARAM_NAME,"0");
			}
		}
		
		
		
		
		
			String itp = req.getParameter(INIT_TYPE_PARAM_NAME);
			String lastKey = "";
			// The worker task gets no last key and no limit, so it starts from the first entity
			// with the default batch of 50.
			if (calculate_total_stage_ended) {
				StatisticHandler.setCounted(idJob, namespace);
				params.put(TYPE_PARAM_NAME, itp);
			} else {
				if (!thrown){
				// lst is non-null here, because counting did not end and nothing was thrown, which
				// requires a non-empty batch.
				Key lstKey = lst.getKey();
				lastKey = KeyFactory.keyToString(lstKey);
				// The batch size doubles while it is below 3200: 50, 100, 200, 400, 800, 1600,
				// 3200, and then it stays there.
				if (limit<(3200)){
				limit *= 2;
				}
				} else {
			        
					// After a failure the batch is halved, never below 1, and the request's own
					// last key is sent again so the same batch is retried. When the request had no
					// last key, the first batch is simply retried.
					if ((limit/2)>0){
						limit/=2;
					}else{
						limit=1;
					}
					lastKey=req.getParameter(LAST_KEY_PARAM_NAME);
				}
				params.put(TYPE_PARAM_NAME, "" + this.type);
				params.put(INIT_TYPE_PARAM_NAME, "" + itp);
				if (lastKey!=null){
					params.put(LAST_KEY_PARAM_NAME, lastKey);
				}
				params.put(LIMIT_PARAM_NAME, ""+limit);
			}
		
		params.put(NAMESPACE_PARAM_NAME,namespace);
		params.put(KIND_PARAM_NAME, kind);
		params.put(JOB_ID_PARAM_NAME,this.idJob);
		if (req.getParameterMap().containsKey(PROP_FIRST_PARAM_NAME)){
			String pr = req.getParameter(PROP_FIRST_PARAM_NAME);
			params.put(PROP_FIRST_PARAM_NAME,pr);
		}
		if (req.getParameterMap().containsKey(PROP_SECOND_PARAM_NAME)){
			String npr = req.getParameter(PROP_SECOND_PARAM_NAME);
			params.put(PROP_SECOND_PARAM_NAME,npr);
		}
		addTaskToQueue(params);   	
	}
	

	/* (non-Javadoc)
	 * @see com.privelor.gae.baseviewer.taskqueuehandlers.AbstractHandler#handleRequest(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected int handleRequest(HttpServletRequest req) {
		return NO_ERRORS;
	}
	
	
}
