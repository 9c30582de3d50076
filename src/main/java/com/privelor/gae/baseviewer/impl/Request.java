/*
 * Runs a binary datastore and blobstore protocol over one servlet request. The constructor reads
 * an access key, a part count and a namespace, and makes that namespace current. It then decodes
 * each typed part at once, so each part must consume exactly its own bytes in wire order. run()
 * checks the key unless the caller is local, writes a status int, and then runs the parts in
 * order. Every part appends its result records to one shared DataOutputStream. Direct parts read,
 * write or delete entities and blobs immediately, while queue parts register a job statistic, post
 * a task and reply with the job id, which a CHECK_STATUS part can later query.
 */
package com.privelor.gae.baseviewer.impl;

import com.google.appengine.api.NamespaceManager;
import com.google.appengine.api.blobstore.BlobInfo;
import com.google.appengine.api.blobstore.BlobInfoFactory;
import com.google.appengine.api.blobstore.BlobKey;
import com.google.appengine.api.blobstore.BlobstoreService;
import com.google.appengine.api.blobstore.BlobstoreServiceFactory;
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
import com.google.appengine.api.datastore.Query.FilterPredicate;
import com.google.appengine.api.datastore.Query.SortDirection;
import com.google.appengine.api.datastore.Text;
import com.google.appengine.api.labs.taskqueue.Queue;
import com.google.appengine.api.labs.taskqueue.QueueFactory;
import com.google.appengine.api.labs.taskqueue.TaskOptions;
import com.privelor.auth.SessionManager;
import com.privelor.gae.baseviewer.taskqueuehandlers.StatisticHandler;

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
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decodes a binary request made of a UTF key, an int part count, a UTF namespace, and that many
 * parts, each prefixed by an int type code. All parts are parsed in the constructor, then run in
 * order by run(), writing their results one after another to one response stream.
 */
@SuppressWarnings("unchecked")
public class Request {
	/**
	 * Type codes that precede each part on the wire; the constructor's switch maps each code to a
	 * part class, and 18 and 19 share one class.
	 */
	public static final int ADD = 1;
	public static final int REMOVE = 2;
	public static final int UPDATE = 3;
	public static final int VIEW = 4;
	public static final int GET_ENTITY = 5;
	public static final int BULK_GET_ENTITY = 6;
	public static final int ADD_BLOB = 7;
	public static final int STORE_BLOB = 8;
	public static final int REMOVE_BLOB = 9;
	public static final int VIEW_BLOB = 10;

	public static final int REMOVE_ALL = 11;
	public static final int REMOVE_PROP = 12;
	public static final int RENAME_PROP = 13;
	public static final int INIT = 14;
	public static final int CHECK_STATUS = 15;
	public static final int COPY_ENT = 16;
	public static final int INDEXATION= 17;
	public static final int SET_PROP_VALUE=18;
	public static final int SET_PROP_VALUE_BY_DEF=19;
	/**
	 * Target URL of every task posted by QueueRequestPart.addTaskToQueue.
	 */
	private static final String CONN_URL = "/appwrench/queuehandler";
	/**
	 * Kind of the entities ViewBlobPart builds to describe blobs; they are only written to the
	 * response, never stored.
	 */
	public static final String BLOB_KIND = "blobstore_entity";
	/**
	 * Filled in wire order by the constructor and executed in the same order by run().
	 */
	protected ArrayList<RequestPart> parts = new ArrayList<RequestPart>();

	/**
	 * Queues a copy job for one entity. After the common kind it reads a count and then a key
	 * string, which is rebuilt in the current namespace before being sent as firstProp.
	 */
	public static class CopyEntityRequestPart extends QueueRequestPart {

		private String key;
		private int count;

		public CopyEntityRequestPart(DataInputStream str) {
			super(str);

			try {
				count = str.readInt();
				key = str.readUTF();
				Key original = KeyFactory.stringToKey(key);
				Key modded = cloneCorrectKey(original);
				key = KeyFactory.keyToString(modded);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		protected int getType() {

			return COPY_ENT;
		}

		protected void initParametersMap() {
			parameters.put("firstProp", key);
			// secondProp and totalPre both carry the same count read from the stream.
			parameters.put("secondProp", String.valueOf(count));
			parameters.put("totalPre", String.valueOf(count));
		}
	}

	/**
	 * Looks up the statistic entity of an earlier queue job by the id that job returned, in this
	 * request's namespace.
	 */
	public static class CheckStatusRequestPart extends RequestPart {

		private String id;

		public CheckStatusRequestPart(DataInputStream str) {
			super(str);
			try {
				id = str.readUTF();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run(Request r) throws IOException {
			Entity e = StatisticHandler.getStatistic(id, r.namespace);
			// Written without a leading marker int, unlike the records of ViewPart and GetEntry.
			EntityAccess.writeEntityToStream(e, r.stream);
		}

	}

	/**
	 * Sends only the common parameters (kind, namespace, jobId, type, itype); it reads nothing
	 * beyond the kind.
	 */
	public static class RemoveAllRequestPart extends QueueRequestPart {

		public RemoveAllRequestPart(DataInputStream str) {
			super(str);
		}

		protected int getType() {

			return REMOVE_ALL;
		}

		protected void initParametersMap() {
		}
	}
	/**
	 * Queues a job that changes the indexation of one property; the boolean goes out as the string
	 * "true" or "false" in secondProp.
	 */
	public static class ChangeIndexationRequestPart extends QueueRequestPart {

		private String property;
		private boolean makeUnindexed;

		public ChangeIndexationRequestPart(DataInputStream str) {
			super(str);
			try {
				property = str.readUTF();
				makeUnindexed=str.readBoolean();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		protected int getType() {

			return INDEXATION;
		}

		protected void initParametersMap() {
			parameters.put("firstProp", property);
			parameters.put("secondProp", String.valueOf(makeUnindexed));
		}
	}
	/**
	 * Handles both SET_PROP_VALUE and SET_PROP_VALUE_BY_DEF, but getType reports SET_PROP_VALUE in
	 * both cases, so only the setDefault flag read from the stream tells them apart.
	 */
	public static class SetPropValueRequestPart extends QueueRequestPart {

		private String property;
		private Entity object;
		private boolean setDefault;

		public SetPropValueRequestPart(DataInputStream str) {
			super(str);
			try {
				property = str.readUTF();
				setDefault=str.readBoolean();
				object = EntityAccess.read(str);			
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		protected int getType() {

			return SET_PROP_VALUE;
		}

		protected void initParametersMap() {
			// The new value is kept through StatisticHandler under the job id instead of as a task
			// parameter. Because this runs inside run's try, a null object or a failure here is
			// reported as status 1.
			StatisticHandler.setTmpStoredObject(jobId, property, object.getProperty(property), namespace);
			parameters.put("firstProp", property);
			parameters.put("secondProp", String.valueOf(setDefault));
		}
	}
	/**
	 * After the kind it reads the old and then the new property name, which are sent as firstProp
	 * and secondProp.
	 */
	public static class RenamePropRequestPart extends QueueRequestPart {

		private String oldProp;
		private String newProp;
		public RenamePropRequestPart(DataInputStream str) {
			super(str);
			try {
				oldProp = str.readUTF();
				newProp = str.readUTF();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		protected int getType() {

			return Request.RENAME_PROP;
		}

		protected void initParametersMap() {			
			parameters.put("firstProp", oldProp);
			parameters.put("secondProp", newProp);
		}
	}

	/**
	 * After the kind it reads one property name, which is sent as firstProp.
	 */
	public static class RemovePropRequestPart extends QueueRequestPart {

		private String prop;

		public RemovePropRequestPart(DataInputStream str) {
			super(str);
			try {
				prop = str.readUTF();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		protected int getType() {
			return Request.REMOVE_PROP;
		}

		protected void initParametersMap() {
			parameters.put("firstProp", prop);
		}

	}

	/**
	 * Base of parts that do their work in a task queue job. Wire layout is the kind string
	 * followed by the subclass's own fields.
	 */
	public static abstract class QueueRequestPart extends RequestPart {
		protected Map<String, String> parameters = new HashMap<String, String>();
		/**
		 * Called from this class's constructor before subclass fields are assigned, so
		 * implementations must return a constant.
		 */
		protected abstract int getType();
		protected String kind;
		/**
		 * Id returned by StatisticHandler.initStatistic; it is sent to the client and passed to
		 * the task so progress can be looked up later.
		 */
		protected String jobId;
		// Parts are read after the Request constructor has set the request's namespace.
		protected String namespace = NamespaceManager.get();

		protected abstract void initParametersMap();

		/**
		 * The statistic is created here during parsing. A statistic therefore exists for each
		 * queue part that parses, whether or not run() later accepts the key.
		 */
		public QueueRequestPart(DataInputStream str) {
			super(str);
			try {
				kind = str.readUTF();
				jobId = StatisticHandler.initStatistic(kind, namespace, getType());
				parameters.put("kind", kind);
				parameters.put("namespace", namespace);
				parameters.put("jobId", jobId);
				// type is INIT (14) for every queued task; the operation itself travels in itype.
				parameters.put("type", String.valueOf(INIT));
				parameters.put("itype", String.valueOf(getType()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run(Request r) throws IOException {
			try {
				// Subclass parameters are added here rather than in the constructor because
				// subclass fields are only assigned after this base constructor returns.
				initParametersMap();
				addTaskToQueue(parameters);
				// Reply layout: 0 and the job id on success, or 1, the message and the full stack
				// trace on any Throwable.
				r.stream.writeInt(0);
				r.stream.writeUTF(jobId);
			} catch (Throwable e) {
				r.stream.writeInt(1);
				r.stream.writeUTF(e.getMessage() == null ? "no message" : e.getMessage());
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				printWriter.close();
				r.stream.writeUTF(stringWriter.toString());
			}
		}

		/**
		 * Posts one POST task to the "onPositiveQueue" queue at CONN_URL, with each map entry as a
		 * form parameter.
		 */
		private static void addTaskToQueue(Map<String, String> params) {
			Queue tq = QueueFactory.getQueue("onPositiveQueue");
			TaskOptions to = TaskOptions.Builder.url(CONN_URL);
			for (String k : params.keySet()) {
				String val = params.get(k);
				to = to.param(k, val);
			}
			to = to.method(TaskOptions.Method.POST);
			tq.add(to);

		}
	}

	/**
	 * The base constructor reads nothing; each subclass reads its own fields right after the type
	 * code, so field order in a subclass constructor is the wire format.
	 */
	public abstract static class RequestPart {
		public RequestPart(DataInputStream str) {
		}

		public abstract void run(Request r) throws IOException;
	}

	/**
	 * Marks blob parts; run() returns false when any instance of this class is in the request. The
	 * constants are property names of the entities these parts read and write.
	 */
	public abstract static class BlobRequestPart extends RequestPart {
		public static final String BLOBKEY_PROP = "blobKey";
		public static final String FILENAME_PROP = "fileName";
		public static final String SIZEF_PROP = "size";
		public static final String DATE_PROP = "created_at";
		public static final String CONTENT_PROP = "content_type";

		public BlobRequestPart(DataInputStream str) {
			super(str);
		}

	}

	/**
	 * Reads an entity whose blobKey property names the blob to serve; it writes nothing to the
	 * part stream.
	 */
	public static class StoreBlobPart extends BlobRequestPart {

		Entity readed;

		public StoreBlobPart(DataInputStream str) {
			super(str);
			try {
				readed = EntityAccess.read(str);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run(Request r) throws IOException {
			BlobstoreService bss = BlobstoreServiceFactory.getBlobstoreService();
			BlobKey key = (BlobKey) readed.getProperty(BlobRequestPart.BLOBKEY_PROP);
			// serve attaches the blob to the HTTP response; without a response object the part
			// does nothing.
			if (r.resp != null) {
				bss.serve(key, r.resp);
			}
		}

	}

	/**
	 * Reads one line, passes it to createUploadUrl, and replies with the URL as an int length
	 * followed by its bytes.
	 */
	public static class AddBlobPart extends BlobRequestPart {

		private String readed;

		public AddBlobPart(DataInputStream str) {
			super(str);
			try {
				// Reads the line byte by byte, leaving the following parts in the stream.
				readed = str.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run(Request r) throws IOException {
			BlobstoreService bss = BlobstoreServiceFactory.getBlobstoreService();

			String modified = bss.createUploadUrl(readed);
			// The length is the character count of the URL, written ahead of the raw bytes of
			// getBytes.
			r.stream.writeInt(modified.length());

			r.stream.write(modified.getBytes());

		}

	}

	/*
	 * Writes every blob info as an entity record, followed by a closing record
	 * with the elapsed time.
	 */
	public static class ViewBlobPart extends BlobRequestPart {
		/**
		 * Only its sign matters: a positive value lists every blob, and zero or a negative value
		 * lists none, so only the closing record is written.
		 */
		int limit;

		public ViewBlobPart(DataInputStream str) {
			super(str);
			try {
				limit = str.readInt();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run(Request r) throws IOException {

			BlobInfoFactory bif = new BlobInfoFactory(DatastoreServiceFactory.getDatastoreService());
			// All blob infos are loaded into memory first; the elapsed time in the records is
			// measured from after this load.
			Iterator<BlobInfo> i = bif.queryBlobInfos();
			List<BlobInfo> res = new ArrayList<BlobInfo>();
			while (i.hasNext()) {
				BlobInfo bi = i.next();
				res.add(bi);
			}

			long l0 = System.currentTimeMillis();
			try {
				if (limit > 0) {

					Iterator<BlobInfo> iter = res.iterator();
					while (iter.hasNext()) {
						BlobInfo b = iter.next();
						BlobKey bk = b.getBlobKey();
						String filename = b.getFilename();
						Entity ne = new Entity(BLOB_KIND);
						ne.setProperty(BlobRequestPart.FILENAME_PROP, filename);
						ne.setProperty(BlobRequestPart.BLOBKEY_PROP, bk);
						ne.setProperty(BlobRequestPart.SIZEF_PROP, b.getSize());
						ne.setProperty(BlobRequestPart.DATE_PROP, b.getCreation());
						ne.setProperty(BlobRequestPart.CONTENT_PROP, b.getContentType());
						// write entity
						r.stream.writeInt(1);
						EntityAccess.writeEntityToStream(ne, r.stream);
						long l2 = System.currentTimeMillis();
						// Past 15 seconds the stream is flushed after each record. Past 25 seconds
						// each later record is also followed by marker 3 and the elapsed millis.
						// The loop keeps going after that.
						if (l2 - l0 > 15000) {
							// just in case flush
							r.stream.flush();
						}
						if (l2 - l0 > 25000) {
							// signal that the request should be repeated
							r.stream.writeInt(3);
							r.stream.writeLong(l2 - l0);
						}
					}
				}
			} catch (Throwable e) {
				// Error record: 2, message, stack trace and elapsed millis. The finally block
				// still appends the 0 record after it.
				r.stream.writeInt(2);
				StringWriter out = new StringWriter();
				e.printStackTrace(new PrintWriter(out));
				r.stream.writeUTF(e.getMessage() == null ? "no message" : e.getMessage());
				r.stream.writeUTF(out.toString());
				long l1 = System.currentTimeMillis();
				r.stream.writeLong(l1 - l0);
			} finally {
				// Runs on success and after an error, so each ViewBlobPart reply ends with 0 and
				// elapsed millis.
				r.stream.writeInt(0);
				long l1 = System.currentTimeMillis();
				r.stream.writeLong(l1 - l0);
			}
		}

	}

	/**
	 * Deletes the blob named by the entity's blobKey property; nothing is written to the stream.
	 */
	public static class RemoveBlobPart extends BlobRequestPart {
		private Entity readed;

		public RemoveBlobPart(DataInputStream str) {
			super(str);
			try {
				readed = EntityAccess.read(str);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run(Request r) throws IOException {
			BlobKey key = (BlobKey) readed.getProperty(BlobRequestPart.BLOBKEY_PROP);
			BlobstoreService bss = BlobstoreServiceFactory.getBlobstoreService();
			bss.delete(key);

		}
	}

	/**
	 * Stores one entity sent by the client. The entity is rebuilt under a key made in the current
	 * namespace, and its properties are copied.
	 */
	public static class AddPart extends RequestPart {
		private Entity read;

		public AddPart(DataInputStream str) throws IOException {
			super(str);
			Entity readed = EntityAccess.read(str);
			Key oldK = readed.getKey();
			Key newK = null;
			// With an incomplete key only kind and parent are kept, so the datastore allocates the
			// id on put. The parent, if any, is rebuilt by cloneCorrectKey.
			if (!oldK.isComplete()) {
				Key pKey = readed.getParent();
				if (pKey != null) {
					Key modded = cloneCorrectKey(pKey);
					read = new Entity(readed.getKind(), modded);
				} else
					read = new Entity(readed.getKind());
				read.setPropertiesFrom(readed);
			} else {
				newK = cloneCorrectKey(oldK);
				read = new Entity(newK);
				read.setPropertiesFrom(readed);
			}
		}

		public void run(Request r) {
			if (read.hasProperty("$$OLD_KEY_SET")) {
				// this is rename!
				Key c = (Key) read.getProperty("$$OLD_KEY__key__");
				read.removeProperty("$$OLD_KEY_SET");
				read.removeProperty("$$OLD_KEY__key__");
				if (c != null) {
					DatastoreServiceFactory.getDatastoreService().put(read);
					DatastoreServiceFactory.getDatastoreService().delete(c);
				}
			} else
				DatastoreServiceFactory.getDatastoreService().put(read);
		}

	}

	/**
	 * Deletes the entity whose key is read from the stream, after rebuilding that key in the
	 * current namespace.
	 */
	public static class RemovePart extends RequestPart {
		private Entity read;

		public RemovePart(DataInputStream str) throws IOException {
			super(str);
			read = EntityAccess.read(str);
		}

		@Override
		public void run(Request r) {
			NamespaceManager.get();
			Key key = read.getKey();
			Key modded = cloneCorrectKey(key);
			DatastoreServiceFactory.getDatastoreService().delete(modded);
		}
	}

	/**
	 * Rebuilds a key chain through KeyFactory, parents first. KeyFactory gives a root key the
	 * current namespace and a child key its parent's, so the result lives in the namespace set by
	 * the Request constructor. An incomplete key gives null.
	 */
	public static Key cloneCorrectKey(Key oldK) {
		Key parent = oldK.getParent();
		if (parent != null) {
			parent = cloneCorrectKey(parent);
		}
		if (oldK.isComplete()) {
			long id = oldK.getId();
			try {
				// An id of 0 marks a name-based key. For example, kind "A" named "x" is recreated
				// as createKey(parent, "A", "x"), and kind "A" with id 42 keeps id 42.
				if (id == 0) {
					return KeyFactory.createKey(parent, oldK.getKind(), oldK.getName());
				} else {
					return KeyFactory.createKey(parent, oldK.getKind(), oldK.getId());
				}
			} catch (SecurityException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}

	}

	/**
	 * Replaces an entity by building a fresh one under the rebuilt key and copying every property
	 * except the rename markers.
	 */
	public static class UpdatePart extends RequestPart {
		private Entity read;

		public UpdatePart(DataInputStream str) throws IOException {
			super(str);
			read = EntityAccess.read(str);
		}

		public void run(Request r) {
			Key oldK = read.getKey();
			Key mod = cloneCorrectKey(oldK);
			Entity newE = new Entity(mod);
			if (read.hasProperty("$$OLD_KEY_SET")) {
				// this is rename!
				Key c = (Key) read.getProperty("$$OLD_KEY__key__");
				read.removeProperty("$$OLD_KEY_SET");
				read.removeProperty("$$OLD_KEY__key__");
				newE.setPropertiesFrom(read);
				if (c != null) {
					DatastoreServiceFactory.getDatastoreService().put(newE);
					DatastoreServiceFactory.getDatastoreService().delete(c);
				}
			} else {
				newE.setPropertiesFrom(read);
				DatastoreServiceFactory.getDatastoreService().put(newE);
			}

		}
	}

	/**
	 * Wire layout is an int that is read and ignored, then an entity whose "key" property holds
	 * the collection of keys to fetch.
	 */
	public static class BulkGetEntry extends RequestPart {
		private Entity read;

		public BulkGetEntry(DataInputStream str) throws IOException {
			super(str);
			str.readInt();
			read = EntityAccess.read(str);
		}

		public void run(Request r) throws IOException {
			Collection<Key> property = (Collection<Key>) read.getProperty("key");
			// The keys are used as sent. Keys with no stored entity are left out of the returned
			// map, so the count written can be smaller than the number of keys asked for.
			Map<Key, Entity> entity = DatastoreServiceFactory.getDatastoreService().get(property);
			r.stream.writeInt(entity.size());
			for (Entity e : entity.values()) {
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

		public void run(Request r) throws IOException {
			Entity entity;
			try {
				// The key is used as sent, not rebuilt. Reply is 1 and the entity when found, or 2
				// alone when it is missing.
				entity = DatastoreServiceFactory.getDatastoreService().get(read.getKey());

				r.stream.writeInt(1);
				EntityAccess.writeEntityToStream(entity, r.stream);
			} catch (EntityNotFoundException e) {
				r.stream.writeInt(2);
			}

		}
	}

	/**
	 * Runs one datastore query and streams its results. The filters arrive as an entity whose
	 * property names and values become query filters.
	 */
	public static class ViewPart extends RequestPart {
		private String kind;
		private Entity filters;
		private String orderBy;
		private boolean ascending;
		private boolean keysonly;
		private boolean count;
		private Key key;
		private int limit;
		private boolean isForStoring;

		/**
		 * Wire order: kind, orderBy, ascending, filters entity, limit, key string (empty for
		 * none), keysonly, count, isForStoring.
		 */
		public ViewPart(DataInputStream str) throws IOException {
			super(str);
			kind = str.readUTF();
			orderBy = str.readUTF();
			ascending = str.readBoolean();
			filters = EntityAccess.read(str);
			limit = str.readInt();
			String keyString = str.readUTF();
			if (keyString.length() > 0)
				this.key=KeyFactory.stringToKey(keyString);
			keysonly = str.readBoolean();
			count = str.readBoolean();
			isForStoring = str.readBoolean();

		}

		@SuppressWarnings("rawtypes")
		public void run(Request r) throws IOException {
			try {
				Query query = new Query(kind);
				if (filters != null) {
					Iterator<String> iter = filters.getProperties().keySet().iterator();

					while (iter.hasNext()) {
						String s = iter.next();
						// Operator entries and the filter entity's own key are not filters. The
						// operator for property p is stored under "$ONPOSITIVE_FILTER_OPERATOR_" +
						// p.
						if (s.startsWith("$ONPOSITIVE_FILTER_OPERATOR")
								|| s.equals(Entity.KEY_RESERVED_PROPERTY)) {
							continue;
						}
						Object property = filters.getProperty(s);
						Object operator = filters.getProperty("$ONPOSITIVE_FILTER_OPERATOR_" + s);
						// This name turns into a __key__ filter, and a Key value is rebuilt in the
						// current namespace first.
						if (s.equals("ONPOSITIVE_FILTER_FOR_PRIMARY_KEY")) {
							// filter on the entity key itself
							s = Entity.KEY_RESERVED_PROPERTY;
							if (property instanceof Key) {
								property = cloneCorrectKey((Key) property);
							}
						}
						if (s.equals("ONPOSITIVE_FILTER_FOR_PARENT_KEY")) {
							// found ancestor
							Key k = (Key) property;
							// The ancestor key is used as sent, not rebuilt.
							query.setAncestor(k);
						} else if (operator != null) {
							// Codes 0 to 4 map to =, >, >=, < and <=; for example, age=30 with
							// operator 1L gives age > 30. Any other code adds no filter for that
							// property.
							Long i = (Long) operator;
							if (i.longValue() == 0) {
								query.addFilter(s, FilterOperator.EQUAL, property);
							}
							if (i.longValue() == 1) {
								query.addFilter(s, FilterOperator.GREATER_THAN, property);
							}
							if (i.longValue() == 2) {
								query.addFilter(s, FilterOperator.GREATER_THAN_OR_EQUAL, property);
							}
							if (i.longValue() == 3) {
								query.addFilter(s, FilterOperator.LESS_THAN, property);
							}
							if (i.longValue() == 4) {
								query.addFilter(s, FilterOperator.LESS_THAN_OR_EQUAL, property);
							}
						} else {
							query.addFilter(s, FilterOperator.EQUAL, property);
						}
					}

				}
				if (orderBy != null && orderBy.length() > 0) {
					query.addSort(orderBy, ascending ? SortDirection.ASCENDING : SortDirection.DESCENDING);
				}
				long l0 = System.currentTimeMillis();
				PreparedQuery prepare = null;
				FetchOptions options = null;
				// A limit of -1 means no fetch options and unbounded iteration; any other value
				// caps both the fetch and the prefetch size.
				if (limit != -1) {
					options = FetchOptions.Builder.withLimit(limit).prefetchSize(limit);
				}
				if (keysonly) {
					query.setKeysOnly();
				}
				prepare = DatastoreServiceFactory.getDatastoreService().prepare(query);
				Iterator<Entity> results = (options == null ? prepare.asIterable() : prepare
						.asIterable(options)).iterator();
				// The count comes from the prepared query, not from the fetched iterator, so it
				// can differ from the number of records written.
				int countEntities = prepare.countEntities();
				// A datastore query sorted on a property skips entities that lack that property.
				// When fewer than limit results match, the same ancestor and filters are run again
				// without a sort, and the missing entities are appended after the sorted ones.
				if (prepare.countEntities() < limit && orderBy != null && orderBy.length() > 0
						&& !orderBy.equals(Entity.KEY_RESERVED_PROPERTY)) {
					Query qq = new Query(kind);
					if (query.getAncestor() != null) {
						qq.setAncestor(query.getAncestor());
					}
					// Only the ancestor and filter predicates are copied; the second query has
					// neither the sort nor the keys-only setting.
					List<FilterPredicate> fp = query.getFilterPredicates();
					Iterator<FilterPredicate> iterator = fp.iterator();
					while (iterator.hasNext()) {
						FilterPredicate fpred = iterator.next();
						qq.addFilter(fpred.getPropertyName(), fpred.getOperator(), fpred.getValue());
					}
					FetchOptions newNo = null;
					if (limit > 0) {
						newNo = FetchOptions.Builder.withLimit(limit);
					}
					prepare = DatastoreServiceFactory.getDatastoreService().prepare(qq);
					Iterator<Entity> iter3 = (newNo == null ? prepare.asIterable() : prepare
							.asIterable(newNo)).iterator();
					ArrayList<Entity> ress = new ArrayList<Entity>();
					while (results.hasNext()) {
						ress.add(results.next());
					}
					while (iter3.hasNext()) {
						Entity tmp = iter3.next();
						// Entity.equals compares keys, so an entity already returned by the sorted
						// query is not added twice. countEntities then becomes the size of the
						// merged list.
						if (!ress.contains(tmp)) {
							ress.add(tmp);
						}
					}
					countEntities = ress.size();
					results = ress.iterator();
				}

				if (count) {
					// Marker 6 with the count comes before any entity records.
					r.stream.writeInt(6);
					r.stream.writeInt(countEntities);
				}
				try {
					int maxSize = 1000;

					try {
						while (results.hasNext()) {
							Entity next = results.next();
							cleanup(next,isForStoring);
							// Each entity is serialized to a buffer first so its size can be
							// checked before anything reaches the response; 1000 is only the
							// buffer's starting capacity.
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(maxSize);
							DataOutputStream stream2 = new DataOutputStream(byteArrayOutputStream);
							EntityAccess.writeEntityToStream(next, stream2);
							stream2.close();
							byte[] byteArray = byteArrayOutputStream.toByteArray();
							// size() counts every byte this DataOutputStream has written,
							// including output from earlier parts of the same request. A record
							// that would take the total past 10,000,000 bytes ends the listing
							// with a 2 record whose stack trace is empty.
							if (r.stream.size() + byteArray.length > 10000000) {
								r.stream.writeInt(2);
								r.stream.writeUTF("Max response size exceeded");
								r.stream.writeUTF("");
								long l1 = System.currentTimeMillis();
								r.stream.writeLong(l1 - l0);
								break;
							} else {
								r.stream.writeInt(1);
								r.stream.write(byteArray);
							}
							long l2 = System.currentTimeMillis();
							if (l2 - l0 > 15000) {
								// just in case flush
								r.stream.flush();
							}
							// As in ViewBlobPart, marker 3 is written after each record once 25
							// seconds have passed, and iteration continues.
							if (l2 - l0 > 25000) {
								// signal that the request should be repeated
								r.stream.writeInt(3);
								r.stream.writeLong(l2 - l0);
							}
						}
					} catch (Throwable e) {
						r.stream.writeInt(2);
						StringWriter out = new StringWriter();
						e.printStackTrace(new PrintWriter(out));
						r.stream.writeUTF(e.getMessage() == null ? "no message" : e.getMessage());
						r.stream.writeUTF(out.toString());
						long l1 = System.currentTimeMillis();
						r.stream.writeLong(l1 - l0);

					} finally {
						// Each listing ends with 0 and elapsed millis, including after a 2 record.
						r.stream.writeInt(0);
						long l1 = System.currentTimeMillis();
						r.stream.writeLong(l1 - l0);
					}
				} finally {
				}
			} catch (Throwable x) {
				// Marker 5 reports a failure raised outside the record loop, such as a bad filter
				// value, a non-Long operator or a failed query. An empty message is sent as "no
				// message".
				r.stream.writeInt(5);
				StringWriter out = new StringWriter();
				x.printStackTrace(new PrintWriter(out));
				if (x.getMessage() == null || x.getMessage().length() == 0) {
					r.stream.writeUTF("no message");
				} else {
					r.stream.writeUTF(x.getMessage());
				}
				r.stream.writeUTF(out.toString());
			}
		}
	}

	/**
	 * Shared by all parts; every part writes its reply here, in part order.
	 */
	private DataOutputStream stream;
	/**
	 * Access key checked in run() unless the caller is local.
	 */
	private String key;
	private boolean local;
	/**
	 * Used only by StoreBlobPart to serve a blob.
	 */
	private HttpServletResponse resp;
	/**
	 * Namespace for the whole request; CheckStatusRequestPart passes it to StatisticHandler.
	 */
	private String namespace;

	public Request(DataInputStream stream, ServletOutputStream servletOutputStream,
			HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Wire layout is the key string, the part count, the namespace, and then for each part an
		// int type code followed by that part's own fields.
		this.stream = new DataOutputStream(servletOutputStream);
		key = stream.readUTF();
		local = SessionManager.isLocal(req);
		this.resp = resp;
		int count = stream.readInt();
		namespace = stream.readUTF();
		// Set before any part is parsed, because the part constructors build keys through
		// cloneCorrectKey and QueueRequestPart reads the current namespace.
		NamespaceManager.set(namespace);
		for (int i = 0; i < count; ++i) {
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
			case ADD_BLOB:
				parts.add(new AddBlobPart(stream));
				break;
			case STORE_BLOB:
				parts.add(new StoreBlobPart(stream));
				break;

			case REMOVE_BLOB:
				parts.add(new RemoveBlobPart(stream));
				break;
			case VIEW_BLOB:
				parts.add(new ViewBlobPart(stream));
				break;

			case REMOVE_ALL:
				parts.add(new RemoveAllRequestPart(stream));
				break;
			case REMOVE_PROP:
				parts.add(new RemovePropRequestPart(stream));
				break;
			case RENAME_PROP:
				parts.add(new RenamePropRequestPart(stream));
				break;
			case INDEXATION:
				parts.add(new ChangeIndexationRequestPart(stream));
				break;
			case CHECK_STATUS:
				parts.add(new CheckStatusRequestPart(stream));
				break;
			case COPY_ENT:
				parts.add(new CopyEntityRequestPart(stream));
				break;
			case SET_PROP_VALUE:
			case SET_PROP_VALUE_BY_DEF:
				parts.add(new SetPropValueRequestPart(stream));
				break;
			// An unknown code adds no part and reads nothing past the code itself.
			default:
				break;
			}

		}

	}

	/**
	 * Replaces large values in place, unless isForStoring. Blob-valued property names are recorded
	 * as "name=old value" pairs, comma separated, in ONPOSITIVE_MAGIC_SHORTENED_PROPERTIES. That
	 * property is set, possibly to an empty string, only when something changed.
	 */
	public static void cleanup(Entity next, boolean isForStoring) {
		Map<String, Object> properties = next.getProperties();
		HashSet<String> shortened = new HashSet<String>();
		HashMap<String, Object> toPatch = null;
		// Only changed values are collected first and applied after the loop, so the property map
		// is not modified while it is being iterated.
		for (String e : properties.keySet()) {
			if (e.equals(Entity.KEY_RESERVED_PROPERTY)) {
				continue;
			}
			Object value = properties.get(e);
			Object afterCheck = check(value, shortened,isForStoring);
			// Null values are left as they are.
			if (value != null) {
				if (!afterCheck.equals(value)) {
					if (toPatch == null) {
						toPatch = new HashMap<String, Object>();
					}
			         toPatch.put(e, afterCheck);
				}
			}
		}
		StringBuilder bld=new StringBuilder();
		// For example, a Text of 1500 characters becomes its first 100 characters plus "...", and
		// an empty Blob is not patched because the empty replacement equals it.
		if (toPatch != null) {
			for (String s : toPatch.keySet()) {
				Object property = next.getProperty(s);
				if (property instanceof Blob) {
					bld.append(s);
					bld.append('=');
					bld.append(property.toString());
					bld.append(',');
				}
				next.setProperty(s, toPatch.get(s));
			}
			if (bld.length()>0){
				bld=bld.deleteCharAt(bld.length()-1);
			}
			// A Blob held inside a collection is replaced but not named in this list, since only
			// direct Blob values are recorded.
			next.setProperty("ONPOSITIVE_MAGIC_SHORTENED_PROPERTIES",bld.toString());
		}
	}

	/**
	 * Zero-length array shared by every empty Blob that check returns.
	 */
	private static byte[] bytes = new byte[0];

	// Truncates long Text values and replaces Blobs with empty ones, unless isForStoring
	private static Object check(Object value, HashSet<String> shortened, boolean isForStoring) {
		// A collection is copied only when some element changed by identity. Otherwise the
		// original object is returned, so cleanup sees no change.
		if (value instanceof Collection<?>) {
			Collection<?> l = (Collection<?>) value;
			ArrayList<Object> m = new ArrayList<Object>();
			Iterator<?> iterator = l.iterator();
			boolean hasChanged = false;
			while (iterator.hasNext()) {
				Object o = iterator.next();
				Object check = check(o, shortened,isForStoring);
				if (check != o) {
					hasChanged = true;
				}
				m.add(check);
			}
			if (hasChanged) {
				return m;
			}
			return value;
		} else if (value instanceof Text) {
			Text t = (Text) value;
			String value2 = t.getValue();
			// Text of 1000 characters or fewer is kept whole; only longer values are cut, to 100
			// characters plus "...".
			if (value2.length() > 1000 && !isForStoring) {
				return new Text(value2.substring(0, 100) + "...");
			}
		} else if (value instanceof Blob && !isForStoring) {
			return new Blob(bytes);
		}
		return value;
	}

	public boolean run() throws IOException {
		// A rejected key gets a single 500 int and no part runs, though every part was already
		// parsed, and for queue parts a statistic was already created.
		if (!local) {
			boolean acceptableKey = SessionManager.isAcceptableKey(key);
			if (!acceptableKey) {
				stream.writeInt(500);
				return true;
			}
		}
		// Status 200 is written before any part output.
		stream.writeInt(200);
		Iterator<RequestPart> iterator = parts.iterator();
		boolean flg=true;
		while (iterator.hasNext()) {
			RequestPart p = iterator.next();
			// The return value is false if the request held any blob part, otherwise true.
			if (p instanceof BlobRequestPart) {
				flg=false;
			}
			p.run(this);
		}
		return flg;
	}

}
