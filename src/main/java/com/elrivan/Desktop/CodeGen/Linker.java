package com.elrivan.Desktop.CodeGen;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Linker Class
 *
 */

public class Linker {
    private static boolean DEBUG = false;

    private byte[] code;
    private int PC;

    private Hashtable globalLabels;
    private Hashtable globalVariables;
    private int nvarsAddressGlobal;

    /**
     * Default constructor
     */
    public Linker() {
        globalLabels = new Hashtable();
        globalVariables = new Hashtable();
        // Fixed 64 KiB image. Addresses are written as two bytes, and writing past the end of the
        // array throws.
        code = new byte[65536];
        PC = 0;

        // create the *INIT and MAIN entries
        Label main = new Label();
        Label init = new Label();

        globalLabels.put("*INIT", init);
        globalLabels.put("MAIN", main);

        // program header
        code[PC++] = 1;

        // placeholder for the number of global variables, filled in by toByteArray
        nvarsAddressGlobal = PC++;

        // the next few bytes represent the call to the INIT routine
        code[PC++] = 4;

        // address to be fixed up later
        init.addRef(PC);
        // Two bytes are reserved, high byte first, and filled by FixupGlobalLabels.
        PC += 2;

        // the next few bytes represent the call to the MAIN routine
        code[PC++] = 4;

        // address to be fixed up later
        main.addRef(PC);
        // The finished header is 9 bytes: 1, nvars, 4, INIT hi, INIT lo, 4, MAIN hi, MAIN lo, 2.
        // The first module therefore starts at 9.
        PC += 2;

        // return from program (end)
        code[PC++] = 2;
    }


    /**
     * Link the module into the image
     * @param module the module to link
     */
    public void LinkModule(Module module) throws LinkerException {
        if (DEBUG) {
            System.out.println("Linking: " + module);
            System.out.println("  PC=" + module.PC);
        }

        // save the base address of the current module in memory
        int basePC = PC;

        // copy the code of the module into the image
        for (int i = 0; i < module.PC; i++) {
            // Module code and label addresses are relative to 0 within the module. basePC is added
            // to every one of them below.
            code[PC++] = module.code[i];
        }

        // save the base address of the data offset for the current module
        int baseDP = PC;

        // copy the data of the module into the image
        for (int i = 0; i < module.DP; i++) {
            // Data follows the code directly, so data labels are offset from baseDP rather than
            // basePC.
            code[PC++] = module.data[i];
        }

        // add one more byte of nothing to signal the end of the data block
        code[PC++] = 0x00;

        // add the global labels to the global Hash
        StoreGlobalLabels(module, basePC);

        // add the global variables to the global Hash
        StoreGlobalVariables(module, basePC);

        // fixup the code references to point to the new offsets
        FixupCodeLabels(module, basePC);

        // fixup the data references to point to the new offsets
        FixupDataLabels(module, basePC, baseDP);

        // fixup the variable references to point to new offset
        FixupLocalVariables(module, basePC);
    }


    /**
     * Store the global labels in a Hash Table so that they can be used for fixups by different modules
     * @param module a reference to the current module
     * @param basePC the base PC for the current module
     */
    private void StoreGlobalLabels(Module module, int basePC) throws LinkerException {
        // Global refs are only collected and rebased here. The bytes are patched in
        // FixupGlobalLabels after every module is linked, so a label may be used before the module
        // defining it.
        Enumeration keys = module.globalLabels.keys();

        while (keys.hasMoreElements()) {
            String labelName = (String) keys.nextElement();

            // first check if the label is already defined
            Label linkerLabel = (Label) globalLabels.get(labelName);

            // the label is not defined, create a new one
            if (linkerLabel == null) {
                if (DEBUG) {
                    System.out.print("New Global Label: " + labelName + " ");
                }
                linkerLabel = new Label();
                globalLabels.put(labelName, linkerLabel);
            } else {
                if (DEBUG) {
                    System.out.print("Existing Global Label: " + labelName + " PC=" + linkerLabel.getPC() + " ");
                }
            }

            // get this label in the module globalLabel table
            Label moduleLabel = (Label) module.globalLabels.get(labelName);

            // if we have a PC, try to set it in the new object
            if (moduleLabel.getPC() != -1) {
                // if the PC cannot be set, it has already been defined
                if (linkerLabel.getPC() != -1) {
                    // A global label may be defined by one module only.
                    throw new LinkerException("Global label \"" + labelName + "\" has already defined");
                }

                if (DEBUG) {
                    System.out.print("modulePC=" + moduleLabel.getPC() + ", basePC=" + basePC + ", ");
                }

                // Example: MAIN at offset 0 in the first module becomes 9.
                linkerLabel.setPC(moduleLabel.getPC() + basePC);

                if (DEBUG) {
                    System.out.print("PC=" + linkerLabel.getPC());
                }
            }

            // add all of the refs from this module to the global table
            Object[] refs = moduleLabel.getRefs();

            if (refs.length > 0) {
                // fix up all references
                for (int i = 0; i < refs.length; i++) {
                    int addr = ((Integer) refs[i]).intValue();
                    if (DEBUG) {
                        System.out.print(Integer.toHexString(addr + basePC) + " ");
                    }
                    // Refs are stored as absolute image addresses, so the final pass needs no
                    // base.
                    linkerLabel.addRef(addr + basePC);
                }
            }

            if (DEBUG) {
                System.out.println("");
            }
        }
    }


    /**
     * Store the global variables in a global symbol table for future fixups
     * @param module the module which is being processed
     * @param basePC the base address for the module with respect to the byte-code
     */
    private void StoreGlobalVariables(Module module, int basePC) {
        // Variables with the same name in different modules share one linker Variable, and thus
        // one slot number.
        Enumeration keys = module.globalVariables.keys();

        while (keys.hasMoreElements()) {
            String variableName = (String) keys.nextElement();

            // first check if the variable is already defined
            Variable linkerVariable = (Variable) globalVariables.get(variableName);

            // the variable is not defined, create a new one
            if (linkerVariable == null) {
                linkerVariable = new Variable();
                if (DEBUG) {
                    System.out.println("New Global Variable: " + variableName);
                }
                globalVariables.put(variableName, linkerVariable);
            }

            if (DEBUG) {
                System.out.print("StoreGlobalVariables(" + variableName + ") : ");
            }

            // get the current variable
            Variable moduleVariable = (Variable) module.globalVariables.get(variableName);

            // add all of the addrs from this module to the global table
            Object[] refs = moduleVariable.getRefs();

            if (refs.length > 0) {
                // fix up all references
                for (int i = 0; i < refs.length; i++) {
                    int addr = ((Integer) refs[i]).intValue();
                    if (DEBUG) {
                        System.out.print(Integer.toHexString(addr + basePC) + " ");
                    }
                    linkerVariable.addRef(addr + basePC);
                }
            }

            if (DEBUG) {
                System.out.println("");
            }
        }
    }

    /**
     * Fixup the code references for the current module
     * @param module the module to fixup references within
     * @param basePC the offset of the module when placed into memory
     */
    private void FixupCodeLabels(Module module, int basePC) throws LinkerException {
        Enumeration keys = module.codeLabels.keys();

        while (keys.hasMoreElements()) {
            String labelName = (String) keys.nextElement();
            Label label = (Label) module.codeLabels.get(labelName);
            int labelPC = label.getPC();

            // An undefined local label is tolerated only if nothing refers to it.
            if (labelPC == -1) {
                Object[] refs = label.getRefs();
                if ((refs == null) || (refs.length <= 0)) {
                    continue;
                } else {
                    throw new LinkerException("Local label \"" + labelName + "\" referenced but not defined");
                }
            } else {
                // Addition binds tighter than >>, so this is the high byte of the absolute
                // address. Example: labelPC 0x30 at basePC 0x109 is 0x139, written as 0x01 then
                // 0x39.
                int hi = (labelPC + basePC >> 8) & 0xff;
                int lo = (labelPC + basePC) & 0xff;

                Object[] refs = label.getRefs();

                if (refs.length > 0) {
                    // fix up all references
                    for (int i = 0; i < refs.length; i++) {
                        int addr = ((Integer) refs[i]).intValue();
                        // Each ref is the module offset of a two-byte slot, high byte first.
                        code[basePC + addr] = (byte) hi;
                        code[basePC + addr + 1] = (byte) lo;
                    }
                }
            }
        }
    }

    /**
     * Fixup the data references for the current module
     * @param module the module to fixup references within
     * @param basePC the offset of the module when placed into memory
     * @param baseDP the offset of the data within the module
     */
    private void FixupDataLabels(Module module, int basePC, int baseDP) throws LinkerException {
        Enumeration keys = module.dataLabels.keys();

        while (keys.hasMoreElements()) {
            String labelName = (String) keys.nextElement();
            Label label = (Label) module.dataLabels.get(labelName);
            int dataPC = label.getPC();

            // Unlike code labels, every data label must be defined, whether referenced or not.
            if (dataPC == -1) {
                throw new LinkerException("Local label \"" + labelName + "\" referenced but not defined");
            } else {
                // The address written is absolute in the image: the data start plus the label
                // offset within the module data.
                int hi = (baseDP + dataPC >> 8) & 0xff;
                int lo = (baseDP + dataPC) & 0xff;

                Object[] refs = label.getRefs();

                if (refs.length > 0) {
                    // fix up all references
                    for (int i = 0; i < refs.length; i++) {
                        int addr = ((Integer) refs[i]).intValue();
                        code[basePC + addr] = (byte) hi;
                        code[basePC + addr + 1] = (byte) lo;
                    }
                }
            }
        }
    }

    /**
     * Fixup the local variables for the current module
     * @param module the module to fixup references within
     * @param basePC the offset of the module when placed into memory
     */
    private void FixupLocalVariables(Module module, int basePC) {
        String variableName;
        // Local slots are numbered from 0 for each module in Hashtable enumeration order, not in
        // order of first use. Each reference is a single byte, so only the low 8 bits are stored.
        int nvars = 0;

        Enumeration keys = module.localVariables.keys();

        while (keys.hasMoreElements()) {
            variableName = (String) keys.nextElement();

            if (DEBUG) {
                System.out.print(variableName + " (" + nvars + ") : ");
            }

            Variable variable = (Variable) module.localVariables.get(variableName);
            Object[] refs = variable.getRefs();

            if (refs.length > 0) {
                // fix up all references
                for (int i = 0; i < refs.length; i++) {
                    int addr = ((Integer) refs[i]).intValue();
                    if (DEBUG) {
                        System.out.print(Integer.toHexString(addr) + " ");
                    }
                    code[basePC + addr] =  (byte) (nvars & 0xff);
                }
            }

            nvars++;

            if (DEBUG) {
                System.out.println();
            }
        }
    }

    /**
     * Fixup the global link references
     */
    private void FixupGlobalLabels() throws LinkerException {
        Enumeration keys = globalLabels.keys();

        while (keys.hasMoreElements()) {
            String labelName = (String) keys.nextElement();
            Label label = (Label) globalLabels.get(labelName);
            int labelPC = label.getPC();

            if (DEBUG) {
                System.out.println("Global: " + labelName + " = " + labelPC);
            }

            if (labelPC == -1) {
                Object[] refs = label.getRefs();
                if ((refs == null) || (refs.length <= 0)) {
                    continue;
                } else {
                    throw new LinkerException("Global label \"" + labelName + "\" referenced but not defined");
                }
            } else {
                // Refs were rebased when stored, so labelPC and addr are already absolute.
                int hi = (labelPC >> 8) & 0xff;
                int lo = labelPC & 0xff;

                Object[] refs = label.getRefs();

                if (refs.length > 0) {
                    // fix up all references
                    for (int i = 0; i < refs.length; i++) {
                        int addr = ((Integer) refs[i]).intValue();
                        code[addr] = (byte) hi;
                        code[addr + 1] = (byte) lo;
                    }
                }
            }
        }

    }

    /**
     * Fixup the global variable references
     */
    private void FixupGlobalVariables() {
        String variableName;
        Variable variable;
        // Global slot numbers follow Hashtable enumeration order. The same table also gives the
        // count written into the header.
        int nvars = 0;
        Enumeration keys = globalVariables.keys();

        while (keys.hasMoreElements()) {
            variableName = (String) keys.nextElement();
            variable = (Variable) globalVariables.get(variableName);

            Object[] refs = variable.getRefs();
            if (refs.length > 0) {
                // fix up all references
                for (int i = 0; i < refs.length; i++) {
                    int addr = ((Integer) refs[i]).intValue();
                    code[addr] = (byte) (nvars & 0xff);
                }
            }

            nvars++;
        }
    }

    /**
     * Return a reference to the image in a byte array
     * @return a byte array of the loaded image
     */
    public byte[] toByteArray() throws LinkerException {
        if (DEBUG) {
            System.out.println("Linking Global Symbols");
        }

        byte[] byteArray = null;

        // Must run after the last LinkModule call, because refs added by later modules would stay
        // unpatched. The global count is stored in one byte, so only its low 8 bits are kept.
        if (PC > 0) {
            // link the global labels
            FixupGlobalLabels();

            // link the global variables
            FixupGlobalVariables();

            // now fix up nvars = total number of vars used for global variables
            code[nvarsAddressGlobal] = (byte) (globalVariables.size() & 0xff);

            // copy the relevant bytes from the scratch Buffer
            byteArray = new byte[PC];

            for (int i = 0; i < PC; i++) {
                byteArray[i] = code[i];
            }
        }

        return byteArray;
    }
}
