package com.privelor.gae.baseviewer.taskqueuehandlers;

import com.google.appengine.api.NamespaceManager;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.labs.taskqueue.Queue;
import com.google.appengine.api.labs.taskqueue.QueueFactory;
import com.google.appengine.api.labs.taskqueue.TaskOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Основа для всех специализированных классов, которые используются
 * для обработки запросов из очереди задач
 */
public abstract class AbstractHandler implements ITaskHandler {
	private static int count=0; 

	/**
	 * Этот тип зарезервирован для классов платформы
	 * Удаление всех объектов определённых сущностей
	 */
	public static final int REMOVE_ALL = 11; 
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
	 * Этот тип зарезервирован для классов платформы
	 * Инициализация очереди задач для определённого процесса
	 */
	public static final int INIT = 14;
	/**
	 * Этот тип зарезервирован для классов платформы
	 * Пачка копирований сущности
	 */
	public static final int COPY_ENT = 16;
	/**
	 * Этот тип зарезервирован для классов платформы
	 * Изменения индексации свойств сущности
	 */
	public static final int INDEXATION = 17;
	
	/**
	 * Этот тип зарезервирован для классов платформы
	 * Произведение массовой установки значения свойства
	 */
	public static final int SET_PROP_VALUE = 18;
	/**
	 * Этот тип зарезервирован для классов платформы
	 * Произведение массовой установки значения свойства
	 * для тех сущностей, у которых его ещё нет
	 */
	public static final int SET_PROP_VALUE_BY_DEF = 19;

	/**
	 * Ключ для параметра запроса, который ответственнен за тип запроса
	 */
	public static final String TYPE_PARAM_NAME = "type";
	/**
	 * Ключ для параметра запроса, который ответственнен за обрабатываемый namespace
	 */
	public static final String NAMESPACE_PARAM_NAME = "namespace";
	/**
	 * Ключ для параметра запроса, который ответственнен за категорию обрабатываемых сущностей
	 */
	public static final String KIND_PARAM_NAME = "kind";
	/**
	 * Ключ для параметра запроса, который ответственнен за значение первого динамически
	 * опредяемого параметра конкретного класса-обработчика
	 */
	public static final String PROP_FIRST_PARAM_NAME = "firstProp";
	/**
	 * Ключ для параметра запроса, который ответственнен за значение второго динамически
	 * опредяемого параметра конкретного класса-обработчика
	 */
	public static final String PROP_SECOND_PARAM_NAME = "secondProp";
	/**
	 * Ключ для параметра запроса, который ответственнен за значение ключа последней 
	 * обработанной сущности
	 */
	public static final String LAST_KEY_PARAM_NAME = "last";
	/**
	 * Ключ для параметра запроса, который ответственнен за значение лимита записей, которые 
	 * будут обработаны за одну задачу
	 */
	public static final String LIMIT_PARAM_NAME = "limit";
	/**
	 * Ключ для параметра запроса, который ответственнен за значение типа обработчика задач,
	 * которые использовались в процессе инициализации очереди задач
	 */
	public static final String INIT_TYPE_PARAM_NAME = "itype";
	/**
	 * Ключ для параметра запроса, который ответственнен за значение ключа для процесса
	 */
	public static final String JOB_ID_PARAM_NAME = "jobId";
	
	/**
	 * Request key for a total counted in advance. When it is present, InitProcessTaskHandler skips
	 * its own counting pass and records this value as the job total.
	 */
	public static final String PRE_CALCULATED_TOTAL_PARAM_NAME = "totalPre";
	/**
	 * Этот параметр возвращается из хендлеров в случае, если все параметры в очереди, относящиеся к
	 * определённому процессу, обработаны
	 */
	public static final int FINISH = 1;
	/**
	 * Этот параметр возвращается из хендлеров в случае, если не возникло ошибок в процессе выполнения кода обработки
	 */
	public static final int NO_ERRORS = 0;
	/**
	 * Этот параметр возвращается из хендлеров в случае, если возникли ошибки в процессе выполнения
	 */
	public static final int WITH_ERRORS = -1;
	/**
	 * Минимальное количество сущностей, которые будут обрабатываться за одну задачу
	 */
	public static final int MIN_ENT_COUNT = 1;
	/**
	 * Начальное количество сущностей, которые будут обрабатываться за одну задачу
	 */
	public static final int INIT_ENT_COUNT=50;
	/**
	 * Среднее количество сущностей, которые будут обрабатываться за одну задачу
	 */
	public static final int AVERAGE_ENT_COUNT=800;
	/**
	 * Максимальное количество сущностей, которые будут обрабатываться за одну задачу
	 */
	public static final int MAX_ENT_COUNT = 6400;
	
	/**
	 * Path that every follow-up task built by addTaskToQueue is posted to.
	 */
	public static final String URL="/appwrench/queuehandler";
	/**
	 * Номер обработчика в таблице хендлеров очереди
	 */
	protected int type;
	/**
	 * Namespace на котором работает обработчик
	 */
	protected String namespace;
	/**
	 * Строковый идентификатор процесса
	 */
	protected String idJob;
	/**
	 * Категория обрабатываемых сущностей
	 */
	protected String kind;
	/**
	 * Строковый ключ последней обработанной сущности
	 */
	protected String keyString;
	
	/**
	 * Raw limit parameter exactly as received, or null when absent. Subclasses can read it again;
	 * CopyEntityTaskHandler does.
	 */
	protected String limitString;
	/**
	 * Максимальное количество элементов в группе
	 */
	protected int limit;
	
	/**
	 * Value of firstProp, null when absent. It is passed on to the next task only when non-null.
	 */
	protected String parameter_1;
	
	/**
	 * Value of secondProp, null when absent. A subclass may overwrite it in handleRequest so the
	 * next task gets the new value; CopyEntityTaskHandler stores the remaining copy count here.
	 */
	protected String parameter_2;
	
	
	
	/**
	 * Конструктор
	 * @param id - номер класса в таблице классов, предназначенных для обработки запросов из очереди
	 */
	public AbstractHandler(int id){
		this.type=id;
	}
	
	/**
	 * Prepares one batch: key order, strictly after the last processed key, at most limit
	 * entities. A null keyString starts from the first key. limit must already be parsed.
	 */
	protected FetchOptions insertParametersToQueue(Query q){
		FetchOptions fo=null;
        // Sorting by key is what makes the GREATER_THAN filter on the last key a resumption point,
        // so no entity is read twice across tasks.
        q.addSort("__key__");
    	if (this.keyString!=null){
    		Key kk=KeyFactory.stringToKey(this.keyString);
    		q.addFilter("__key__",Query.FilterOperator.GREATER_THAN, kk);
    	}
    	fo=FetchOptions.Builder.withLimit(this.limit);
    	return fo;
	}
	
	protected void addTaskToQueue(Map<String,String> params){
    	Queue tq=QueueFactory.getQueue("onPositiveQueue");
    	TaskOptions to=TaskOptions.Builder.url(URL);
    	
    	Iterator<String> ik=params.keySet().iterator();
    	while(ik.hasNext()){
    		String k=ik.next();
    		String val=params.get(k);
    		to=to.param(k,val);
    	}
    	to=to.method(TaskOptions.Method.POST);
    	tq.add(to);
  
	}

	
	/**
	 * Runs one step of a job and then schedules the next. NO_ERRORS doubles the batch only while
	 * the doubled value stays below AVERAGE_ENT_COUNT: 50, 100, 200, 400, then it stays at 400.
	 * WITH_ERRORS halves it but never below 1: 400 becomes 200, and 1 stays 1. FINISH, or any
	 * other code, ends the job.
	 */
	@Override
	public void handle(HttpServletRequest req) {
		parseCommonParameters(req);
		// The namespace must be set before handleRequest, because the subclass's datastore calls
		// work in the current namespace.
		NamespaceManager.set(namespace);
		int code=handleRequest(req);
		boolean needContinue=false;
		if (code==NO_ERRORS){
			if ((this.limit*2)<AVERAGE_ENT_COUNT){
				this.limit*=2;
			}
			needContinue=true;
		}else{
			if (code==WITH_ERRORS){
				if ((limit/2)>0){
				limit/=2;
				}else{
					limit=1;
				}
				needContinue=true;
			}else{
				if (code==FINISH){
					needContinue=false;
				}
			}
		}
		if (needContinue){
			Map<String,String> params = new HashMap<String,String>();
			// Fields changed by handleRequest, plus the adapted limit, are written here, so the
			// next task resumes from them.
			writeQueueParameters(params);
			addTaskToQueue(params);
		}else{
			// This also deletes the job's temporary storage entity.
			StatisticHandler.finishJob(idJob, namespace);
		}
		
	}
	
	/**
	 * Builds the parameters of the next task. The last key is not written here; SpecialTaskHandler
	 * adds it.
	 */
	protected void writeQueueParameters(Map<String, String> params) {
		params.put(TYPE_PARAM_NAME, this.type+"");
    	params.put(NAMESPACE_PARAM_NAME,this.namespace);
    	params.put(KIND_PARAM_NAME,this.kind);
    	params.put(JOB_ID_PARAM_NAME,this.idJob);
    	params.put(LIMIT_PARAM_NAME,limit+"");
    	if (this.parameter_1!=null){
    		params.put(PROP_FIRST_PARAM_NAME,this.parameter_1);
    	}
    	if (this.parameter_2!=null){
    		params.put(PROP_SECOND_PARAM_NAME,this.parameter_2);
    	}
	}

	/**
	 * Must return NO_ERRORS, WITH_ERRORS or FINISH. It may update fields that writeQueueParameters
	 * passes on.
	 */
	protected abstract int handleRequest(HttpServletRequest req);

	/**
	 * Функция вытаскивает все параметры, которые являются общими для всех обработчиков
	 * (тип обработчика, namespace, kind, последний обработанный ключ, параметры)
	 * @param req
	 */
	protected void parseCommonParameters(HttpServletRequest req) {
		this.namespace=req.getParameter(NAMESPACE_PARAM_NAME);
		this.kind=req.getParameter(KIND_PARAM_NAME);
		this.idJob=req.getParameter(JOB_ID_PARAM_NAME);
		this.keyString=req.getParameter(LAST_KEY_PARAM_NAME);
		this.limitString=req.getParameter(LIMIT_PARAM_NAME);
		// A missing or non-numeric limit falls back to INIT_ENT_COUNT.
		if (limitString!=null){
		try{
			this.limit=Integer.parseInt(limitString);
		}catch(Throwable ee){
			limit=INIT_ENT_COUNT;
		}
		}else{
			limit=INIT_ENT_COUNT;
		}
		// Clamped to [MIN_ENT_COUNT, MAX_ENT_COUNT]: "0" gives 1 and "10000" gives 6400.
		this.limit=Math.max(MIN_ENT_COUNT, Math.min(this.limit, MAX_ENT_COUNT));
		this.parameter_1=req.getParameter(PROP_FIRST_PARAM_NAME);
		this.parameter_2=req.getParameter(PROP_SECOND_PARAM_NAME);
		
	}
	
	
}
