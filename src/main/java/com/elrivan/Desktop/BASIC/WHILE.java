/*
 * Holds a Token built from a given one plus two label strings.
 */
package com.elrivan.Desktop.BASIC;

class WHILE {
    Token whileToken;
    String contLabel;
    String breakLabel;

    WHILE(Token whileToken) {
        this.whileToken = new Token(whileToken);
    }
}
