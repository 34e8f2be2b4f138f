package com.elrivan.Desktop.CodeGen;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the code positions of references. Since it is a Set, a position is stored once, and
 * getRefs returns them in no fixed order.
 */
class Variable
{
   Set set;

   Variable()
   {
      set = new HashSet();
   }

   void addRef(int pc)
   {
      set.add(new Integer(pc));
   }

   Object[] getRefs()
   {
      return set.toArray();
   }
}
