package com.elrivan.Desktop.VM;

public interface Filter {
	/**
	 * Returns whether this plug-in took the system call numbered call, for the given interpreter.
	 */
	boolean accept(BytecodeInterpreter vm, int call);
}
