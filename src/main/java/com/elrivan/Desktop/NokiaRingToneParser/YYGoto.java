package com.elrivan.Desktop.NokiaRingToneParser;

/**
 * The emulated goto of ParserTab.yyparse: thrown with the label to continue at, caught by the
 * parse loop, which then switches to that label.
 */
class YYGoto extends Exception
{
    int label;

    YYGoto(int label) {
        // No stack trace: this is a jump, not an error.
        super(null, null, false, false);
        this.label = label;
    }
}
