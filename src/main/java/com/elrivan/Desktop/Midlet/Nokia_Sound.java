/*
 * Carries out sound, light and vibration opcodes 160 to 166 on a Nokia device by popping operands
 * from the interpreter's int or object stack and passing them to the Nokia Sound and DeviceControl
 * calls. The constructor records once which Sound formats the device reports, and the WAV flag
 * later gates opcode 162. Tune resources are read from the classpath root behind a two byte length
 * prefix, and a missing or short resource becomes VMException 1028. accept returns true once an
 * opcode is handled and false for any other.
 */
package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.BytecodeInterpreter;
import com.elrivan.Desktop.VM.Filter;
import com.elrivan.Desktop.VM.VMException;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;

public class Nokia_Sound implements Filter {

    /**
     * Holds the most recently created Sound; opcodes 160, 161 and 162 each replace it with a new
     * one.
     */
    private Sound player;
    private boolean toneSupported = false;
    private boolean wavSupported = false;

    public Nokia_Sound() {
        // A null result leaves both flags false, so opcode 162 then throws code 1026.
        int[] supportedFormats = Sound.getSupportedFormats();
        if (supportedFormats != null) {
            for (int i = 0; i < supportedFormats.length; i++) {
                switch (supportedFormats[i]) {
                    case Sound.FORMAT_TONE:
                        toneSupported = true;
                        break;
                    case Sound.FORMAT_WAV:
                        wavSupported = true;
                        break;
                }
            }
        }
    }

    public boolean accept(BytecodeInterpreter vm, int opcode) {
        switch (opcode) {
            // Duration is on top of the int stack, so the caller pushes the frequency first and
            // the duration last.
            case 160: {
                int duration = vm.intStack[(vm.intTop -= 1)]; // Duration in ms
                int frequency = vm.intStack[(vm.intTop -= 1)]; // Frequence in Hz

                this.player= new Sound(frequency, duration);

                this.player.play(1);
                break;
            }
            case 161: { // Specific for Nokia: tone sequence
                String fileName = (String)vm.objStack[(vm.objTop -= 1)];
                // The popped name is looked up from the classpath root, e.g. "tune" becomes
                // "/tune".
                InputStream tune = getClass().getResourceAsStream("/" + fileName);
                if (tune != null) {
                    try {
                        // The resource starts with a two byte big-endian length
                        int length = (tune.read() << 8)  + tune.read();
                        // A prefix of bytes 0x01 then 0x2C gives (1 << 8) + 44 = 300 bytes to
                        // read.
                        byte[] tuneData = new byte[length];

                        // read may return fewer bytes than asked, so this loops until the buffer
                        // is full; for length 300, reads of 200 and 100 fill it, while -1 before
                        // that means the resource ended early.
                        int i = 0;
                        while (i < length) {
                            int count = tune.read(tuneData, i, length - i);
                            if (count == -1) {
                                throw new VMException(1028);
                            }
                            i += count;
                        }

                        this.player = new Sound(tuneData, Sound.FORMAT_TONE);

                        this.player.play(1);
                    }
                    catch (IOException e) {
                        throw new VMException(1028);
                    }
                }
                else {
                    throw new VMException(1028);
                }
                break;
            }
            case 162: {
                String fileName = (String)vm.objStack[(vm.objTop -= 1)];
                if (this.wavSupported) {
                    InputStream tune = getClass().getResourceAsStream("/" + fileName);
                    if (tune != null) {
                        try {
                            // The resource starts with a two byte big-endian length
                            int length = (tune.read() << 8)  + tune.read();
                            // Same length prefix as the tone case: bytes 0x00 then 0x80 give a 128
                            // byte clip.
                            byte[] tuneData = new byte[length];

                            int i = 0;
                            while (i < length) {
                                int count = tune.read(tuneData, i, length - i);
                                if (count == -1) {
                                    throw new VMException(1028);
                                }
                                i += count;
                            }

                            this.player = new Sound(tuneData, Sound.FORMAT_WAV);
                            // 255 is the top of the Nokia Sound gain range, so WAV clips play at
                            // full level.
                            this.player.setGain(255);
                            this.player.play(1);
                        }
                        catch (IOException e) {
                            throw new VMException(1028);
                        }
                    }
                    else {
                        throw new VMException(1028);
                    }
                }
                else {
                    // A device that did not report WAV support in the constructor gets code 1026
                    // instead of playback, after the name has already been popped.
                    throw new VMException(1026);
                }

                break;
            }
            case 163: {
                String fileName = (String)vm.objStack[(vm.objTop -= 1)];
                // The string is popped so the object stack stays balanced before code 1027 is
                // thrown.
                throw new VMException(1027);
            }
            case 164: {
                // Level is popped first, so the caller pushes the light number before the level.
                int level = vm.intStack[(vm.intTop -= 1)];
                int light = vm.intStack[(vm.intTop -= 1)];
                DeviceControl.setLights(light, level);
                break;
            }
            case 165: {
                int duration = vm.intStack[(vm.intTop -= 1)];
                DeviceControl.flashLights(duration);
                break;
            }
            case 166: {
                // As with tones, duration is on top and frequency sits below it.
                int duration = vm.intStack[(vm.intTop -= 1)];
                int frequency = vm.intStack[(vm.intTop -= 1)];
                DeviceControl.startVibra(frequency, duration);
                break;
            }
            default:
                // Opcodes outside 160 to 166 report false without touching either stack.
                return false;
        }


        // Only the cases that finished without throwing reach this point.
        return true;
    }
}
