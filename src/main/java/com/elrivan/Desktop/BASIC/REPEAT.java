package com.elrivan.Desktop.BASIC;

/**
 * Parser state for an open REPEAT; the labels start null.
 */
class REPEAT
{
	Token repeatToken;
	String loopLabel;
	String contLabel;
	String breakLabel;

	REPEAT(Token repeatToken)
	{
		this.repeatToken = new Token(repeatToken);
	}

}
