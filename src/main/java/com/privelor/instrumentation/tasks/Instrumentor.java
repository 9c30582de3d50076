/*
 * Rewrites one compiled class file of an Eclipse Java project in place so that it reports method
 * entry, exit, exceptions and calls into binary types to com/privelor/traps/Profiler.
 * instrumentClass1 reads the file and skips it if a marker field shows it was already processed or
 * its name is excluded. It then runs two passes: a ClassProcessor pass, where MethodCollector
 * records which methods to hook and CallTracerParticipant wraps binary calls, and a
 * MethodEnterExitHookTransformer pass that adds the method hooks and the marker field. Ids for
 * both passes come from the shared CallDictionary.
 */
package com.privelor.instrumentation.tasks;

import com.privelor.instrumentation.processors.ClassProcessingParticipant;
import com.privelor.instrumentation.processors.ClassProcessor;
import com.privelor.instrumentation.processors.InstrumentationContributor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import net.sf.cglib.transform.ClassTransformer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.EmptyVisitor;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

public class Instrumentor {

	// Detects classes that already carry the instrumentation marker field
	private final class Checker extends EmptyVisitor {
		boolean instrumented = false;

		@Override
		public FieldVisitor visitField(int access, String name, String desc,
				String signature, Object value) {
			// The name matches the field declared by MethodEnterExitHookTransformer.begin_class,
			// so a file that has been through instrumentClass1 once is left untouched the next
			// time.
			if (name.equals("ON_POSITIVE_INSTRUMENTED")) {
				instrumented = true;
			}
			return super.visitField(access, name, desc, signature, value);
		}
	}

	// Collects the methods that need enter/exit hooks
	private final class MethodCollector extends ClassProcessingParticipant {
		private final HashSet<String> notSkip;

		private MethodCollector(HashSet<String> notSkip) {
			this.notSkip = notSkip;
		}

		@Override
		public boolean isInterestedIn(ClassReader reader) {
			return true;
		}

		@Override
		public void visitField(int access, String name, String desc,
				String signature, Object value) {
			if (name.equals("PROFILER_INSTRUMENTED")) {

			}
			super.visitField(access, name, desc, signature, value);
		}

		@Override
		public InstrumentationContributor getInstrumentationContributor(
				int access, final String name, String desc, String signature,
				String[] exceptions, GeneratorAdapter adapter) {
			// Keys are the name, a dot and the descriptor, the same form the transformer looks up;
			// run with descriptor ()V gives run.()V.
			final String mn = name + "." + desc;
			// Constructors and static initializers are listed whatever their body holds.
			if (name.equals("<init>")) {
				notSkip.add(mn);
			}
			if (name.equals("<clinit>")) {
				notSkip.add(mn);
			}
			// Other methods are listed once they contain a jump, athrow, call or try-catch block;
			// a body that only loads a field and returns stays out and gets no enter/exit hooks.
			return new InstrumentationContributor(adapter) {

				@Override
				public void visitJumpInsn(int opcode, Label label) {
					notSkip.add(mn);
					super.visitJumpInsn(opcode, label);
				}

				@Override
				public void visitInsn(int opcode) {
					if (opcode == Opcodes.ATHROW) {
						notSkip.add(mn);
					}
					super.visitInsn(opcode);
				}

				@Override
				public void visitMethodInsn(int opcode, String owner,
						String name, String desc) {
					notSkip.add(mn);
					super.visitMethodInsn(opcode, owner, name, desc);
				}

				@Override
				public void visitTryCatchBlock(Label start, Label end,
						Label handler, String type) {
					notSkip.add(mn);
					super.visitTryCatchBlock(start, end, handler, type);
				}
			};
		}
	}

	/**
	 * Cache from internal name to resolved type; only successful lookups are stored, so names that
	 * do not resolve are searched again each time.
	 */
	HashMap<String, IType> types = new HashMap<String, IType>();

	/**
	 * Example: java/util/Map$Entry is searched as java.util.Map.Entry; if nothing is found or the
	 * lookup throws, a/B$C$D falls back to a/B by cutting at the first '$', and a name without '$'
	 * that is not found counts as not binary.
	 */
	public boolean isBinary(String internalName) {
		IType iType = types.get(internalName);
		if (iType != null) {
			return iType.isBinary();
		}
		try {
			iType = jprj.findType(internalName.replace('/', '.').replace('$', '.') );
			if (iType != null) {
				types.put(internalName, iType);
				return iType.isBinary();
			}
		} catch (JavaModelException e1) {

		}
		// Fall back to the enclosing type for nested classes
		int indexOf = internalName.indexOf('$');
		if (indexOf != -1) {
			return isBinary(internalName.substring(0, indexOf));
		}
		return false;
	}

	public Instrumentor(CallDictionary dict, IJavaProject jprj) {
		this.dict = dict;
		this.jprj = jprj;
	}

	IJavaProject jprj;

	/**
	 * Leaves jprj null, while isBinary queries jprj on any cache miss, so call tracing needs the
	 * two-argument constructor.
	 */
	public Instrumentor() {
		dict = new CallDictionary();
	}

	public static final String D_TEMP_CD = "D:/tempCd";
	CallDictionary dict;

	/**
	 * Profiler owner type and the binary-call hook signatures, shared by CallTracerParticipant and
	 * MethodEnterExitHookTransformer.
	 */
	static Type methodTrap = Type
			.getObjectType("com/privelor/traps/Profiler");
	static Method enterMethod=Method.getMethod("void enterBinaryCall(int)");
	static Method exitMethod=Method.getMethod("void exitBinaryCall(int)");

	

	public void instrumentClass1(IFile iFile) throws IOException,
			CoreException {
		// A missing file is skipped without error.
		if (!iFile.exists()){
			return;
		}
		BufferedInputStream bs=new BufferedInputStream(iFile.getContents());
		ByteArrayOutputStream bos=new ByteArrayOutputStream(10000);
		try {
			// Copies the stream into memory one byte at a time until read returns -1.
			while (true) {
				if (bs.available() < 0) {
					break;
				}
				int read = bs.read();
				if (read == -1) {
					break;
				} else {
					bos.write(read);
				}
			}
		} finally {
			bs.close();
		}
		byte[] originalBytes=bos.toByteArray();
		ClassReader classReader = new ClassReader(originalBytes);
		Checker classVisitor = new Checker();
		classReader.accept(classVisitor, 0);
		if (classVisitor.instrumented) {
			return;
		}
		String className = classReader.getClassName();
		// Exclusions go by internal name: classes whose name contains client, and classes under
		// com/privelor/gae or com/privelor/traps, are left unchanged.
		if (className.contains("client")) {
			return;
		}
		if (className.startsWith("com/privelor/gae")) {
			return;
		}
		if (className.startsWith("com/privelor/traps")) {
			return;
		}
		byte[] processClass=null;
			// MethodCollector must run in the same pass before the transformer, because the transformer
			// reads notSkip, which MethodCollector fills.
			ClassProcessor processor = new ClassProcessor();
			HashSet<String> notSkip = new HashSet<String>();
			MethodCollector participant = new MethodCollector(notSkip);
			processor.addParticipant(participant);
			HashSet<String> packages = new HashSet<String>();
			packages.add("java/");
			processor.addParticipant(new CallTracerParticipant(this, packages));
			// Only built here; it reads notSkip when the reader drives it below, after
			// processClass has filled the set.
			ClassTransformer transformer = new MethodEnterExitHookTransformer(
					this, notSkip);
			// Null means no participant wanted the class; the transformer pass still runs, on the
			// original bytes.
			processClass = processor.processClass(originalBytes);
			if (processClass==null){
				processClass=originalBytes;
			}

			// The second pass runs on the first pass's output, so hooks from both passes end up in
			// the bytes written back.
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES
					| ClassWriter.COMPUTE_MAXS);
			transformer.setTarget(writer);
			ClassReader reader = new ClassReader(processClass);
			reader.accept(transformer, ClassReader.EXPAND_FRAMES);
			processClass = writer.toByteArray();
			if (processClass != null) {
				// force is true and history is not kept, so the workspace file is overwritten even
				// when out of sync.
				iFile.setContents(new ByteArrayInputStream(processClass), true,
						false, new NullProgressMonitor());
			}

		}
	
}
