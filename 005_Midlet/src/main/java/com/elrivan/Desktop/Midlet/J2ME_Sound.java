package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.OpcodeHandler;
import com.elrivan.Desktop.VM.VMException;
import com.elrivan.Desktop.VM.VirtualMachine;

public class J2ME_Sound implements OpcodeHandler {

    public boolean execute(VirtualMachine vm, int opcode) {
        String string;
        switch (opcode) {
            // Sound opcodes pop their operands and then always throw, so the stacks end up as they
            // would after a handler that plays the sound.
            case 160: {
                int duration = vm.intStack[(vm.intStackPointer -= 1)];
                int frequency = vm.intStack[(vm.intStackPointer -= 1)];
                throw new VMException(1024);
            }
            case 161: {
                string = (String)vm.objectStack[(vm.objectStackPointer -= 1)];
                throw new VMException(1025);
            }
            case 162: {
                string = (String)vm.objectStack[(vm.objectStackPointer -= 1)];
                throw new VMException(1026);
            }
            case 163: {
                string = (String)vm.objectStack[(vm.objectStackPointer -= 1)];
                throw new VMException(1027);
            }
            // Light and vibra opcodes throw without touching either stack.
            case 164:
            case 165:
            case 166: {
                throw new VMException(12);
            }

        }
        // Opcodes outside 160-166 are reported as not handled.
        return false;
    }
}
