/*
 * Extra data that a call storage writes after its counters and creates again by class name.
 */
package com.privelor.traps;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface ICallStorageAttachment {

	void store(DataOutputStream stream) throws IOException  ;
	
	void read(DataInputStream stream) throws IOException  ;
	
}
