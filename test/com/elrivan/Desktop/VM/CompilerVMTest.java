/*
 * Compiles BASIC source through BasicTestSupport and compares the printed output of the desktop VM
 * with that of the phone VMs, BytecodeInterpreter and Interpreter. The phone VMs print through a
 * Filter or NativeHandler that pops the object stack into a buffer. FUNCTIONS and EXPECTED feed
 * both real-function tests through assertValues. The error tests check that TRAP reaches its
 * handler with the right ERR() number, and that an untrapped error surfaces as VMError or
 * VMException.
 */
package com.elrivan.Desktop.VM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.elrivan.Desktop.BasicTestSupport;

/**
 * BASIC text compiled by Parser and Linker and run in the desktop VM and in the phone VM.
 */
public class CompilerVMTest
{
	/**
	 * Each PRINT yields one output line, so the order here must match EXPECTED index by index.
	 */
	private static final String FUNCTIONS = "SUB MAIN\n"
		+ "PRINT LOG(2.0)\nPRINT EXP(1.0)\nPRINT SQR(2.0)\n"
		+ "PRINT SIN(0.5)\nPRINT COS(0.5)\nPRINT TAN(0.5)\n"
		+ "PRINT ASIN(0.5)\nPRINT ACOS(0.5)\nPRINT ATAN(0.5)\n"
		+ "PRINT SIND(30.0)\nPRINT COSD(60.0)\nPRINT TAND(45.0)\n"
		+ "PRINT ASIND(0.5)\nPRINT ACOSD(0.5)\nPRINT ATAND(1.0)\n"
		+ "PRINT POW(2.0, 10.0)\n"
		+ "ENDSUB\n";

	/**
	 * The degree variants give SIND(30)=0.5, COSD(60)=0.5 and TAND(45)=1, their inverses return
	 * 30, 60 and 45, and POW(2,10) gives 1024.
	 */
	private static final double[] EXPECTED = {
		Math.log(2), Math.E, Math.sqrt(2),
		Math.sin(0.5), Math.cos(0.5), Math.tan(0.5),
		Math.asin(0.5), Math.acos(0.5), Math.atan(0.5),
		0.5, 0.5, 1.0,
		30.0, 60.0, 45.0,
		1024.0 };

	private static void assertValues(String output)
	{
		// String.split drops the trailing empty string after the last newline, so the line count
		// equals the PRINT count, and a 1e-5 tolerance absorbs rounding in the printed doubles.
		String[] lines = output.split("\n");
		assertEquals(EXPECTED.length, lines.length);
		for (int i = 0; i < EXPECTED.length; i++)
			assertEquals("line " + (i + 1), EXPECTED[i], Double.parseDouble(lines[i]), 1e-5);
	}

	@Test
	public void runsStatementsAndArithmetic() throws Exception
	{
		// 100000 squared is 10000000000, beyond int range. 7 / 2 prints 3 while 7.0 / 2.0 prints
		// 3.5, and 1.5 + 2.25 * 2.0 gives 6.0 because multiplication binds first. The DATA item 42
		// is read into B% and printed doubled as 84.
		String program = "SUB MAIN\n"
			+ "GLOBAL G%\n"
			+ "L# = 100000\nL# = L# * L#\nPRINT L#\n"
			+ "S$ = \"ab\" + \"cd\"\nPRINT S$\n"
			+ "PRINT 7 / 2\nPRINT 7.0 / 2.0\nPRINT 1.5 + 2.25 * 2.0\n"
			+ "IF 3 > 2 THEN PRINT \"gt\"\n"
			+ "IF 2.5 < 1.5 THEN\nPRINT \"no\"\nELSE\nPRINT \"else\"\nENDIF\n"
			+ "IF \"abc\" < \"abd\" THEN PRINT \"lt\"\n"
			+ "FOR I% = 1 TO 3\nPRINT I%\nNEXT I%\n"
			+ "W% = 0\nWHILE W% < 2\nW% = W% + 1\nENDWHILE\nPRINT W%\n"
			+ "REPEAT\nW% = W% - 1\nUNTIL W% = 0\nPRINT W%\n"
			+ "REPEAT\nW% = W% + 1\nIF W% = 2 THEN CONTINUE\nUNTIL W% >= 2\nPRINT W%\n"
			+ "GOSUB SUBR\nCALL OTHER\nPRINT G%\n"
			+ "RESTORE DAT\nREAD A$\nREAD B%\nPRINT A$\nPRINT B% * 2\n"
			+ "END\n"
			+ "SUBR:\nPRINT \"gosub\"\nRETURN\n"
			+ "DAT:\nDATA \"h\u00e9llo\", 42\n"
			+ "ENDSUB\n"
			+ "SUB OTHER\nG% = 7\nENDSUB\n";
		assertEquals("10000000000\nabcd\n3\n3.5\n6.0\ngt\nelse\nlt\n1\n2\n3\n2\n0\n2\ngosub\n7\nh\u00e9llo\n84\n",
			BasicTestSupport.run(program));
	}

	private static String runInPhoneVM(String program) throws Exception
	{
		final StringBuffer out = new StringBuffer();
		Filter print = new Filter() {
			public boolean accept(BytecodeInterpreter vm, int call) {
				if (call != PlugIn.PRINT)
					return false;
				// objTop is decremented before the read, which shows it indexes one past the top
				// entry.
				out.append(vm.objStack[--vm.objTop]).append('\n');
				return true;
			}
		};
		new BytecodeInterpreter(new Filter[] { print }, BasicTestSupport.compile(program, false, false)).run(false);
		return out.toString();
	}

	@Test
	public void moduloByZeroReachesTheTrapInEveryVM() throws Exception
	{
		// The three %s slots take the same suffix, so the program runs once with integer variables
		// and once with # variables. 7 MOD 0 must jump to OOPS and print ERR() as 1.
		String trapped = "SUB MAIN\nTRAP OOPS\nB%s = 0\nA%s = 7 MOD B%s\nPRINT \"not here\"\nEND\nOOPS:\nPRINT ERR()\nENDSUB\n";
		for (String type : new String[] { "%", "#" }) {
			String program = String.format(trapped, type, type, type);
			assertEquals(type, "1\n", BasicTestSupport.run(program));
			assertEquals(type, "1\n", runInPhoneVM(program));
			// The second phone VM, Interpreter, also one line at a time, where the handler starts at a line marker.
			for (boolean singleLine : new boolean[] { false, true }) {
				final StringBuffer out = new StringBuffer();
				// append returns the buffer, which is never null, so the lambda returns true only
				// for PRINT and appends only then.
				Interpreter interpreter = new Interpreter(new NativeHandler[] { (vm, call) ->
					call == PlugIn.PRINT && out.append(vm.objStack[--vm.objSp]).append('\n') != null },
					BasicTestSupport.compile(program, singleLine, false));
				// run is repeated until output appears, capped at 50 calls so a VM that never
				// prints fails rather than hangs.
				for (int i = 0; i < 50 && out.length() == 0; i++)
					interpreter.run(singleLine);
				assertEquals(type + singleLine, "1\n", out.toString());
			}
		}
	}

	@Test
	public void localArraysAreDimensionedInTheirFrame() throws Exception
	{
		String program = "SUB MAIN\nCALL P\nENDSUB\n"
			+ "SUB P\nLOCAL A%, B#, C$\nDIM A%(3)\nDIM B#(3)\nDIM C$(3)\n"
			+ "A%(1) = 5\nB#(2) = 6\nC$(0) = \"x\"\nPRINT A%(1)\nPRINT B#(2)\nPRINT C$(0)\nENDSUB\n";
		assertEquals("5\n6\nx\n", BasicTestSupport.run(program));
		assertEquals("5\n6\nx\n", runInPhoneVM(program));
	}

	@Test
	public void dataStringsKeepHighBytesInPhoneVM() throws Exception
	{
		assertEquals("h\u00e9llo\n", runInPhoneVM("SUB MAIN\nRESTORE DAT\nREAD A$\nPRINT A$\nEND\nDAT:\nDATA \"h\u00e9llo\"\nENDSUB\n"));
	}

	@Test(timeout = 10000)
	public void colonAtLineEndIsOneErrorAndTheLineStillEnds() throws Exception
	{
		try {
			BasicTestSupport.compile("SUB MAIN\nPRINT 1:\nENDSUB\n", false, true);
			fail("statement expected after the colon");
		} catch (IllegalArgumentException e) {
			// Offset 17 is the newline after "PRINT 1:", since "SUB MAIN\n" takes offsets 0 to 8
			// and "PRINT 1:" takes 9 to 16.
			assertEquals("Unexpected token type for statement: 0 at 17\n", e.getMessage());
		}
	}

	@Test
	public void realFunctionsInDesktopVM() throws Exception
	{
		assertValues(BasicTestSupport.run(FUNCTIONS));
	}

	@Test
	public void realFunctionsInPhoneVM() throws Exception
	{
		assertValues(runInPhoneVM(FUNCTIONS));
	}

	@Test
	public void realErrorsReachTheTrap() throws Exception
	{
		String trapped = "SUB MAIN\nTRAP OOPS\nX = %s\nPRINT \"not here\"\nEND\nOOPS:\nPRINT ERR()\nENDSUB\n";
		// A real division by zero gives ERR 1, the same as the integer case, while LOG of a
		// negative number gives 10.
		assertEquals("1\n", BasicTestSupport.run(String.format(trapped, "1.0 / 0.0")));
		assertEquals("10\n", BasicTestSupport.run(String.format(trapped, "LOG(0.0 - 1.0)")));
		try {
			BasicTestSupport.run("SUB MAIN\nX = 2.0 / 0.0\nENDSUB\n");
			fail("untrapped division by zero");
		} catch (VMError e) {
			assertEquals(VMError.DIVIDE_BY_ZERO, e.errorNumber);
		}
	}

	@Test
	public void trapOffLeavesAnErrorUntrappedInBothVMs() throws Exception
	{
		// TRAP OFF clears the handler set just before it, so 10 / 0 escapes. The desktop VM
		// reports it in errorNumber, the phone VM in errorCode.
		String program = "SUB MAIN\nTRAP OOPS\nTRAP OFF\nB% = 0\nA% = 10 / B%\nEND\nOOPS:\nPRINT ERR()\nENDSUB\n";
		try {
			BasicTestSupport.run(program);
			fail("untrapped after TRAP OFF");
		} catch (VMError e) {
			assertEquals(VMError.DIVIDE_BY_ZERO, e.errorNumber);
		}
		try {
			new BytecodeInterpreter(new Filter[0], BasicTestSupport.compile(program, false, false)).run(false);
			fail("untrapped after TRAP OFF");
		} catch (VMException e) {
			assertEquals(VMError.DIVIDE_BY_ZERO, e.errorCode);
		}
	}

	@Test
	public void codeGenTestRunsItsModules() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped so the output of main can be captured, and finally restores it
		// even if main throws.
		System.setOut(new PrintStream(buffer));
		try {
			com.elrivan.Desktop.CodeGen.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Each stretch of text up to a "> " marker is replaced by the number that follows it, then
		// whitespace is collapsed, leaving the eight printed results.
		assertEquals("33 44 33 22 55 66 33 66",
			buffer.toString().replaceAll("(?s).*?> (\\d+)", "$1 ").trim().replaceAll("\\s+", " "));
	}
}
