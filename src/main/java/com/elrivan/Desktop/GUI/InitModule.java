package com.elrivan.Desktop.GUI;

import com.elrivan.Desktop.CodeGen.Module;

import java.util.Random;

/**
 * Generates the *INIT entry module as stack-machine instructions. Each helper appends code to the
 * Module it is given.
 */
class InitModule
{
	private static final boolean DEBUG = false;
	private static int WatermarkWidth = 10;
	private static int WatermarkHeight = 16;
	private static final byte[] WatermarkByteArray = new byte[] {
		(byte)0x89,(byte)0x50,(byte)0x4e,(byte)0x47,0xd,0xa,0x1a,0xa,
			0x0,0x0,0x0,0xd,0x49,0x48,0x44,0x52,
			0x0,0x0,0x0,0xa,0x0,0x0,0x0,0x10,
			0x8,0x6,0x0,0x0,0x0,(byte)0x2f,(byte)0x7f,(byte)0xee,
			0x40,0x0,0x0,0x0,0x3b,0x49,0x44,0x41,
			0x54,0x78,(byte)0xda,0x63,0x60,(byte)0xc0,0x2,(byte)0xfe,
			(byte)0x83,0x11,0x11,(byte)0x80,(byte)0xa0,0x42,(byte)0x90,0x2,
			0x74,(byte)0x8c,0x55,0x1,(byte)0xba,(byte)0x89,0x28,0x1a,
			(byte)0xb0,(byte)0xe9,(byte)0xa4,(byte)0x8e,0x42,(byte)0xbc,0x6e,(byte)0xc3,
			(byte)0xe7,0x9,(byte)0x82,0x1e,0x22,(byte)0xd9,0x6,(byte)0xbc,
			0x6e,(byte)0xc4,0x16,(byte)0xe0,(byte)0xd4,0x55,0x48,(byte)0x92,
			0x67,0x28,0x4b,0x14,(byte)0xf8,0x14,0x2,0x0,0x58,
			(byte)0xee,(byte)0x99,0x67,0x26,0x6b,0x31,0x11,0x0,
			0x0,0x0,0x0,0x49,0x45,0x4e,0x44,(byte)0xae,
			0x42,0x60,(byte)0x82
	};

	/**
	 * Create the InitModule
	 */
	static Module CreateModule(boolean desktopFlag)
	{
		Module module = new Module();
		module.ENTRY("*INIT");
		if (desktopFlag) {
			// Desktop builds get single-use code with halt colour 0xff0000. Other builds get the
			// countdown and watermark only when not registered.
			SingleUse(module, 0xff0000);
		} else {
			if (!MainFrame.registeredFlag) {
				Countdown(module, 30);
				Watermark(module);
			}
		}
		module.RETURN();
		return module;
	}

	/**
	 * Create a custom application watermark
	 * 
	 * @param module
	 *            The module to append to
	 */
	static void Watermark(Module module)
	{
		// The name is "*" plus the build time in hex. The mask clears the sign bit.
		String Watermark = "*" + Long.toHexString(System.currentTimeMillis() & Long.MAX_VALUE);

		module.PUSHS(Watermark);
		// Four DUPS leave five copies of the name on the stack for the calls that follow.
		module.DUPS();
		module.DUPS();
		module.DUPS();
		module.DUPS();
		module.PUSHBA(WatermarkByteArray);
		module.SYSCALL(49);
		module.SYSCALL(54);
		module.SYSCALL(31);
		// Pushes 5 (10 / 2); the subtraction result is then halved. The height step below pushes 8
		// (16 / 2).
		module.PUSHB(WatermarkWidth / 2);
		module.SUBI();
		module.PUSHB(2);
		module.DIVI();
		module.SYSCALL(32);
		module.PUSHB(WatermarkHeight / 2);
		module.SUBI();
		module.PUSHB(2);
		module.DIVI();
		module.SYSCALL(55);
		module.PUSHI(Integer.MAX_VALUE);
		module.SYSCALL(56);
	}

	private static void Countdown(Module module, int countdown)
	{
		// The counter stays on the stack for the whole loop. Each pass subtracts 1 and branches
		// back while it is nonzero, so a start of 30 draws the screen 30 times, then DROPI removes
		// it.
		module.PUSHB(countdown);
		String loopLabel = module.MakeLabel();
		module.DefineLabel(loopLabel); // Loop here
		{
			// Redraw the countdown screen once per second
			module.PUSHB(0);
			module.DUPI();
			module.DUPI();
			module.SYSCALL(17);
			module.PUSHB(0);
			module.DUPI();
			module.SYSCALL(31);
			module.SYSCALL(32);
			module.SYSCALL(21);
			module.PUSHB(255);
			module.DUPI();
			module.DUPI();
			module.SYSCALL(17);
			module.PUSHS("Mobile BASIC");
			module.SYSCALL(31);
			module.DUPS();
			module.SYSCALL(29);
			module.SUBI();
			module.PUSHB(2);
			module.DIVI();
			module.PUSHB(0);
			module.SYSCALL(27);

			module.PUSHS("(Unregistered)");
			module.SYSCALL(31);
			module.DUPS();
			module.SYSCALL(29);
			module.SUBI();
			module.PUSHB(2);
			module.DIVI();
			module.DUPS();
			module.SYSCALL(30);
			module.SYSCALL(27);

			module.PUSHS("Please wait: ");
			// Copies the counter so the text shows the remaining count without consuming it.
			module.DUPI();
			module.CVTIS();
			module.ADDS();
			module.SYSCALL(31);
			module.DUPS();
			module.SYSCALL(29);
			module.SUBI();
			module.PUSHB(2);
			module.DIVI();
			module.DUPS();
			module.SYSCALL(30);
			module.DUPI();
			module.ADDI();
			module.SYSCALL(27);
			module.SYSCALL(20);

			module.PUSHW(1000);
			module.SYSCALL(2); /* SLEEP */
		}
		module.PUSHB(1);
		module.SUBI();
		module.DUPI();
		module.PUSHB(0);
		module.CMPI();
		module.BNE(loopLabel);
		module.DROPI();
	}

	/**
	 * Create the code for single-user registration
	 */
	static void SingleUse(Module module, int rgb)
	{
		// The key is "X" plus random hex, generated at build time, so each built program uses its
		// own preference entry.
		Random random = new Random();
		String key = "X" + Integer.toHexString(random.nextInt());
		String haltLabel = module.MakeLabel(); // Jump target to halt
		String contLabel = module.MakeLabel(); /* skip jump target */

		module.PUSHS(key);
		module.DUPS();
		// An empty preference means first run: the key is stored under itself and execution
		// continues. Any later run finds it non-empty and halts.
		module.SYSCALL(6); /* getpreference */
		module.PUSHS("");
		module.CMPS();
		module.BNE(haltLabel);

		module.PUSHS(key);
		module.DUPS();
		module.SYSCALL(7); /* setpreference */
		module.JMP(contLabel);

		module.DefineLabel(haltLabel); /* Jump target to halt */
		Halt(module, rgb);

		module.DefineLabel(contLabel); /* skip jump target */
	}

	/**
	 * Create the code for a time-limited demo. Shows 'halt' screen afterwards.
	 * 
	 * @param module
	 *            The module to append to
	 * @param seconds
	 *            The number of seconds the demo is limited to
	 * @param rgb
	 *            The color to appear on halt
	 */
	static void TimeLimited(Module module, int seconds, int rgb)
	{
		Random random = new Random();
		String key = "X" + Integer.toHexString(random.nextInt());
		String haltLabel = module.MakeLabel(); // Jump target to halt
		String contLabel = module.MakeLabel(); /* skip jump target */
		String firstUseLabel = module.MakeLabel(); /* 1st use jump target */

		module.PUSHS(key);
		module.DUPS();
		module.SYSCALL(6); /* getpreference */
		module.DUPS();
		module.PUSHS("");
		module.CMPS();
		module.BEQ(firstUseLabel);

		module.SYSCALL(3); /* gettime */
		module.CVTSL();
		// Subtracts the stored start time from now. A negative delta halts, and so does a delta of
		// at least seconds * 1000 (30 s gives 30000). The product overflows int above 2147483
		// seconds.
		module.SUBL(); /* Is the delta time negative? */
		module.DUPL();
		module.PUSHB(0);
		module.CVTIL();
		module.CMPL();
		module.BLT(haltLabel);

		module.PUSHI(seconds * 1000);
		module.CVTIL();
		module.CMPL();
		module.BGE(haltLabel);
		module.JMP(contLabel); // skip jump target over 1st use stuff

		module.DefineLabel(firstUseLabel); /* 1st use jump target */
		// Drops the empty preference string, then stores the current time as the start.
		module.DROPS(); /* make stack ok */
		module.PUSHS(key);
		module.SYSCALL(3); /* gettime */
		module.CVTLS();
		module.SYSCALL(7); /* setpreference */
		module.JMP(contLabel); // skip jump target over main stuff

		module.DefineLabel(haltLabel); /* Jump target to halt */
		Halt(module, rgb);

		module.DefineLabel(contLabel); /* skip jump target */
	}

	/**
	 * Create the code for time-limited operation
	 * 
	 * @param module
	 *            The module to append to
	 * @param earliestTime
	 *            The first allowable time of program operation (UTC time)
	 * @param latestTime
	 *            The last allowable time of program operation (UTC time)
	 * @param rgb
	 *            The color to appear on halt
	 */
	static void TimeLimitedUTC(Module module, long earliestTime, long latestTime, int rgb)
	{
		String haltLabel = module.MakeLabel(); // Jump target to halt
		String contLabel = module.MakeLabel(); /* skip jump target */

		// Halts before earliestTime. Execution continues only while now is below latestTime, so
		// latestTime itself halts.
		module.SYSCALL(3); /* gettime */
		module.PUSHL(earliestTime);
		module.CMPL();
		module.BLT(haltLabel);
		module.SYSCALL(3); /* gettime */
		module.PUSHL(latestTime);
		module.CMPL();
		module.BLT(contLabel);

		module.DefineLabel(haltLabel); /* Jump target to halt */
		Halt(module, rgb);

		module.DefineLabel(contLabel); /* skip jump target */
	}

	/**
	 * Halt a small percentage of the time
	 * 
	 * @param module
	 *            The module to append to
	 * @param rgb
	 *            The color of the screen at time of halt
	 */
	static void RandomHalt(Module module, int rgb)
	{
		String haltLabel = module.MakeLabel(); // Jump target to halt
		String contLabel = module.MakeLabel(); /* skip jump target */

		// Halts when the low 9 bits are zero; for a uniform value that is 1 run in 512.
		module.SYSCALL(4);
		module.PUSHW(511);
		module.ANDI();
		module.PUSHI(0);
		module.CMPI();
		module.BNE(contLabel);

		module.DefineLabel(haltLabel);
		module.PUSHB(0);
		module.DUPI();
		module.DUPI();
		module.DUPI();
		module.SYSCALL(149);
		Halt(module, rgb);

		module.DefineLabel(contLabel); /* skip jump target */
	}

	/**
	 * Create the code for halting
	 */
	private static void Halt(Module module, int rgb)
	{
		// Splits rgb into bytes: 0xff0000 pushes 255, 0, 0.
		module.PUSHB((rgb >> 16) & 0xff);
		module.PUSHB((rgb >> 8) & 0xff);
		module.PUSHB((rgb >> 0) & 0xff);
		module.SYSCALL(17);
		module.PUSHB(0);
		module.DUPI();
		module.SYSCALL(31);
		module.SYSCALL(32);
		module.SYSCALL(21);
		module.PUSHB(255);
		module.DUPI();
		module.DUPI();
		module.SYSCALL(17);

		StringBuffer sb;

		// Build the halt message
		sb = new StringBuffer("cdretr");
		// Bits 20 to 23 of rgb pick which message is built; 0xff0000 gives 0xf0, which takes the
		// first branch.
		if (((rgb >> 12) & 0xf0) != 0) {
			sb.append("P");
			sb.insert(0, 'y');
			sb.insert(6, "a");
			sb.deleteCharAt(2);
			sb.reverse();
			sb.insert(7, "op");
			sb.replace(5, 6, " ");
			sb.insert(1, 'i');
		} else {
			sb.insert(0, "p");
			sb.append('n');
			sb.insert(2, ' ');
			sb.insert(7, "sige");
			sb.reverse();
			sb.append('y');
			sb.replace(11, 12, "co");
			sb.insert(0, "U");
			sb.replace(9, 11, "red");
		}
		module.PUSHS(sb.toString());

		module.PUSHB(0);
		module.DUPI();
		module.SYSCALL(27);

		module.PUSHS("Please visit");
		module.PUSHB(0);
		module.DUPS();
		module.SYSCALL(30);
		module.SYSCALL(27);

		module.PUSHS("vendor.example");
		module.PUSHB(0);
		module.DUPS();
		module.SYSCALL(30);
		module.DUPI();
		module.ADDI();
		module.SYSCALL(27);

		module.PUSHS("to purchase");
		module.PUSHB(0);
		module.DUPS();
		module.SYSCALL(30);
		module.PUSHB(3);
		module.MULI();
		module.SYSCALL(27);
		module.SYSCALL(20);

		// Waits 60000 before HALT ends the program.
		int delay = 60 * 1000;
		module.PUSHI(delay);
		module.SYSCALL(2); /* SLEEP */
		module.HALT();
	}
}
