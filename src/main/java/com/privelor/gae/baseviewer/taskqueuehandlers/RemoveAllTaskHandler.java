/*
 * Deletes every entity of a kind in batches through the shared batch loop.
 */
package com.privelor.gae.baseviewer.taskqueuehandlers;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Класс удаляет все сущности категории из датастора
 */
public class RemoveAllTaskHandler extends SpecialTaskHandler {

	/**
	 * Конструктор
	 */
	public RemoveAllTaskHandler() {
		super(AbstractHandler.REMOVE_ALL);
	}

	@Override
	protected boolean handleEntity(Entity e) {
		return true;
	}

	@Override
	protected void interpreteParameters() {
	}
	
	/**
	 * Every fetched entity is accepted by handleEntity, so this override deletes the whole batch
	 * by key instead of saving it. An empty batch still makes a delete call, with an empty list.
	 */
	@Override
	protected void commit(DatastoreService dss, Collection<Entity> objects) {
		ArrayList<Key> kk = new ArrayList<Key>();
		for (Entity e:objects){
			kk.add(e.getKey());
		}
		dss.delete(kk);
	}
}
