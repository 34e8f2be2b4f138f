package com.elrivan.Desktop.GUI;

public class Tools
{

/**
 * The extension is added only when the file's own name has no dot; a dot in a directory part
 * doesn't count. A name with any other extension is returned unchanged.
 */
public static String AutoFileExtension(String filename, String extension)
   {
   int offset = new java.io.File(filename).getName().lastIndexOf('.');
   if (offset==-1)
      {
      return filename + extension;
      }
   return filename;
   }
}
