/*
 * Handles SYSCALL 1 by popping a String from the VM's operand stack and printing it; other IDs
 * return false.
 */
package com.elrivan.Desktop.CodeGen;

import com.elrivan.Desktop.VM.PlugIn;
import com.elrivan.Desktop.VM.VM;

public class TestPlugIn implements PlugIn
{

   public boolean SystemCall(VM vm, int ID)
   {

      boolean Handled = true;
      switch (ID)
      {
         case 0x0001:
         { // print s$
            String s$ = (String) vm.oStack[--vm.oSP];

            System.out.println("\n> " + s$);
            break;
         }
         default:
            Handled = false;
            break;

      }
      return Handled;
   }

}
