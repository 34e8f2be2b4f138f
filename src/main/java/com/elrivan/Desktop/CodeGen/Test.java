/*
 * Hand-assembles three modules plus an *INIT module with Module, links them in the order one,
 * main, two, init, prints the image as hex and runs it in the VM with TestPlugIn as the only
 * plugin. main sets global I% and J%, calls one and two, and prints both after each call. one
 * writes global I% and local J%, and two does the reverse, so the printout after each call shows
 * which names main shares with them.
 */
package com.elrivan.Desktop.CodeGen;

import com.elrivan.Desktop.VM.PlugIn;
import com.elrivan.Desktop.VM.VM;

public class Test
{
   public Test()
   {
   }

   /**
    * Prints 16 bytes per row, each as two lowercase hex digits, after the row offset padded to
    * four digits, so the second row starts with 0010.
    */
   private static void Dump(byte image[])
   {
      for (int i = 0; i < image.length; i++)
      {
         if (i % 16 == 0)
         {
            String loc = Integer.toHexString(i);
            if (i != 0)
               System.out.println("");
            for (int j = 0; j < (4 - loc.length()); j++)
               System.out.print("0");
            System.out.print(loc + " ");
         }
         String x = Integer.toHexString(image[i] & 0xFF);
         if (x.length() == 1)
            System.out.print("0");
         System.out.print(x + " ");
      }
      System.out.println("");
   }


   private static void Run(byte image[])
   {
      PlugIn[] Plugins = new PlugIn[1];

      Plugins[0] = new TestPlugIn();
      VM vm = new VM(Plugins, image);
      vm.Execute(false);
   }

   public static void main(String args[])
   {

      try
      {
         Module main = new Module();

         // variables
         main.ENTRY("main");
         main.PUSHB(11);
         main.STGI("I%");
         main.PUSHB(22);
         main.STGI("J%");

         // main code

         main.CALL("one");

         main.LDGI("I%");
         main.CVTIS();
         main.SYSCALL(0x0001);
         main.LDGI("J%");
         main.CVTIS();
         main.SYSCALL(0x0001);

         main.CALL("two");

         main.LDGI("I%");
         main.CVTIS();
         main.SYSCALL(0x0001);
         main.LDGI("J%");
         main.CVTIS();
         main.SYSCALL(0x0001);

         main.RETURN();

         Module one = new Module();

         one.ENTRY("one");

         one.PUSHB(33);
         one.STGI("I%");
         one.PUSHB(44);
         one.STLI("J%");

         one.LDGI("I%");
         one.CVTIS();
         one.SYSCALL(0x0001);
         one.LDLI("J%");
         one.CVTIS();
         one.SYSCALL(0x0001);

         one.RETURN();

         Module two = new Module();

         two.ENTRY("two");

         two.PUSHB(55);
         two.STLI("I%");
         two.PUSHB(66);
         two.STGI("J%");

         two.LDLI("I%");
         two.CVTIS();
         two.SYSCALL(0x0001);
         two.LDGI("J%");
         two.CVTIS();
         two.SYSCALL(0x0001);

         two.RETURN();

         Module init = new Module();

         init.ENTRY("*INIT");
         init.RETURN();

         Linker linker = new Linker();
         // LinkerException is caught here, while a YYERROR from a repeated ENTRY name reaches the
         // outer catch.
         try
         {
            linker.LinkModule(one);
            linker.LinkModule(main);
            linker.LinkModule(two);
            linker.LinkModule(init);

            byte image[] = linker.toByteArray();
            Dump(image);
            Run(image);
         }
         catch (LinkerException e1)
         {
            e1.printStackTrace();
         }


      }
      catch (YYERROR e)
      {
         e.printStackTrace();
      }

   }
}
