/*
 * Removes the property named by firstProp from every entity of a kind, batch by batch.
 */
package com.privelor.gae.baseviewer.taskqueuehandlers;

import com.google.appengine.api.datastore.Entity;

/**
 * Класс удаляет указанное свойство у всех сущностей категории
 *
 */
public class RemovePropTaskHandler extends SpecialTaskHandler {
	 
	
	/**
	 * Конструктор
	 */
	public RemovePropTaskHandler() {
		super(AbstractHandler.REMOVE_PROP);
	}

	@Override
	protected boolean handleEntity(Entity e) {
		// Entities without the property are not saved again.
		if (e.hasProperty(parameter_1)){
		e.removeProperty(parameter_1);
		return true;
		}else{
			return false;
		}
	}

	@Override
	protected void interpreteParameters() {
	}

}
