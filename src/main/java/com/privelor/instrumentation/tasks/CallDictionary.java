/*
 * Assigns integer ids to (class, method, descriptor) triples and saves them as a binary table.
 * Instrumentation code calls getCallId while rewriting classes; commit writes the whole table to a
 * fixed file, and read parses the same format back into entries in id order.
 */
package com.privelor.instrumentation.tasks;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;

public class CallDictionary {

	/**
	 * LinkedHashMap keeps first-insertion order, so the k-th entry written by write is the one
	 * whose id is k; the stored value is the zero-based position.
	 */
	public LinkedHashMap<CallEntry, Integer> entries = new LinkedHashMap<CallEntry, Integer>();
	
	// Ids are 1-based, assigned in order of first request
	public int getCallId(String className,String methodName,String descriptor){
		CallEntry e=new CallEntry(className, methodName, descriptor);
		Integer index = entries.get(e);
		// Example: on an empty map the first new triple stores 0 and returns 1, the next new one
		// stores 1 and returns 2, and asking again for the first returns 1 without growing the
		// map.
		if (index==null){
			index=entries.size();
			entries.put(e, index);
		}
		return index+1;
	}
	
	/**
	 * Layout: an int count, then for each entry its class name, method name and descriptor as
	 * modified-UTF strings; read and the CallEntry stream constructor consume exactly this order.
	 */
	public void write(DataOutputStream os) throws IOException{
		os.writeInt(entries.size());
		for(CallEntry e:entries.keySet()){
			e.write(os);
		}
		os.flush();
	}
	
	/**
	 * Map key for one triple; equals and hashCode compare all three fields, and two null fields
	 * count as equal.
	 */
	static class CallEntry{
		private String clName;
		private String methodName;
		private String signature;

		CallEntry(String clName,String methodName,String signature){
			this.clName=clName;
			this.methodName=methodName;
			this.signature=signature;
		}

		CallEntry(DataInputStream dis) throws IOException {
			clName=dis.readUTF();
			methodName=dis.readUTF();
			signature=dis.readUTF();
		}

		public void write(DataOutputStream os) throws IOException {
			os.writeUTF(clName);
			os.writeUTF(methodName);
			os.writeUTF(signature);
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((clName == null) ? 0 : clName.hashCode());
			result = prime * result
					+ ((methodName == null) ? 0 : methodName.hashCode());
			result = prime * result
					+ ((signature == null) ? 0 : signature.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CallEntry other = (CallEntry) obj;
			if (clName == null) {
				if (other.clName != null)
					return false;
			} else if (!clName.equals(other.clName))
				return false;
			if (methodName == null) {
				if (other.methodName != null)
					return false;
			} else if (!methodName.equals(other.methodName))
				return false;
			if (signature == null) {
				if (other.signature != null)
					return false;
			} else if (!signature.equals(other.signature))
				return false;
			return true;
		}
		public String getClName() {
			return clName;
		}
		public String getMethodName() {
			return methodName;
		}
		public String getSignature() {
			return signature;
		}
		
		
	}

	/**
	 * Saves the dictionary with write to Instrumentor.D_TEMP_CD, where SessionDataUploader reads it.
	 */
	public void commit() throws IOException {
		File file = new File(Instrumentor.D_TEMP_CD).getAbsoluteFile();
		// Creates any missing parent directories; the output stream then truncates an existing
		// file.
		file.getParentFile().mkdirs();
		DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			write(os);
		} finally {
			os.close();
		}
	}

	public static CallEntry[] read(DataInputStream dataInputStream)
			throws IOException {
		// Reads the count written by write, then that many entries; a stream that ends early
		// throws EOFException.
		int count = dataInputStream.readInt();
		CallEntry[] result=new CallEntry[count];
		for (int i=0;i<result.length;i++){
			result[i]=new CallEntry(dataInputStream);
		}
		return result;
	}
	
}
