package com.elrivan.Desktop.NokiaRingToneParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits melody text into the tokens ParserTab reads: the words VOLUME, TEMPO, NOTE, OCTAVE and
 * STYLE (in any case), unsigned decimal numbers (IVAL, with the value left in parser.yylval as an
 * Integer), the note letters A to G, P (pause), '#' (sharp), 'b' (flat) and ','. White space only
 * separates tokens. Any other character, or an unknown word, comes back as its first character
 * code, which the parser rejects. 0 means end of input.
 */
class Scanner
{
    private static final String[] words = {"VOLUME", "TEMPO", "NOTE", "OCTAVE", "STYLE"};
    private static final int[] wordTokens = {ParserTab.VOLUME, ParserTab.TEMPO, ParserTab.NOTE,
            ParserTab.OCTAVE, ParserTab.STYLE};

    private InputStream in;
    private ParserTab parser;
    /** The character read ahead, or -2 when none is held. */
    private int next = -2;

    Scanner(InputStream in, ParserTab parser) {
        this.in = in;
        this.parser = parser;
    }

    private int peek() throws IOException {
        if (next == -2) next = in.read();
        return next;
    }

    private int read() throws IOException {
        int c = peek();
        next = -2;
        return c;
    }

    int yylex() throws IOException {
        int c = read();
        while (c != -1 && Character.isWhitespace((char) c)) c = read();
        if (c == -1) return 0;

        if (c >= '0' && c <= '9') {
            long value = c - '0';
            while (peek() >= '0' && peek() <= '9') {
                // Stops growing past the int range; any such value is out of range for the parser.
                value = Math.min(value * 10 + read() - '0', Integer.MAX_VALUE);
            }
            parser.yylval = Integer.valueOf((int) value);
            return ParserTab.IVAL;
        }

        if (Character.isLetter((char) c) && "ABCDEFGPb".indexOf(c) < 0) {
            StringBuilder word = new StringBuilder().append((char) c);
            while (peek() != -1 && Character.isLetter((char) peek())) word.append((char) read());
            for (int i = 0; i < words.length; i++) {
                if (words[i].equalsIgnoreCase(word.toString())) return wordTokens[i];
            }
        }
        return c;
    }
}
