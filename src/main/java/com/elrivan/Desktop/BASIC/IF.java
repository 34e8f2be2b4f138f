/*
 * Holds a copy of an IF token, two label names and a flag that starts false.
 */
package com.elrivan.Desktop.BASIC;

class IF
{
	Token ifToken;
	String endIfLabel;
	String ifFailedLabel;
	boolean eolEndIf;
	IF(Token ifToken)
	{
		this.ifToken = new Token(ifToken);
		this.eolEndIf = false;
	}
}
