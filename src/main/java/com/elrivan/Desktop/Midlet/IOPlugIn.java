/*
 * Runs the VM's file opcodes over ten numbered stream slots kept in parallel arrays indexed by
 * stream number. OPEN checks the slot with checkStream and fills it through open, with either a
 * read-only classpath resource or a RandomAccessFile that is both the slot's input and output.
 * Read and write opcodes require an open slot and go through its inputs or outputs entry; CLOSE
 * closes what the slot holds and clears all its entries. accept changes vm.intTop directly and
 * returns false for opcodes outside this set.
 */
package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.BytecodeInterpreter;
import com.elrivan.Desktop.VM.Filter;
import com.elrivan.Desktop.VM.VMException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

/**
* The file I/O plug-in.
*/
public class IOPlugIn implements Filter
{
    /**
     * Each entry here is also stored in inputs and outputs, so this RandomAccessFile implements
     * DataInput and DataOutput; it also supplies the position calls used by SEEK and SETSEEK.
     */
    private RandomAccessFile[] files;

    /**
     * open does not fill these; CLOSE closes a connection if one is present and clears both
     * entries.
     */
    protected Connection[] connections;
    protected ByteArrayOutputStream[] buffers;

    // Data streams that have been opened for reading.
    protected DataInput[] inputs;

    // Data streams that have been opened for outputting data.
    protected DataOutput[] outputs;

    // Create the IOPlugIn and initialize.
    IOPlugIn()
    {
        // The count 10 matches the bounds checked in checkStream and CLOSE.
        files = new RandomAccessFile[10];
        connections = new Connection[10];
        buffers = new ByteArrayOutputStream[10];
        inputs = new DataInput[10];
        outputs = new DataOutput[10];
        for( int index = 0; index < 10; index++ )
        {
            files[index] = null;
            connections[index] = null;
            buffers[index] = null;
            inputs[index] = null;
            outputs[index] = null;
        }
    }

    // Opens a file stream.
    void open(int streamNumber, String name, String modeStr)
    {
        try
        {
            // A "jar:" name reads a classpath resource, e.g. "jar:data/map.bin" opens
            // "/data/map.bin". Such a slot has no output, so writes on it give error 512 and
            // positioning gives 518; a missing resource is error 517.
            if( name.startsWith("jar:") )
            {
                // Opening a class resource.
                InputStream is = getClass().getResourceAsStream("/" + name.substring(4));
                if( is == null )
                    throw new VMException(517);
                inputs[streamNumber] = new DataInputStream(is);
                outputs[streamNumber] = null;
            }
            else
            {
                // Open a regular file.
                files[streamNumber] = new RandomAccessFile(name, modeStr);
                // One file object serves as the slot's input and output.
                inputs[streamNumber] = files[streamNumber];
                outputs[streamNumber] = files[streamNumber];
            }
        }
        catch( IOException ex )
        {
            // Any IOException while opening becomes error 517 with the cause attached.
            throw new VMException(517, ex);
        }
    }

    // Check that a stream number is valid, and whether it should be open.
    void checkStream(int streamNumber, boolean shouldBeOpen)
    {
        // Check the integrity of the stream number first.
        if( streamNumber < 0 || streamNumber >= 10 )
            throw new VMException(513);

        // Check whether the stream should be opened or not, as appropriate.
        if( inputs[streamNumber] == null && outputs[streamNumber] == null )
        {
            // A slot counts as open when either its input or its output is set: 513 means out of
            // range, 515 that an open slot was needed but it is free, 514 that it is already in
            // use.
            if( shouldBeOpen )
                throw new VMException(515);
        }
        else if( !shouldBeOpen )
        {
            throw new VMException(514);
        }
    }

    // Flushes pending output on a stream.
    void flush(int streamNumber)
    {
    }

    /**
     * Stream numbers sit below the other operands on the int stack, so each case pops its value
     * first and the stream number second.
     */
    public boolean accept( BytecodeInterpreter vm, int opcode )
    {
        boolean accept = true;
        switch( opcode )
        {
            case 0x70:  // OPEN
                {
                    int streamNumber = vm.intStack[--vm.intTop];
                    // Pushed as file name, mode, stream number; upper-casing makes "input" and
                    // "Input" both valid.
                    String modeStr = ((String)vm.objStack[--vm.objTop]).toUpperCase();
                    String fileName = (String)vm.objStack[--vm.objTop];
                    checkStream(streamNumber, false);    // Check the stream number and that it is free
                    String file_mode;
                    // INPUT opens "r"; OUTPUT opens "rw", so that file can also be read and
                    // repositioned. Any other mode is error 516, raised only after the slot check
                    // passes.
                    if( "INPUT".equals(modeStr) )
                        file_mode = "r";
                    else if( "OUTPUT".equals(modeStr) )
                        file_mode = "rw";
                    else
                        throw new VMException(516);
                    open(streamNumber, fileName, file_mode);
                }
                break;
            case 0x71:  // CLOSE
                {
                    int num = vm.intStack[--vm.intTop];
                    // Only the range is checked, so closing a free slot is not an error.
                    if( num < 0 || num >= 10 )
                        throw new VMException(513);
                    try
                    {
                        if( connections[num] != null )
                        {
                            flush(num);
                            connections[num].close();
                        }
                        if( files[num] != null )
                            files[num].close();
                    }
                    catch( IOException e )
                    {
                        // A close failure is error 512, yet the finally block still frees the slot
                        // for reuse.
                        throw new VMException(512, e);
                    }
                    finally
                    {
                        // Make the entries available again.
                        files[num] = null;
                        connections[num] = null;
                        buffers[num] = null;
                        inputs[num] = null;
                        outputs[num] = null;
                    }
                }
                break;
            case 0x72:  // SEEK
                {
                    int pos = vm.intStack[--vm.intTop];
                    int streamNumber = vm.intStack[--vm.intTop];
                    checkStream(streamNumber, true);
                    // Positions exist only for file streams; a slot backed by a connection or a
                    // jar resource is error 518.
                    if( files[streamNumber] == null )
                        throw new VMException(518);
                    // Pops two ints and pushes the file's current position, so the int stack keeps
                    // its depth.
                    vm.intStack[vm.intTop++] = files[streamNumber].getPosition();
                }
                break;
            case 0x73:  // SETSEEK
                {
                    int pos = vm.intStack[--vm.intTop];
                    int streamNumber = vm.intStack[--vm.intTop];
                    checkStream(streamNumber, true);
                    // Pushed as stream number, position.
                    if( files[streamNumber] == null )
                        throw new VMException(518);
                    files[streamNumber].setPosition(pos);
                }
                break;
            case 0x74:  // WRITEBYTE
                {
                    int value = vm.intStack[--vm.intTop];
                    int streamNumber = vm.intStack[--vm.intTop];
                    checkStream(streamNumber, true);
                    // A jar resource slot has no output and gives error 512.
                    if( outputs[streamNumber] == null )
                        throw new VMException(512);
                    try
                    {
                        // DataOutput.writeByte keeps the low 8 bits: 0x1FF writes 0xFF.
                        outputs[streamNumber].writeByte(value);
                    }
                    catch( IOException e )
                    {
                        throw new VMException(512, e);
                    }
                }
                break;
            case 0x75:  // READBYTE
                {
                    // The top int is dropped and the one below it is the stream number; one int is
                    // pushed back.
                    int value = vm.intStack[--vm.intTop];
                    int streamNumber = vm.intStack[--vm.intTop];
                    checkStream(streamNumber, true);
                    // flush has an empty body, so this call changes nothing.
                    flush(streamNumber);
                    try
                    {
                        // Masking gives 0 to 255: a stored byte 0xFF reads as 255, not -1. End of
                        // stream is an IOException and becomes error 512.
                        vm.intStack[vm.intTop++] = inputs[streamNumber].readByte() & 0xFF;
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                        throw new VMException(512, e);
                    }
                }
                break;
            case 0x76:  // WRITEINT
                {
                    int value = vm.intStack[--vm.intTop];
                    int streamNumber = vm.intStack[--vm.intTop];
                    checkStream(streamNumber, true);
                    if( outputs[streamNumber] == null )
                        throw new VMException(512);
                    try
                    {
                        // Written as four bytes, high byte first, as DataOutput defines.
                        outputs[streamNumber].writeInt(value);
                    }
                    catch( IOException e )
                    {
                        throw new VMException(512, e);
                    }
                }
                break;
            case 0x77:  // READINT
                {
                    int value = vm.intStack[--vm.intTop];
                    int streamNumber = vm.intStack[--vm.intTop];
                    checkStream(streamNumber, true);
                    flush(streamNumber);
                    try
                    {
                        // Reads four bytes in the order writeInt uses.
                        vm.intStack[vm.intTop++] = inputs[streamNumber].readInt();
                    }
                    catch( IOException e )
                    {
                        throw new VMException(512, e);
                    }
                }
                break;
            case 0x78:  // WRITELONG
                {
                    // The value comes from the long stack and the stream number from the int
                    // stack.
                    long value = vm.longStack[--vm.longTop];
                    int streamNumber = vm.intStack[--vm.intTop];
                    checkStream(streamNumber, true);
                    if( outputs[streamNumber] == null )
                        throw new VMException(512);
                    try
                    {
                        outputs[streamNumber].writeLong(value);
                    }
                    catch( IOException e )
                    {
                        throw new VMException(512, e);
                    }
                }
                break;
            case 0x79:  // READLONG
                {
                    // Pops a long and the stream number, then pushes the long read, so both stacks
                    // keep their depth.
                    long value = vm.longStack[--vm.longTop];
                    int streamNumber = vm.intStack[--vm.intTop];
                    checkStream(streamNumber, true);
                    flush(streamNumber);
                    try
                    {
                        vm.longStack[vm.longTop++] = inputs[streamNumber].readLong();
                    }
                    catch( IOException e )
                    {
                        throw new VMException(512, e);
                    }
                }
                break;
            case 0x7A:  // WRITESTRING
                {
                    String str = (String)vm.objStack[--vm.objTop];
                    int streamNumber = vm.intStack[--vm.intTop];
                    checkStream(streamNumber, true);
                    if( outputs[streamNumber] == null )
                        throw new VMException(512);
                    try
                    {
                        // writeUTF writes a two-byte length and then modified UTF-8; a string
                        // encoding to more than 65535 bytes throws and becomes error 512.
                        outputs[streamNumber].writeUTF(str);
                    }
                    catch( IOException e )
                    {
                        throw new VMException(512, e);
                    }
                }
                break;
            case 0x7B:  // READSTRING
                {
                    // The popped string is replaced by the string read; readUTF expects the format
                    // WRITESTRING produces.
                    String str = (String)vm.objStack[--vm.objTop];
                    int streamNumber = vm.intStack[--vm.intTop];
                    checkStream(streamNumber, true);
                    flush(streamNumber);
                    try
                    {
                        vm.objStack[vm.objTop++] = inputs[streamNumber].readUTF();
                    }
                    catch( IOException e )
                    {
                        throw new VMException(512, e);
                    }
                }
                break;
            default:
                // No stack has been touched for an opcode not listed here.
                accept = false;
                break;
        }
        return accept;
    }
    
}
