/*
 * Checks the bytecode instrumentor. It rewrites a compiled example class in place so that its
 * methods and its outgoing datastore calls report to the Profiler under ids from a CallDictionary.
 * It marks the class with a field so that a second pass leaves the bytes unchanged. The rewritten
 * class is loaded from the temporary folder and run, and the stored counts for each callee and
 * caller pair are checked. Committing the dictionary writes it to Instrumentor.D_TEMP_CD, where it
 * reads back with the same number of entries. Further tests cover binary-type lookup for nested
 * types and ClassProcessor returning null when no rewrite happens.
 */
package com.privelor.instrumentation.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.privelor.instrumentation.processors.ClassProcessor;
import com.privelor.traps.Profiler;
import com.privelor.traps.ProfilerTest;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.EmptyVisitor;

public class InstrumentorTest {

	private static final String SHOP = "com.privelor.example.Shop";

	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(
			new LocalDatastoreServiceTestConfig().setDefaultHighRepJobPolicyUnappliedJobPercentage(0),
			new LocalMemcacheServiceTestConfig());

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		helper.setUp();
		Profiler.clearStorage();
	}

	@After
	public void tearDown() {
		helper.tearDown();
	}

	/**
	 * Count (field 0) of calls to callee from by caller to, with 0 standing for no profiled
	 * caller; -1 if the pair was never recorded.
	 */
	private static int count(int from, int to) throws Exception {
		return ProfilerTest.field(ProfilerTest.read(Profiler.getData()), from, to, 0);
	}

	@Test
	public void rewrittenClassesReportToTheProfilerWithTheDictionarysIds() throws Exception {
		// The class file is copied into the temporary folder because instrumentClass1 rewrites the
		// file it is given in place.
		File shop = folder.newFile("Shop.class");
		Files.copy(new File(ProfileExample.class.getResource("/com/privelor/example/Shop.class").toURI()).toPath(),
				shop.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		CallDictionary dict = new CallDictionary();
		Instrumentor instrumentor = new Instrumentor(dict, ProfileExample.project());
		instrumentor.instrumentClass1(ProfileExample.file(shop));
		byte[] once = Files.readAllBytes(shop.toPath());
		// A second pass must leave the bytes identical, which the ON_POSITIVE_INSTRUMENTED marker
		// field found below makes possible.
		instrumentor.instrumentClass1(ProfileExample.file(shop));
		assertArrayEquals(once, Files.readAllBytes(shop.toPath()));
		final boolean[] marked = { false };
		new ClassReader(once).accept(new EmptyVisitor() {
			@Override
			public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
				marked[0] |= name.equals("ON_POSITIVE_INSTRUMENTED");
				return null;
			}
		}, 0);
		assertTrue(marked[0]);
		dict.commit();
		DataInputStream saved = new DataInputStream(new FileInputStream(Instrumentor.D_TEMP_CD));
		assertEquals(dict.entries.size(), CallDictionary.read(saved).length);
		saved.close();

		// getCallId returns existing ids for signatures already registered. The unchanged entry
		// count proves the instrumentor registered run, order and the datastore put.
		int entries = dict.entries.size();
		int run = dict.getCallId(SHOP, "run", "()Ljava/lang/String;");
		int order = dict.getCallId(SHOP, "order", "(Ljava/lang/String;J)V");
		int put = dict.getCallId("com/google/appengine/api/datastore/DatastoreService", "put",
				"(Lcom/google/appengine/api/datastore/Entity;)Lcom/google/appengine/api/datastore/Key;");
		assertEquals(entries, dict.entries.size());

		Class<?> rewritten = new ProfileExample.SampleLoader(folder.getRoot()).loadClass(SHOP);
		// Running the rewritten class is expected to record run once from the top, order four
		// times from run, and put three times from order.
		assertEquals("3 orders, 6 apples", rewritten.getMethod("run").invoke(null));
		assertEquals(1, count(run, 0));
		assertEquals(4, count(order, run));
		assertEquals(3, count(put, order));

		// The throw out of the outermost frame closes it through the exception hook.
		Method throwing = rewritten.getDeclaredMethod("order", String.class, long.class);
		throwing.setAccessible(true);
		try {
			throwing.invoke(rewritten.newInstance(), "pear", -1L);
		} catch (InvocationTargetException expected) {
		}
		// Called directly, order has no profiled caller, so its pair uses 0, and the throw still
		// closes the frame.
		assertEquals(1, count(order, 0));
	}

	@Test
	public void nestedTypesThatAreNotFoundAskTheEnclosingType() {
		Instrumentor instrumentor = new Instrumentor(new CallDictionary(), ProfileExample.project());
		// A nested type of a library class counts as binary. A nested type of the project and an
		// unknown type do not.
		assertTrue(instrumentor.isBinary("com/google/appengine/api/datastore/FetchOptions$Builder"));
		assertFalse(instrumentor.isBinary("com/privelor/example/Shop$Line"));
		assertFalse(instrumentor.isBinary("no/such/Type"));
	}

	/**
	 * A minimal public class with no members, just enough for processClass to decide whether to
	 * rewrite it.
	 */
	private static byte[] emptyClass(String name) {
		ClassWriter writer = new ClassWriter(0);
		writer.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
		writer.visitEnd();
		return writer.toByteArray();
	}

	@Test
	public void noInterestedParticipantMeansNoRewrite() throws Exception {
		ClassProcessor processor = new ClassProcessor();
		processor.addParticipant(new CallTracerParticipant(new Instrumentor(), new HashSet<String>()));
		// For a class named ProfilerTrap the only participant declines, so processClass returns
		// null; for another name it returns rewritten bytes.
		assertNull(processor.processClass(emptyClass("x/ProfilerTrap")));
		assertNotNull(processor.processClass(emptyClass("x/Profiled")));
	}
}
