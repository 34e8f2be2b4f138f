package com.elrivan.Desktop.VM;

/**
 * Carries a numeric error code, an optional cause, and a sub-code that is -1 when none is given.
 */
public class VMException extends RuntimeException {
	public int errorCode;
	public Throwable cause;
	public int subCode;

	public VMException(int errorCode) {
		this.errorCode = errorCode;
		this.cause = null;
		this.subCode = -1;
	}

	public VMException(int errorCode, Throwable cause) {
		this.errorCode = errorCode;
		this.cause = cause;
		this.subCode = -1;
	}

	public VMException(int errorCode, Throwable cause, int subCode) {
		this.errorCode = errorCode;
		this.cause = cause;
		this.subCode = subCode;
	}
}
