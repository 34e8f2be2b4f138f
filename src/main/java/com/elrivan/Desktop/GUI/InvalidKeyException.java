/*
 * Checked exception that carries only a message; only code in this package can construct it.
 */
package com.elrivan.Desktop.GUI;

public class InvalidKeyException extends Exception
{
	InvalidKeyException(String s)
	{
		super(s);
	}
}
