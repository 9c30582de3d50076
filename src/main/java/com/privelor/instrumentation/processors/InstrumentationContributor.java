package com.privelor.instrumentation.processors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Label;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Sees each event of one method before ClassProcessor writes it; code it emits goes through the
 * method's adapter. Every hook does nothing by default; subclasses override what they need.
 */
public class InstrumentationContributor {

	/**
	 * The same adapter is shared by all contributors of one method.
	 */
	protected final GeneratorAdapter adapter;

	public InstrumentationContributor(GeneratorAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Called once, before any code event of the method.
	 */
	public void visitMethod(ClassReader reader, String name, String desc) {
	}

	public void visitCode() {
	}

	public void visitEnd() {
	}

	public void visitFieldInsn(int opcode, String owner, String name, String desc) {
	}

	public void visitInsn(int opcode) {
	}

	public void visitIntInsn(int opcode, int operand) {
	}

	public void visitJumpInsn(int opcode, Label label) {
	}

	/**
	 * Code emitted here goes before the label, so jumps to the label bypass it.
	 */
	public void visitLabel(Label label) {
	}

	public void visitLdcInsn(Object cst) {
	}

	public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
	}

	/**
	 * Called just before the call is written, with its arguments already on the stack. Emitted
	 * code must leave the stack as it found it.
	 */
	public void visitMethodInsn(int opcode, String owner, String name, String desc) {
	}

	/**
	 * Called once the call is written, so code emitted here runs after the invoked method returns.
	 */
	public void afterVisitMethodInsn(int opcode, String owner, String name, String desc) {
	}

	public void visitMultiANewArrayInsn(String desc, int dims) {
	}

	public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
	}

	public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
	}

	public void visitTypeInsn(int opcode, String type) {
	}

	public void visitLineNumber(int line, Label start) {
	}

}
