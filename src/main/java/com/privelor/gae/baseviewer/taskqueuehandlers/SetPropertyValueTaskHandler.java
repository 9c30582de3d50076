package com.privelor.gae.baseviewer.taskqueuehandlers;

import com.google.appengine.api.datastore.Entity;

/**
 * Класс устанавливает определённое заранее преобразованное значение
 * [обычная установка + установка по умолчанию] 
 * для определённого свойства
 */
public class SetPropertyValueTaskHandler extends SpecialTaskHandler {
	
	private Object value;
	
	private boolean setDefault;

	/**
	 * Конструктор
	 */
	public SetPropertyValueTaskHandler() {
		super(AbstractHandler.SET_PROP_VALUE);
	}

	@Override
	protected boolean handleEntity(Entity e) {
			if (!setDefault){
				e.setProperty(parameter_1, value);
				return true;
			}else{
				// Default mode fills only absent properties; one that is present, even holding
				// null, is left as is.
				if (!e.hasProperty(parameter_1)){
					e.setProperty(parameter_1, value);
					return true;
				}else{
					return false;
				}
			}
	}
	
	/**
	 * A missing second parameter gives false, so the value is set on every entity.
	 */
	@Override
	protected void interpreteParameters() {
		// Здесь самое важное, что бы мы все помнили, что
		// parameter_2 у нас может быть или нет
		setDefault=Boolean.parseBoolean(this.parameter_2);
		// The value is looked up by job id, property name and namespace.
		value=StatisticHandler.getTmpStoredObject(idJob, parameter_1, namespace);
	}
	
}
