package com.elrivan.Desktop.CodeGen;

import java.util.HashSet;
import java.util.Set;

/**
 * Label Class
 *
 */
class Label {
    /**
     * -1 means not yet defined. setPC accepts one definition only, and a second one throws
     * YYERROR.
     */
    int PC;
    /**
     * Addresses of two-byte slots to patch. The HashSet drops duplicates and returns them in no
     * fixed order.
     */
    Set refs;

    /**
     * Constructor
     */
    Label() {
        PC = -1;
        refs = new HashSet();
    }

    /**
     * Set the PC value for the label
     */
    void setPC(int PC) {
        if (this.PC == -1) {
            this.PC = PC;
        } else {
            throw new YYERROR("Label already defined");
        }
    }

    /**
     * Return the PC value for the label
     * @return PC
     */
    int getPC() {
        return PC;
    }

    /**
     * Add a new "reference" to be "fixed up"
     * @param addr a reference to be "fixed up"
     */
    void addRef(int addr) {
        refs.add(new Integer(addr));
    }

    /**
     * Return an array of references for this label
     * @return an array of references for this label
     */
    Object[] getRefs() {
        return refs.toArray();
    }
}
