/*
 * Runs the whole profiling round trip in one JVM. main copies each compiled sample class into the
 * folder and has Instrumentor rewrite the copy in place. It then commits the call dictionary and
 * loads the rewritten classes through SampleLoader, so they run under local datastore and memcache
 * services instead of the classpath originals. print joins the Profiler's bytes with the
 * dictionary to name each call pair. The dictionary is committed before print reads it back. The
 * project and file objects Instrumentor receives are dynamic proxies built by fake.
 */
package com.privelor.instrumentation.tasks;

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.privelor.gae.profiling.rpc.DataStoreCallProcessor;
import com.privelor.gae.profiling.rpc.MemCacheProcessor;
import com.privelor.traps.CallStorageV1;
import com.privelor.traps.Profiler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;

/**
 * Profiles the sample application com.privelor.example.Shop end to end. It does the hosts' part:
 * as Eclipse, it hands Instrumentor each class file of the sample (copied to the folder
 * "profiled") and a project whose types are binary unless they are the sample's own; as App
 * Engine, it runs the rewritten sample with the local services, then prints the profile.
 */
public class ProfileExample {

	static final String SAMPLE = "com.privelor.example.";

	public static void main(String[] args) throws Exception {
		File folder = new File("profiled");
		folder.mkdirs();
		CallDictionary dict = new CallDictionary();
		Instrumentor instrumentor = new Instrumentor(dict, project());
		// Converting the resource URL to a File needs the compiled classes to sit in a directory;
		// a URL inside a jar has no file scheme, and the File constructor throws on it.
		File classes = new File(ProfileExample.class.getResource("/com/privelor/example").toURI());
		for (File original : classes.listFiles()) {
			File copy = new File(folder, original.getName());
			Files.copy(original.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			// Instrumentor reads and writes only the copy through the IFile proxy, so the classes
			// on the classpath are never rewritten.
			instrumentor.instrumentClass1(file(copy));
		}
		// print reads the dictionary from Instrumentor.D_TEMP_CD after the run, so the entries
		// gathered while instrumenting are committed first.
		dict.commit();
		System.out.println("Instrumented " + classes.listFiles().length + " class files into "
				+ folder.getAbsolutePath() + "; call dictionary (" + dict.entries.size() + " entries) in "
				+ new File(Instrumentor.D_TEMP_CD).getAbsolutePath());

		// A zero unapplied-job percentage makes the local datastore apply each write at once, so
		// the count query in the sample's report sees every order.
		LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig()
				.setDefaultHighRepJobPolicyUnappliedJobPercentage(0), new LocalMemcacheServiceTestConfig());
		helper.setUp();
		try {
			// The class comes from SampleLoader, so it and any sample classes it references are
			// the rewritten copies; loading by name from this class's loader would give the
			// originals.
			Class<?> shop = new SampleLoader(folder).loadClass(SAMPLE + "Shop");
			// run is static, hence the null receiver.
			System.out.println("Shop.run() answered: " + shop.getMethod("run").invoke(null));
			print(Profiler.getData());
		} finally {
			// tearDown runs in finally, so the local services are released even when the run or
			// print throws.
			helper.tearDown();
		}
	}

	static void print(byte[] data) throws IOException {
		DataInputStream dictionary = new DataInputStream(new FileInputStream(Instrumentor.D_TEMP_CD));
		final CallDictionary.CallEntry[] names = CallDictionary.read(dictionary);
		dictionary.close();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// The data starts with an int that comes before the storage; it is read and discarded so
		// that CallStorageV1 starts at its own first field.
		in.readInt();
		CallStorageV1 storage = new CallStorageV1(in);
		System.out.printf("%-28s %-44s %6s %8s %8s%n", "caller", "callee", "count", "time ms", "api ms");
		storage.iterate(new CallStorageV1.StorageIterator() {
			// Each pair's three ints start at data[index] and are printed as count, time and API
			// time. The pair's to id goes in the caller column and its from id in the callee
			// column.
			public void accept(int from, int to, int index, int[] data) {
				System.out.printf("%-28s %-44s %6d %8d %8d%n", name(names, to), name(names, from),
						data[index], data[index + 1], data[index + 2]);
			}
		});
		// Both attachments are cast to DataStoreCallProcessor, since MemCacheProcessor extends it
		// and reuses its getCalls.
		calls("datastore", (DataStoreCallProcessor) storage.getAttachment(DataStoreCallProcessor.class));
		calls("memcache", (DataStoreCallProcessor) storage.getAttachment(MemCacheProcessor.class));
	}

	/**
	 * Id 0 stands for the request itself. Any other id is a 1-based position in the dictionary, so
	 * id 3 reads names[2]. The owner is cut after its last '/' or '.', so owner "a/b/Shop" with
	 * method order prints "Shop.order".
	 */
	static String name(CallDictionary.CallEntry[] names, int id) {
		if (id == 0) {
			return "(request)";
		}
		CallDictionary.CallEntry e = names[id - 1];
		String owner = e.getClName();
		return owner.substring(Math.max(owner.lastIndexOf('/'), owner.lastIndexOf('.')) + 1) + "." + e.getMethodName();
	}

	static void calls(String service, DataStoreCallProcessor processor) {
		for (Map.Entry<String, long[]> e : processor.getCalls().entrySet()) {
			System.out.printf("%s %-10s calls %3d, %4d ms%n", service, e.getKey(), e.getValue()[0], e.getValue()[1]);
		}
	}

	/**
	 * Every call on the returned object goes to handler, and the proxy class is defined in this
	 * class's loader.
	 */
	static <T> T fake(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(ProfileExample.class.getClassLoader(), new Class<?>[] { type },
				handler));
	}

	/**
	 * The Java project: a type is found when the JVM has it, and is binary unless it is the sample's.
	 */
	static IJavaProject project() {
		// The handler ignores which method was called and takes args[0] as a class name. It
		// answers null when the JVM cannot find the class. Otherwise it answers an IType proxy
		// that replies to every call with whether the name lies outside the sample package.
		return fake(IJavaProject.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				final String name = (String) args[0];
				try {
					// Passing false for initialize checks that the class exists without running
					// its static initializers.
					Class.forName(name, false, ProfileExample.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					return null;
				}
				return fake(IType.class, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return !name.startsWith(SAMPLE);
					}
				});
			}
		});
	}

	/**
	 * A workspace file backed by a file on disk.
	 */
	static IFile file(final File file) {
		// exists and getContents work on the disk file; any other method is treated as
		// setContents, whose first argument is a stream copied over the file.
		return fake(IFile.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws IOException {
				if (m.getName().equals("exists")) {
					return file.exists();
				} else if (m.getName().equals("getContents")) {
					return new FileInputStream(file);
				}
				// setContents(InputStream, force, keepHistory, monitor)
				InputStream in = (InputStream) args[0];
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				out.close();
				return null;
			}
		});
	}

	/**
	 * Loads the sample's classes from the rewritten files, everything else from the application.
	 */
	static class SampleLoader extends ClassLoader {
		private final File folder;

		SampleLoader(File folder) {
			// The application loader is the parent, so classes outside the sample resolve as
			// usual.
			super(ProfileExample.class.getClassLoader());
			this.folder = folder;
		}

		@Override
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith(SAMPLE)) {
				return super.loadClass(name, resolve);
			}
			// findLoadedClass returns the class defined earlier; defining the same name twice in
			// one loader throws LinkageError.
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				try {
					// Class names map to flat file names in the folder: SAMPLE + "Shop" reads
					// Shop.class and SAMPLE + "Shop$1" reads Shop$1.class. These match the names
					// the copy loop in main used.
					byte[] bytes = Files.readAllBytes(new File(folder, name.substring(SAMPLE.length()) + ".class").toPath());
					c = defineClass(name, bytes, 0, bytes.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
			return c;
		}
	}
}
