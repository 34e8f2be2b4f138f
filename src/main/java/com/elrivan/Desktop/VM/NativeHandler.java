package com.elrivan.Desktop.VM;

/**
 * A plug-in of the Interpreter: handle returns true when it took the system call.
 */
public interface NativeHandler {
	boolean handle(Interpreter vm, int call);
}
