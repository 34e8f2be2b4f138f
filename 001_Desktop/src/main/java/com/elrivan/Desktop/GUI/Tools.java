package com.elrivan.Desktop.GUI;

public class Tools
{

/**
 * The extension is added only when the name has no dot anywhere, including in directory parts. A
 * name with any other extension is returned unchanged.
 */
public static String AutoFileExtension(String filename, String extension)
   {
   int offset = filename.lastIndexOf('.');
   if (offset==-1)
      {
      return filename + extension;
      }
   return filename;
   }
}
