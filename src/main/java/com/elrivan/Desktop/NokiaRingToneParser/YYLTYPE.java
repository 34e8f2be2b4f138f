package com.elrivan.Desktop.NokiaRingToneParser;

/**
 * Location of a symbol on the parser's location stack.
 */
class YYLTYPE
{
    int first_line, first_column;
    int last_line, last_column;
    String text;

    /**
     * Returns a location stack of n entries, every one filled, since the parser writes into the
     * entries' fields.
     */
    static YYLTYPE[] alloc(int n) {
        YYLTYPE[] stack = new YYLTYPE[n];
        for (int i = 0; i < n; i++) {
            stack[i] = new YYLTYPE();
        }
        return stack;
    }
}
