package com.elrivan.Desktop.CodeGen;

/**
 * LinkerException Class
 *
 */
public class LinkerException extends Exception {
    /**
     * The message is kept in this field rather than passed to Exception, so getMessage and
     * toString both return it without the class name.
     */
    private String msg;

    /**
     * Initialize a linker exception with a message
     * @param s message to be used in exception
     */
    LinkerException(String s) {
        // The constructor is package-private, so only CodeGen classes raise this exception.
        msg = s;
    }

    /**
     * Return the message text for this exception
     * @return the message text for this exception
     */
    @Override
    public String getMessage() { return msg; }

    /**
     * Convert this exception to a string value
     * @return the exception message as a string
     */
    @Override
    public String toString() { return msg; }
}
