/*
 * Interprets a byte-coded program: Execute fetches one opcode byte at a time from the code array
 * and dispatches on it until an instruction or Stop clears the running flag. Values live on three
 * typed operand stacks: ints, which also carry encoded floats; longs; and strings. A separate
 * Object stack holds call frames, saved registers and variable cells. Registers are copied from
 * the public class fields into locals on entry and written back on a normal exit, so repeated
 * Execute calls resume where the last one stopped. Errors either jump to the handler armed by TRAP
 * or leave as a VMError carrying the last source offset, and SYSCALL hands the VM itself to the
 * plug-ins.
 */
package com.elrivan.Desktop.VM;

import com.elrivan.Common.FloatException;

public class VM {
	private static final boolean TRACE = false;
	/**
	 * ENTRY pushes three saved registers before setting FP, so when the outermost ENTRY runs with
	 * SP at 0 its variables start at slot 3. Global variable n is therefore stack[3 + n], the same
	 * slot as that frame's local n.
	 */
	private static final int GlobalOffset = 3;

	/*
	 * Registers available to the outside world.
	 */
	public int classPC = 0;    				// Program counter  (code location)
	/**
	 * -1 means no DATA position has been set; READS then raises DATA_POINTER_NOT_SET.
	 */
	public int classDP = -1;   				// Data offset 		(location of data block)
	/**
	 * -1 means no handler is armed; errors then leave Execute as a VMError.
	 */
	public int classTP = -1;   				// Trap offset 		(address of trap handler)
	/**
	 * Indexes the frame stack only; the operand stacks have their own pointers below.
	 */
	public int classSP = 0;    				// Stack pointer 	(location of first free stack location)
	public int classFP = 0;    				// Frame pointer 	(location of variables for current context)
	/**
	 * Set by SRCOFFSET and copied into each VMError that leaves Execute, so errors report the
	 * position of the last source line started.
	 */
	public int sourceOffset = -1;			// Current offset in the source
	/**
	 * Read back by ERRNUM; set only when an error is routed to the trap handler.
	 */
	private int errorNumber = 0;			// Error number of the last trapped error
	
	/*
	 * Internal registers
	 */
	
	Object[]      stack = new Object[256];  	// Frame registers and variables
	/**
	 * Holds ints, truth values 0/1, comparison results and encoded floats alike. Every stack here
	 * has a fixed 256 entries, and overrunning one raises an array index exception that Execute
	 * reports as INTERNAL_ERROR.
	 */
	public int[]  iStack = new int[256];   	// Pure integer stack
	public long[] lStack = new long[256];  	// Pure long stack
	public Object[] oStack = new Object[256]; // Pure reference stack
	/**
	 * Each pointer names the first free entry: pushes write then increment, pops decrement then
	 * read.
	 */
	public int iSP;							//Current stack position for iStack
	public int lSP;							//Current stack position for lStack
	public int oSP;                         //Current stack position for oStack
	/**
	 * Program bytes, which are also the source for READS data that RESTORE points DP into.
	 */
	private byte[] codeField;

	/*
	 * Operation codes, grouped as control, conversion, push, variable access,
	 * integer, long, float and string instructions.
	 */
	public final static int HALT = 0;
	public final static int ENTRY = 1;
	public final static int RETURN = 2;
	public final static int RTS = 3;
	public final static int CALL = 4;
	public final static int JSR = 5;
	public final static int JMP = 6;
	public final static int RESTORE = 7;
	public final static int TRAP = 8;
	public final static int BEQ = 9;
	public final static int BNE = 10;
	public final static int BLT = 11;
	public final static int BLE = 12;
	public final static int BGT = 13;
	public final static int BGE = 14;
	public final static int TEQ = 15;
	public final static int TNE = 16;
	public final static int TLT = 17;
	public final static int TLE = 18;
	public final static int TGT = 19;
	public final static int TGE = 20;
	
	public final static int ERRNUM = 21;
	public final static int CVTIL = 22;
	public final static int CVTIF = 23;
	public final static int CVTIS = 24;
	public final static int CVTLI = 25;
	public final static int CVTLS = 26;
	public final static int CVTFI = 27;
	public final static int CVTFS = 28;
	public final static int CVTSI = 29;
	public final static int CVTSL = 30;
	public final static int CVTSF = 31;
	public final static int PUSHB = 32;
	public final static int PUSHW = 33;
	public final static int PUSHI = 34;
	public final static int PUSHL = 35;
	public final static int PUSHS = 36;
	public final static int READS = 37;
	public final static int DIMGI = 38;
	public final static int DIMGL = 39;
	public final static int DIMGS = 40;
	public final static int DIMLI = 41;
	public final static int DIMLL = 42;
	public final static int DIMLS = 43;
	/**
	 * Each block of six lists the three global forms before the three local forms. The load and
	 * store cases choose global or local addressing by comparing against the first local code, so
	 * keep that order when renumbering.
	 */
	public final static int LDGI = 44;
	public final static int LDGL = 45;
	public final static int LDGS = 46;
	public final static int LDLI = 47;
	public final static int LDLL = 48;
	public final static int LDLS = 49;
	public final static int LDGIA = 50;
	public final static int LDGLA = 51;
	public final static int LDGSA = 52;
	public final static int LDLIA = 53;
	public final static int LDLLA = 54;
	public final static int LDLSA = 55;
	public final static int STGI = 56;
	public final static int STGL = 57;
	public final static int STGS = 58;
	public final static int STLI = 59;
	public final static int STLL = 60;
	public final static int STLS = 61;
	public final static int STGIA = 62;
	public final static int STGLA = 63;
	public final static int STGSA = 64;
	public final static int STLIA = 65;
	public final static int STLLA = 66;
	public final static int STLSA = 67;
	public final static int DROPI = 68;
	public final static int SWAPI = 69;
	public final static int DUPI = 70;
	public final static int CMPI = 71;
	public final static int ADDI = 72;
	public final static int SUBI = 73;
	public final static int MULI = 74;
	public final static int DIVI = 75;
	public final static int MODI = 76;
	public final static int ANDI = 77;
	public final static int ORI = 78;
	public final static int EORI = 79;
	public final static int NEGI = 80;
	public final static int NOTI = 81;
	public final static int DROPL = 82;
	public final static int SWAPL = 83;
	public final static int DUPL = 84;
	public final static int CMPL = 85;
	public final static int ADDL = 86;
	public final static int SUBL = 87;
	public final static int MULL = 88;
	public final static int DIVL = 89;
	public final static int MODL = 90;
	public final static int ANDL = 91;
	public final static int ORL = 92;
	public final static int EORL = 93;
	public final static int NEGL = 94;
	public final static int NOTL = 95;
	public final static int CMPF = 96;
	public final static int ADDF = 97;
	public final static int SUBF = 98;
	public final static int MULF = 99;
	public final static int DIVF = 100;
	public final static int NEGF = 101;
	public final static int POW = 102;
	public final static int LOG = 103;
	public final static int EXP = 104;
	public final static int SQR = 105;
	public final static int SIN = 106;
	public final static int COS = 107;
	public final static int TAN = 108;
	public final static int ASIN = 109;
	public final static int ACOS = 110;
	public final static int ATAN = 111;
	public final static int SIND = 112;
	public final static int COSD = 113;
	public final static int TAND = 114;
	public final static int ASIND = 115;
	public final static int ACOSD = 116;
	public final static int ATAND = 117;
	public final static int DROPS = 118;
	public final static int SWAPS = 119;
	public final static int DUPS = 120;
	public final static int CMPS = 121;
	public final static int ADDS = 122;
	public final static int SRCOFFSET = 123;
	public final static int SYSCALL = 124;

	/**
	 * Asked in array order on each SYSCALL; the first to return true handles it.
	 */
	private PlugIn[] plugIn;
	// Volatile, so that Stop() called from another thread is seen by a running loop.
	private volatile boolean runningFlag;

	/**
	 * Starts with empty stacks, PC at byte 0, and neither a data pointer nor a trap handler set.
	 * The code array is kept by reference and read directly.
	 */
	public VM(PlugIn[] pi, byte[] code) {
		plugIn = pi;

		codeField = code;

		iSP = 0;
		lSP = 0;
		oSP = 0;

		classPC = 0;
		classDP = -1;
		classTP = -1;
		classSP = 0;
		classFP = 0;
	}

	/**
	 * Runs instructions until the running flag clears. With stepMode true it also stops after each
	 * SRCOFFSET, so a debugger can call it once per source line.
	 */
	public void Execute(boolean stepMode) {
		byte[] code = codeField; // local copy of memory pointer
		
		/*
		 * Local registers
		 */
		int PC=classPC;
		int DP=classDP;
		int TP=classTP;
		int SP=classSP;
		int FP=classFP;
		
		// Set here rather than in the constructor, so a Stop() that lands before Execute begins
		// has no effect on this run.
		runningFlag = true;

		while (runningFlag) {
			int opcode = -1;
			try {
				// Bytes are signed, so opcodes 0-124 read as they are, while any byte of 128 or
				// more becomes negative and falls to default.
				opcode = code[PC++];
				switch (opcode) {

				// *******************Group 1*******************
				case HALT: {
					runningFlag = false;
					break;
				}
				case ENTRY: {
					// The count is read as an unsigned byte, so a frame holds at most 255
					// variables.
					int nvars = code[PC++] & 0xFF;

					// Push return registers onto stack
					stack[SP++] = new Integer(TP); // Trap handler
					// When entered through CALL, the return address sits just below these, giving
					// a frame header of [return PC][TP][DP][FP], after which FP points at local
					// variable 0.
					stack[SP++] = new Integer(DP); // Data offset
					stack[SP++] = new Integer(FP); // Frame pointer

					// Set frame pointer
					FP = SP;

					// Claim space for variables on stack
					for (int i = 0; i < nvars; i++)
						stack[SP++] = null;
					break;
				}
				// Undoes ENTRY: dropping to FP discards the locals, the three saved registers are
				// popped in reverse push order, and the slot below them is taken as the return
				// address. Restoring TP here also brings back the caller's trap handler.
				case RETURN: {
					// Restore old context
					SP = FP;

					// must do manually in proper order
					FP = ((Integer) stack[--SP]).intValue();
					DP = ((Integer) stack[--SP]).intValue();
					TP = ((Integer) stack[--SP]).intValue();

					// With nothing left below the frame, this was the outermost ENTRY, so
					// execution ends with PC at -1.
					if (SP > 0)
						PC = ((Integer) stack[--SP]).intValue();
					else {
						PC = -1;
						runningFlag = false;
					}
					break;
				}
				// Pairs with JSR, which pushes only a return address and no frame; an empty stack
				// ends the run instead.
				case RTS: {
					if (SP > 0)
						PC = ((Integer) stack[--SP]).intValue();
					else
						runningFlag = false;
					break;
				}
				case CALL:
				case JSR:
				case JMP:
				case RESTORE:
				case TRAP: {
					int hi = code[PC++] & 0xFF;
					int lo = code[PC++] & 0xFF;
					// Operands are a 16-bit big-endian absolute address. For example, bytes 0x01
					// 0x2C give 300, so code beyond 65535 bytes cannot be reached.
					int tmpPC = (hi << 8) | lo;
					switch (opcode) {
					case CALL:
					case JSR:
						// PC has already moved past the two address bytes, so the pushed value is
						// the address of the next instruction.
						stack[SP++] = new Integer(PC);
						// fall into absolute address load
					case JMP:
						PC = tmpPC;
						break;
					case RESTORE:
						// Sets where the next READS takes its string from; the address must point
						// at a length byte.
						DP = tmpPC;
						break;
					case TRAP:
						// TRAP OFF is written as address 0xFFFF: no handler.
						TP = tmpPC == 0xFFFF ? -1 : tmpPC;
						break;
					}
					break;
				}
				case BEQ:
				case BNE:
				case BLT:
				case BLE:
				case BGT:
				case BGE: {

					int hi = code[PC++] & 0xFF;
					int lo = code[PC++] & 0xFF;
					int tmpPC = (hi << 8) | lo;

					// The tested value is popped whether or not the branch is taken. It is usually
					// the -1/0/1 left by a CMP instruction, so BLT after CMPI branches when the
					// first operand was smaller.
					int tst = iStack[--iSP];

					switch (opcode) {
					case BEQ:
						if (tst == 0)
							PC = tmpPC;
						break;
					case BNE:
						if (tst != 0)
							PC = tmpPC;
						break;
					case BLT:
						if (tst < 0)
							PC = tmpPC;
						break;
					case BLE:
						if (tst <= 0)
							PC = tmpPC;
						break;
					case BGT:
						if (tst > 0)
							PC = tmpPC;
						break;
					case BGE:
						if (tst >= 0)
							PC = tmpPC;
						break;
					}
					break;
				}
				case TEQ: {
					// The T forms turn the top integer into 1 or 0 in place, without popping. For
					// example, after CMPI leaves -1, TLT makes it 1.
					iStack[iSP - 1] = (iStack[iSP - 1] == 0) ? 1 : 0;
					break;
				}
				case TNE: {
					iStack[iSP - 1] = (iStack[iSP - 1] != 0) ? 1 : 0;
					break;
				}
				case TLT: {
					iStack[iSP - 1] = (iStack[iSP - 1] < 0) ? 1 : 0;
					break;
				}
				case TLE: {
					iStack[iSP - 1] = (iStack[iSP - 1] <= 0) ? 1 : 0;
					break;
				}
				case TGT: {
					iStack[iSP - 1] = (iStack[iSP - 1] > 0) ? 1 : 0;
					break;
				}
				case TGE: {
					iStack[iSP - 1] = (iStack[iSP - 1] >= 0) ? 1 : 0;
					break;
				}
				
				// *******************Group 2*******************
				case ERRNUM: {
					// Kept across calls, so a handler stepped through in the debugger still reads it.
					iStack[iSP++] = errorNumber;
					break;
				}
				case CVTIL: {
					int ival = iStack[--iSP];
					// Widening keeps the sign: -5 becomes -5L.
					lStack[lSP++] = ival;
					break;
				}
				case CVTIF: {
					int ival = iStack[--iSP];
					// Floats travel as ints on iStack. Their meaning belongs to
					// com.elrivan.Common.Float, so only its helpers should operate on them.
					iStack[iSP++] = com.elrivan.Common.Float.itof(ival);
					break;
				}
				case CVTIS: {
					int ival = iStack[--iSP];
					oStack[oSP++] = Integer.toString(ival);
					break;
				}
				case CVTLI: {
					long lval = lStack[--lSP];
					// Keeps only the low 32 bits: 4294967297L (2^32 + 1) becomes 1.
					iStack[iSP++] = (int)lval;
					break;
				}
				case CVTLS: {
					long lval = lStack[--lSP];
					oStack[oSP++] = Long.toString(lval);
					break;
				}
				case CVTFI: {
					int ival = iStack[--iSP];
					iStack[iSP++] = com.elrivan.Common.Float.ftoi(ival);
					break;
				}
				case CVTFS: {
					int fval = iStack[--iSP];
					oStack[oSP++] = com.elrivan.Common.Float.toString(fval);
					break;
				}
				case CVTSI: {
					String s = (String)oStack[--oSP];
					// Surrounding blanks are allowed, so " 42 " converts to 42. Anything
					// Integer.parseInt rejects becomes INVALID_NUMERIC_VALUE, which a trap handler
					// can catch.
					s = s.trim();
					int ival;
					try {
						ival = Integer.parseInt(s);
					} catch (NumberFormatException ex) {
						throw new VMError(VMError.INVALID_NUMERIC_VALUE);
					}
					iStack[iSP++] = ival;
					break;
				}
				case CVTSL: {
					String s = (String)oStack[--oSP];
					s = s.trim();
					long lval;
					try {
						lval = Long.parseLong(s);
					} catch (NumberFormatException ex) {
						throw new VMError(VMError.INVALID_NUMERIC_VALUE);
					}
					lStack[lSP++] = lval;
					break;
				}
				case CVTSF: {
					String s = (String)oStack[--oSP];
					s = s.trim();
					int ival;
					try {
						// Any exception from the parser, not only a format error, is reported as
						// INVALID_NUMERIC_VALUE.
						ival = com.elrivan.Common.Float.fromString(s);
					} catch (Exception ex) {
						throw new VMError(VMError.INVALID_NUMERIC_VALUE);
					}
					iStack[iSP++] = ival;
					break;
				}
				

				// *******************Group 3*******************
				case PUSHB: {
					// The byte is masked, so PUSHB pushes 0-255 and never a negative value.
					iStack[iSP++] = code[PC++] & 0xFF;
					break;
				}
				case PUSHW: {
					int i1 = (code[PC++] & 0xFF);
					int i2 = (code[PC++] & 0xFF);
					// Two big-endian bytes, zero-extended: 0xFF 0xFE push 65534, not -2.
					int ival = (i1 << 8) | i2;
					iStack[iSP++] = ival;
					break;
				}
				case PUSHI: {
					int i1 = (code[PC++] & 0xFF);
					int i2 = (code[PC++] & 0xFF);
					int i3 = (code[PC++] & 0xFF);
					int i4 = (code[PC++] & 0xFF);
					// Four big-endian bytes fill the whole int, so negative constants need PUSHI.
					// For example, 0xFF 0xFF 0xFF 0xFE pushes -2.
					int ival = (i1 << 24) | (i2 << 16) | (i3 << 8) | i4;
					iStack[iSP++] = ival;
					break;
				}
				case PUSHL: {
					long l1 = (code[PC++] & 0xFF);
					long l2 = (code[PC++] & 0xFF);
					long l3 = (code[PC++] & 0xFF);
					long l4 = (code[PC++] & 0xFF);
					long l5 = (code[PC++] & 0xFF);
					long l6 = (code[PC++] & 0xFF);
					long l7 = (code[PC++] & 0xFF);
					long l8 = (code[PC++] & 0xFF);
					// The parts are longs, so the shifts by 32 and more act on all 64 bits instead
					// of wrapping as int shifts would.
					long lval = (l1 << 56) | (l2 << 48) | (l3 << 40) | (l4 << 32)
							| (l5 << 24) | (l6 << 16) | (l7 << 8) | l8;
					lStack[lSP++] = lval;
					break;
				}
				case PUSHS: {
					// A length byte is followed by that many bytes, each taken as one char 0-255,
					// so an inline string holds at most 255 chars.
					int len = code[PC++] & 0xFF;
					StringBuffer sb = new StringBuffer(len);
					for (int i = 0; i < len; i++) {
						sb.append((char) (code[PC++] & 0xFF));
					}
					String sval = sb.toString();
					oStack[oSP++] = sval;
					break;
				}
				case READS: {
					if (DP != -1) {
						// DATA entries are laid out like PUSHS operands, a length byte and then
						// the chars; a zero length marks the end.
						int len = code[DP] & 0xff;
						if (len > 0) {
							// DP advances only on success, so after OUT_OF_DATA it still points at
							// the end marker and every further READS fails until RESTORE moves it.
							DP++;
							StringBuffer sb = new StringBuffer();
							for (int i = 0; i < len; i++)
								sb.append((char) (code[DP++] & 0xff));
							oStack[oSP++] = sb.toString();
						} else
							throw new VMError(VMError.OUT_OF_DATA);
					} else
						throw new VMError(VMError.DATA_POINTER_NOT_SET);
					break;
				}
				
				// *******************Group4*******************
				case DIMGI:
				case DIMGL:
				case DIMGS:
				case DIMLI:
				case DIMLL:
				case DIMLS: {
					// The size is popped before the variable byte is read, so it is pushed first.
					// A DIM replaces whatever the slot held, and the new elements start as 0, 0L
					// or null.
					int size = iStack[--iSP];
					int varnum = (code[PC++] & 0xff);

					// The split depends on DIMGI..DIMGS being 38-40, with the local forms after
					// them from DIMLI on.
					int offset = (opcode < DIMLI ? (GlobalOffset + varnum) : (FP + varnum));

					switch (opcode) {
					case DIMGI:
					case DIMLI:
						// A negative size throws NegativeArraySizeException, which is reported as
						// INTERNAL_ERROR.
						stack[offset] = new int[size];
						break;
					case DIMGL:
					case DIMLL:
						stack[offset] = new long[size];
						break;
					case DIMGS:
					case DIMLS:
						stack[offset] = new String[size];
						break;
					}
					break;
				}
				case LDGI:
				case LDGL:
				case LDGS:
				case LDLI:
				case LDLL:
				case LDLS: {
					// Scalars live in their slot as one-element arrays, the same shape DIM
					// creates, so a scalar load on a DIM'd variable reads its element 0.
					int varnum = (code[PC++] & 0xff);

					int offset = (opcode < LDLI ? (GlobalOffset + varnum) : (FP + varnum));

					switch (opcode) {
					case LDGI:
					case LDLI: {
						// A variable read before any store is created on the spot, so unset
						// integers read as 0, longs as 0L and strings as "".
						if (stack[offset] == null)
						{
							stack[offset] = new int[1];
						}
						int ival = ((int[])stack[offset])[0];
						iStack[iSP++] = ival;
						break;
					}
					case LDGL:
					case LDLL: {
						if (stack[offset] == null)
						{
							stack[offset] = new long[1];
						}
						long lval = ((long[])stack[offset])[0];
						lStack[lSP++] = lval;
						break;
					}
					case LDGS:
					case LDLS: {
						if (stack[offset] == null)
						{
							stack[offset] = new String[1];
							((String[])stack[offset])[0] = "";
						}
						String sval = ((String[])stack[offset])[0];
						oStack[oSP++] = sval;
						break;
					}
					}
					break;
				}
				case LDGIA:
				case LDGLA:
				case LDGSA:
				case LDLIA:
				case LDLLA:
				case LDLSA: {
					int varnum = (code[PC++] & 0xff);
					// Unlike scalar loads, array loads create nothing. The slot must already hold
					// an array of the matching type from DIM, and the index must lie within it;
					// otherwise the Java exception surfaces as INTERNAL_ERROR.
					int index = iStack[--iSP];

					int offset = (opcode < LDLIA ? (GlobalOffset + varnum) : (FP + varnum));

					switch (opcode) {
					case LDGIA:
					case LDLIA: {
						int ival = ((int[])stack[offset])[index];
						iStack[iSP++] = ival;
						break;
					}
					case LDGLA:
					case LDLLA: {
						long lval = ((long[])stack[offset])[index];
						lStack[lSP++] = lval;
						break;
					}
					case LDGSA:
					case LDLSA: {
						String sval = ((String[])stack[offset])[index];
						oStack[oSP++] = sval;
						break;
					}
					}
					break;
				}
				case STGI:
				case STGL:
				case STGS:
				case STLI:
				case STLL:
				case STLS: {
					int varnum = (code[PC++] & 0xff);

					int offset = (opcode < STLI ? (GlobalOffset + varnum) : (FP + varnum));

					switch (opcode) {
					case STGI:
					case STLI: {
						int ival = iStack[--iSP];
						// Stores also create the cell if the slot is empty; if the slot holds a
						// DIM'd array, the value goes into its element 0.
						if (stack[offset] == null) {
							stack[offset] = new int[1];
						}
						((int[])stack[offset])[0] = ival;
						break;
					}
					case STGL:
					case STLL: {
						long lval = lStack[--lSP];
						if (stack[offset] == null) {
							stack[offset] = new long[1];
						}
						((long[])stack[offset])[0] = lval;
						break;
					}
					case STGS:
					case STLS: {
						String sval = (String) oStack[--oSP];
						if (stack[offset] == null) {
							stack[offset] = new String[1];
						}
						((String[])stack[offset])[0] = sval;
						break;
					}
					}
					break;
				}
				case STGIA:
				case STGLA:
				case STGSA:
				case STLIA:
				case STLLA:
				case STLSA: {
					int varnum = (code[PC++] & 0xff);
					// The index is popped before the value, so the value must be pushed first:
					// value, index, then STGIA n.
					int index = iStack[--iSP];

					int offset = (opcode < STLIA ? (GlobalOffset + varnum) : (FP + varnum));

					switch (opcode) {
					case STGIA:
					case STLIA: {
						int ival = iStack[--iSP];
						((int[])stack[offset])[index] = ival;
						break;
					}
					case STGLA:
					case STLLA: {
						long lval = lStack[--lSP];
						((long[])stack[offset])[index] = lval;
						break;
					}
					case STGSA:
					case STLSA: {
						String sval = (String) oStack[--oSP];
						((String[])stack[offset])[index] = sval;
						break;
					}
					}
					break;
				}

				// *******************Integer Operations*******************
				case DROPI:
					iSP -= 1;
					break;
				case SWAPI: {
					// i2 is the top entry and i1 the one beneath it, so binary operations compute
					// i1 op i2; SUBI with 7 pushed and then 3 gives 4.
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					iStack[iSP++] = i2;
					iStack[iSP++] = i1;
					break;
				}
				case DUPI: {
					int i = iStack[iSP - 1];
					iStack[iSP++] = i;
					break;
				}
				case CMPI: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];

					// Yields -1, 0 or 1 for the branch and test instructions.
					if (i1 < i2)
						iStack[iSP++] = -1;
					else if (i1 > i2)
						iStack[iSP++] = 1;
					else
						iStack[iSP++] = 0;
					break;
				}
				case ADDI: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					// Overflow wraps silently as Java int arithmetic does: 2147483647 + 1 gives
					// -2147483648.
					iStack[iSP++] = i1 + i2;
					break;
				}
				case SUBI: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					iStack[iSP++] = i1 - i2;
					break;
				}
				case MULI: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					iStack[iSP++] = i1 * i2;
					break;
				}
				case DIVI: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					// Only a zero divisor is rejected; Integer.MIN_VALUE / -1 wraps back to
					// Integer.MIN_VALUE without an error.
					if (i2 == 0)
						throw new VMError(VMError.DIVIDE_BY_ZERO);
					iStack[iSP++] = i1 / i2;
					break;
				}
				case MODI: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					if (i2 == 0)
						throw new VMError(VMError.DIVIDE_BY_ZERO);
					// The remainder takes the sign of the dividend: -7 MOD 2 gives -1.
					iStack[iSP++] = i1 % i2;
					break;
				}
				case ANDI: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					iStack[iSP++] = i1 & i2;
					break;
				}
				case ORI: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					iStack[iSP++] = i1 | i2;
					break;
				}
				case EORI: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					iStack[iSP++] = i1 ^ i2;
					break;
				}
				case NEGI: {
					int i1 = iStack[--iSP];
					iStack[iSP++] = -i1;
					break;
				}
				case NOTI: {
					int i1 = iStack[--iSP];
					// Logical, not bitwise: any non-zero value gives 0 and 0 gives 1; ANDI, ORI
					// and EORI are the bitwise ones.
					iStack[iSP++] = (i1 == 0) ? 1 : 0;
					break;
				}
				
				// *******************Long Operations*******************
				case DROPL:
					lSP -= 1;
					break;
				case SWAPL: {
					long l2 = lStack[--lSP];
					long l1 = lStack[--lSP];
					lStack[lSP++] = l2;
					lStack[lSP++] = l1;
					break;
				}
				case DUPL: {
					long l = lStack[lSP - 1];
					lStack[lSP++] = l;
					break;
				}
				case CMPL: {
					// The result goes to iStack, not lStack, so the integer branches and tests
					// work after a long compare.
					long l2 = lStack[--lSP];
					long l1 = lStack[--lSP];

					if (l1 < l2)
						iStack[iSP++] = -1;
					else if (l1 > l2)
						iStack[iSP++] = 1;
					else
						iStack[iSP++] = 0;

					break;
				}
				case ADDL: {
					long l2 = lStack[--lSP];
					long l1 = lStack[--lSP];
					lStack[lSP++] = l1 + l2;
					break;
				}
				case SUBL: {
					long l2 = lStack[--lSP];
					long l1 = lStack[--lSP];
					lStack[lSP++] = l1 - l2;
					break;
				}
				case MULL: {
					long l2 = lStack[--lSP];
					long l1 = lStack[--lSP];
					lStack[lSP++] = l1 * l2;
					break;
				}
				case DIVL: {
					long l2 = lStack[--lSP];
					long l1 = lStack[--lSP];
					if (l2 == 0)
						throw new VMError(VMError.DIVIDE_BY_ZERO);
					lStack[lSP++] = l1 / l2;
					break;
				}
				case MODL: {
					long l2 = lStack[--lSP];
					long l1 = lStack[--lSP];
					if (l2 == 0)
						throw new VMError(VMError.DIVIDE_BY_ZERO);
					lStack[lSP++] = l1 % l2;
					break;
				}
				case ANDL: {
					long l2 = lStack[--lSP];
					long l1 = lStack[--lSP];
					lStack[lSP++] = l1 & l2;
					break;
				}
				case ORL: {
					long l2 = lStack[--lSP];
					long l1 = lStack[--lSP];
					lStack[lSP++] = l1 | l2;
					break;
				}
				case EORL: {
					long l2 = lStack[--lSP];
					long l1 = lStack[--lSP];
					lStack[lSP++] = l1 ^ l2;
					break;
				}
				case NEGL: {
					long l1 = lStack[--lSP];
					lStack[lSP++] = -l1;
					break;
				}
				case NOTL: {
					long l1 = lStack[--lSP];
					// The result is 1L or 0L and stays on lStack.
					lStack[lSP++] = (l1 == 0) ? 1 : 0;
					break;
				}


				// *******************Float Operations*******************
				case CMPF: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					// Operands and the result all stay on iStack, where the integer branch and
					// test instructions can read it.
					iStack[iSP++] = com.elrivan.Common.Float.Compare(i1, i2);
					break;
				}
				case ADDF: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					iStack[iSP++] = com.elrivan.Common.Float.Add(i1, i2);
					break;
				}
				case SUBF: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					iStack[iSP++] = com.elrivan.Common.Float.Subtract(i1, i2);
					break;
				}
				case MULF: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					iStack[iSP++] = com.elrivan.Common.Float.Multiply(i1, i2);
					break;
				}
				case DIVF: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					// Only a divisor whose raw int is 0 is stopped here; anything Float.Divide
					// itself rejects arrives as a FloatException and is handled below.
					if (i2 == 0)
						throw new VMError(VMError.DIVIDE_BY_ZERO);
					iStack[iSP++] = com.elrivan.Common.Float.Divide(i1, i2);
					break;
				}
				case NEGF: {
					int i1 = iStack[--iSP];
					iStack[iSP++] = com.elrivan.Common.Float.Negate(i1);
					break;
				}
				case POW: {
					int i2 = iStack[--iSP];
					int i1 = iStack[--iSP];
					// Operands are passed in push order, with the lower entry first.
					iStack[iSP++] = com.elrivan.Common.Float.pow(i1,i2);
					break;
				}
				case LOG:
				case EXP:
				case SQR:
				case SIN:
				case COS:
				case TAN:
				case ASIN:
				case ACOS:
				case ATAN:
				case SIND:	
				case COSD:
				case TAND:
				case ASIND:
				case ACOSD:
				case ATAND: {
					// One operand in and one result out, so iSP ends where it started.
					int ival = iStack[--iSP];
					switch (opcode) {
					case LOG:
						ival = com.elrivan.Common.Float.log(ival);
						break;
					case EXP:
						ival = com.elrivan.Common.Float.exp(ival);
						break;
					case SQR:
						ival = com.elrivan.Common.Float.sqrt(ival);
						break;
					case SIN:
						ival = com.elrivan.Common.Float.sin(ival);
						break;
					case COS:
						ival = com.elrivan.Common.Float.cos(ival);
						break;
					case TAN:
						ival = com.elrivan.Common.Float.tan(ival);
						break;
					case ASIN:
						ival = com.elrivan.Common.Float.asin(ival);
						break;
					case ACOS:
						ival = com.elrivan.Common.Float.acos(ival);
						break;
					case ATAN:
						ival = com.elrivan.Common.Float.atan(ival);
						break;
					case SIND:
						ival = com.elrivan.Common.Float.sind(ival);
						break;
					case COSD:
						ival = com.elrivan.Common.Float.cosd(ival);
						break;
					case TAND:
						ival = com.elrivan.Common.Float.tand(ival);
						break;
					case ASIND:
						ival = com.elrivan.Common.Float.asind(ival);
						break;
					case ACOSD:
						ival = com.elrivan.Common.Float.acosd(ival);
						break;
					case ATAND:
						ival = com.elrivan.Common.Float.atand(ival);
						break;
					}
					iStack[iSP++] = ival;
					break;
				}

				// *******************String Operations*******************
				case DROPS:
					oSP -= 1;
					break;
				case SWAPS: {
					Object o2 = oStack[--oSP];
					Object o1 = oStack[--oSP];
					oStack[oSP++] = o2;
					oStack[oSP++] = o1;
					break;
				}
				case DUPS: {
					Object obj = oStack[oSP - 1];
					oStack[oSP++] = obj;
					break;
				}
				case CMPS: {
					String s2 = (String) oStack[--oSP];
					String s1 = (String) oStack[--oSP];
					// compareTo returns a difference, not just -1/0/1: "b" against "a" gives 1,
					// "abc" against "ab" gives 1 by length, and "a" against "c" gives -2, so
					// branches should rely only on the sign.
					iStack[iSP++] = s1.compareTo(s2);
					break;
				}
				case ADDS: {
					String s2 = (String) oStack[--oSP];
					String s1 = (String) oStack[--oSP];

					oStack[oSP++] = s1 + s2;
					break;
				}

				case SRCOFFSET: {
					int i1 = code[PC++] & 0xff;
					int i2 = code[PC++] & 0xff;
					int i3 = code[PC++] & 0xff;
					int i4 = code[PC++] & 0xff;
					// Four big-endian bytes, assembled as in PUSHI.
					sourceOffset = (i1 << 24) | (i2 << 16) | (i3 << 8) | i4;
					// Single-step after each source line. Only cleared here, so a Stop() from
					// another thread is never undone.
					if (stepMode)
						runningFlag = false;
					break;
				}

				case SYSCALL: {
					int func = code[PC++] & 0xff;

					boolean handled = false;
					// The loop stops at the first plug-in that returns true, so an earlier plug-in
					// shadows a later one for the same function number, and an empty array makes
					// every SYSCALL fail. Plug-ins receive this VM and work on its public stacks,
					// whose pointers the loop updates in place.
					for (int i = 0; !handled && (i < plugIn.length); i++)
						handled = plugIn[i].SystemCall(this, func);
					// An unclaimed call is a VMError like any other, so a trap handler can catch
					// it.
					if (!handled)
						throw new VMError(VMError.UNSUPPORTED_SYSTEM_CALL);
					break;
				}
				// PC already points past the unknown byte, so a later Execute resumes after it.
				default: {
					// Unknown opcode stops execution
					runningFlag = false;
					break;
				}
				}
			} catch (VMError ex) {
				// Entering the handler empties the three operand stacks but leaves SP and FP, so
				// the handler runs inside whatever frame failed. TP is cleared so that an error
				// inside the handler is not sent back to it; it is re-armed only by TRAP or by
				// RETURN restoring a saved TP.
				if (TP != -1) {
					// Reset stack
					iSP = 0;
					lSP = 0;
					oSP = 0;
					
					// Set restore registers
					PC=TP;
					errorNumber=ex.errorNumber;
					
					// Clear trap address
					TP = -1;
				} else {
					// Leaving here skips the write-back below, so the class registers keep their
					// values from the start of this call, while the operand-stack pointers, being
					// fields, keep their current values.
					ex.sourceOffset = sourceOffset;
					throw ex;
				}
			} catch (FloatException ex) {
				if (TP != -1) {
					// Reset stack
					iSP = 0;
					lSP = 0;
					oSP = 0;
					
					// Set restore registers
					PC=TP;
					errorNumber=ex.errorNumber;
					
					// Clear trap address
					TP = -1;
				} else {
					// Float errors take the same path as VMError, carrying the FloatException's
					// own error number.
					throw new VMError(ex.errorNumber,ex,sourceOffset);
				}
			} catch (OutOfMemoryError ex) {
				// Never sent to the trap handler; it ends the run.
				throw new VMError(VMError.OUT_OF_MEMORY, ex, sourceOffset);
			} catch (Throwable ex) {
				// Any other Java failure, such as a stack index beyond 256, a wrong cast on a
				// variable slot or a code index past the end, ends the run as INTERNAL_ERROR and
				// bypasses the trap handler.
				ex.printStackTrace();
				throw new VMError(VMError.INTERNAL_ERROR, ex, sourceOffset);
			}
		}
		// Saved so the next Execute call continues from here, which is how step mode resumes after
		// each source line.
		classPC=PC;
		classDP=DP;
		classTP=TP;
		classSP=SP;
		classFP=FP;
	}
	
	/**
	 * Only clears the flag: the current instruction finishes first, and the registers are written
	 * back when the loop ends.
	 */
	public void Stop() {
		runningFlag = false;
	}
}
