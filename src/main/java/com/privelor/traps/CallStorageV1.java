/*
 * Accumulates profiling totals per caller–callee pair and serializes them. Each pair is packed
 * into a long key, with from shifted into the high 32 bits and to added. PositionMap maps that key
 * to the offset of a three-int slot in IntArray holding the call count, the time, and a third
 * counter shared by API and CPU time. record and incCpu create slots, recordApi only updates
 * existing ones, and iterate walks the table. store writes everything in the order the stream
 * constructor reads it back.
 */
package com.privelor.traps;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class CallStorageV1 {

	/**
	 * Open-addressing hash table with linear probing from non-negative long keys to int values. -1
	 * marks an empty slot, which is why negative keys are rejected, and the shown code has no
	 * removal.
	 */
	static final class PositionMap {
		private long keys[];

		private int values[];

		private int elementsCount = 0;

		private int threshold;

		private static final long EMPTY_KEY = -1L;

		public PositionMap() {
			this(20);
		}

		/**
		 * Sizes below 100 are raised to 100. The table grows once it holds three quarters of its
		 * slots, so 2000 slots grow when 1500 entries are present.
		 */
		public PositionMap(int initialSize) {
			if (initialSize < 100) {
				initialSize = 100;
			}
			threshold = initialSize * 3 / 4;
			keys = new long[initialSize];
			Arrays.fill(keys, EMPTY_KEY);
			values = new int[initialSize * 2];
		}

		/**
		 * Reads the layout written by store: the threshold, the count and the slot count, then all
		 * keys followed by all values.
		 */
		public PositionMap(DataInputStream stream) throws IOException {
			threshold = stream.readInt();
			elementsCount = stream.readInt();
			int length = stream.readInt();
			keys = new long[length];
			values = new int[length];
			for (int a = 0; a < length; a++) {
				this.keys[a] = stream.readLong();
			}
			for (int a = 0; a < length; a++) {
				this.values[a] = stream.readInt();
			}

		}

		/**
		 * Clones both arrays, so the copy and the source change independently.
		 */
		public PositionMap(PositionMap positionMap) {
			this.elementsCount = positionMap.elementsCount;
			this.threshold = positionMap.threshold;
			this.keys = positionMap.keys.clone();
			this.values = positionMap.values.clone();
		}

		public void store(DataOutputStream stream) throws IOException {
			stream.writeInt(threshold);
			stream.writeInt(elementsCount);
			stream.writeInt(keys.length);
			for (int a = 0; a < keys.length; a++) {
				stream.writeLong(this.keys[a]);
			}
			for (int a = 0; a < keys.length; a++) {
				stream.writeInt(this.values[a]);
			}
		}
		/**
		 * Mixes all 64 bits into a non-negative int; Integer.MIN_VALUE, which stays negative after
		 * negation, becomes 0.
		 */
		public int hash6432shift(long key) {
			key = (~key) + (key << 18);
			key = key ^ (key >>> 31);
			key = (key * 21);
			key = key ^ (key >>> 11);
			key = key + (key << 6);
			key = key ^ (key >>> 22);
			int k= (int) key;
			return k>0?k:-k & Integer.MAX_VALUE;
		}

		public int get(long key) {
			if (key < 0) {
				throw new IllegalArgumentException("invalid key " + key);
			}
			// The hash is non-negative, so the modulo gives a valid slot. Probing walks forward
			// and wraps to 0 until it finds the key or an empty slot, and it ends only because the
			// 3/4 threshold keeps empty slots in the table.
			int hash = hash6432shift(key) % keys.length;
			long k;
			for (;;) {
				if (EMPTY_KEY == (k = keys[hash]))
					return -1;
				if (key == k)
					return values[hash];
				if (++hash == keys.length)
					hash = 0;
			}
		}

		public void put(long key, int value) {
			if (key < 0) {
				throw new IllegalArgumentException("invalid key " + key);
			}
			// Growth is checked before the insert, so free slots remain for the probe that
			// follows.
			if (elementsCount >= threshold) {
				rehash();
			}
			int hash = hash6432shift(key) % keys.length;
			long k;
			boolean rehashed = false;
			for (;;) {
				if (EMPTY_KEY == (k = keys[hash])) {
					keys[hash] = key;
					values[hash] = value;
					elementsCount++;
					return;
				}
				if (k == key) {
					values[hash] = value;
					return;
				}
				// Only a probe that wraps past the end a second time, finding no free slot, makes
				// the insert fail.
				if (++hash == keys.length)
					if (rehashed)
						throw new IllegalStateException(
								"failed to add element key=" + key + " value="
										+ value);
					else {
						hash = 0;
						rehashed = true;
					}
			}
		}

		/**
		 * Doubles the slot count and reinserts every live entry. elementsCount stays correct
		 * because the set of keys does not change.
		 */
		private void rehash() {
			PositionMap newHashtable = new PositionMap(keys.length * 2);
			long key = 0;
			for (int i = keys.length; --i >= 0;)
				if ((key = keys[i]) != EMPTY_KEY)
					newHashtable.put(key, values[i]);
			keys = newHashtable.keys;
			values = newHashtable.values;
			threshold = newHashtable.threshold;
		}
	}

	private PositionMap map = new PositionMap();

	/**
	 * Growable int list. add appends at elementsCount, while wideSet and wideGet treat data as an
	 * index that grows to fit n and reads 0 past its end, independent of elementsCount.
	 */
	public static final class IntArray {
		public int data[];

		public int elementsCount = 0;

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof IntArray)) {
				return false;
			}
			IntArray intArray = (IntArray) obj;
			if (this.elementsCount == intArray.elementsCount
					&& Arrays.equals(data, intArray.data)) {
				return true;
			} else {
				return false;
			}
		}

		public IntArray() {
			this(10);
		}

		public IntArray(int initialSize) {
			data = new int[initialSize];
		}

		/**
		 * Reads exactly elementsCount ints, so the array read back has no spare capacity.
		 */
		public IntArray(DataInputStream stream) throws IOException {
			this.elementsCount = stream.readInt();
			data = new int[elementsCount];
			for (int a = 0; a < elementsCount; a++) {
				data[a] = stream.readInt();
			}
		}

		public void store(DataOutputStream stream) throws IOException {
			stream.writeInt(elementsCount);
			for (int a = 0; a < elementsCount; a++) {
				stream.writeInt(data[a]);
			}
		}

		public void add(int value) {

			// When full, capacity becomes twice plus one (10 becomes 21), so even a zero-length
			// array can grow.
			if (this.data.length == this.elementsCount) {
				int data[] = new int[this.data.length * 2 + 1];
				for (int a = 0; a < elementsCount; a++) {
					data[a] = this.data[a];
				}
				this.data = data;
			}
			data[this.elementsCount] = value;
			elementsCount++;
		}

		/**
		 * Grows to exactly n + 1 slots rather than doubling.
		 */
		public void wideSet(int n, int v) {
			if (n >= this.data.length) {
				int data[] = new int[n + 1];
				System.arraycopy(this.data, 0, data, 0, this.data.length);
				this.data = data;
			}
			this.data[n] = v;
		}

		public int wideGet(int n) {
			if (n >= this.data.length) {
				return 0;
			}

			return this.data[n];
		}

		public int get(int n) {
			if (n > elementsCount || n < 0) {
				throw new IllegalArgumentException("invalid index:" + n
						+ ", max allowed " + elementsCount);
			}
			return data[n];
		}

		public void set(int n, int v) {
			if (n > elementsCount || n < 0) {
				throw new IllegalArgumentException("invalid index:" + n
						+ ", max allowed " + elementsCount);
			}
			this.data[n] = v;
		}

		/**
		 * Returns the backing array itself when it is exactly full. Otherwise it trims the array
		 * and keeps the trimmed copy as the new backing array, so the next add must regrow it.
		 */
		public int[] toArray() {
			if (data.length == this.elementsCount) {
				return data;
			}
			int data2[] = new int[this.elementsCount];
			System.arraycopy(data, 0, data2, 0, elementsCount);
			return this.data = data2;
		}

		/**
		 * No bounds check against elementsCount; callers pass slot offsets taken from PositionMap.
		 */
		public void inc(int i) {
			data[i]++;

		}

		public void inc(int i, int systemTime) {
			data[i] += systemTime;

		}

	}

	private IntArray array = new IntArray();

	/**
	 * For example, from 3 and to 5 give the key 3·2^32 + 5. A known pair adds one to its count and
	 * systemTime to its time. A new pair maps to the current elementsCount and appends a count of
	 * 1, the time, and 0 for the third counter.
	 */
	public void record(int from, int to, int systemTime) {
		long key = ((long) from << 32) + to;
		int index = map.get(key);
		if (index != -1) {
			array.inc(index);
			array.inc(index + 1, systemTime);
		} else {
			map.put(key, array.elementsCount);
			array.add(1);
			array.add(systemTime);
			array.add(0);
		}
	}

	/**
	 * Updates only pairs already created by record or incCpu, and an unknown pair throws. It adds
	 * one to the count and apiTime to the third int, the same int that incCpu adds to.
	 */
	public void recordApi(int from, int to, int apiTime) {
		long key = ((long) from << 32) + to;
		int index = map.get(key);
		if (index != -1) {
			array.inc(index);
			array.inc(index + 2, apiTime);
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * The order must match the stream constructor: the version int, the map, the array, the JSP
	 * count and names in id order, then each attachment's class name followed by its own data.
	 */
	public void store(DataOutputStream stream) throws IOException {
		// version
		stream.writeInt(1);
		map.store(stream);
		array.store(stream);
		stream.writeInt(jsps.size());
		for (int a = 0, max = jsps.size(); a < max; a++) {
			stream.writeUTF(jsps.get(a));
		}
		stream.writeInt(attachments.size());
		for (String name : attachments.keySet()) {
			stream.writeUTF(name);
			attachments.get(name).store(stream);
		}
	}

	/**
	 * Starts with the map, so the caller must already have read the version int. JSP names are
	 * registered again in stream order, so getJspId returns the same ids as before.
	 */
	public CallStorageV1(DataInputStream stream) throws IOException {
		map = new PositionMap(stream);
		array = new IntArray(stream);
		int len = stream.readInt();
		for (int a = 0; a < len; a++) {
			String jsp = stream.readUTF();
			jspFiles.put(jsp, jsps.size());
			jsps.add(jsp);
		}
		int attachments = stream.readInt();
		for (int a = 0; a < attachments; a++) {
			String at = stream.readUTF();
			ICallStorageAttachment attachment = null;
			try {
				// Each attachment is created by its class name through a no-arg constructor. If
				// that fails, its data cannot be skipped, so it and the attachments after it are
				// dropped.
				attachment = Class
						.forName(at, false, CallStorageV1.class.getClassLoader())
						.asSubclass(ICallStorageAttachment.class).newInstance();
				this.attachments.put(at, attachment);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
			if (attachment != null) {
				attachment.read(stream);
			}
		}
	}

	private HashMap<String, ICallStorageAttachment> attachments = new HashMap<String, ICallStorageAttachment>();

	private HashMap<String, Integer> jspFiles = new HashMap<String, Integer>();

	/**
	 * Ids count down from Integer.MAX_VALUE: the first location gets MAX_VALUE and the second
	 * MAX_VALUE − 1. A repeated location returns its existing id.
	 */
	public int getJspId(String location) {
		Integer id = jspFiles.get(location);
		if (id == null) {
			id = jsps.size();
			jspFiles.put(location, id);
			jsps.add(location);
		}
		return Integer.MAX_VALUE - id;
	}

	private ArrayList<String> jsps = new ArrayList<String>();

	/**
	 * Starts with 2000 table slots and 2000 ints, so the table grows after 1500 pairs.
	 */
	public CallStorageV1() {
		map = new PositionMap(2000);
		array = new IntArray(2000);
	}

	public static interface StorageIterator {
		void accept(int from, int to, int index, int[] data);
	}

	/**
	 * Visits occupied slots in table order, not in insertion order. index is the slot offset into
	 * the raw backing array, with the count, the time and the third counter at index, index + 1
	 * and index + 2.
	 */
	public void iterate(StorageIterator iterator) {
		for (int a = 0; a < map.keys.length; a++) {
			long key = map.keys[a];
			if (key != -1) {
				long from = (key & 0XFFFFFFFF00000000L) >> 32;
				long to = key & 0X00000000FFFFFFFFL;
				int value = map.values[a];
				iterator.accept((int) from, (int) to, value, array.data);
			}
		}
	}

	/**
	 * Adds CPU time to the third int of the pair's slot. A new pair gets count 0 and time 0, so a
	 * pair can exist with CPU time only.
	 */
	public void incCpu(int from, int to, int cpu) {
		long key = ((long) from << 32) + to;
		int index = map.get(key);
		if (index != -1) {
			array.inc(index + 2, cpu);
		} else {
			map.put(key, array.elementsCount);
			array.add(0);
			array.add(0);
			array.add(cpu);
		}
	}

	/**
	 * Attachments are keyed by class name, so one is kept per class, and a second put of the same
	 * class replaces the first.
	 */
	public synchronized ICallStorageAttachment getAttachment(
			Class<? extends ICallStorageAttachment> attachmentClass) {
		return attachments.get(attachmentClass.getName());
	}

	public synchronized void putAttachment(ICallStorageAttachment at) {
		this.attachments.put(at.getClass().getName(), at);
	}

	public ArrayList<String> getJSPS() {
		return jsps;
	}

}
