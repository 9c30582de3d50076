package com.privelor.gae.baseviewer.taskqueuehandlers;

import javax.servlet.http.HttpServletRequest;

/**
 * Интерфейс, который должны реализовывать все классы, которые используются
 * для обработки запросов из очереди задач
 *
 */
public interface ITaskHandler {

	/**
	 * Функция производит какие-то действия на основе информации в запросе из очереди задач
	 * @param req - запрос из очереди задач
	 */
	public void handle(HttpServletRequest req);
	
}
