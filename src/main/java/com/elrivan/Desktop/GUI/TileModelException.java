/*
 * Checked exception TileModel throws for an out-of-range tile count, size or number.
 */
package com.elrivan.Desktop.GUI;

public class TileModelException extends Exception 
{
TileModelException(String msg)
   {
   super(msg);
   }
}
