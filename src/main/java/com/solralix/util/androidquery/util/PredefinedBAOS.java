/*
 * Byte stream sized up front whose toByteArray returns the internal buffer itself, not a copy,
 * once exactly that many bytes have been written.
 */
package com.solralix.util.androidquery.util;

import java.io.ByteArrayOutputStream;

public class PredefinedBAOS extends ByteArrayOutputStream{
	
	public PredefinedBAOS(int size){
		super(size);
	}
	
	@Override
	public byte[] toByteArray(){
		// A stream that grew past or stopped short of its initial size falls back to the copying
		// superclass method.
		return count == buf.length ? buf : super.toByteArray();  
	}

}
