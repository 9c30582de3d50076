/*
 * Renames the property firstProp to secondProp on every entity of a kind.
 */
package com.privelor.gae.baseviewer.taskqueuehandlers;

import com.google.appengine.api.datastore.Entity;

public class RenamePropertyTaskHandler extends SpecialTaskHandler{
	
public RenamePropertyTaskHandler() {
	super(AbstractHandler.RENAME_PROP);
}

	@Override
	protected boolean handleEntity(Entity e) {
		if (e.hasProperty(parameter_1)){
		Object val=e.getProperty(parameter_1);
		// The value moves under the new name with the same indexed or unindexed state before the
		// old name is removed.
		if (e.isUnindexedProperty(parameter_1)){
			e.setUnindexedProperty(parameter_2, val);
		}else{
			e.setProperty(parameter_2, val);
		}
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
