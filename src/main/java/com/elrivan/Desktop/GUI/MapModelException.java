/*
 * Checked exception that MapModel throws for invalid dimensions, tile numbers or coordinates.
 */
package com.elrivan.Desktop.GUI;

class MapModelException extends Exception {
    MapModelException(String msg) {
        super(msg);
    }
}
