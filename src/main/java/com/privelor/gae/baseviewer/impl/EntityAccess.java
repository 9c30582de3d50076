/*
 * Serializes datastore entities to a data stream and reads them back, each framed as a four-byte
 * length followed by that many protocol buffer bytes; read only understands the framing
 * writeEntityToStream produces.
 */
package com.privelor.gae.baseviewer.impl;

import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityTranslator;
import com.google.storage.onestore.v3.OnestoreEntity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class EntityAccess {
	public static void writeEntityToStream(Entity ent,DataOutputStream stream) throws IOException
	{
		OnestoreEntity.EntityProto pr = EntityTranslator.convertToPb(ent);
		byte[] byteArray = pr.toByteArray();
		// The length prefix tells read where this entity ends, so several entities can follow one
		// another on one stream.
		stream.writeInt(byteArray.length);
		stream.write(byteArray);
	}
	public static Entity read(DataInputStream stream)
			throws IOException {
		int length = stream.readInt();
		byte[] arr=readBytes(stream, length);
		OnestoreEntity.EntityProto pr=new OnestoreEntity.EntityProto();
		pr.mergeFrom(arr);
		return EntityTranslator.createFromPb(pr);
	}
	private static byte[] readBytes(DataInputStream stream, int length)
			throws IOException {
		if (length < 0) {
			throw new IOException("Invalid entity length: " + length);
		}
		// The buffer is capped at 8192 bytes so a large declared length is not allocated up front;
		// for example, a length of 20000 is read as 8192, 8192, then 3616 bytes.
		int chunk = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = length;
		while (remaining > 0) {
			// A read may return fewer bytes than asked, so the loop repeats until remaining
			// reaches zero; -1 means the stream ended before the declared length.
			int n = stream.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
