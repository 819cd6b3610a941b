/*
 * toByteArray hands out the internal buffer uncopied; use size() for the valid length.
 */
package com.galrolia.common;

import java.io.ByteArrayOutputStream;

public class MyByteArrayOutputStream extends ByteArrayOutputStream{
	public synchronized byte[] toByteArray() {
		return buf;
	}

}
