/*
 * Splits BASIC source text into tokens one at a time, recording each token's type code, start and
 * end offsets and, for numbers, a numeric value in a caller-supplied Token. GetToken is the entry
 * point: it returns a token pushed back with PutToken if one is waiting, otherwise it scans a
 * fresh one with GetNewToken. Scanning moves a shared position forward through the text, and the
 * one-slot buffer lets a parser look one token ahead and then give it back.
 */
package com.elrivan.Desktop.BASIC;

/**
 * Scanner - splits BASIC source text into tokens
 *
 */

public class Scanner {
    String inputText;
    int inputLength;
    /**
     * Index of the next unread character; each token produced advances it by at least one, and
     * scanning stops once it reaches inputLength.
     */
    int offset;

    /**
     * One-slot pushback store filled by PutToken and emptied by GetToken; bufferValid tells
     * whether it currently holds a token.
     */
    private Token tokenBuffer = new Token();
    private boolean bufferValid = false;

    /**
     * Constructor.
     *
     * @param inputText the source text to scan
     */
    public Scanner(String inputText) {
        this.inputText = inputText;
        inputLength = inputText.length();
        offset = 0;
    }

    /**
     * Get a new token
     */
    private boolean GetNewToken(Token token) {
        // Returns false only when the text is used up, because every other character starts some
        // token: anything not matched earlier falls through to the operator branch.
        boolean tokenValid = false;

        if (offset < inputLength) {
            char ch = inputText.charAt(offset);

            // EOL
            if (ch == '\n') {
                tokenValid = true;
                token.tokenType = 0;
                token.tokenStart = offset;
                token.tokenEnd = ++offset;
            }
            // white space
            else if ((ch == ' ') || (ch == '\t')) {
                tokenValid = true;
                token.tokenType = 1;
                token.tokenStart = offset;
                token.tokenEnd = ++offset;

                while (offset < inputLength) {
                    ch = inputText.charAt(offset);

                    if ((ch == ' ') || (ch == '\t')) {
                        token.tokenEnd = ++offset;
                    } else {
                        break;
                    }
                }
            }
            // integer constant
            else if ((ch >= '0') && (ch <= '9')) {
                // Digits build value in base 10, a '.' switches to realMode with type 5, and an x
                // or X while value is still 0 switches to hexMode; e.g. "0x1F" gives value 31 with
                // type 3.
                boolean realMode = false;
                boolean hexMode = false;

                tokenValid = true;
                token.tokenType = 3;
                token.tokenStart = offset;
                token.tokenEnd = offset;
                // value is written only for numeric tokens, so other token kinds leave the
                // caller's previous value in place.
                token.value = 0;

                while (offset < inputLength) {
                    ch = inputText.charAt(offset);

                    if (realMode) {
                        if ((ch >= '0') && (ch <= '9')) {
                            token.value = token.value * 10 + (ch - '0');
                            token.tokenEnd = ++offset;
                        } else {
                            break;
                        }
                    }
                    else if (hexMode) {
                        if ((ch >= '0') && (ch <= '9')) {
                            token.value = token.value * 16 + (ch - '0');
                            token.tokenEnd = ++offset;
                        } else if ((ch >= 'a') && (ch <= 'f')) {
                            token.value = (token.value * 16) + (ch - 'a') + 10;
                            token.tokenEnd = ++offset;
                        } else if ((ch >= 'A') && (ch <= 'F')) {
                            token.value = (token.value * 16) + (ch - 'A') + 10;
                            token.tokenEnd = ++offset;
                        } else {
                            if (ch == '#') {
                                token.tokenType = 4;
                                token.tokenEnd = ++offset;
                            }
                            break;
                        }
                    }
                    else {
                        if ((ch >= '0') && (ch <= '9')) {
                            token.value = token.value * 10 + (ch - '0');
                            token.tokenEnd = ++offset;
                        } else if (ch == '.') {
                            token.tokenType = 5;
                            realMode = true;
                            token.tokenEnd = ++offset;
                        } else if ((token.value == 0) && ((ch == 'x') || (ch == 'X'))) {
                            hexMode = true;
                            token.tokenEnd = ++offset;
                        } else {
                            // A trailing '#' is absorbed and changes the type to 4, so "12#" gives
                            // value 12 with type 4; any other character ends the number and is
                            // left for the next token.
                            if (ch == '#') {
                                token.tokenType = 4;
                                token.tokenEnd = ++offset;
                            }
                            break;
                        }
                    }
                }
            }
            // string constant
            else if (ch == '"') {
                // escFlag makes the character after a backslash part of the string, so a quote
                // preceded by a backslash does not close it; the span keeps both quotes and raw
                // escapes, and an unterminated string runs to the end of the input.
                boolean escFlag = false;

                tokenValid = true;
                token.tokenType = 6;
                token.tokenStart = offset;
                token.tokenEnd = ++offset;

                while (offset < inputLength) {
                    ch = inputText.charAt(offset);

                    if (escFlag) {
                        token.tokenEnd = ++offset;
                        escFlag = false;
                    } else {
                        if (ch == '\\') {
                            token.tokenEnd = ++offset;
                            escFlag = true;
                        } else if (ch == '"') {
                            token.tokenEnd = ++offset;
                            break;
                        } else {
                            token.tokenEnd = ++offset;
                        }
                    }
                }
            }
            // identifier
            else if (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'))) {
                tokenValid = true;
                token.tokenType = 2;
                token.tokenStart = offset;
                token.tokenEnd = ++offset;

                while (offset < inputLength) {
                    ch = inputText.charAt(offset);

                    // After the first letter, letters, digits and underscores continue the name;
                    // one trailing %, $ or # is kept and ends it.
                    if (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= '0') && (ch <= '9')) || (ch == '_')) {
                        token.tokenEnd = ++offset;
                    } else {
                        if ((ch == '%') || (ch == '$') || (ch == '#')) {
                            token.tokenEnd = ++offset;
                        }
                        break;
                    }
                }

                // REM terminated by EOL
                if ("REM".equalsIgnoreCase(inputText.substring(token.tokenStart, token.tokenEnd))) {
                    token.tokenType = 8;
                    while (offset < inputLength) {
                        ch = inputText.charAt(offset);

                        if (ch == '\n') {
                            break;
                        } else {
                            token.tokenEnd = ++offset;
                        }
                    }
                }
                // DATA terminated by EOL
                else if ("DATA".equalsIgnoreCase(inputText.substring(token.tokenStart, token.tokenEnd))) {
                    token.tokenType = 9;
                    while (offset < inputLength) {
                        ch = inputText.charAt(offset);

                        if (ch == '\n') {
                            break;
                        } else {
                            token.tokenEnd = ++offset;
                        }
                    }
                }
            }
            // operator
            else {
                // Any other character is a one-character type 7 token, except that <=, <> and >=
                // are joined into two-character tokens; "=<" gives "=" and then "<".
                tokenValid = true;
                token.tokenType = 7;
                token.tokenStart = offset;
                token.tokenEnd = ++offset;

                if (ch == '<') {
                    if (offset < inputLength) {
                        ch = inputText.charAt(offset);

                        if ((ch == '=') || (ch == '>')) {
                            token.tokenEnd = ++offset;
                        }
                    }
                }
                else if (ch == '>') {
                    if (offset < inputLength) {
                        ch = inputText.charAt(offset);

                        if (ch == '=') {
                            token.tokenEnd = ++offset;
                        }
                    }
                }
            }
        }

        return tokenValid;
    }

    /**
     * Copies the fields into tokenBuffer, so the caller may reuse its Token afterwards. Only one
     * token fits: a second push before GetToken prints a message and is dropped.
     */
    void PutToken(Token token) {
        if (bufferValid) {
            System.out.println("Scanner.PutToken> token buffer already in use");
        } else {
            tokenBuffer.tokenType = token.tokenType;
            tokenBuffer.tokenStart = token.tokenStart;
            tokenBuffer.tokenEnd = token.tokenEnd;
            tokenBuffer.value = token.value;
            bufferValid = true;
        }
    }

    /**
     * Return the next token (if any) from the input
     * @param token the token descriptor to receive the next token
     * @return true if there is an additional token available, false if no more tokens
     */
    public boolean GetToken(Token token) {
        // A pushed-back token is handed out first and the buffer is cleared without moving offset;
        // otherwise the next token is scanned from offset.
        boolean tokenValid = false;

        if (bufferValid) {
            token.tokenType = tokenBuffer.tokenType;
            token.tokenStart = tokenBuffer.tokenStart;
            token.tokenEnd = tokenBuffer.tokenEnd;
            token.value = tokenBuffer.value;
            bufferValid = false;
            tokenValid = true;
        } else {
            tokenValid = GetNewToken(token);
        }

        return tokenValid;
    }

}
