/*
 * Collects the code addresses of a variable's one-byte reference slots; duplicate addresses
 * collapse.
 */
package com.elrivan.Desktop.CodeGen;

import java.util.HashSet;
import java.util.Set;

class Variable
{
   Set refs;

   Variable()
   {
      refs = new HashSet();
   }

   void addRef(int pc)
   {
      refs.add(new Integer(pc));
   }

   Object[] getRefs()
   {
      return refs.toArray();
   }
}
