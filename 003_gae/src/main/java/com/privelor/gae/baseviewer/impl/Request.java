package com.privelor.gae.baseviewer.impl;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.PreparedQuery;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.Query.FilterOperator;
import com.google.appengine.api.datastore.Query.SortDirection;
import com.google.appengine.api.datastore.Text;
import com.privelor.auth.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Decodes a binary request made of a UTF key, an int part count, and that many parts, each
 * prefixed by an int type code. All parts are parsed in the constructor, then run in order by
 * run(), writing their results one after another to one response stream.
 */
public class Request {

	public static abstract class RequestPart {

		/**
		 * Subclasses consume their fields from the stream inside the constructor, so field order
		 * must match the writer exactly.
		 */
		public RequestPart(DataInputStream str) {

		}

		public abstract void run(Request r) throws IOException;
	}

	public static class AddPart extends RequestPart {

		private Entity read;

		public AddPart(DataInputStream str) throws IOException {
			super(str);
			read = EntityAccess.read(str);
		}

		@Override
		public void run(Request r) {
			// Rename: the marker properties are removed so they are not stored. The new entity is
			// put before the old key is deleted, so a failure between the two leaves both rather
			// than neither. With no old key, nothing is written.
			if (read.hasProperty("$$OLD_KEY_SET")) {
				// this is rename!

				Key oldKey = (Key) read.getProperty("$$OLD_KEY__key__");
				read.removeProperty("$$OLD_KEY_SET");
				read.removeProperty("$$OLD_KEY__key__");
				if (oldKey!=null){
				DatastoreServiceFactory.getDatastoreService().put(read);
				DatastoreServiceFactory.getDatastoreService().delete(oldKey);}

			} else {
				DatastoreServiceFactory.getDatastoreService().put(read);
			}
		}
	}

	public static class RemovePart extends RequestPart {

		private Entity read;

		public RemovePart(DataInputStream str) throws IOException {
			super(str);
			read = EntityAccess.read(str);
		}

		@Override
		public void run(Request r) {
			DatastoreServiceFactory.getDatastoreService().delete(
					read.getKey());
		}
	}

	public static class UpdatePart extends RequestPart {

		private Entity read;

		public UpdatePart(DataInputStream str) throws IOException {
			super(str);
			read = EntityAccess.read(str);
		}

		@Override
		public void run(Request r) {
			if (read.hasProperty("$$OLD_KEY_SET")) {
				// this is rename!

				Key oldKey = (Key) read.getProperty("$$OLD_KEY__key__");
				read.removeProperty("$$OLD_KEY_SET");
				read.removeProperty("$$OLD_KEY__key__");
				if (oldKey!=null){
				DatastoreServiceFactory.getDatastoreService().put(read);
				DatastoreServiceFactory.getDatastoreService().delete(oldKey);}

			} else {
				DatastoreServiceFactory.getDatastoreService().put(read);
			}
		}
	}

	public static class BulkGetEntry extends RequestPart {

		private Entity read;
		
		public BulkGetEntry(DataInputStream str) throws IOException {
			super(str);
			
			// A leading int is read and discarded.
			str.readInt();
			read = EntityAccess.read(str);
		}

		@Override
		public void run(Request r) throws IOException {
			// The "key" property carries the key collection. The result map omits keys that were
			// not found, so the written count can be smaller than the number requested.
			Collection<Key> keys=(Collection<Key>) read.getProperty("key");
			Map<Key, Entity> bulk = DatastoreServiceFactory.getDatastoreService()
					.get(keys);
			
			r.stream.writeInt(bulk.size());
			for (Entity e:bulk.values()){
				EntityAccess.writeEntityToStream(e, r.stream);
			}
		}
	}
	
	public static class GetEntry extends RequestPart {

		private Entity read;

		public GetEntry(DataInputStream str) throws IOException {
			super(str);
			read = EntityAccess.read(str);
		}

		@Override
		public void run(Request r) throws IOException {
			try {
				Entity bulk = DatastoreServiceFactory.getDatastoreService()
						.get(
								read.getKey());
				// Status 1 is followed by the entity. Status 2 alone means not found.
				r.stream.writeInt(1);
				EntityAccess.writeEntityToStream(bulk, r.stream);
			} catch (EntityNotFoundException e) {
				r.stream.writeInt(2);
			}
		}
	}

	public static class ViewPart extends RequestPart {

		private String kind;
		private Entity filters;
		private String orderBy;
		private boolean ascending;
		private boolean keysonly;
		private boolean count;
		private Key key;
		private int limit;

		public ViewPart(DataInputStream str) throws IOException {
			super(str);
			this.kind = str.readUTF();
			this.orderBy = str.readUTF();
			this.ascending = str.readBoolean();
			this.filters = EntityAccess.read(str);
			this.limit = str.readInt();
			String readUTF = str.readUTF();
			// An empty string means no key.
			if (readUTF.length() > 0) {

				this.key = KeyFactory.stringToKey(readUTF);
			}
			this.keysonly = str.readBoolean();

			this.count = str.readBoolean();
			

		}



		@Override
		public void run(Request r) throws IOException {
			try {
				Query query = new Query(kind);
				if (this.filters != null) {
					for (String s : this.filters.getProperties().keySet()) {
						// Operator entries are looked up per property as
						// "$ONPOSITIVE_FILTER_OPERATOR_" plus the name, and are never filters
						// themselves.
						if (s.startsWith("$ONPOSITIVE_FILTER_OPERATOR")) {
							continue;
						}
						if (s.equals("__key__")) {
							continue;
						}
						Object property = this.filters.getProperty(s);
						Object property2 = this.filters
								.getProperty("$ONPOSITIVE_FILTER_OPERATOR_"
										+ s);
						if (s.equals("ONPOSITIVE_FILTER_FOR_PRIMARY_KEY")) {
							s = "__key__";
						}
						if (s.equals("ONPOSITIVE_FILTER_FOR_PARENT_KEY")) {

							Key asIterable = (Key) property;
							query.setAncestor(asIterable);

							continue;
						}
						// Codes 0 to 4 map to EQUAL, >, >=, < and <=. Any other code adds no
						// filter. A missing operator means EQUAL.
						if (property2 != null) {
							Long operator = (Long) property2;
							if (operator == 0) {
								query.addFilter(s, FilterOperator.EQUAL,
										property);
							}
							if (operator == 1) {
								query.addFilter(s, FilterOperator.GREATER_THAN,
										property);

							}
							if (operator == 2) {
								query.addFilter(s,
										FilterOperator.GREATER_THAN_OR_EQUAL,
										property);

							}
							if (operator == 3) {
								query.addFilter(s, FilterOperator.LESS_THAN,
										property);

							}
							if (operator == 4) {
								query.addFilter(s,
										FilterOperator.LESS_THAN_OR_EQUAL,
										property);

							}
						} else {
							query.addFilter(s, FilterOperator.EQUAL, property);

						}
					}
				}
				// An empty orderBy adds no sort.
				if (this.orderBy != null&&this.orderBy.length()>0) {
					query.addSort(this.orderBy, this.ascending?SortDirection.ASCENDING:SortDirection.DESCENDING);
				}
				
				long start = System.currentTimeMillis();
				PreparedQuery prepare = null;
				FetchOptions options = null;
				// A limit of -1 fetches without a limit.
				if (limit != -1) {
					options = FetchOptions.Builder.withLimit(limit).prefetchSize(limit);
				}
				if (this.keysonly) {
					query.setKeysOnly();
				}
				prepare = DatastoreServiceFactory.getDatastoreService()
						.prepare(query);
				
				// With count set, code 6 and the total precede the rows.
				if (count) {
					int countEntities = prepare.countEntities();
					r.stream.writeInt(6);
					r.stream.writeInt(countEntities);
				}
				
				Iterable<Entity> iterate;
				if (options==null){
					iterate=prepare.asIterable();
				}
				else{
					iterate=prepare.asIterable(options);
				}
				
				Iterator<Entity> iterator = iterate
						.iterator();
				try {
					int maxSize=1000;
					try {

						while (iterator.hasNext()) {
							Entity next = iterator.next();
							Request.cleanup(next);

							// Each entity is serialized into a buffer first, so the size check
							// happens before any of its bytes reach the response.
							ByteArrayOutputStream baos=new ByteArrayOutputStream(maxSize);
							DataOutputStream dps=new DataOutputStream(baos);
							EntityAccess.writeEntityToStream(next, dps);
							dps.close();
							byte[] byteArray = baos.toByteArray();
							// Past 10,000,000 bytes, this writes code 2, a message, an empty trace
							// and the elapsed time, then stops.
							if (r.stream.size() + byteArray.length > 10000000) {
								r.stream.writeInt(2);
								r.stream.writeUTF("Max response size exceeded");
								r.stream.writeUTF("");
								long end = System
										.currentTimeMillis();
								r.stream.writeLong(end - start);
								break;

							}
							r.stream.writeInt(1);
							r.stream.write(byteArray);

							long now=System.currentTimeMillis();
							// After 15 s every row is flushed. After 25 s each row is followed by
							// code 3 and the elapsed time, and iteration continues.
							if (now - start > 15000) {
								r.stream.flush();
							}
							if (now - start > 25000) {
								r.stream
										.writeInt(3);
								r.stream.writeLong(now - start);
							}
						}
					} catch (Throwable e) {
						// Code 2 is followed by the message, the stack trace and the elapsed time.
						r.stream.writeInt(2);
						StringWriter out=new StringWriter();
						e.printStackTrace(new PrintWriter(out));
						r.stream.writeUTF(e.getMessage());
						r.stream.writeUTF(out.toString());
						long end = System.currentTimeMillis();
						r.stream.writeLong(end - start);
					}
				} finally {
					// Runs after every outcome, so each view ends with code 0 and the elapsed
					// time, even after a code 2 record.
					r.stream.writeInt(0);
					long end = System.currentTimeMillis();
					r.stream.writeLong(end - start);
				}
			
				
			} catch (Throwable e) {
				// Code 5 marks a failure outside row iteration, such as query setup or counting.
				r.stream.writeInt(5);
				StringWriter out=new StringWriter();
				e.printStackTrace(new PrintWriter(out));
			
				r.stream.writeUTF(e.getMessage());
				r.stream.writeUTF(out.toString());
			}
		}
	}

	/**
	 * Type codes as they appear on the wire. They must match the client.
	 */
	public  static final int ADD = 1;
	public static final int REMOVE = 2;
	public static final int UPDATE = 3;
	public static final int VIEW = 4;
	public static final int GET_ENTITY = 5;
	public static final int BULK_GET_ENTITY = 6;

	private DataOutputStream stream;
	private static byte[] bytes = new byte[0];

	protected ArrayList<RequestPart> parts = new ArrayList<RequestPart>();

	private String key;

	private boolean local;

	public Request(DataInputStream stream,ServletOutputStream servletOutputStream, HttpServletRequest req)
			throws IOException {
		this.stream = new DataOutputStream(
				servletOutputStream);
		this.key = stream.readUTF();
		local=SessionManager.isLocal(req);
		// Unknown type codes add no part and read no payload for that entry.
		int count = stream.readInt();
		for (int i = 0; i < count; i++) {
			int readInt = stream.readInt();
			switch (readInt) {
			case ADD:
				parts.add(new AddPart(stream));
				break;
			case REMOVE:
				parts.add(new RemovePart(stream));
				break;
			case UPDATE:
				parts.add(new UpdatePart(stream));
				break;
			case VIEW:
				parts.add(new ViewPart(stream));
				break;
			case GET_ENTITY:
				parts.add(new GetEntry(stream));
				break;
			case BULK_GET_ENTITY:
				parts.add(new BulkGetEntry(stream));
				break;
			default:
				break;

			}
		}

	}

	/**
	 * Replaces large values in place. Blob-valued property names are recorded as "name=old value"
	 * pairs, comma separated, in ONPOSITIVE_MAGIC_SHORTENED_PROPERTIES. That property is set,
	 * possibly to an empty string, only when something changed.
	 */
	public static void cleanup(Entity next) {

		Map<String, Object> properties = next.getProperties();
		HashSet<String> shortened_ = new HashSet<String>();
		HashMap<String, Object> toPatch = null;
		for (String s : properties.keySet()) {
			if (s.equals("__key__")) {
				continue;
			} 
			Object object = properties.get(s);
			Object check = check(object, shortened_);
			if (check != object) {
				if (toPatch == null) {
					toPatch = new HashMap<String, Object>();
				}
				toPatch.put(s, check);
			}
		}
		StringBuilder bld=new StringBuilder();
		if (toPatch != null) {
			for (String k : toPatch.keySet()) {
				Object property = next.getProperty(k);
				if (property instanceof Blob) {
					bld.append(k);
					bld.append('=');
					bld.append(property.toString());
					bld.append(',');
				}
				next.setProperty(k, toPatch.get(k));
			}
			if (bld.length()>0){
				// Drops the trailing comma.
				bld=bld.deleteCharAt(bld.length()-1);
			}
			next.setProperty("ONPOSITIVE_MAGIC_SHORTENED_PROPERTIES", bld.toString());
		}
	}

	// Truncates long Text values and replaces Blobs with empty ones
	private static Object check(Object o, HashSet<String> shortened_) {
		// A collection is rebuilt only if some element changed. Otherwise the original instance is
		// returned, so identity comparison detects change.
		if (o instanceof Collection) {
			ArrayList<Object> converted = new ArrayList<Object>();
			boolean hasChanged = false;
			for (Object k2 : ((Collection) o)) {
				Object check2 = check(k2, shortened_);
				if (check2 != k2) {
					hasChanged = true;
				}
				converted.add(check2);
			}
			if (hasChanged) {
				return converted;
			}
			return o;
		}
		if (o instanceof Text) {
			Text o2 = (Text) o;
			String value = o2.getValue();
			// A 1500-character value becomes 103 characters: the first 100 plus "...".
			if (value.length() > 1000) {
				return new Text(value.substring(0, 100) + "...");
			}
		}
		if (o instanceof Blob){
			return new Blob(bytes);
		}
		return o;
	}

	public void run() throws IOException {
		// Local requests skip the key check. A rejected key gets only 500, and no parts run.
		if (!local){
			boolean acceptableKey = SessionManager.isAcceptableKey(this.key);
			if (!acceptableKey){
				this.stream.writeInt(500);
				
				return;
			}
		}
		// 200 precedes all part output.
		this.stream.writeInt(200);
		for (RequestPart p : parts) {
			p.run(this);
		}
	}

}
