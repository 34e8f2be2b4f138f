/*
 * Runs a stack-based bytecode program held in a byte array, either until it ends or one line
 * marker at a time. run copies the registers into locals, decodes one opcode per loop pass, and
 * stores the registers back into fields once the loop stops. Values move through three stacks, and
 * variables, return addresses and call frames share the refs array. VMException and FloatException
 * errors either jump to an installed handler or leave run carrying the last line-marker value.
 * Numbered I/O commands go to the NativeHandler array in order.
 */
package com.elrivan.Desktop.VM;

/**
 * The bytecode interpreter.
 * <p>
 * The interpreter has two modes of operation. The first mode executes the program up to the next
 * line marker in the code and returns there. The second mode just executes the program.
 * <p>
 * The interpreter has an int stack (also used for floats in their int encoding), a long stack and
 * an object stack for strings. There's also a reference array that holds the global variables,
 * the gosub return addresses and the function call frames.
 */
public class Interpreter {
	// Globals, return addresses and call frames.
	Object refs[]=new Object[256];
	
	public int intStack[]=new int[256];
	public long longStack[]=new long[256];
	public Object objStack[]=new Object[256];

	/**
	 * Each pointer is the index of the next free slot, so the top value sits at sp-1; none is
	 * bounds-checked, so an overflow surfaces as an array exception caught in run.
	 */
	public int intSp, longSp, objSp; 	// Stack pointers.
	public int pc=0; 		// Instruction pointer
	/**
	 * -1 means no string data is set, and opcode 37 then raises an error; otherwise it points at a
	 * length byte followed by that many character bytes.
	 */
	public int strPtr=-1;		// Pointer in code, pointing to the next string data.
	/**
	 * -1 means no handler; a handler fires at most once, because run clears it when jumping there.
	 */
	public int handlerPc=-1;	// Pointer to error handler
	public int refSp=0;		// Pointer in the reference array.
	/**
	 * Index in refs of the current frame's first local; the three slots just below hold the saved
	 * handler, string pointer and previous frame base.
	 */
	public int frameBase=0;	// Current base pointer
	/**
	 * Set from the four operand bytes of opcode 123 and copied into any VMException that escapes
	 * run.
	 */
	public int errorPc=-1;	// Value of the last line marker, reported with errors
	private byte code[];   	// The code
	private NativeHandler handlers[];
	
	/**
	 * Inits the thing. Presets a few things.
	 */
	public Interpreter(NativeHandler handlers[], byte code[]) {
		// The stacks and refs are created by the field initializers at 256 entries each; only the
		// registers are reset here.
		this.handlers=handlers;
		this.code=code;
		intSp=0;
		longSp=0;
		objSp=0;
		pc=0;
		strPtr=-1;
		handlerPc=-1;
		refSp=0;
		frameBase=0;
	}
	

	/**
	 * Loop flag for run; it is cleared by opcode 0, unknown opcodes, an empty return stack, or a
	 * line marker in single-line mode.
	 */
	private boolean running;
	// Kept across run calls, so a handler run one line at a time still reads the caught error.
	private int errorCode=0;	// Error code of the last error caught by the error handler

	/**
	 * This does all the work.
	 * @param singleLine if this is false, execute as long as there's something to do; if this is
	 * true, execute only until either the next line marker in the code or the end of the code is
	 * reached.
	 */
	public void run(boolean singleLine) {
		int opcode;
		// The loop works on local copies of the registers, which are written back only after a
		// normal exit, so an exception leaving run keeps the field values from entry; native
		// handlers get this object and see the shared stacks directly but not these locals.
		byte lc[]=code;
		int lp=pc;
		int lsp=strPtr;
		int lhandlerPc=handlerPc;
		int lrefSp=refSp;
		int lfb=frameBase;
		running=true;
		while (running) {
			int intval1=-1;
			int intval2, intval3, index;
			long lval, lval2;
			String s, s2;
			Object o1, o2;
			StringBuffer sb;
			try {
				// The byte is sign-extended, so opcode bytes 128 to 255 become negative and fall
				// to the default case.
				opcode=lc[lp++];
				switch (opcode) {
				case 0:	// End
					running=false;
					break;

				case 1:	// Enter function
					// Unsigned count of local slots, 0 to 255.
					intval1=(lc[lp++]&0xFF);

					// Save stuff.
					refs[lrefSp++]=new Integer(lhandlerPc);
					// Frame layout above the return address pushed by opcode 5: saved handler,
					// saved string pointer, saved frame base, then the locals starting at the new
					// base. Example: with refSp 10, the call stores the return address at 10, the
					// handler at 11, the pointer at 12 and the base at 13; with two locals the
					// base becomes 14 and refSp becomes 16.
					refs[lrefSp++]=new Integer(lsp);
					refs[lrefSp++]=new Integer(lfb);
					// Set new function base to here.
					lfb=lrefSp;

					// Make room for the variables.
					for (intval2=0; intval2<intval1; intval2++)
						refs[lrefSp++]=null;
					break;

				case 2:	// Leave function
					// Dropping back to the base discards the locals, and the three pops below undo
					// opcode 1; in the example above, lrefSp returns to 14, then 11, and then the
					// return address at 10 is popped.
					lrefSp=lfb;
					// Restore old function base
					lfb=(Integer)refs[--lrefSp];
					// Restore old string pointer
					lsp=(Integer)refs[--lrefSp];
					// Restore old error handler
					lhandlerPc=(Integer)refs[--lrefSp];
					// If nothing is left below the frame, there is no caller, so the stored pc
					// becomes -1 and the run stops.
					if (lrefSp>0) {
						// And finally, return from function.
						lp=(Integer)refs[--lrefSp];
					} else {
						lp=-1;
						running=false;
					}
					break;

				case 3:	// Return from gosub
					// With an empty refs stack, a return ends the run and does not jump.
					if (lrefSp>0) {
						lp=(Integer)refs[--lrefSp];
					} else {
						running=false;
					}
					break;

				case 4:	// Gosub
				case 5:	// Function call
					// Operands are 16-bit big-endian code offsets; bytes 0x01 0x2C give 300.
					intval1=(lc[lp++]&0xFF)<<8;
					intval1|=lc[lp++]&0xFF;
					// The saved address is the one after the operand, so the return resumes at the
					// next instruction; gosub and function call differ only in whether the target
					// then runs opcode 1.
					refs[lrefSp++]=new Integer(lp);
					lp=intval1;
					break;
				case 6:	// Goto
					intval1=(lc[lp++]&0xFF)<<8;
					intval1|=lc[lp++]&0xFF;
					lp=intval1;
					break;
				case 7:	// Set string pointer
					intval1=(lc[lp++]&0xFF)<<8;
					intval1|=lc[lp++]&0xFF;
					lsp=intval1;
					break;
				case 8:	// Set error handler
					intval1=(lc[lp++]&0xFF)<<8;
					intval1|=lc[lp++]&0xFF;
					lhandlerPc=intval1;
					break;

				// The test value is popped whether or not the jump is taken, typically a -1/0/1 or
				// signed result from opcodes 71, 85, 96 or 121.
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					// Jump on [== != < <= > >=] 0
					intval2=((lc[lp++]&255)<<8);
					intval2|=(lc[lp++]&255);

					intval1=intStack[--intSp];
					switch (opcode) {
					case 9: if (intval1==0) lp=intval2; break;
					case 10: if (intval1!=0) lp=intval2; break;
					case 11: if (intval1<0) lp=intval2; break;
					case 12: if (intval1<=0) lp=intval2; break;
					case 13: if (intval1>0) lp=intval2; break;
					case 14: if (intval1>=0) lp=intval2; break;
					}
					break;

				case 15:
					// Opcodes 15 to 20 replace the top value in place with 1 or 0, using the same
					// tests as jumps 9 to 14.
					intStack[intSp-1]=intStack[intSp-1]==0?1:0;
					break;
				case 16:
					intStack[intSp-1]=intStack[intSp-1]!=0?1:0;
					break;
				case 17:
					intStack[intSp-1]=intStack[intSp-1]<0?1:0;
					break;
				case 18:
					intStack[intSp-1]=intStack[intSp-1]<=0?1:0;
					break;
				case 19:
					intStack[intSp-1]=intStack[intSp-1]>0?1:0;
					break;
				case 20:
					intStack[intSp-1]=intStack[intSp-1]>=0?1:0;
					break;

				case 21:	// Push code of the handled error
					// Stays 0 until the first error is caught by a handler.
					intStack[intSp++]=errorCode;
					break;

					// True data types...
				case 22:	// int to long
					// Widening keeps the sign, so -1 becomes -1L.
					longStack[longSp++]=intStack[--intSp];
					break;
				case 23:	// int to float
					intval1=intStack[--intSp];
					intStack[intSp++]=com.elrivan.Common.Float.itof(intval1);
					break;
				case 24:	// int to string
					intval1=intStack[--intSp];
					objStack[objSp++]=String.valueOf(intval1);
					break;

				case 25:	// long to int
					// Narrowing keeps the low 32 bits: 4294967297L becomes 1.
					intStack[intSp++]=(int)longStack[--longSp];
					break;
				case 26:	// long to string
					lval=longStack[--longSp];
					objStack[objSp++]=String.valueOf(lval);
					break;

				case 27:	// float to int
					intval1=intStack[--intSp];
					intStack[intSp++]=com.elrivan.Common.Float.ftoi(intval1);
					break;
				case 28:	// float to string
					intval1=intStack[--intSp];
					objStack[objSp++]=com.elrivan.Common.Float.toString(intval1);
					break;

				case 29:	// string to int
					// Surrounding spaces are trimmed, so " 42 " parses; a parse failure is turned
					// into a VMException so that an error handler can catch it.
					s=((String)objStack[--objSp]).trim();
					try {
						intval1=Integer.parseInt(s);
					} catch (NumberFormatException nfe) {
						throw new VMException(7);
					}
					intStack[intSp++]=intval1;
					break;
				case 30:	// string to long
					s=((String)objStack[--objSp]).trim();
					try {
						lval=Long.parseLong(s);
					} catch (NumberFormatException nfe) {
						throw new VMException(7);
					}
					longStack[longSp++]=lval;
					break;
				case 31:	// string to float
					s=((String)objStack[--objSp]).trim();
					try {
						intval1=com.elrivan.Common.Float.fromString(s);
					} catch (Exception e) {
						throw new VMException(7);
					}
					intStack[intSp++]=intval1;
					break;

				case 32:
					// Opcodes 32, 33 and 34 push an unsigned byte, an unsigned 16-bit value and a
					// 32-bit value, all big-endian.
					intStack[intSp++]=lc[lp++]&0xFF;
					break;
				case 33:
					intval1=(lc[lp++]&0xFF)<<8;
					intval1|=lc[lp++]&0xFF;
					intStack[intSp++]=intval1;
					break;
				case 34:
					intval1=(lc[lp++]&0xFF)<<24;
					intval1|=(lc[lp++]&0xFF)<<16;
					intval1|=(lc[lp++]&0xFF)<<8;
					intval1|=(lc[lp++]&0xFF);
					intStack[intSp++]=intval1;
					break;
				case 35:
					// The cast before each shift matters: an int shifted by 56 would shift by only
					// 24, since Java masks int shift counts to five bits.
					lval=(long)(lc[lp++]&0xFF)<<56;
					lval|=(long)(lc[lp++]&0xFF)<<48;
					lval|=(long)(lc[lp++]&0xFF)<<40;
					lval|=(long)(lc[lp++]&0xFF)<<32;
					lval|=(long)(lc[lp++]&0xFF)<<24;
					lval|=(long)(lc[lp++]&0xFF)<<16;
					lval|=(long)(lc[lp++]&0xFF)<<8;
					lval|=(lc[lp++]&0xFF);
					longStack[longSp++]=lval;
					break;

				case 36:	// Inline string
					// Length byte 0 to 255; each following byte becomes one char in the range 0 to
					// 255.
					intval1=lc[lp++]&0xFF;
					sb=new StringBuffer(intval1);
					for (intval2=0; intval2<intval1; intval2++) {
						sb.append((char)(lc[lp++]&0xFF));
					}
					s=sb.toString();
					objStack[objSp++]=s;
					break;

				case 37:	// String from the string pointer
					if (lsp!=-1) {
						// The first byte at the pointer is the length; after reading, the pointer
						// sits on the next string, so repeated reads walk through consecutive
						// strings.
						intval1=lc[lsp]&0xFF;
						if (intval1>0) {
							lsp++;
							sb=new StringBuffer();
							for (intval2=0; intval2<intval1; intval2++) {
								sb.append((char)(lc[lsp++]&0xFF));
							}
							objStack[objSp++]=sb.toString();
						} else {
							throw new VMException(2);
						}
					} else {
						throw new VMException(4);
					}
					break;

				// Globals start at 3, locals at the frame base.
				case 38:
				case 41:
					intval2=intStack[--intSp];
					intval1=(lc[lp++]&0xFF);
					// Opcodes below 41 address globals and the rest address locals; opcode 38 with
					// operand 5 stores a new int array of the popped size in refs[8].
					index=opcode<41?3+intval1:lfb+intval1;
					refs[index]=new int[intval2];
					break;
				case 39:
				case 42:
					intval2=intStack[--intSp];
					intval1=(lc[lp++]&0xFF);
					index=opcode<41?3+intval1:lfb+intval1;
					refs[index]=new long[intval2];
					break;
				case 40:
				case 43:
					intval2=intStack[--intSp];
					intval1=(lc[lp++]&0xFF);
					index=opcode<41?3+intval1:lfb+intval1;
					refs[index]=new String[intval2];
					break;

				case 44:
				case 47:
					intval1=(lc[lp++]&0xFF);
					index=opcode<47?3+intval1:lfb+intval1;
					// Scalars are one-element arrays in the same slots as arrays; an unset scalar
					// is created on first read, so it reads as 0, or "" for strings.
					if (refs[index]==null) {
						refs[index]=new int[1];
					}
					intStack[intSp++]=((int[])refs[index])[0];
					break;
				case 45:
				case 48:
					intval1=(lc[lp++]&0xFF);
					index=opcode<47?3+intval1:lfb+intval1;
					if (refs[index]==null) {
						refs[index]=new long[1];
					}
					longStack[longSp++]=((long[])refs[index])[0];
					break;
				case 46:
				case 49:
					intval1=(lc[lp++]&0xFF);
					index=opcode<47?3+intval1:lfb+intval1;
					if (refs[index]==null) {
						refs[index]=new String[1];
						((String[])refs[index])[0]="";
					}
					objStack[objSp++]=((String[])refs[index])[0];
					break;

				case 50:
				case 53:
					intval1=(lc[lp++]&0xFF);
					// Element reads pop the index but create nothing, so the slot must already
					// hold an array of the right type; otherwise the cast or index fails and is
					// reported through the generic Throwable branch.
					intval2=intStack[--intSp];
					index=opcode<53?3+intval1:lfb+intval1;
					intStack[intSp++]=((int[])refs[index])[intval2];
					break;
				case 51:
				case 54:
					intval1=(lc[lp++]&0xFF);
					intval2=intStack[--intSp];
					index=opcode<53?3+intval1:lfb+intval1;
					longStack[longSp++]=((long[])refs[index])[intval2];
					break;
				case 52:
				case 55:
					intval1=(lc[lp++]&0xFF);
					intval2=intStack[--intSp];
					index=opcode<53?3+intval1:lfb+intval1;
					objStack[objSp++]=((String[])refs[index])[intval2];
					break;

				case 56:
				case 59:
					intval1=(lc[lp++]&0xFF);
					index=opcode<59?3+intval1:lfb+intval1;
					// A store pops the value and creates the one-element holder if the slot is
					// empty.
					intval2=intStack[--intSp];
					if (refs[index]==null) {
						refs[index]=new int[1];
					}
					((int[])refs[index])[0]=intval2;
					break;
				case 57:
				case 60:
					intval1=(lc[lp++]&0xFF);
					index=opcode<59?3+intval1:lfb+intval1;
					lval=longStack[--longSp];
					if (refs[index]==null) {
						refs[index]=new long[1];
					}
					((long[])refs[index])[0]=lval;
					break;
				case 58:
				case 61:
					intval1=(lc[lp++]&0xFF);
					index=opcode<59?3+intval1:lfb+intval1;
					s=(String)objStack[--objSp];
					if (refs[index]==null) {
						refs[index]=new String[1];
					}
					((String[])refs[index])[0]=s;
					break;

				case 62:
				case 65:
					intval1=(lc[lp++]&0xFF);
					intval2=intStack[--intSp];
					index=opcode<65?3+intval1:lfb+intval1;
					// For element stores the value is pushed first and the index on top of it.
					intval3=intStack[--intSp];
					((int[])refs[index])[intval2]=intval3;
					break;
				case 63:
				case 66:
					intval1=(lc[lp++]&0xFF);
					intval2=intStack[--intSp];
					index=opcode<65?3+intval1:lfb+intval1;
					lval=longStack[--longSp];
					((long[])refs[index])[intval2]=lval;
					break;
				case 64:
				case 67:
					intval1=(lc[lp++]&0xFF);
					intval2=intStack[--intSp];
					index=opcode<65?3+intval1:lfb+intval1;
					s=(String)objStack[--objSp];
					((String[])refs[index])[intval2]=s;
					break;

				// int stack operations
				case 68:
					// Opcodes 68 to 70 are drop, swap and duplicate on the int stack.
					intSp--;
					break;
				case 69:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					intStack[intSp++]=intval1;
					intStack[intSp++]=intval2;
					break;
				case 70:
					intval1=intStack[intSp-1];
					intStack[intSp++]=intval1;
					break;
				case 71:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					// The first-pushed value is the left side: push 3, push 5 gives -1.
					if (intval2<intval1) {
						intStack[intSp++]=-1;
					} else if (intval2>intval1) {
						intStack[intSp++]=1;
					} else {
						intStack[intSp++]=0;
					}
					break;
				case 72:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					// Arithmetic wraps on overflow as in Java, without raising an error.
					intStack[intSp++]=intval2+intval1;
					break;
				case 73:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					intStack[intSp++]=intval2-intval1;
					break;
				case 74:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					intStack[intSp++]=intval2*intval1;
					break;
				case 75:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					// Only a zero divisor raises an error; Java division truncates toward zero, so
					// -7/2 is -3 and -7%2 is -1.
					if (intval1==0) {
						throw new VMException(1);
					}
					intStack[intSp++]=intval2/intval1;
					break;
				case 76:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					if (intval1==0) {
						throw new VMException(1);
					}
					intStack[intSp++]=intval2%intval1;
					break;
				case 77:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					intStack[intSp++]=intval2&intval1;
					break;
				case 78:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					intStack[intSp++]=intval2|intval1;
					break;
				case 79:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					intStack[intSp++]=intval2^intval1;
					break;
				case 80:
					intval1=intStack[--intSp];
					// Negating Integer.MIN_VALUE leaves it unchanged, as in Java.
					intStack[intSp++]=-intval1;
					break;
				case 81:
					intval1=intStack[--intSp];
					intStack[intSp++]=intval1==0?1:0;
					break;

				// long stack operations
				case 82:
					// Opcodes 82 to 95 mirror the int operations on the long stack.
					longSp--;
					break;
				case 83:
					lval=longStack[--longSp];
					lval2=longStack[--longSp];
					longStack[longSp++]=lval;
					longStack[longSp++]=lval2;
					break;
				case 84:
					lval=longStack[longSp-1];
					longStack[longSp++]=lval;
					break;
				case 85:
					lval=longStack[--longSp];
					lval2=longStack[--longSp];
					if (lval2<lval) {
						// The long comparison result goes to the int stack, where the jump and
						// test opcodes read it.
						intStack[intSp++]=-1;
					} else if (lval2>lval) {
						intStack[intSp++]=1;
					} else {
						intStack[intSp++]=0;
					}
					break;
				case 86:
					lval=longStack[--longSp];
					lval2=longStack[--longSp];
					longStack[longSp++]=lval2+lval;
					break;
				case 87:
					lval=longStack[--longSp];
					lval2=longStack[--longSp];
					longStack[longSp++]=lval2-lval;
					break;
				case 88:
					lval=longStack[--longSp];
					lval2=longStack[--longSp];
					longStack[longSp++]=lval2*lval;
					break;
				case 89:
					lval=longStack[--longSp];
					lval2=longStack[--longSp];
					if (lval==0L) {
						throw new VMException(1);
					}
					longStack[longSp++]=lval2/lval;
					break;
				case 90:
					lval=longStack[--longSp];
					lval2=longStack[--longSp];
					if (lval==0L) {
						throw new VMException(1);
					}
					longStack[longSp++]=lval2%lval;
					break;
				case 91:
					lval=longStack[--longSp];
					lval2=longStack[--longSp];
					longStack[longSp++]=lval2&lval;
					break;
				case 92:
					lval=longStack[--longSp];
					lval2=longStack[--longSp];
					longStack[longSp++]=lval2|lval;
					break;
				case 93:
					lval=longStack[--longSp];
					lval2=longStack[--longSp];
					longStack[longSp++]=lval2^lval;
					break;
				case 94:
					lval=longStack[--longSp];
					longStack[longSp++]=-lval;
					break;
				case 95:
					lval=longStack[--longSp];
					longStack[longSp++]=lval==0L?1L:0L;
					break;

				// float operations, floats live on the int stack
				case 96:
					// Floats are stored in their int encoding, so the float operations pop and
					// push the int stack, with the right operand on top.
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					intStack[intSp++]=com.elrivan.Common.Float.Compare(intval2, intval1);
					break;
				case 97:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					intStack[intSp++]=com.elrivan.Common.Float.Add(intval2, intval1);
					break;
				case 98:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					intStack[intSp++]=com.elrivan.Common.Float.Subtract(intval2, intval1);
					break;
				case 99:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					intStack[intSp++]=com.elrivan.Common.Float.Multiply(intval2, intval1);
					break;
				case 100:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					// The check is on the raw int encoding and happens before Divide is called.
					if (intval1==0) {
						throw new VMException(1);
					}
					intStack[intSp++]=com.elrivan.Common.Float.Divide(intval2, intval1);
					break;
				case 101:
					intval1=intStack[--intSp];
					intStack[intSp++]=com.elrivan.Common.Float.Negate(intval1);
					break;
				case 102:
					intval1=intStack[--intSp];
					intval2=intStack[--intSp];
					intStack[intSp++]=com.elrivan.Common.Float.pow(intval2, intval1);
					break;

				// float functions
				case 103:
				case 104:
				case 105:
				case 106:
				case 107:
				case 108:
				case 109:
				case 110:
				case 111:
				case 112:
				case 113:
				case 114:
				case 115:
				case 116:
				case 117:
					// Each float function pops one value and pushes one result; a FloatException
					// from the library is handled by the catch below.
					intval1=intStack[--intSp];
					switch (opcode) {
					case 103: intval1=com.elrivan.Common.Float.log(intval1); break;
					case 104: intval1=com.elrivan.Common.Float.exp(intval1); break;
					case 105: intval1=com.elrivan.Common.Float.sqrt(intval1); break;
					case 106: intval1=com.elrivan.Common.Float.sin(intval1); break;
					case 107: intval1=com.elrivan.Common.Float.cos(intval1); break;
					case 108: intval1=com.elrivan.Common.Float.tan(intval1); break;
					case 109: intval1=com.elrivan.Common.Float.asin(intval1); break;
					case 110: intval1=com.elrivan.Common.Float.acos(intval1); break;
					case 111: intval1=com.elrivan.Common.Float.atan(intval1); break;
					case 112: intval1=com.elrivan.Common.Float.sind(intval1); break;
					case 113: intval1=com.elrivan.Common.Float.cosd(intval1); break;
					case 114: intval1=com.elrivan.Common.Float.tand(intval1); break;
					case 115: intval1=com.elrivan.Common.Float.asind(intval1); break;
					case 116: intval1=com.elrivan.Common.Float.acosd(intval1); break;
					case 117: intval1=com.elrivan.Common.Float.atand(intval1); break;
					}
					intStack[intSp++]=intval1;
					break;

				// object stack operations
				case 118:
					// Opcodes 118 to 120 are drop, swap and duplicate on the object stack.
					objSp--;
					break;
				case 119:
					o1=objStack[--objSp];
					o2=objStack[--objSp];
					objStack[objSp++]=o1;
					objStack[objSp++]=o2;
					break;
				case 120:
					o1=objStack[objSp-1];
					objStack[objSp++]=o1;
					break;
				case 121:
					s=(String)objStack[--objSp];
					s2=(String)objStack[--objSp];
					// compareTo can return any signed value, not just -1/0/1, so only the sign
					// matters to the jump and test opcodes.
					intStack[intSp++]=s2.compareTo(s);
					break;
				case 122:
					s=(String)objStack[--objSp];
					s2=(String)objStack[--objSp];
					// The first-pushed string goes first: push "ab", push "cd" gives "abcd".
					objStack[objSp++]=new StringBuffer().append(s2).append(s).toString();
					break;

				case 123:	// Line marker; stops here in single line mode
					// Java evaluates operands left to right, so the four bytes are read in
					// big-endian order; in multi-line mode running stays true.
					errorPc=(lc[lp++]&0xFF)<<24|(lc[lp++]&0xFF)<<16|(lc[lp++]&0xFF)<<8|lc[lp++]&0xFF;
					running=!singleLine;
					break;

					// I/O command.
				case 124:
					intval1=lc[lp++]&0xFF;		// Get next byte from code. Is command.
					boolean found=false;
					// Handlers are tried in array order, and the first one that returns true
					// handles the command.
					for (int j=0; j<handlers.length; j++) {
						found=handlers[j].handle(this, intval1);
						if (found) break;
					}

					if (!found) {
						throw new VMException(6);
					}
					break;

				default:
					// Unknown opcode: stop.
					running=false;
					// An unknown opcode stops the run like opcode 0; pc is stored just past it.
					break;
				}

			} catch (VMException vme) {
				// Frames and refSp are not unwound; the stacks are cleared so the handler starts
				// empty, whatever was pushed when the error happened.
				if (lhandlerPc!=-1) {
					// Error handler installed
					intSp=0; longSp=0; objSp=0;
					lp=lhandlerPc;
					errorCode=vme.errorCode;
					// Clearing the handler makes it one-shot; the program must run opcode 8 again
					// to handle the next error.
					lhandlerPc=-1;
				} else {
					// The error carries the last line-marker value so the caller can report where
					// it happened.
					vme.sourceOffset=errorPc;
					throw vme;
				}
			} catch (com.elrivan.Common.FloatException ce) {
				if (lhandlerPc!=-1) {
					intSp=0; longSp=0; objSp=0;
					lp=lhandlerPc;
					errorCode=ce.errorNumber;
					lhandlerPc=-1;
				} else {
					// Unhandled float errors are wrapped with their own error number and the
					// line-marker value.
					throw new VMException(ce.errorNumber, ce, errorPc);
				}
			} catch (OutOfMemoryError e) {
				// Memory errors and any other Throwable skip the error handler and always leave
				// run as a VMException.
				throw new VMException(11, e, errorPc);
			} catch (Throwable e) {
				e.printStackTrace();
				throw new VMException(0, e, errorPc);
			}
		} // while

		// Reached only when the loop stops normally; the next run call resumes from these stored
		// registers.
		pc=lp;
		strPtr=lsp;
		handlerPc=lhandlerPc;
		refSp=lrefSp;
		frameBase=lfb;
	}
}
