package com.elrivan.Desktop.NokiaRingToneParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ParserTabTest
{
    private static String parse(String melody) {
        return new ParserTab(melody).Parse();
    }

    /**
     * Expected bytes worked out from the Smart Messaging ringtone format: 02 (two commands),
     * 0100101+filler (ringing-tone programming), 0011101 (sound), 010 (temporary song), 00000001
     * (one pattern), 000 00 0000 (pattern header), 00000111 (seven instructions), then
     * 100 01100 (tempo 12), 101 1001 (volume 9), 011 10 (style 2), 010 01 (scale 1),
     * 001 0110 011 01 (F, 1/8, dotted), 001 1000 011 01 (G), 001 0000 011 01 (pause),
     * zero fill to the byte and the 00 command end.
     */
    @Test
    public void melodyToOttBytes() {
        assertEquals("024a3a804000f1965c92cd30d20d00",
                parse("TEMPO 12 VOLUME 9 STYLE 2 OCTAVE 1 NOTE 6,3,1 G P"));
    }

    /** A letter note is a whole note until a NOTE command gives the duration it then keeps. */
    @Test
    public void letterNotesTakeDurationOfLastNoteCommand() {
        // 001 0001 000 00, 001 0001 100 10, 001 0001 100 10
        assertEquals("024a3a804000644046446400", parse("C NOTE 1,4,2 C"));
    }

    @Test
    public void sharpsAndFlatsNameTheSamePitch() {
        assertEquals(parse("NOTE 2,0,0 NOTE 2,0,0 NOTE 4,0,0 NOTE 4,0,0"), parse("C# Db D# Eb"));
        assertEquals(parse("NOTE 7,0,0 NOTE 7,0,0 NOTE 9,0,0 NOTE 9,0,0 NOTE 11,0,0 NOTE 11,0,0"),
                parse("F# Gb G# Ab A# Bb"));
    }

    @Test
    public void outOfRangeValueFails() {
        assertNull(parse("VOLUME 16 C"));
        assertNull(parse("NOTE 1,8,0"));
    }

    @Test
    public void badTokenFails() {
        assertNull(parse("C x"));
        assertNull(parse("LOUD 3 C"));
        assertNull(parse(""));
    }
}
