package com.elrivan.Desktop.GUI;

/**
 * Static functions to parse numeric strings.
 *
 */
public class NumericStrings {

    /**
     * A version of the standard Integer.parseInt method that selects the
     * number base from the prefix (% binary, 0x or $ hex, leading 0 octal)
     * and accepts a k, m or g suffix as a multiplier.
     */
    public static int parseInt(String s)
            throws NumberFormatException {

        // A null string is rejected with NumberFormatException, as Integer.parseInt does.
        if (s == null)
            throw new NumberFormatException("null");

        // Surrounding whitespace is ignored, but inner spaces still fail.
        s = s.trim();
        int iValue;

        // Prefixes are tested before suffixes, so a k, m or g suffix only works on decimal text:
        // "0x10k" fails. Examples: "%101" gives 5, "$1F" gives 31. Any text starting with 0 is
        // octal, so "010" gives 8, "0" gives 0 and "08" fails.
        if (s.startsWith("%"))
            iValue = Integer.parseInt(s.substring(1), 2);

        else if (s.startsWith("0x") || s.startsWith("0X"))
            iValue = Integer.parseInt(s.substring(2), 16);

        else if (s.startsWith("$"))
            iValue = Integer.parseInt(s.substring(1), 16);

        else if (s.startsWith("0"))
            iValue = Integer.parseInt(s, 8);

        else if (s.endsWith("k") || s.endsWith("K")) {
            // "4k" gives 4 * 1024 = 4096, and "-3k" gives -3072. The multiply wraps silently
            // outside the int range: "2g" gives -2147483648.
            iValue = Integer.parseInt(s.substring(0, s.length() - 1));
            iValue *= 1024;
        } else if (s.endsWith("m") || s.endsWith("M")) {
            iValue = Integer.parseInt(s.substring(0, s.length() - 1));
            iValue *= 1024 * 1024;
        } else if (s.endsWith("g") || s.endsWith("G")) {
            iValue = Integer.parseInt(s.substring(0, s.length() - 1));
            iValue *= 1024 * 1024 * 1024;
        } else
            iValue = Integer.parseInt(s);


        return iValue;
    }

    /**
     * A version of the standard Integer.parseInt method that selects the
     * number base from the prefix (% binary, 0x or $ hex, leading 0 octal)
     * and accepts a k, m or g suffix as a multiplier.  Returns
     * default value on any parsing error.
     */
    public static int parseInt(String s, int defaultValue) {

        // Same rules as parseInt(String). Any NumberFormatException, including from empty text,
        // yields defaultValue. A wrapped multiplier result is not an exception, so it is returned
        // instead of the default.
        int iValue;

        if (s == null)
            iValue = defaultValue;

        else {
            s = s.trim();
            try {
                if (s.startsWith("%"))
                    iValue = Integer.parseInt(s.substring(1), 2);

                else if (s.startsWith("0x") || s.startsWith("0X"))
                    iValue = Integer.parseInt(s.substring(2), 16);

                else if (s.startsWith("$"))
                    iValue = Integer.parseInt(s.substring(1), 16);

                else if (s.startsWith("0"))
                    iValue = Integer.parseInt(s, 8);

                else if (s.endsWith("k") || s.endsWith("K")) {
                    iValue = Integer.parseInt(s.substring(0, s.length() - 1));
                    iValue *= 1024;
                } else if (s.endsWith("m") || s.endsWith("M")) {
                    iValue = Integer.parseInt(s.substring(0, s.length() - 1));
                    iValue *= 1024 * 1024;
                } else if (s.endsWith("g") || s.endsWith("G")) {
                    iValue = Integer.parseInt(s.substring(0, s.length() - 1));
                    iValue *= 1024 * 1024 * 1024;
                } else
                    iValue = Integer.parseInt(s);

            } catch (NumberFormatException e) {
                iValue = defaultValue;
            }
        }

        return iValue;
    }

    /**
     * A version of the standard Long.parseLong method that selects the
     * number base from the prefix (% binary, 0x or $ hex, leading 0 octal)
     * and accepts a k, m or g suffix as a multiplier.
     */
    public static long parseLong(String s)
            throws NumberFormatException {

        if (s == null)
            throw new NumberFormatException("null");

        s = s.trim();
        long longValue;

        if (s.startsWith("%"))
            longValue = Long.parseLong(s.substring(1), 2);

        else if (s.startsWith("0x") || s.startsWith("0X"))
            longValue = Long.parseLong(s.substring(2), 16);

        else if (s.startsWith("$"))
            longValue = Long.parseLong(s.substring(1), 16);

        else if (s.startsWith("0"))
            longValue = Long.parseLong(s, 8);

        else if (s.endsWith("k") || s.endsWith("K")) {
            longValue = Long.parseLong(s.substring(0, s.length() - 1));
            // The multipliers are int constants widened to long. The largest, 1073741824, fits in
            // an int, so "3g" gives 3221225472.
            longValue *= 1024;
        } else if (s.endsWith("m") || s.endsWith("M")) {
            longValue = Long.parseLong(s.substring(0, s.length() - 1));
            longValue *= 1024 * 1024;
        } else if (s.endsWith("g") || s.endsWith("G")) {
            longValue = Long.parseLong(s.substring(0, s.length() - 1));
            longValue *= 1024 * 1024 * 1024;
        } else
            longValue = Long.parseLong(s);


        return longValue;
    }

    /**
     * A version of the standard Long.parseLong method that selects the
     * number base from the prefix (% binary, 0x or $ hex, leading 0 octal)
     * and accepts a k, m or g suffix as a multiplier.  Returns
     * default value on any parsing error.
     */
    public static long parseLong(String s, long defaultValue) {

        // Same rules as parseLong(String), with defaultValue on null or on any
        // NumberFormatException.
        long longValue;

        if (s == null)
            longValue = defaultValue;

        else {
            s = s.trim();
            try {
                if (s.startsWith("%"))
                    longValue = Long.parseLong(s.substring(1), 2);

                else if (s.startsWith("0x") || s.startsWith("0X"))
                    longValue = Long.parseLong(s.substring(2), 16);

                else if (s.startsWith("$"))
                    longValue = Long.parseLong(s.substring(1), 16);

                else if (s.startsWith("0"))
                    longValue = Long.parseLong(s, 8);

                else if (s.endsWith("k") || s.endsWith("K")) {
                    longValue = Long.parseLong(s.substring(0, s.length() - 1));
                    longValue *= 1024;
                } else if (s.endsWith("m") || s.endsWith("M")) {
                    longValue = Long.parseLong(s.substring(0, s.length() - 1));
                    longValue *= 1024 * 1024;
                } else if (s.endsWith("g") || s.endsWith("G")) {
                    longValue = Long.parseLong(s.substring(0, s.length() - 1));
                    longValue *= 1024 * 1024 * 1024;
                } else
                    longValue = Long.parseLong(s);

            } catch (NumberFormatException e) {
                longValue = defaultValue;
            }
        }

        return longValue;
    }

    /**
     * Accepts an unsigned integer in a hex string,
     * and converts to a long.  This functions treats
     * any parsed value as unsigned.
     */
    public static long parseUnsignedLong(String hexString) {

        // Each character shifts 4 bits in: "FF" gives 255. Characters that are not hex digits
        // still shift but add nothing, so "1-2" gives 258. Only the last 16 digits survive, and
        // sixteen F's give -1 as a signed long. Empty text gives 0, and null throws
        // NullPointerException at length().
        long lval = 0;

        for (int i = 0; i < hexString.length(); i++) {
            lval = lval << 4;
            switch (hexString.charAt(i)) {
                case '0':
                    break;
                case '1':
                    lval += 1;
                    break;
                case '2':
                    lval += 2;
                    break;
                case '3':
                    lval += 3;
                    break;
                case '4':
                    lval += 4;
                    break;
                case '5':
                    lval += 5;
                    break;
                case '6':
                    lval += 6;
                    break;
                case '7':
                    lval += 7;
                    break;
                case '8':
                    lval += 8;
                    break;
                case '9':
                    lval += 9;
                    break;
                case 'A':
                case 'a':
                    lval += 10;
                    break;
                case 'B':
                case 'b':
                    lval += 11;
                    break;
                case 'C':
                case 'c':
                    lval += 12;
                    break;
                case 'D':
                case 'd':
                    lval += 13;
                    break;
                case 'E':
                case 'e':
                    lval += 14;
                    break;
                case 'F':
                case 'f':
                    lval += 15;
                    break;
            }
        }

        return lval;
    }

    /**
     * A version of the standard Float.parseFloat method that allows
     * specifying a default return value for any parsing error.
     */
    public static float parseFloat(String s, float defaultValue) {

        float fValue;

        // No trim is needed: Float.parseFloat itself ignores leading and trailing whitespace.
        if (s != null) {
            try {
                fValue = Float.parseFloat(s);
            } catch (NumberFormatException e) {
                fValue = defaultValue;
            }
        } else
            fValue = defaultValue;


        return fValue;
    }

    /**
     * A version of the standard Double.parseDouble method that allows
     * specifying a default return value for any parsing error.
     */
    public static double parseDouble(String s, double defaultValue) {

        double dValue;

        // Null and unparseable text both yield defaultValue.
        if (s != null) {
            try {
                dValue = Double.parseDouble(s);
            } catch (NumberFormatException e) {
                dValue = defaultValue;
            }
        } else
            dValue = defaultValue;


        return dValue;
    }


}
