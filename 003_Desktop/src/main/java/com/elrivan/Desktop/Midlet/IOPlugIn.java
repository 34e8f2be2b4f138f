package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.Interpreter;
import com.elrivan.Desktop.VM.NativeHandler;
import com.elrivan.Desktop.VM.VMException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

/**
** IO plug-in.
**/
public class IOPlugIn implements NativeHandler
{
	/**
	 * Ten handles, 0 to 9, each used as the index into these arrays. A handle counts as open while
	 * its input or output slot is non-null.
	 */
	private RandomAccessFile[] files = new RandomAccessFile[10];
	protected Connection[] connections = new Connection[10];
	protected ByteArrayOutputStream[] buffers = new ByteArrayOutputStream[10];
	protected DataInput[] inputs = new DataInput[10];
	protected DataOutput[] outputs = new DataOutput[10];
	
	IOPlugIn ()
	{
		for (int i = 0; i < 10; i++)
		{
			files[i] = null;
			connections[i] = null;
			buffers[i] = null;
			inputs[i] = null;
			outputs[i] = null;
		}
	}
	
	void open (int callNumber, String file, String mode)
	{
		try
		{
			// A "jar:" name reads a resource bundled with the application. Such a handle is input
			// only.
			if (file.startsWith ("jar:"))
			{
				String fullFileName = file.substring (4);
				// The leading "/" resolves from the jar root, for example "jar:data/a.bin" becomes
				// "/data/a.bin".
				InputStream inputStream = getClass ().getResourceAsStream ("/" + fullFileName);
				if (inputStream == null)
					throw new VMException (517);
				inputs[callNumber] = new DataInputStream (inputStream);
				outputs[callNumber] = null;
			}
			else
			{
				// Other names open a RandomAccessFile that serves as both input and output.
				files[callNumber] = new RandomAccessFile (file, mode);
				inputs[callNumber] = files[callNumber];
				outputs[callNumber] = files[callNumber];
			}
		}
		catch (IOException ex)
		{
			throw new VMException (517, ex);
		}
	}
	
	/**
	 * The handle must be in 0..9 (513). It must be open when shouldBeOpen is true (515) and closed
	 * otherwise (514).
	 */
	void checkHandle (int callNumber, boolean shouldBeOpen)
	{
		if (callNumber < 0 || callNumber >= 10)
			throw new VMException (513);
		else if (inputs[callNumber] == null && outputs[callNumber] == null)
		{
			if (shouldBeOpen)
				throw new VMException (515);
		}
		else if (!shouldBeOpen)
			throw new VMException (514);
	}
	
	/**
	 * Hook run before each read and before closing a connection. It does nothing here;
	 * NetworkIOPlugIn uses it to send the buffered request.
	 */
	void beforeRead (int callNumber)
	{
	}
	
	/**
	** Handle native call.
	** @param vm The interpreter issuing the call.
	** @param call The full call number.
	** @return True if the call was handled, false if not relevant to this implementation.
	*/
	public boolean execute (Interpreter vm, int call)
	{
		boolean handled = true;
		
		switch (call)
		{
			case 112: // Open
				int callNumber = vm.intStack[--vm.intSp];
				// Mode is case-insensitive: INPUT opens for reading, OUTPUT for read-write.
				String mode = ((String)vm.objStack[--vm.objSp]).toUpperCase ();
				String file = (String)vm.objStack[--vm.objSp];
				checkHandle (callNumber, false);
				String accessMode;
				if ("INPUT".equals (mode))
					accessMode = "r";
				else if ("OUTPUT".equals (mode))
					accessMode = "rw";
				else
					throw new VMException (516);
				open (callNumber, file, accessMode);
				break;
			case 113: // Close
				callNumber = vm.intStack[--vm.intSp];
				try 
				{
					if (connections[callNumber] != null)
					{
						// Sends any buffered request body before the connection is closed.
						beforeRead (callNumber);
						connections[callNumber].close ();
					}
					if (files[callNumber] != null)
						files[callNumber].close ();
				}
				catch (IOException ex)
				{
					throw new VMException (512, ex);
				}
				finally
				{
					// Slots are cleared even when close fails, so the handle can be opened again.
					files[callNumber] = null;
					connections[callNumber] = null;
					buffers[callNumber] = null;
					inputs[callNumber] = null;
					outputs[callNumber] = null;
				}
				break;
			case 114: // Get offset
				// Pops an argument that is not used.
				int dummy = vm.intStack[--vm.intSp];
				callNumber = vm.intStack[--vm.intSp];
				checkHandle (callNumber, true);
				// Offsets exist only for files. Connection handles raise 518.
				if (connections[callNumber] != null)
					throw new VMException (518);
				else
					vm.intStack[vm.intSp++] = files[callNumber].getOffset ();
				break;
			case 115: // Set offset
				int offset = vm.intStack[--vm.intSp];
				callNumber = vm.intStack[--vm.intSp];
				checkHandle (callNumber, true);
				if (connections[callNumber] != null)
					throw new VMException (518);
				else
					files[callNumber].setOffset (offset);
				break;
			case 116: // Write byte
				int value = vm.intStack[--vm.intSp];
				callNumber = vm.intStack[--vm.intSp];
				checkHandle (callNumber, true);
				try
				{
					outputs[callNumber].writeByte (value);
				}
				catch (IOException ex)
				{
					throw new VMException (512, ex);
				}
				break;
			case 117: // Read byte
				dummy = vm.intStack[--vm.intSp];
				callNumber = vm.intStack[--vm.intSp];
				checkHandle (callNumber, true);
				beforeRead (callNumber);
				try
				{
					// readByte is signed, so the value is masked into 0..255, for example -1
					// becomes 255.
					vm.intStack[vm.intSp++] = ((int)inputs[callNumber].readByte ()) & 0xFF;
				}
				catch (IOException ex)
				{
					ex.printStackTrace ();
					throw new VMException (512, ex);
				}
				break;
			case 118: // Write int
				value = vm.intStack[--vm.intSp];
				callNumber = vm.intStack[--vm.intSp];
				checkHandle (callNumber, true);
				try
				{
					outputs[callNumber].writeInt (value);
				}
				catch (IOException ex)
				{
					throw new VMException (512, ex);
				}
				break;
			case 119: // Read int
				dummy = vm.intStack[--vm.intSp];
				callNumber = vm.intStack[--vm.intSp];
				checkHandle (callNumber, true);
				beforeRead (callNumber);
				try
				{
					vm.intStack[vm.intSp++] = inputs[callNumber].readInt ();
				}
				catch (IOException ex)
				{
					throw new VMException (512, ex);
				}
				break;
			case 120: // Write long
				long longValue = vm.longStack[--vm.longSp];
				callNumber = vm.intStack[--vm.intSp];
				checkHandle (callNumber, true);
				try
				{
					outputs[callNumber].writeLong (longValue);
				}
				catch (IOException ex)
				{
					throw new VMException (512, ex);
				}
				break;
			case 121: // Read long
				long longDummy = vm.longStack[--vm.longSp];
				callNumber = vm.intStack[--vm.intSp];
				checkHandle (callNumber, true);
				beforeRead (callNumber);
				try
				{
					vm.longStack[vm.longSp++] = inputs[callNumber].readLong ();
				}
				catch (IOException ex)
				{
					throw new VMException (512, ex);
				}
				break;
			case 122: // Write string
				String stringValue = (String)vm.objStack[--vm.objSp];
				callNumber = vm.intStack[--vm.intSp];
				checkHandle (callNumber, true);
				try
				{
					// writeUTF writes a two-byte length followed by modified UTF-8, which is the
					// format readUTF reads back.
					outputs[callNumber].writeUTF (stringValue);
				}
				catch (IOException ex)
				{
					throw new VMException (512, ex);
				}
				break;
			case 123: // Read string
				String stringDummy = (String)vm.objStack[--vm.objSp];
				callNumber = vm.intStack[--vm.intSp];
				checkHandle (callNumber, true);
				beforeRead (callNumber);
				try
				{
					vm.objStack[vm.objSp++] = inputs[callNumber].readUTF ();
				}
				catch (IOException ex)
				{
					throw new VMException (512, ex);
				}
				break;
			default:
				handled = false;
				break;
		}
		
		return handled;
	}
}
