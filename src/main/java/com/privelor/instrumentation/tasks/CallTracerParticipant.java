/*
 * Wraps calls into binary types with profiler hooks. For each method outside the skipped names,
 * its contributor emits enterBinaryCall(id) just before a call instruction and exitBinaryCall(id)
 * just after it. Both hooks use one id from the Instrumentor's dictionary for the callee triple.
 */
package com.privelor.instrumentation.tasks;

import com.privelor.instrumentation.processors.ClassProcessingParticipant;
import com.privelor.instrumentation.processors.InstrumentationContributor;

import java.util.HashSet;
import java.util.Iterator;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.commons.GeneratorAdapter;

final class CallTracerParticipant extends ClassProcessingParticipant {
		private final Instrumentor instrumentor;
		private HashSet<String> packagesToSkip;

		CallTracerParticipant(Instrumentor instrumentor,
				HashSet<String> packagesToSkip) {
			this.instrumentor = instrumentor;
			this.packagesToSkip = packagesToSkip;
		}

		@Override
		public boolean isInterestedIn(ClassReader reader) {
			// Every class is accepted except those whose internal name ends in Trap.
			String className = reader.getClassName();
			if (className.endsWith("Trap")) {
				return false;
			}
			return true;
		}

		@Override
		public InstrumentationContributor getInstrumentationContributor(
				int access, final String name, final String desc,
				String signature, String[] exceptions, final GeneratorAdapter adapter) {
			// Methods starting with jdo, __jdo or ___jdo and the static initializer get a
			// contributor without the overrides below, so their calls are not bracketed.
			if (name.startsWith("jdo")) {
				return new InstrumentationContributor(adapter);
			}
			if (name.startsWith("__jdo")) {
				return new InstrumentationContributor(adapter);
			}
			if (name.startsWith("___jdo")) {
				return new InstrumentationContributor(adapter);
			}
			if (name.equals("<clinit>")) {
				return new InstrumentationContributor(adapter);
			}
			// Wraps calls into binary (library) types with enter/exit hooks
			return new InstrumentationContributor(adapter) {
				@Override
				public void visitMethodInsn(int opcode, String owner,
						String name, String desc) {
					// The same skip checks are repeated in afterVisitMethodInsn so enter and exit
					// hooks are added or omitted together; with the prefix java/, a call to
					// java/util/List.size gets neither.
					if (owner.endsWith("Trap")) {
						return;
					}
					for (String s : packagesToSkip) {
						if (owner.startsWith(s)) {
							return;
						}
					}
					// Only owners that the project resolves as binary types are wrapped; both
					// hooks get the same id because the dictionary returns the existing id for a
					// repeated triple.
					boolean binary = instrumentor.isBinary(owner);
					if (binary) {
						final int methodId = getMethodId(owner, name, desc);
						adapter.push(methodId);
						adapter.invokeStatic(Instrumentor.methodTrap,
								Instrumentor.enterMethod);
					}
				}

				@Override
				public void afterVisitMethodInsn(int opcode, String owner,
						String name, String desc) {
					if (owner.endsWith("Trap")) {
						return;
					}
					for (String s : packagesToSkip) {
						if (owner.startsWith(s)) {
							return;
						}
					}
					boolean binary = instrumentor.isBinary(owner);
					if (binary) {
						final int methodId = getMethodId(owner, name, desc);
						adapter.push(methodId);
						adapter.invokeStatic(Instrumentor.methodTrap,
								Instrumentor.exitMethod);
					}
				}

				private int getMethodId(String owner, String name, String desc) {
					return instrumentor.dict.getCallId(owner, name, desc);
				}

			};
		}
	}
