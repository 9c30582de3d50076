/*
 * Rewrites one class in a single ASM pass, letting several participants watch its fields and
 * instructions and inject code around them. processClass first asks every registered participant
 * whether it wants the class, and only those that say yes take part in transform. For each method,
 * transform builds a GeneratorAdapter that passes each instruction to the method's contributors
 * before writing it, and passes method calls again after writing them. Contributors are collected
 * after the adapter is built but before the reader drives any code through it, and they emit code
 * through that same adapter.
 */
package com.privelor.instrumentation.processors;

import java.io.IOException;
import java.util.ArrayList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.GeneratorAdapter;

public class ClassProcessor {

	/**
	 * Kept in insertion order, which decides the order in which participants' contributors see
	 * each instruction and so the order of the code they inject.
	 */
	ArrayList<ClassProcessingParticipant> participants = new ArrayList<ClassProcessingParticipant>();

	public void addParticipant(ClassProcessingParticipant participant) {
		participants.add(participant);
	}

	public void removeParticipant(ClassProcessingParticipant participant) {
		participants.remove(participant);
	}

	public byte[] processClass(byte[] stream) throws IOException {
		ClassReader reader = new ClassReader(stream);
		ClassProcessingParticipant[] subjectOfInterest = isSubjectOfInterest(reader);
		if (subjectOfInterest != null) {
			return transform(reader, subjectOfInterest);
		}
		// Null rather than the input bytes when no participant wants the class, so callers must
		// fall back to the original bytes themselves.
		return null;

	}

	protected byte[] transform(final ClassReader reader,
			final ClassProcessingParticipant[] subjectOfInterest) {
		// Frames and max stack/locals are recomputed from scratch, so contributors may insert
		// instructions without adjusting stack map frames or limits.
		ClassWriter cv = new ClassWriter(ClassWriter.COMPUTE_FRAMES
				| ClassWriter.COMPUTE_MAXS);
		ClassVisitor cv1 = new ClassAdapter(cv) {
			@Override
			public void visit(int version, int access, String name,
					String signature, String superName, String[] interfaces) {
				super.visit(version, access, name, signature, superName,
						interfaces);
			}

			@Override
			public FieldVisitor visitField(int access, String name,
					String desc, String signature, Object value) {
				// Every selected participant sees every field declaration, and the field is then
				// copied unchanged.
				for (int i = 0; i < subjectOfInterest.length; i++) {
					final ClassProcessingParticipant participant = subjectOfInterest[i];
					participant.visitField(access, name, desc, signature,
							value);
				}
				return super.visitField(access, name, desc, signature, value);
			}

			@Override
			public MethodVisitor visitMethod(int access, final String name,
					final String desc, String signature, String[] exceptions) {
				// A fresh list for each method, filled below after the adapter exists; the adapter
				// reads it on each event, so it holds all contributors by the time the reader
				// starts emitting instructions.
				final ArrayList<InstrumentationContributor> contributors = new ArrayList<InstrumentationContributor>();

				// The writer's visitor for this method; everything written through ma, original or
				// injected, ends up here.
				MethodVisitor visitMethod = super.visitMethod(access, name,
						desc, signature, exceptions);
				// Forwards each instruction to the contributors before writing it
				GeneratorAdapter ma = new GeneratorAdapter(visitMethod, access,
						name, desc) {
					// Annotations and attributes only pass through; contributors are not told
					// about them.
					@Override
					public AnnotationVisitor visitAnnotation(String desc,
							boolean visible) {
						return super.visitAnnotation(desc, visible);
					}

					@Override
					public AnnotationVisitor visitAnnotationDefault() {
						return super.visitAnnotationDefault();
					}

					@Override
					public void visitAttribute(Attribute attr) {
						super.visitAttribute(attr);
					}

					// Contributors run before the body starts, so code they emit here comes before
					// the original first instruction.
					@Override
					public void visitCode() {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitCode();
						}
						super.visitCode();
					}

					@Override
					public void visitEnd() {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitEnd();
						}
						super.visitEnd();
					}

					// Each instruction override follows one pattern: notify every contributor in
					// list order, then write the instruction, so anything a contributor emits
					// lands just before it. Variable, iinc, frame and maxs events have no override
					// and never reach contributors.
					@Override
					public void visitFieldInsn(int opcode, String owner,
							String name, String desc) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitFieldInsn(opcode, owner, name, desc);
						}
						super.visitFieldInsn(opcode, owner, name, desc);
					}

					@Override
					public void visitInsn(int opcode) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitInsn(opcode);
						}
						super.visitInsn(opcode);
					}

					@Override
					public void visitIntInsn(int opcode, int operand) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitIntInsn(opcode, operand);
						}
						super.visitIntInsn(opcode, operand);
					}

					@Override
					public void visitJumpInsn(int opcode, Label label) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitJumpInsn(opcode, label);
						}
						super.visitJumpInsn(opcode, label);
					}

					@Override
					public void visitLabel(Label label) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitLabel(label);
						}
						super.visitLabel(label);
					}

					@Override
					public void visitLdcInsn(Object cst) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitLdcInsn(cst);
						}
						super.visitLdcInsn(cst);
					}

					@Override
					public void visitLookupSwitchInsn(Label dflt, int[] keys,
							org.objectweb.asm.Label[] labels) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitLookupSwitchInsn(dflt, keys, labels);
						}
						super.visitLookupSwitchInsn(dflt, keys, labels);
					}

					// Calls get a second round: afterVisitMethodInsn runs once the call is
					// written, so a contributor can bracket a call by emitting code both before
					// and after it.
					@Override
					public void visitMethodInsn(int opcode, String owner,
							String name, String desc) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitMethodInsn(opcode, owner, name, desc);
						}
						super.visitMethodInsn(opcode, owner, name, desc);
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.afterVisitMethodInsn(opcode, owner, name, desc);
						}
					}

					@Override
					public void visitMultiANewArrayInsn(String desc, int dims) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitMultiANewArrayInsn(desc, dims);
						}
						super.visitMultiANewArrayInsn(desc, dims);
					}

					@Override
					public AnnotationVisitor visitParameterAnnotation(
							int parameter, String desc, boolean visible) {
						return super.visitParameterAnnotation(parameter, desc,
								visible);
					}

					@Override
					public void visitTableSwitchInsn(int min, int max,
							org.objectweb.asm.Label dflt,
							org.objectweb.asm.Label[] labels) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitTableSwitchInsn(min, max, dflt, labels);
						}
						super.visitTableSwitchInsn(min, max, dflt, labels);
					}

					@Override
					public void visitTryCatchBlock(Label start, Label end,
							Label handler, String type) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitTryCatchBlock(start, end, handler, type);
						}
						super.visitTryCatchBlock(start, end, handler, type);
					}

					@Override
					public void visitTypeInsn(int opcode, String type) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitTypeInsn(opcode, type);
						}
						super.visitTypeInsn(opcode, type);
					}

					@Override
					public void visitLineNumber(int line, Label start) {
						int size = contributors.size();
						for (int i = 0; i < size; i++) {
							InstrumentationContributor c = contributors.get(i);
							c.visitLineNumber(line, start);
						}
						super.visitLineNumber(line, start);
					}

				};
				// Participants are asked in selection order; a null contributor means the
				// participant ignores this method, and a kept contributor gets visitMethod with
				// the reader before it is stored.
				for (int i = 0; i < subjectOfInterest.length; i++) {
					final ClassProcessingParticipant participant = subjectOfInterest[i];
					InstrumentationContributor instrumentationContributor = participant
							.getInstrumentationContributor(access, name, desc,
									signature, exceptions, ma);
					if (instrumentationContributor != null) {
						instrumentationContributor.visitMethod(reader, name,
								desc);
						contributors.add(instrumentationContributor);
					}
				}
				// Returning ma routes the method's body through the overrides above.
				return ma;
			}

		};
		// EXPAND_FRAMES hands uncompressed frames to the adapter chain, as GeneratorAdapter's
		// local-variable remapping expects.
		reader.accept(cv1, ClassReader.EXPAND_FRAMES);
		return cv.toByteArray();
	}

	/**
	 * Collects the participants whose isInterestedIn accepts the class, in registration order; the
	 * list is created only on the first match, so with no match the result is null rather than an
	 * empty array.
	 */
	protected ClassProcessingParticipant[] isSubjectOfInterest(
			ClassReader reader) {
		int size = participants.size();
		ArrayList<ClassProcessingParticipant> toSee = null;
		for (int i = 0; i < size; i++) {
			ClassProcessingParticipant participant = participants.get(i);
			if (participant.isInterestedIn(reader)) {
				if (toSee == null) {
					toSee = new ArrayList<ClassProcessingParticipant>();
				}
				toSee.add(participant);
			}
		}
		return toSee == null ? null
				: toSee.toArray(new ClassProcessingParticipant[toSee.size()]);
	}

}
