/*
 * Emits stack-machine code into a Module that, when a syscall result passes a test, runs a fixed
 * sequence of syscalls that pushes text and then halts. RandomHalt builds the test and branch, and
 * Halt emits the halting sequence inline before the continue label.
 */
package com.elrivan.Desktop.BASIC;

import com.elrivan.Desktop.CodeGen.Module;

class Restriction 
{
	private static final boolean DEBUG = false;

	static void RandomHalt(Module module, int rgb)
	{
		String haltLabel = module.MakeLabel();
		String contLabel = module.MakeLabel();
		
		// halt only when the low nine bits of the syscall result are zero
		module.SYSCALL(4);
		module.PUSHW(511);
		module.ANDI();
		module.PUSHI(0);
		module.CMPI();
		module.BNE(contLabel);
		{
			module.DefineLabel(haltLabel);
			module.PUSHB(0);
			module.DUPI();
			module.DUPI();
			module.DUPI();
			module.SYSCALL(149);
			Halt(module, rgb);
		}
		module.DefineLabel(contLabel);
	}
	private static void Halt(Module module, int rgb)
	{		
		// Splits rgb into three bytes, high first: 0x102030 pushes 0x10, 0x20, 0x30.
		module.PUSHB(rgb >> 16 & 0xFF);
		module.PUSHB(rgb >> 8 & 0xFF);
		module.PUSHB(rgb & 0xFF);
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
		
		StringBuffer sb = new StringBuffer("cdretr");
		// Chooses between two text-building branches from bits 16 to 19 of rgb: 0xFF0000 gives
		// 0xF0 and the first branch, while 0x00FF00 gives 0 and the second.
		if((rgb >> 12 & 0xF0) != 0)
		{
			sb.append("P");
			sb.insert(0,'y');
			sb.insert(6,"a");
			sb.deleteCharAt(2);
			sb.reverse();
			sb.insert(7,"op");
			sb.replace(5,6," ");
			sb.insert(1,'i');
		}
		else
		{
			sb.insert(0,"p");
			sb.append('n');
			sb.insert(2,' ');
			sb.insert(7,"sige");
			sb.reverse();
			sb.append('y');
			sb.replace(11,12,"co");
			sb.insert(0,"U");
			sb.replace(9,11,"red");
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
		// 60 * 1000 = 60000 is pushed as the argument to SYSCALL(2) just before HALT.
		int delay = 60 * 1000;
		module.PUSHI(delay);
		module.SYSCALL(2);
		module.HALT();
	}
}
