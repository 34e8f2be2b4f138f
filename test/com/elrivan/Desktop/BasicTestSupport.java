/*
 * A test helper that turns BASIC source into linked bytecode and, through run, executes it in the
 * desktop VM. compile links the returning *INIT module before every module the parser yields, and
 * stops before linking if any parse error was reported. run passes the VM a single PlugIn, which
 * takes only the PRINT call.
 */
package com.elrivan.Desktop;

import java.util.Enumeration;
import java.util.Vector;

import com.elrivan.Desktop.BASIC.Parser;
import com.elrivan.Desktop.BASIC.ParserCallbacks;
import com.elrivan.Desktop.BASIC.Token;
import com.elrivan.Desktop.CodeGen.Linker;
import com.elrivan.Desktop.CodeGen.Module;
import com.elrivan.Desktop.VM.PlugIn;
import com.elrivan.Desktop.VM.VM;

/**
 * Compiles BASIC text the way Workspace.Compile joins Parser and Linker, with an empty *INIT.
 */
public class BasicTestSupport
{
	public static byte[] compile(String source, boolean debugFlag, boolean desktopFlag) throws Exception
	{
		final StringBuffer errors = new StringBuffer();
		Linker linker = new Linker();
		Module init = new Module();
		init.ENTRY("*INIT");
		init.RETURN();
		linker.LinkModule(init);
		Parser parser = new Parser(new ParserCallbacks() {
			public void ParseError(String message, Token token) {
				errors.append(message).append(" at ").append(token.tokenStart).append('\n');
			}
		}, source, 0, debugFlag, desktopFlag);
		Vector modules = parser.Parse();
		// All parse errors, each a message with its token's start offset, are reported together in
		// one exception, so no partly parsed program is linked.
		if (errors.length() > 0)
			throw new IllegalArgumentException(errors.toString());
		for (Enumeration e = modules.elements(); e.hasMoreElements();)
			linker.LinkModule((Module) e.nextElement());
		return linker.toByteArray();
	}

	/**
	 * Runs the program in the desktop VM and returns what PRINT wrote, one line per call.
	 */
	public static String run(String source) throws Exception
	{
		final StringBuffer out = new StringBuffer();
		PlugIn print = new PlugIn() {
			public boolean SystemCall(VM vm, int id) {
				if (id != PlugIn.PRINT)
					return false;
				// PRINT's argument is on top of the operand stack; decrementing oSP pops it, and
				// returning true marks the call as taken.
				out.append(vm.oStack[--vm.oSP]).append('\n');
				return true;
			}
		};
		new VM(new PlugIn[] { print }, compile(source, false, true)).Execute(false);
		return out.toString();
	}
}
