package com.elrivan.Desktop.BASIC;

/**
 * A token of the BASIC source: its type, its start and end offsets in the text, and the value of
 * a numeric token.
 */
public class Token {
	public int tokenType;
	public int tokenStart;
	public int tokenEnd;
	public long value;
	
	public Token() {
	}
	
	public Token(Token token) {
		tokenType = token.tokenType;
		tokenStart = token.tokenStart;
		tokenEnd = token.tokenEnd;
		value = token.value;
	}
}
