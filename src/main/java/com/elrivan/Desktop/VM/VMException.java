/*
 * An unchecked exception carrying a VM error number and, from the longer constructors, the
 * throwable behind it and the source offset where it arose; all three are public fields read
 * directly.
 */
package com.elrivan.Desktop.VM;

public class VMException extends RuntimeException {

	/**
	 * The error number reported by the VM; sourceOffset is -1 unless given.
	 */
	public int errorCode;
	public Throwable cause;
	public int sourceOffset;
	
	public VMException(int errorCode)
	{
		this.errorCode=errorCode;
		cause=null;
		sourceOffset = -1;
	}
	
	public VMException(int errorCode, Throwable cause)
	{
		this.errorCode=errorCode;
		this.cause=cause;
		sourceOffset = -1;
	}
	
	public VMException(int errorCode, Throwable cause, int sourceOffset)
	{
		this.errorCode=errorCode;
		this.cause=cause;
		this.sourceOffset=sourceOffset;
	}
	
}
