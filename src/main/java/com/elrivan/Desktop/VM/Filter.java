package com.elrivan.Desktop.VM;

public interface Filter {
	/**
	 * Returns whether to accept handlerAddress for the given interpreter.
	 */
	boolean accept(BytecodeInterpreter vm, int handlerAddress);
}
