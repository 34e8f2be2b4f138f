/*
 * Holds per-loop state for a FOR statement: a copy of its token plus variable and label names, all
 * null at construction.
 */
package com.elrivan.Desktop.BASIC;

class FOR
{
	Token forToken;
	String controlVariable;
	String termVariable;
	String stepVariable;
	String loopLabel;
	String contLabel;
	String breakLabel;

	FOR(Token forToken)
	{
		this.forToken = new Token(forToken);
		controlVariable = null;
		termVariable = null;
		stepVariable = null;
		contLabel = null;
		breakLabel = null;
	}

}
