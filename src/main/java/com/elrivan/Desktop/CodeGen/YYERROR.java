/*
 * Unchecked error whose toString returns only the given message.
 */
package com.elrivan.Desktop.CodeGen;

public class YYERROR extends RuntimeException
{
   private String msg;

   YYERROR(String msg)
   {
      this.msg = msg;
   }

   public String toString()
   {
      return this.msg;
   }

}
