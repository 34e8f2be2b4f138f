/*
 * Single callback taking an error message and the current token.
 */
package com.elrivan.Desktop.BASIC;

public interface ParserCallbacks
{
	public void ParseError(String errorMessage, Token currentToken);
}
