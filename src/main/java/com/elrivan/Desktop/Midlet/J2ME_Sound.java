/*
 * Takes the sound and device opcodes 160 to 166 without producing any output. Opcodes 160 to 163
 * first pop their operands: two ints for 160, and one string for 161 to 163. Each of those four
 * then throws a VMException with its own code, while 164 to 166 throw code 12 without popping, and
 * any other opcode returns false.
 */
package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.BytecodeInterpreter;
import com.elrivan.Desktop.VM.Filter;
import com.elrivan.Desktop.VM.VMException;

public class J2ME_Sound implements Filter {

    public boolean accept(BytecodeInterpreter vm, int opcode) {
        String fileName;
        switch (opcode) {
            case 160: {
                // The duration is on top of the int stack, so it is popped before the frequency.
                int duration = vm.intStack[(vm.intTop -= 1)];
                int frequency = vm.intStack[(vm.intTop -= 1)];
                throw new VMException(1024);
            }
            case 161: {
                fileName = (String)vm.objStack[(vm.objTop -= 1)];
                throw new VMException(1025);
            }
            case 162: {
                fileName = (String)vm.objStack[(vm.objTop -= 1)];
                throw new VMException(1026);
            }
            case 163: {
                fileName = (String)vm.objStack[(vm.objTop -= 1)];
                throw new VMException(1027);
            }
            case 164:
            case 165:
            case 166: {
                throw new VMException(12);
            }

        }
        return false;
    }
}
