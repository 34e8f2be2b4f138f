/*
 * Runs a byte array of opcodes as a stack machine with separate int, long and object stacks and a
 * slot array for variables and call state. run fetches an opcode at pc, decodes its big-endian
 * operands inline and works on local copies of the registers, writing them back only when the loop
 * ends, so a later run resumes where the last one stopped. Variables live in slots as one-element
 * arrays or whole arrays, addressed as 3 plus an index for globals or frameBase plus an index for
 * locals. A VMException or FloatException jumps to the error routine set by opcode 8 if one is
 * armed; otherwise it leaves run tagged with the last debug position. Opcode 124 offers a byte to
 * the Filter handlers in order until one accepts it.
 */
package com.elrivan.Desktop.VM;

import com.elrivan.Common.FloatException;
import com.elrivan.Common.Float;

/**
 * Stack machine over a byte array of opcodes. Ints and Float reals use intStack, longs use
 * longStack, and strings use objStack. slots holds globals, frames and gosub return addresses.
 * Each array holds 256 entries.
 */
public class BytecodeInterpreter {
	// stacks
	Object[] slots = new Object[256];
	/**
	 * Pushing past 256 entries on any stack raises ArrayIndexOutOfBoundsException, which the
	 * catch-all in run turns into error 0.
	 */
	public int[] intStack = new int[256];
	public long[] longStack = new long[256];
	public Object[] objStack = new Object[256];
	// stack pointers (ptr to top + 1)
	public int intTop, longTop, objTop;
	// slot info
	public int pc = 0, stringPtr = -1, catchPc = -1, slotTop = 0, frameBase = 0, debugPos = -1;

	// volatile, so that halt() from another thread is seen by a running loop
	private volatile boolean running;
	/**
	 * Holds the program bytes. Jump targets, the data pointer and the error routine address are
	 * all absolute offsets into this array.
	 */
	private byte[] code;
	/**
	 * Opcode 124 consults these in array order, and the first one that returns true handles the
	 * call.
	 */
	private Filter[] handlers;

	/**
	 * Only the pointers are reset here. The stacks and slots start out as the fresh arrays from
	 * their field initializers.
	 */
	public BytecodeInterpreter(Filter[] handlers, byte[] code) {
		this.handlers = handlers;
		this.code = code;

		intTop = 0;
		longTop = 0;
		objTop = 0;
		pc = 0;
		stringPtr = -1;
		catchPc = -1;
		slotTop = 0;
		frameBase = 0;
	}

	/**
	 * Stops the loop after the current instruction.
	 */
	public void halt() {
		running = false;
	}

	/**
	 * When step is true, the loop stops after the next opcode 123. It also returns normally on
	 * opcode 0, on an unknown opcode, after halt(), or when a return finds the slot stack empty.
	 * Any other failure leaves as a VMException.
	 */
	public void run(boolean step) {
		int int1, int2;
		// last error code, handed to the error routine
		int errorCode = 0;
		long long1, long2;
		String string1, string2;
		Object object1, object2;
		int opcode = 0;

		// If an exception leaves run, the write-back at the end is skipped, so the fields keep the
		// values they had when this call started.
		byte[] code = this.code;
		int pc = this.pc;
		int stringPtr = this.stringPtr;
		int catchPc = this.catchPc;
		int slotTop = this.slotTop;
		int frameBase = this.frameBase;

		running = true;
		while (running) {
			try {
			opcode = code[pc++];

			switch (opcode) {
			case 0:
				// end of program
				running = false;
				break;
			case 1: {
				// enter procedure: save state and reserve local slots
				int1 = code[pc++] & 0xff;
				// When the first frame is entered with slotTop 0, its saved words take slots 0 to
				// 2 and its locals start at 3, the same base the global opcodes use.
				slots[slotTop++] = new Integer(catchPc);
				slots[slotTop++] = new Integer(stringPtr);
				slots[slotTop++] = new Integer(frameBase);
				frameBase = slotTop;
				for (int i = 0; i < int1; i++) {
					slots[slotTop++] = null;
				}
				break;
			}
			case 2:
				// return from procedure
				slotTop = frameBase;
				frameBase = ((Integer) slots[--slotTop]).intValue();
				stringPtr = ((Integer) slots[--slotTop]).intValue();
				catchPc = ((Integer) slots[--slotTop]).intValue();
				if (slotTop > 0) {
					pc = ((Integer) slots[--slotTop]).intValue();
				} else {
					// An empty slot stack means the outermost frame returned, so the program ends
					// with pc set to -1.
					pc = -1;
					running = false;
				}
				break;
			case 3:
				// return from gosub
				if (slotTop > 0) {
					// Pops the return address pushed by opcode 4 or 5. If nothing is there, the
					// run simply ends.
					pc = ((Integer) slots[--slotTop]).intValue();
				} else {
					running = false;
				}
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// Reads an unsigned 16-bit big-endian operand in the range 0 to 65535. For
				// example, bytes 0x01 0x2C give 300.
				int1 = (code[pc++] & 0xff) << 8 | (code[pc++] & 0xff);
				switch (opcode) {
				case 4:
				case 5:
					// gosub offset
					slots[slotTop++] = new Integer(pc);
				case 6:
					// goto offset
					pc = int1;
					break;
				case 7:
					// set data pointer
					stringPtr = int1;
					break;
				case 8:
					// set error routine; address 0xFFFF (TRAP OFF) clears it
					catchPc = int1 == 0xffff ? -1 : int1;
					break;
				}
				break;

			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				// conditional jump
				int1 = (code[pc++] & 0xff) << 8 | (code[pc++] & 0xff);
				// The flag is popped even when the jump is not taken. Each test compares against
				// zero, so it works with the -1/0/1 or signed results of the compare opcodes.
				int2 = intStack[--intTop];

				switch (opcode) {
				case 9:
					if (int2 == 0)
						pc = int1;
					break;
				case 10:
					if (int2 != 0)
						pc = int1;
					break;
				case 11:
					if (int2 < 0)
						pc = int1;
					break;
				case 12:
					if (int2 <= 0)
						pc = int1;
					break;
				case 13:
					if (int2 > 0)
						pc = int1;
					break;
				case 14:
					if (int2 >= 0)
						pc = int1;
					break;
				}
				break;

			case 15:
				// Cases 15 to 20 replace the top int with a 1 or 0 flag in place, leaving intTop
				// unchanged.
				intStack[intTop - 1] = intStack[intTop - 1] == 0 ? 1 : 0;
				break;
			case 16:
				intStack[intTop - 1] = intStack[intTop - 1] != 0 ? 1 : 0;
				break;
			case 17:
				intStack[intTop - 1] = intStack[intTop - 1] < 0 ? 1 : 0;
				break;
			case 18:
				intStack[intTop - 1] = intStack[intTop - 1] <= 0 ? 1 : 0;
				break;
			case 19:
				intStack[intTop - 1] = intStack[intTop - 1] > 0 ? 1 : 0;
				break;
			case 20:
				intStack[intTop - 1] = intStack[intTop - 1] >= 0 ? 1 : 0;
				break;

			case 21:
				// push last error code
				intStack[intTop++] = errorCode;
				break;
			case 22:
				// int2long
				int2 = intStack[--intTop];
				// The value is widened with sign extension, so -1 stays -1.
				longStack[longTop++] = int2;
				break;
			case 23:
				// int2float
				int2 = intStack[--intTop];
				// Floats are Float values carried as ints, so they share the int stack and the
				// stack opcodes 68 to 70.
				intStack[intTop++] = Float.itof(int2);
				break;
			case 24:
				// int2string
				string1 = Integer.toString(int2 = intStack[--intTop]);
				objStack[objTop++] = string1;
				break;
			case 25:
				// long2int
				long1 = longStack[--longTop];
				// The cast keeps only the low 32 bits. For example, 0x100000005L becomes 5.
				intStack[intTop++] = (int) long1;
				break;
			case 26:
				// long2string
				string1 = Long.toString(long1 = longStack[--longTop]);
				objStack[objTop++] = string1;
				break;
			case 27:
				// float2int
				int2 = intStack[--intTop];
				intStack[intTop++] = Float.ftoi(int2);
				break;
			case 28:
				// float2string
				string1 = Float.toString(int2 = intStack[--intTop]);
				objStack[objTop++] = string1;
				break;

			case 29:
				// string2int
				string1 = ((String) objStack[--objTop]).trim();
				try {
					int1 = Integer.parseInt(string1);
				} catch (NumberFormatException nfe) {
					throw new VMException(7);
				}
				intStack[intTop++] = int1;
				break;

			case 30:
				// string2long
				string1 = ((String) objStack[--objTop]).trim();
				try {
					long1 = Long.parseLong(string1);
				} catch (NumberFormatException nfe) {
					throw new VMException(7);
				}
				longStack[longTop++] = long1;
				break;

			case 31:
				// string2float
				string1 = ((String) objStack[--objTop]).trim();
				try {
					// Any exception from Float.fromString is reported as the same error 7.
					int1 = Float.fromString(string1);
				} catch (Exception ne) {
					throw new VMException(7);
				}
				intStack[intTop++] = int1;
				break;
			case 32:
				// ipush-int-byte int8
				intStack[intTop++] = code[pc++] & 0xff;
				break;
			case 33:
				// ipush-int-short int16
				int1 = (code[pc++] & 0xff) << 8 | (code[pc++] & 0xff);
				intStack[intTop++] = int1;
				break;
			case 34:
				// ipush-int-int int32
				int1 = (code[pc++] & 0xff) << 24 | (code[pc++] & 0xff) << 16
						| (code[pc++] & 0xff) << 8 | (code[pc++] & 0xff);
				intStack[intTop++] = int1;
				break;

			case 35:
				// push long int64
				long1 = ((long)(code[pc++] & 0xff) << 56)
					| ((long)(code[pc++] & 0xff) << 48)
					| ((long)(code[pc++] & 0xff) << 40)
					| ((long)(code[pc++] & 0xff) << 32)
					| ((long)(code[pc++] & 0xff) << 24)
					| ((long)(code[pc++] & 0xff) << 16)
					| ((long)(code[pc++] & 0xff) << 8)
					| (long)(code[pc++] & 0xff);
				longStack[longTop++] = long1;
				break;

			case 36:
				// push string literal
				int1 = code[pc++] & 0xff;
				StringBuffer sb = new StringBuffer(int1);
				for (int i = 0; i < int1; i++) {
					sb.append((char) (code[pc++] & 0xff));
				}
				string1 = sb.toString();
				objStack[objTop++] = string1;
				break;

			case 37:
				// read next data string
				if (stringPtr == -1)
					throw new VMException(4);
				// Data strings use the same length-prefixed layout as literals. A stringPtr of -1
				// means no data pointer was set (error 4), and a zero length byte marks the end of
				// the data (error 2).
				int1 = code[stringPtr] & 0xff;
				if (int1 > 0) {
					stringPtr++;
					sb = new StringBuffer();
					for (int i = 0; i < int1; i++) {
						sb.append((char) (code[stringPtr++] & 0xff));
					}
					objStack[objTop++] = sb.toString();
				} else
					throw new VMException(2);
				break;
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43: {
				// allocate array
				int1 = intStack[--intTop];
				int2 = code[pc++] & 0xff;
				// For example, opcode 42 with operand 1 and frameBase 14 stores a new long array
				// in slot 15. Int and long arrays start zeroed, while string arrays start as
				// nulls, not "".
				int base = opcode < 41 ? 3 + int2 : frameBase
						+ int2;
				if (opcode == 38 || opcode == 41) {
					slots[base] = new int[int1];
				} else if (opcode == 39
						|| opcode == 42) {
					slots[base] = new long[int1];
				} else {
					slots[base] = new String[int1];
				}
			}
				break;

			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49: {
				// push variable
				int1 = code[pc++] & 0xff;
				int base = opcode < 47 ? 3 + int1 : frameBase
						+ int1;
				if (opcode == 44 || opcode == 47) {
					// A scalar is a one-element array created on first read, so an unset int reads
					// as 0 and an unset string reads as "". A slot that holds an allocated array
					// reads its element 0.
					if (slots[base] == null) {
						slots[base] = new int[1];
					}
					int2 = ((int[]) slots[base])[0];
					intStack[intTop++] = int2;
				} else if (opcode == 45
						|| opcode == 48) {
					if (slots[base] == null) {
						slots[base] = new long[1];
					}
					long2 = ((long[]) slots[base])[0];
					longStack[longTop++] = long2;
				} else {
					if (slots[base] == null) {
						slots[base] = new String[1];
						((String[]) slots[base])[0] = "";
					}
					string1 = ((String[]) slots[base])[0];
					objStack[objTop++] = string1;
				}
			}
				break;
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55: {
				// push array element
				int1 = code[pc++] & 0xff;
				// The index is popped before reading. A bad index, an unallocated slot or a wrong
				// element type throws a runtime exception, which the catch-all below turns into
				// error 0 without calling the error routine.
				int2 = intStack[--intTop];
				int base = opcode < 53 ? 3 + int1 : frameBase
						+ int1;
				if (opcode == 50 || opcode == 53) {
					int2 = ((int[]) slots[base])[int2];
					intStack[intTop++] = int2;
				} else if (opcode == 51
						|| opcode == 54) {
					long2 = ((long[]) slots[base])[int2];
					longStack[longTop++] = long2;
				} else {
					string2 = ((String[]) slots[base])[int2];
					objStack[objTop++] = string2;
				}
			}
				break;

			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61: {
				// pop into variable
				int1 = code[pc++] & 0xff;
				int base = opcode < 59 ? 3 + int1 : frameBase
						+ int1;
				if (opcode == 56 || opcode == 59) {
					int2 = intStack[--intTop];
					// Writing also creates the holder lazily, so assignment works on a slot that
					// was never read or allocated.
					if (slots[base] == null) {
						slots[base] = new int[1];
					}
					((int[]) slots[base])[0] = int2;
				} else if (opcode == 57
						|| opcode == 60) {
					long2 = longStack[--longTop];
					if (slots[base] == null) {
						slots[base] = new long[1];
					}
					((long[]) slots[base])[0] = long2;
				} else {
					string2 = (String) objStack[--objTop];
					if (slots[base] == null) {
						slots[base] = new String[1];
					}
					((String[]) slots[base])[0] = string2;
				}
				break;
			}

			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67: {
				// pop into array element
				int1 = code[pc++] & 0xff;
				// The index is popped before the value, so code must push the value first and the
				// index last. For int arrays both come from intStack.
				int index = intStack[--intTop];
				int base = opcode < 65 ? 3 + int1 : frameBase
						+ int1;
				if (opcode == 62 || opcode == 65) {
					((int[]) slots[base])[index] = intStack[--intTop];
				} else if (opcode == 63
						|| opcode == 66) {
					((long[]) slots[base])[index] = longStack[--longTop];
				} else {
					((String[]) slots[base])[index] = (String) objStack[--objTop];
				}
			}
				break;

			case 68:
				// pop
				--intTop;
				break;
			case 69:
				// swap
				int2 = intStack[--intTop];
				int1 = intStack[--intTop];
				intStack[intTop++] = int2;
				intStack[intTop++] = int1;
				break;

			case 70:
				// dup
				int1 = intStack[intTop - 1];
				intStack[intTop++] = int1;
				break;

			case 71:
				// int-cmp
				int2 = intStack[--intTop];
				int1 = intStack[--intTop];
				// Pushes -1, 0 or 1 for less, equal or greater, ready for the conditional jumps or
				// for opcodes 15 to 20.
				if (int1 < int2) {
					intStack[intTop++] = -1;
				} else if (int1 > int2) {
					intStack[intTop++] = 1;
				} else {
					intStack[intTop++] = 0;
				}
				break;
			case 72:
				// int-add
				int2 = intStack[--intTop];
				int1 = intStack[--intTop];
				// Overflow wraps as Java int arithmetic does.
				int1 += int2;
				intStack[intTop++] = int1;
				break;
			case 73:
				// int-sub
				int2 = intStack[--intTop];
				int1 = intStack[--intTop];
				int1 -= int2;
				intStack[intTop++] = int1;
				break;
			case 74:
				// int-mult
				int2 = intStack[--intTop];
				int1 = intStack[--intTop];
				int1 *= int2;
				intStack[intTop++] = int1;
				break;
			case 75:
				// int-div
				int2 = intStack[--intTop];
				int1 = intStack[--intTop];
				// A zero divisor raises error 1 before dividing. Otherwise Java truncates toward
				// zero, so -7/2 gives -3 and -7%2 gives -1.
				if (int2 == 0) {
					throw new VMException(1);
				}
				int1 = int1 / int2;
				intStack[intTop++] = int1;
				break;
			case 76:
				// int-mod
				int2 = intStack[--intTop];
				int1 = intStack[--intTop];
				if (int2 == 0) {
					throw new VMException(1);
				}
				int1 = int1 % int2;
				intStack[intTop++] = int1;
				break;
			case 77:
				// int-and
				int2 = intStack[--intTop];
				int1 = intStack[--intTop];
				int1 &= int2;
				intStack[intTop++] = int1;
				break;
			case 78:
				// int-or
				int2 = intStack[--intTop];
				int1 = intStack[--intTop];
				int1 |= int2;
				intStack[intTop++] = int1;
				break;
			case 79:
				// int-xor
				int2 = intStack[--intTop];
				int1 = intStack[--intTop];
				int1 ^= int2;
				intStack[intTop++] = int1;
				break;
			case 80:
				// int-neg
				int2 = intStack[--intTop];
				// Negating Integer.MIN_VALUE yields Integer.MIN_VALUE again.
				intStack[intTop++] = -int2;
				break;
			case 81:
				// int-bnot
				int2 = intStack[--intTop];
				// This is a logical not: 0 gives 1, and any other value, such as 5, gives 0.
				intStack[intTop++] = int2 == 0 ? 1 : 0;
				break;
			case 82:
				// Opcodes 82 to 95 mirror the int opcodes on longStack.
				--longTop;
				break;
			case 83:
				long2 = longStack[--longTop];
				long1 = longStack[--longTop];
				longStack[longTop++] = long2;
				longStack[longTop++] = long1;
				break;
			case 84:
				long1 = longStack[longTop - 1];
				longStack[longTop++] = long1;
				break;
			case 85:
				long2 = longStack[--longTop];
				long1 = longStack[--longTop];
				// The long compare pushes its -1/0/1 result onto intStack, where the jump opcodes
				// read it.
				if (long1 < long2) {
					intStack[intTop++] = -1;
				} else if (long1 > long2) {
					intStack[intTop++] = 1;
				} else {
					intStack[intTop++] = 0;
				}
				break;

			case 86:
				long2 = longStack[--longTop];
				long1 = longStack[--longTop];
				long1 += long2;
				longStack[longTop++] = long1;
				break;
			case 87:
				long2 = longStack[--longTop];
				long1 = longStack[--longTop];
				long1 -= long2;
				longStack[longTop++] = long1;
				break;
			case 88:
				long2 = longStack[--longTop];
				long1 = longStack[--longTop];
				long1 *= long2;
				longStack[longTop++] = long1;
				break;
			case 89:
				long2 = longStack[--longTop];
				long1 = longStack[--longTop];
				if (long2 == 0) {
					throw new VMException(1);
				}
				long1 = long1 / long2;
				longStack[longTop++] = long1;
				break;
			case 90:
				long2 = longStack[--longTop];
				long1 = longStack[--longTop];
				if (long2 == 0) {
					throw new VMException(1);
				}
				long1 = long1 % long2;
				longStack[longTop++] = long1;
				break;
			case 91:
				long2 = longStack[--longTop];
				long1 = longStack[--longTop];
				long1 &= long2;
				longStack[longTop++] = long1;
				break;
			case 92:
				long2 = longStack[--longTop];
				long1 = longStack[--longTop];
				long1 |= long2;
				longStack[longTop++] = long1;
				break;
			case 93:
				long2 = longStack[--longTop];
				long1 = longStack[--longTop];
				long1 ^= long2;
				longStack[longTop++] = long1;
				break;
			case 94:
				long2 = longStack[--longTop];
				longStack[longTop++] = -long2;
				break;
			case 95:
				long2 = longStack[--longTop];
				longStack[longTop++] = long2 == 0 ? 1 : 0;
				break;
			case 96:
				// The top of the stack is the right operand. Pushing a then b computes a op b, for
				// example Float.Subtract(a, b).
				int1 = intStack[--intTop];
				int2 = intStack[--intTop];
				intStack[intTop++] = Float.Compare(int2, int1);
				break;
			case 97:
				int1 = intStack[--intTop];
				int2 = intStack[--intTop];
				intStack[intTop++] = Float.Add(int2, int1);
				break;
			case 98:
				int1 = intStack[--intTop];
				int2 = intStack[--intTop];
				intStack[intTop++] = Float.Subtract(int2, int1);
				break;
			case 99:
				int1 = intStack[--intTop];
				int2 = intStack[--intTop];
				intStack[intTop++] = Float.Multiply(int2, int1);
				break;
			case 100:
				int1 = intStack[--intTop];
				int2 = intStack[--intTop];
				// The divisor's raw int value is checked for 0, and error 1 is raised instead of
				// calling Float.Divide.
				if (int1 == 0) {
					throw new VMException(1);
				}
				intStack[intTop++] = Float.Divide(int2, int1);
				break;
			case 101:
				int1 = intStack[--intTop];
				intStack[intTop++] = Float.Negate(int1);
				break;
			case 102:
				int1 = intStack[--intTop];
				int2 = intStack[--intTop];
				intStack[intTop++] = Float.pow(int2, int1);
				break;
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
				// Each of these opcodes replaces the single top value with the result of the
				// selected Float function.
				int1 = intStack[--intTop];
				switch (opcode) {
				case 103:
					int1 = Float.log(int1);
					break;
				case 104:
					int1 = Float.exp(int1);
					break;
				case 105:
					int1 = Float.sqrt(int1);
					break;
				case 106:
					int1 = Float.sin(int1);
					break;
				case 107:
					int1 = Float.cos(int1);
					break;
				case 108:
					int1 = Float.tan(int1);
					break;
				case 109:
					int1 = Float.asin(int1);
					break;
				case 110:
					int1 = Float.acos(int1);
					break;
				case 111:
					int1 = Float.atan(int1);
					break;
				case 112:
					int1 = Float.sind(int1);
					break;
				case 113:
					int1 = Float.cosd(int1);
					break;
				case 114:
					int1 = Float.tand(int1);
					break;
				case 115:
					int1 = Float.asind(int1);
					break;
				case 116:
					int1 = Float.acosd(int1);
					break;
				case 117:
					int1 = Float.atand(int1);
					break;
				}
				intStack[intTop++] = int1;
				break;
			case 118:
				objTop--;
				break;
			case 119:
				object1 = objStack[--objTop];
				object2 = objStack[--objTop];
				objStack[objTop++] = object1;
				objStack[objTop++] = object2;
				break;

			case 120:
				object1 = objStack[objTop - 1];
				objStack[objTop++] = object1;
				break;

			case 121:
				string2 = (String) objStack[--objTop];
				string1 = (String) objStack[--objTop];
				// compareTo gives a difference rather than -1/0/1. For example, "a" vs "c" gives
				// -2 and "abc" vs "ab" gives 1; the jumps test only the sign.
				intStack[intTop++] = string1.compareTo(string2);
				break;

			case 122:
				string2 = (String) objStack[--objTop];
				string1 = (String) objStack[--objTop];
				// The first-pushed string comes first, so pushing "ab" then "cd" leaves "abcd".
				string1 += string2;
				objStack[objTop++] = string1;
				break;

			case 123:
				// debug position; stop here when stepping
				debugPos = (code[pc++] & 0xff) << 24 | (code[pc++] & 0xff) << 16
						| (code[pc++] & 0xff) << 8 | (code[pc++] & 0xff);
				// In step mode the loop ends here with pc past the operand, so the next run
				// resumes at the following instruction. Only cleared here, so a halt() is never
				// undone.
				if (step)
					running = false;
				break;

			case 124:
				// The byte is a function number. Each handler receives this interpreter and can
				// work on its public stacks. If no handler accepts, including when the handler
				// array is empty, error 6 is raised.
				int1 = code[pc++] & 0xff;
				boolean called = false;
				for (int i = 0; i < handlers.length; i++) {
					called = handlers[i].accept(this, int1);
					if (called) {
						break;
					}
				}
				if (!called) {
					throw new VMException(6);
				}
				break;
			default:
				// unknown opcode stops execution
				running = false;
				break;
			}
			} catch (VMException e) {
				// The error routine starts with empty stacks but keeps the slot frames. catchPc is
				// disarmed, so an error inside the routine propagates unless the routine re-arms
				// it with opcode 8, and opcode 21 can read the recorded code.
				if (catchPc != -1) {
					// error routine defined, call it
					intTop = 0;
					longTop = 0;
					objTop = 0;
					pc = catchPc;
					errorCode = e.errorCode;
					catchPc = -1;
				} else {
					// With no routine armed, the error leaves run tagged with the last debug
					// position, and the register write-back is skipped.
					e.sourceOffset = debugPos;
					throw e;
				}
			} catch (FloatException e) {
				if (catchPc != -1) {
					// error routine defined, call it
					intTop = 0;
					longTop = 0;
					objTop = 0;
					pc = catchPc;
					errorCode = e.errorNumber;
					catchPc = -1;
				} else {
					// The Float error number is carried over into the new VMException.
					throw new VMException(e.errorNumber, e, debugPos);
				}
			} catch (OutOfMemoryError e) {
				// Running out of memory, for example on a huge array allocation, becomes error 11
				// and is never routed to the error routine.
				throw new VMException(11, e, debugPos);
			} catch (Throwable t) {
				// Any other failure, such as a stack overflow, bad cast or bad index, is printed
				// and reported as error 0.
				t.printStackTrace();
				throw new VMException(0, t, debugPos);
			}
		}	// end while
		// These are reached only on a normal exit. If opcode 2 ended the program, pc stored here
		// is -1.
		this.pc = pc;
		this.stringPtr = stringPtr;
		this.catchPc = catchPc;
		this.slotTop = slotTop;
		this.frameBase = frameBase;
	}
}
