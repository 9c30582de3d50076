/*
 * Defines the hooks a participant gives ClassProcessor: a per-class interest test, an optional
 * per-method contributor built on the method's GeneratorAdapter, and a field callback that does
 * nothing by default.
 */
package com.privelor.instrumentation.processors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.commons.GeneratorAdapter;

public abstract class ClassProcessingParticipant {
	
	public abstract InstrumentationContributor getInstrumentationContributor(
			int access, String name, String desc, String signature,
			String[] exceptions, GeneratorAdapter adapter);

	public abstract boolean isInterestedIn(ClassReader reader);

	public void visitField(int access, String name, String desc, String signature,
			Object value) {
		
	}

}
