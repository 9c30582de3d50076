package com.privelor.gae.baseviewer.impl;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * Keeps every uploaded item in memory, whatever its size, since an App Engine application may not
 * write files.
 */
public class MemoryFileItemFactory extends DiskFileItemFactory {

	public MemoryFileItemFactory() {
		// A threshold of Integer.MAX_VALUE keeps items in memory, so no repository directory is
		// given.
		super(Integer.MAX_VALUE, null);
	}
}
