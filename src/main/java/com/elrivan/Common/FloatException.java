package com.elrivan.Common;

/**
 * Raised by Float when an operation has no real result. errorNumber is the BASIC error number
 * that an error trap reads.
 */
public class FloatException extends RuntimeException
{
	public int errorNumber;
	
	public FloatException(int errorNumber_)
	{
		errorNumber = errorNumber_;
	}
}
