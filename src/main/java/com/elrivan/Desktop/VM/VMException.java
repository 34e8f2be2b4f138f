package com.elrivan.Desktop.VM;

public class VMException extends RuntimeException {

	/**
	 * The error number reported by the VM; subCode is -1 unless given.
	 */
	public int errorCode;
	public Throwable cause;
	public int subCode;
	
	public VMException(int errorCode)
	{
		this.errorCode=errorCode;
		cause=null;
		subCode = -1;
	}
	
	public VMException(int errorCode, Throwable cause)
	{
		this.errorCode=errorCode;
		this.cause=cause;
		subCode = -1;
	}
	
	public VMException(int errorCode, Throwable cause, int subCode)
	{
		this.errorCode=errorCode;
		this.cause=cause;
		this.subCode=subCode;
	}
	
}
