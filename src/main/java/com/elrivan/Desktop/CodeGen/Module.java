/*
 * Assembles one module's bytecode: each opcode method appends its opcode byte to the 64 KB code
 * buffer at PC, followed by any inline operand. Branches, calls, RESTORE and variable accesses do
 * not write addresses. Instead they record the current PC in a Label or Variable keyed by the
 * upper-cased name and skip a slot, 2 bytes for labels and 1 byte for variables. DefineLabel and
 * DefineGlobalLabel fix where a label points, before or after its references. ENTRY must come
 * before RETURN, since RETURN fills the byte ENTRY reserved with the number of distinct local
 * names seen so far.
 */
package com.elrivan.Desktop.CodeGen;

import java.util.Hashtable;

public class Module
{
   // labels
   Hashtable globalLabels = new Hashtable();
   /**
    * Both label tables map an upper-cased name to a Label; DefineLabel writes to both, while each
    * reference goes to only one, chosen by the instruction.
    */
   Hashtable codeLabels = new Hashtable();
   Hashtable dataLabels = new Hashtable();
   /**
    * Counters behind MakeLabel and MakeTemp; each Module numbers from zero, so two modules can
    * both produce _L0.
    */
   private int labelCount = 0;
   private int tempCount = 0;

   // variables
   Hashtable localVariables = new Hashtable();
   Hashtable globalVariables = new Hashtable();


   /**
    * The code buffer is fixed at 65536 bytes; emitting past its end throws
    * ArrayIndexOutOfBoundsException.
    */
   byte code[];
   int PC; // Program Counter (address of next instruction to generate)

   /**
    * DP indexes the next free data byte and is advanced only by AppendData; DefineLabel records DP
    * as a label's data address.
    */
   byte data[];
   int DP;

   public Module()
   {
      code = new byte[65536];
      data = new byte[65536];
   }

   /**
    * Each call returns a new name, _L0, _L1 and so on; MakeTemp follows the same scheme with _T.
    */
   public String MakeLabel()
   {
      return "_L" + Integer.toString(labelCount++);
   }

   public String MakeTemp()
   {
      return "_T" + Integer.toString(tempCount++);
   }

   /**
    * A name counts as defined when either its code or its data Label has a PC other than -1, the
    * value this class treats as not yet bound; global labels are not checked.
    */
   public boolean isLabelDefined(String label)
   {
      boolean result = false;

      // Names are case-insensitive: every lookup and insert in this class upper-cases first, so
      // foo and FOO are one label or variable.
      label = label.toUpperCase();

      Label l = (Label) codeLabels.get(label);
      if (l != null && l.getPC() != -1)
         result = true;

      l = (Label) dataLabels.get(label);
      if (l != null && l.getPC() != -1)
         result = true;
      return result;
   }

   /**
    * Binds the name to the current PC in the code table and the current DP in the data table, so
    * one name can serve both as a branch target and a RESTORE target. Redefining silently moves
    * it; unlike DefineGlobalLabel, nothing is thrown.
    */
   public void DefineLabel(String label)
   {
      label = label.toUpperCase();

      Label l = (Label) codeLabels.get(label);
      if (l == null)
      {
         l = new Label();
         codeLabels.put(label, l);
      }
      l.setPC(PC);

      l = (Label) dataLabels.get(label);
      if (l == null)
      {
         l = new Label();
         dataLabels.put(label, l);
      }
      l.setPC(DP);

   }

   /**
    * Records the current PC as the position of a 2-byte address slot, then skips the slot without
    * writing it, so it stays zero unless written elsewhere. Call it right after the opcode byte so
    * the slot follows it.
    */
   void ReferenceCodeLabel(String label)
   {
      label = label.toUpperCase();

      Label l = (Label) codeLabels.get(label);
      if (l == null)
      {
         l = new Label();
         codeLabels.put(label, l);
      }
      l.addRef(PC);

      PC += 2;
   }

   /**
    * Same as ReferenceCodeLabel, but the name goes into the data table, where DefineLabel stores
    * DP; the slot itself still lies in the code buffer.
    */
   void ReferenceDataLabel(String label)
   {
      label = label.toUpperCase();

      Label l = (Label) dataLabels.get(label);
      if (l == null)
      {
         l = new Label();
         dataLabels.put(label, l);
      }
      l.addRef(PC);

      PC += 2;
   }

   /**
    * True for names added by GlobalVariable or by any global-variable reference; locals are not
    * consulted.
    */
   public boolean isGlobalVariable(String name)
   {
      name = name.toUpperCase();

      Variable v = (Variable) globalVariables.get(name);
      if (v != null)
         return true;
      else
         return false;
   }

   /**
    * Declares a global without emitting code; an existing entry is kept along with its references.
    */
   public void GlobalVariable(String name)
   {
      name = name.toUpperCase();

      Variable v = (Variable) globalVariables.get(name);
      if (v == null)
      {
         v = new Variable();
         globalVariables.put(name, v);
      }
   }

   /**
    * The LD, ST and DIM dispatchers pick the local form only if the name was already declared or
    * referenced as local. Otherwise they fall back to the global form.
    */
   private boolean isLocalVariable(String name)
   {
      name = name.toUpperCase();

      Variable v = (Variable) localVariables.get(name);
      if (v != null)
         return true;
      else
         return false;
   }

   /**
    * Declares a local without emitting code; from then on the LD, ST and DIM dispatchers choose
    * the local opcodes for this name, and RETURN counts it.
    */
   public void LocalVariable(String name)
   {
      name = name.toUpperCase();

      Variable v = (Variable) localVariables.get(name);
      if (v == null)
      {
         v = new Variable();
         localVariables.put(name, v);
      }
   }

   /**
    * Unlike label references, a variable slot is one byte wide. An unknown name is created as a
    * global here, so later dispatcher calls treat it as global.
    */
   void ReferenceGlobalVariable(String name)
   {
      name = name.toUpperCase();

      Variable v = (Variable) globalVariables.get(name);
      if (v == null)
      {
         v = new Variable();
         globalVariables.put(name, v);
      }
      v.addRef(PC);
      PC += 1;
   }

   /**
    * Creates the local on first use, which makes later dispatcher calls choose the local form and
    * raises the count RETURN writes.
    */
   void ReferenceLocalVariable(String name)
   {
      name = name.toUpperCase();

      Variable v = (Variable) localVariables.get(name);
      if (v == null)
      {
         v = new Variable();
         localVariables.put(name, v);
      }
      v.addRef(PC);
      PC += 1;
   }

   /**
    * Creates the label if it was only referenced so far, then binds it to PC; a second definition
    * throws YYERROR.
    */
   public void DefineGlobalLabel(String label)
   {
      label = label.toUpperCase();

      Label l = (Label) globalLabels.get(label);
      if (l == null)
      {
         l = new Label();
         globalLabels.put(label, l);
      }
      if (l.getPC() == -1)
         l.setPC(PC);
      else
         throw new YYERROR("Global Label already defined");
   }

   /**
    * CALL targets live in this table, so a label made with DefineLabel cannot satisfy a CALL, and
    * an ENTRY name cannot satisfy JMP or JSR.
    */
   void ReferenceGlobalLabel(String label)
   {
      label = label.toUpperCase();

      Label l = (Label) globalLabels.get(label);
      if (l == null)
      {
         l = new Label();
         globalLabels.put(label, l);
      }
      l.addRef(PC);

      PC += 2;
   }

   /**
    * Only the low 8 bits of b are stored, so 0x1FF becomes 0xFF; PC then points past the byte.
    */
   public void AppendCode(int b)
   {
      code[PC++] = (byte) b;
   }

   public void AppendData(int b)
   {
      data[DP++] = (byte) b;
   }

   // OPCODES

   public void ADDF()
   {
      // Opcode methods without parameters each append exactly one byte and no operand.
      AppendCode(0x61);
   }

   public void ADDI()
   {
      AppendCode(0x48);
   }

   public void ADDL()
   {
      AppendCode(0x56);
   }

   public void ADDS()
   {
      AppendCode(0x7A);
   }

   public void ANDI()
   {
      AppendCode(0x4D);
   }

   public void ANDL()
   {
      AppendCode(0x5B);
   }

   /**
    * Every branch is its opcode followed by a 2-byte code-label slot, 3 bytes in all: BEQ at PC 10
    * puts the slot at 11 and leaves PC at 13.
    */
   public void BEQ(String label)
   {
      AppendCode(0x09);
      ReferenceCodeLabel(label);
   }

   public void BGE(String label)
   {
      AppendCode(0x0E);
      ReferenceCodeLabel(label);
   }

   public void BGT(String label)
   {
      AppendCode(0x0D);
      ReferenceCodeLabel(label);
   }

   public void BLE(String label)
   {
      AppendCode(0x0C);
      ReferenceCodeLabel(label);
   }

   public void BLT(String label)
   {
      AppendCode(0x0B);
      ReferenceCodeLabel(label);
   }

   public void BNE(String label)
   {
      AppendCode(0x0A);
      ReferenceCodeLabel(label);
   }

   /**
    * Same 3-byte layout as JSR, but the slot is recorded in the global label table.
    */
   public void CALL(String label)
   {
      AppendCode(0x04);
      ReferenceGlobalLabel(label);
   }

   public void CMPF()
   {
      AppendCode(0x60);
   }

   public void CMPI()
   {
      AppendCode(0x47);
   }

   public void CMPL()
   {
      AppendCode(0x55);
   }

   public void CMPS()
   {
      AppendCode(0x79);
   }

   public void CVTIL()
   {
      AppendCode(0x16);
   }

   public void CVTIF()
   {
      AppendCode(0x17);
   }

   public void CVTIS()
   {
      AppendCode(0x18);
   }

   public void CVTLI()
   {
      AppendCode(0x19);
   }

   public void CVTLS()
   {
      AppendCode(0x1A);
   }

   public void CVTFI()
   {
      AppendCode(0x1B);
   }

   public void CVTFS()
   {
      AppendCode(0x1C);
   }

   public void CVTSI()
   {
      AppendCode(0x1D);
   }

   public void CVTSL()
   {
      AppendCode(0x1E);
   }

   public void CVTSF()
   {
      AppendCode(0x1F);
   }

   public void DIMGI(String name)
   {
      AppendCode(0x26);
      ReferenceGlobalVariable(name);
   }

   public void DIMGL(String name)
   {
      AppendCode(0x27);
      ReferenceGlobalVariable(name);
   }

   public void DIMGS(String name)
   {
      AppendCode(0x28);
      ReferenceGlobalVariable(name);
   }

   /**
    * Each dispatcher asks isLocalVariable once and then references the name in the chosen form, so
    * a name seen here for the first time becomes global.
    */
   public void DIMI(String name)
   {
      if (isLocalVariable(name))
         DIMLI(name);
      else
         DIMGI(name);
   }

   public void DIML(String name)
   {
      if (isLocalVariable(name))
         DIMLL(name);
      else
         DIMGL(name);
   }

   public void DIMS(String name)
   {
      if (isLocalVariable(name))
         DIMLS(name);
      else
         DIMGS(name);
   }

   public void DIMLI(String name)
   {
      AppendCode(0x29);
      ReferenceLocalVariable(name);
   }

   public void DIMLL(String name)
   {
      AppendCode(0x2A);
      ReferenceLocalVariable(name);
   }

   public void DIMLS(String name)
   {
      AppendCode(0x2B);
      ReferenceLocalVariable(name);
   }

   public void DIVF()
   {
      AppendCode(0x64);
   }

   public void DIVI()
   {
      AppendCode(0x4B);
   }

   public void DIVL()
   {
      AppendCode(0x59);
   }

   public void DROPI()
   {
      AppendCode(0x44);
   }

   public void DROPL()
   {
      AppendCode(0x52);
   }

   public void DROPS()
   {
      AppendCode(0x76);
   }

   public void DUPI()
   {
      AppendCode(0x46);
   }

   public void DUPL()
   {
      AppendCode(0x54);
   }

   public void DUPS()
   {
      AppendCode(0x78);
   }

   /**
    * The global label is bound before the 0x01 byte, so it addresses the opcode itself. A null
    * label uses main, and a name already given to ENTRY throws YYERROR from DefineGlobalLabel.
    */
   public void ENTRY(String label)
   {
      if (label != null)
         DefineGlobalLabel(label);
      else
         DefineGlobalLabel("main");

      AppendCode(0x01);
      // The byte after the opcode is skipped, not written, until RETURN stores the local count
      // there.
      nvarsAddress = PC++;
   }


   /**
    * Holds 0 until ENTRY runs, so ENTRY must be called before RETURN.
    */
   private int nvarsAddress = 0;

   public void EORI()
   {
      AppendCode(0x4F);
   }

   public void EORL()
   {
      AppendCode(0x5D);
   }

   public void HALT()
   {
      AppendCode(0x00);
   }

   public void JMP(String label)
   {
      AppendCode(0x06);
      ReferenceCodeLabel(label);
   }

   public void JSR(String label)
   {
      AppendCode(0x05);
      ReferenceCodeLabel(label);
   }

   public void LDI(String name)
   {
      if (isLocalVariable(name))
         LDLI(name);
      else
         LDGI(name);
   }

   public void LDL(String name)
   {
      if (isLocalVariable(name))
         LDLL(name);
      else
         LDGL(name);
   }

   public void LDIA(String name)
   {
      if (isLocalVariable(name))
         LDLIA(name);
      else
         LDGIA(name);
   }

   public void LDLA(String name)
   {
      if (isLocalVariable(name))
         LDLLA(name);
      else
         LDGLA(name);
   }


   public void LDSA(String name)
   {
      if (isLocalVariable(name))
         LDLSA(name);
      else
         LDGSA(name);
   }

   public void LDS(String name)
   {
      if (isLocalVariable(name))
         LDLS(name);
      else
         LDGS(name);
   }

   void LDGI(String name)
   {
      AppendCode(0x2C);
      ReferenceGlobalVariable(name);
   }

   void LDGIA(String name)
   {
      AppendCode(0x32);
      ReferenceGlobalVariable(name);
   }

   void LDGL(String name)
   {
      AppendCode(0x2D);
      ReferenceGlobalVariable(name);
   }

   void LDGLA(String name)
   {
      AppendCode(0x33);
      ReferenceGlobalVariable(name);
   }

   void LDGS(String name)
   {
      AppendCode(0x2E);
      ReferenceGlobalVariable(name);
   }

   void LDGSA(String name)
   {
      AppendCode(0x34);
      ReferenceGlobalVariable(name);
   }

   void LDLI(String name)
   {
      AppendCode(0x2F);
      ReferenceLocalVariable(name);
   }

   void LDLIA(String name)
   {
      AppendCode(0x35);
      ReferenceLocalVariable(name);
   }

   void LDLL(String name)
   {
      AppendCode(0x30);
      ReferenceLocalVariable(name);
   }

   void LDLLA(String name)
   {
      AppendCode(0x36);
      ReferenceLocalVariable(name);
   }

   void LDLS(String name)
   {
      AppendCode(0x31);
      ReferenceLocalVariable(name);
   }

   void LDLSA(String name)
   {
      AppendCode(0x37);
      ReferenceLocalVariable(name);
   }

   public void MODI()
   {
      AppendCode(0x4C);
   }

   public void MODL()
   {
      AppendCode(0x5A);
   }

   public void MULF()
   {
      AppendCode(0x63);
   }

   public void MULI()
   {
      AppendCode(0x4A);
   }

   public void MULL()
   {
      AppendCode(0x58);
   }

   public void NEGF()
   {
      AppendCode(0x65);
   }

   public void NEGI()
   {
      AppendCode(0x50);
   }

   public void NEGL()
   {
      AppendCode(0x5E);
   }

   public void NOTI()
   {
      AppendCode(0x51);
   }

   public void NOTL()
   {
      AppendCode(0x5F);
   }

   public void ORI()
   {
      AppendCode(0x4E);
   }

   public void ORL()
   {
      AppendCode(0x5C);
   }

   /**
    * Only the low byte of ival is kept: PUSHB(300) emits 0x20 0x2C.
    */
   public void PUSHB(int ival)
   {
      AppendCode(0x20);
      AppendCode((ival & 0xFF));
   }

   /**
    * The operand is big-endian: PUSHW(0x1234) emits 0x21 0x12 0x34, and bits above 16 are dropped.
    */
   public void PUSHW(int ival)
   {
      AppendCode(0x21);
      AppendCode(((ival >> 8) & 0xFF));
      AppendCode((ival & 0xFF));
   }

   /**
    * Four operand bytes, high byte first, 5 bytes in all.
    */
   public void PUSHI(int ival)
   {
      AppendCode(0x22);
      AppendCode(((ival >> 24) & 0xFF));
      AppendCode(((ival >> 16) & 0xFF));
      AppendCode(((ival >> 8) & 0xFF));
      AppendCode((ival & 0xFF));
   }

   /**
    * Eight operand bytes, high byte first; each shifted value is cut to a byte and then masked
    * back to 0..255 before AppendCode.
    */
   public void PUSHL(long lval)
   {
      AppendCode(0x23);
      AppendCode((byte) (lval >> 56) & 0xFF);
      AppendCode((byte) (lval >> 48) & 0xFF);
      AppendCode((byte) (lval >> 40) & 0xFF);
      AppendCode((byte) (lval >> 32) & 0xFF);
      AppendCode((byte) (lval >> 24) & 0xFF);
      AppendCode((byte) (lval >> 16) & 0xFF);
      AppendCode((byte) (lval >> 8) & 0xFF);
      AppendCode((byte) (lval & 0xFFL));
   }

   /**
    * Emits 0x24, a length byte, then one byte per char holding only its low 8 bits, so "AB"
    * becomes 0x24 0x02 0x41 0x42. A string over 255 chars emits nothing and only prints a message,
    * leaving PC unchanged.
    */
   public void PUSHS(String s)
   {
      int len = s.length();
      if (len >= 0 && len <= 255)
      {
         AppendCode(0x24);
         AppendCode(len);
         for (int i = 0; i < len; i++)
         {
            AppendCode(s.charAt(i) & 0xFF);
         }
      }
      else
      {
         System.out.println("Module.PUSHS() String constant too long");
      }
   }

   /**
    * Uses the same 0x24 layout as PUSHS with raw bytes; an array over 255 bytes likewise emits
    * nothing.
    */
   public void PUSHBA(byte[] a)
   {
      int len = a.length;
      if (len >= 0 && len <= 255)
      {
         AppendCode(0x24);
         AppendCode(len);
         for (int i = 0; i < len; i++)
         {
            AppendCode(a[i] & 0xFF);
         }
      }
      else
      {
         System.out.println("Module.PUSHBA() Byte Array too long");
      }
   }

   public void READS()
   {
      AppendCode(0x25);
   }

   /**
    * The slot is recorded in the data table, so the target must be bound with DefineLabel, which
    * supplies DP there.
    */
   public void RESTORE(String label)
   {
      AppendCode(0x07);
      ReferenceDataLabel(label);
   }

   /**
    * Stores the number of distinct local names, masked to 8 bits so that 256 locals would store 0.
    * Locals first referenced after this call are not counted.
    */
   public void RETURN()
   {
      AppendCode(0x02);
      code[nvarsAddress] = (byte) (localVariables.size() & 0xFF);
   }

   public void RTS()
   {
      AppendCode(0x03);
   }

   /**
    * Four-byte big-endian offset after 0x7B, 5 bytes in all.
    */
   public void SRCOFFSET(int offset)
   {
      AppendCode(0x7B);
      AppendCode((offset >> 24) & 0xFF);
      AppendCode((offset >> 16) & 0xFF);
      AppendCode((offset >> 8) & 0xFF);
      AppendCode((offset) & 0xFF);
   }

   public void STI(String name)
   {
      if (isLocalVariable(name))
         STLI(name);
      else
         STGI(name);
   }

   public void STL(String name)
   {
      if (isLocalVariable(name))
         STLL(name);
      else
         STGL(name);
   }

   public void STS(String name)
   {
      if (isLocalVariable(name))
         STLS(name);
      else
         STGS(name);
   }

   public void STIA(String name)
   {
      if (isLocalVariable(name))
         STLIA(name);
      else
         STGIA(name);
   }

   public void STLA(String name)
   {
      if (isLocalVariable(name))
         STLLA(name);
      else
         STGLA(name);
   }

   public void STSA(String name)
   {
      if (isLocalVariable(name))
         STLSA(name);
      else
         STGSA(name);
   }

   void STGI(String name)
   {
      AppendCode(0x38);
      ReferenceGlobalVariable(name);
   }

   void STGIA(String name)
   {
      AppendCode(0x3E);
      ReferenceGlobalVariable(name);
   }

   void STGL(String name)
   {
      AppendCode(0x39);
      ReferenceGlobalVariable(name);
   }

   void STGLA(String name)
   {
      AppendCode(0x3F);
      ReferenceGlobalVariable(name);
   }

   void STGS(String name)
   {
      AppendCode(0x3A);
      ReferenceGlobalVariable(name);
   }

   void STGSA(String name)
   {
      AppendCode(0x40);
      ReferenceGlobalVariable(name);
   }

   void STLI(String name)
   {
      AppendCode(0x3B);
      ReferenceLocalVariable(name);
   }

   void STLIA(String name)
   {
      AppendCode(0x41);
      ReferenceLocalVariable(name);
   }

   void STLL(String name)
   {
      AppendCode(0x3C);
      ReferenceLocalVariable(name);
   }

   void STLLA(String name)
   {
      AppendCode(0x42);
      ReferenceLocalVariable(name);
   }

   void STLS(String name)
   {
      AppendCode(0x3D);
      ReferenceLocalVariable(name);
   }

   void STLSA(String name)
   {
      AppendCode(0x43);
      ReferenceLocalVariable(name);
   }

   public void SUBF()
   {
      AppendCode(0x62);
   }

   public void SUBI()
   {
      AppendCode(0x49);
   }

   public void SUBL()
   {
      AppendCode(0x57);
   }

   public void SWAPI()
   {
      AppendCode(0x45);
   }

   public void SWAPL()
   {
      AppendCode(0x53);
   }

   /**
    * Only the low 8 bits of id reach the code, so 0x0101 and 0x0001 emit the same byte.
    */
   public void SYSCALL(int id)
   {
      AppendCode(0x7C);
      AppendCode(id);
   }

   public void TEQ()
   {
      AppendCode(0x0F);
   }

   public void TGE()
   {
      AppendCode(0x14);
   }

   public void TGT()
   {
      AppendCode(0x13);
   }

   public void TLE()
   {
      AppendCode(0x12);
   }

   public void TLT()
   {
      AppendCode(0x11);
   }

   public void TNE()
   {
      AppendCode(0x10);
   }

   /**
    * With no label, the slot is written directly as 0xFFFF and nothing is recorded; otherwise it
    * is a code-label slot, as for branches. Either way the instruction is 3 bytes.
    */
   public void TRAP(String label)
   {
      AppendCode(0x08);
      if (label == null)
      {
         // no handler label: address 0xFFFF
         AppendCode(0xFF);
         AppendCode(0xFF);

      }
      else
      {
         ReferenceCodeLabel(label);
      }

   }


}
