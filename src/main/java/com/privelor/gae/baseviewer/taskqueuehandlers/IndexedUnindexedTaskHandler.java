/*
 * Rewrites the property named by firstProp on every entity of a kind so that it becomes unindexed
 * when secondProp is true or empty, and indexed when secondProp is false.
 */
package com.privelor.gae.baseviewer.taskqueuehandlers;

import com.google.appengine.api.datastore.Entity;

public class IndexedUnindexedTaskHandler extends
		SpecialTaskHandler {
	
	
	private boolean makeUnindexed;
	
	public IndexedUnindexedTaskHandler() {
		super(AbstractHandler.INDEXATION);
	}

	@Override
	protected boolean handleEntity(Entity e) {
		// An entity is returned for saving only when its current indexing differs from the target.
		// The value is written back unchanged.
		if (e.hasProperty(parameter_1)){
			Object val=e.getProperty(parameter_1);
			boolean f1=!makeUnindexed&&e.isUnindexedProperty(parameter_1);
			boolean f2=makeUnindexed && !e.isUnindexedProperty(parameter_1);
			if (f1||f2){
				if (makeUnindexed){
					e.setUnindexedProperty(parameter_1, val);
				}else{
					e.setProperty(parameter_1, val);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected void interpreteParameters() {
		if ((this.parameter_2==null)||(this.parameter_2.length()==0)){
			this.parameter_2="true";
		}
		this.makeUnindexed=Boolean.parseBoolean(this.parameter_2);
	}

}
