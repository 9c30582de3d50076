/*
 * Second-pass cglib transformer that brackets selected method bodies with Profiler enter(id) and
 * exit(id) calls and, outside constructors, adds a catch-all that calls exception(id) and
 * rethrows. A method is selected when its name.descriptor key is in notSkip, which MethodCollector
 * filled earlier, and it is not abstract, not the static initializer and not jdo-prefixed. It also
 * adds the marker field that Instrumentor's Checker looks for. Ids come from the Instrumentor's
 * CallDictionary, keyed by this class, the method name and the descriptor.
 */
package com.privelor.instrumentation.tasks;

import java.util.HashSet;

import net.sf.cglib.core.Block;
import net.sf.cglib.core.CodeEmitter;
import net.sf.cglib.core.Constants;
import net.sf.cglib.core.Signature;
import net.sf.cglib.core.TypeUtils;
import net.sf.cglib.transform.ClassEmitterTransformer;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class MethodEnterExitHookTransformer extends ClassEmitterTransformer {

	Instrumentor instrumentor;

	private String className;

	private HashSet<String> notSkip;

	public MethodEnterExitHookTransformer(Instrumentor instrumentor,
			HashSet<String> notSkip) {
		this.instrumentor = instrumentor;
		this.notSkip = notSkip;
	}

	@Override
	public void begin_class(int version, int access, String className,
			final Type superType, Type[] interfaces, String source) {
		// Stored for getId, so every method of this class is keyed under this name.
		this.className = className;
		// Checker tests only for the field's name, so its presence marks the class as processed.
		super.declare_field(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL | Opcodes.ACC_STATIC,
				"ON_POSITIVE_INSTRUMENTED", Type.BOOLEAN_TYPE, true);
		super.begin_class(version, access, className, superType, interfaces,
				source);
	}

	@Override
	public CodeEmitter begin_method(int access, final Signature sig,
			Type[] exceptions) {
		final CodeEmitter e = super.begin_method(access, sig, exceptions);
		// Abstract methods have no code, and the static initializer is never wrapped, even though
		// MethodCollector lists it.
		if (TypeUtils.isAbstract(access) || sig.equals(Constants.SIG_STATIC)) {
			return e;
		} else {
			boolean instrument = notSkip.contains(sig.getName() + "."
					+ sig.getDescriptor());
			if (sig.getName().startsWith("__jdo")){
				instrument=false;
			}
			if (sig.getName().startsWith("___jdo")){
				instrument=false;
			}
			if (sig.getName().startsWith("jdo")){
				instrument=false;
			}
			final boolean shouldInstrument = instrument;
			// A handler may not cover a constructor's call to super() in a class file with stack map
			// frames, so constructors get no catch-all; a throw leaves their frame open, and
			// CallStackHandler closes it when a caller exits.
			final boolean catchAll = instrument && !sig.getName().equals(Constants.CONSTRUCTOR_NAME);
			return new CodeEmitter(e) {
				private Block handler;

				{
					// The block opens when the emitter is created, before visitCode, so it covers
					// everything from the enter call to the end of the body.
					handler = this.begin_block();
				}
				@Override
				public void visitCode() {
					if (shouldInstrument) {
						e.push(getId());
						e.invoke_static(
								Instrumentor.methodTrap,
								new Signature("enter", Type.VOID_TYPE,
										new Type[] { Type.INT_TYPE }));
					}
					super.visitCode();
				}

				// Looked up at every use; the dictionary returns the same id for the same triple,
				// so enter, exit and exception share one id.
				private int getId() {
					return instrumentor.dict.getCallId(MethodEnterExitHookTransformer.this.className,sig.getName(), sig.getDescriptor());
				}

				@Override
				public void visitInsn(int opcode) {
					// IRETURN through RETURN spans all six return opcodes, so exit runs before
					// each return with the return value still on the stack; a method left by a
					// throw does not reach it.
					if (shouldInstrument && opcode >= Opcodes.IRETURN
							&& opcode <= Opcodes.RETURN) {
						e.push(getId());
						e.invoke_static(
								Instrumentor.methodTrap,
								new Signature("exit", Type.VOID_TYPE,
										new Type[] { Type.INT_TYPE }));
					}
					super.visitInsn(opcode);
				}

				@Override
				public void visitIntInsn(int opcode, int operand) {
					super.visitIntInsn(opcode, operand);
				}

				
				@Override
				public void visitMaxs(int max_stack, int max_locals) {
					// visitMaxs arrives after the last instruction, so ending the block here makes
					// it cover the whole body and places the handler code after it.
					if (catchAll) {
						this.handler.end();
						report_undeclared_throwable(this, handler, null, null,getId());
					}
					super.visitMaxs(max_stack, max_locals);
				}
			};
		}
	}
	/**
	 * Handler body: it catches any Throwable from the block and reports exception(id) while the
	 * thrown object is still on the stack. It then rethrows that object, so callers see the
	 * original throwable.
	 */
	public static void report_undeclared_throwable(CodeEmitter e, Block handler,
			Type[] exceptions, Type wrapper,int id) {
		e.catch_exception(handler, Constants.TYPE_THROWABLE);
		e.push(id);
		e.invoke_static(
				Instrumentor.methodTrap,
				new Signature("exception", Type.VOID_TYPE, new Type[] { Type.INT_TYPE }));
		e.athrow();
	}

}
