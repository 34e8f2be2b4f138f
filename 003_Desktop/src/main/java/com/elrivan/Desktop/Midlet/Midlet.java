package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.Interpreter;
import com.elrivan.Desktop.VM.NativeHandler;
import com.elrivan.Desktop.VM.VMException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
** Mobile BASIC MIDlet.
**/
public class Midlet extends MIDlet implements Runnable
{
	/**
	 * Static so the plug-ins can reach the display, image resources and main canvas without a
	 * reference to the MIDlet.
	 */
	static Display display;
	static TileMap resources;
	static Canvas mainCanvas;
	
	private Thread thread;
	private Interpreter vm = null;
	
	/**
	** Constructor.
	*/
	public Midlet ()
	{
		display = Display.getDisplay (this);
		resources = new TileMap ();
		NativeHandler[] nativeHandlers = null;
		
		try
		{
			// Modules.dat holds the canvas class name as UTF, then an int count, then that many
			// handler class names. Without this file mainCanvas stays null and no handlers are
			// loaded.
			InputStream inputStream = getClass ().getResourceAsStream ("/Modules.dat");
			if (inputStream != null)
			{
				DataInputStream modulesDataInputStream = new DataInputStream (inputStream);
				String mainCanvasName = modulesDataInputStream.readUTF ();
				mainCanvas = (Canvas)Class.forName (mainCanvasName).newInstance ();
				int nativeHandlerCount = modulesDataInputStream.readInt ();
				nativeHandlers = new NativeHandler[nativeHandlerCount];
				for (int i = 0; i < nativeHandlerCount; i++)
				{
			        String nativeHandlerName = modulesDataInputStream.readUTF ();
					nativeHandlers[i] = (NativeHandler)Class.forName (nativeHandlerName).newInstance ();
				}
			}
			
			byte[] autorunScript = null;
			// The length is measured first so the script can be read into an exact-size array.
			// Zero or -1 means no script.
			int autorunScriptLength = getResourceLength ("/Autorun.bas");
			if (autorunScriptLength > 0)
			{
				autorunScript = new byte[autorunScriptLength];
				InputStream autorunInputStream = getClass ().getResourceAsStream ("/Autorun.bas");
				int readIndex = 0;
				// read may return fewer bytes than asked, so reading loops until the array is
				// full.
				while (readIndex < autorunScriptLength)
				{
					int readCount = autorunInputStream.read (autorunScript, readIndex, autorunScriptLength - readIndex);
					if (readCount == -1)
						throw new IOException ("");
					readIndex += readCount;
				}
			}
			
			vm = new Interpreter (nativeHandlers, autorunScript);
		}
		catch (Exception ex)
		{
    		// Any failure leaves vm null, which shows the error alert below and stops startApp
    		// from running the interpreter.
    		ex.printStackTrace ();
		}
		 
        if (vm == null)
        {
        	Alert alert = new Alert ("MIDlet Error", "Initialisation failed", null, AlertType.ERROR);
        	alert.setTimeout (Alert.FOREVER);
	        display.setCurrent (alert, mainCanvas);
        }
        else
        	display.setCurrent (mainCanvas);
	}
	

	/**
	** Split list into tokens.
	** @param source String to split.
	** @return Tokens.
	*/
	static String[] splitList (String source)
	{
		String[] items = null;
		int count = 0;
		int index = 0;
		// Counts commas first, since n commas give n + 1 items. "a,,b" gives "a", "" and "b", and
		// "" gives one empty item.
		while ((index = source.indexOf (',', index)) != -1)
		{
			index++;
			count++;
		}
        items = new String[count + 1];
        int i = 0;
		index = 0;
		int newIndex = 0;
		while ((newIndex = source.indexOf (',', index)) != -1)
		{
			items[i] = source.substring (index, newIndex);
			index = newIndex + 1;
			i++;
		}
		items[i] = source.substring (index);
		
		return items;
	}
	
    /**
	** MIDlet app start.
	*/
    public void startApp ()
    {
		// The interpreter runs only if construction succeeded.
		if (vm != null)
		{
			thread = new Thread (this);
			thread.start ();
		}
    }

    /**
	** MIDlet app pause.
	*/
    public void pauseApp ()
    {
    	thread = null;
    }

    /**
	** MIDlet app destroy.
	** @param unconditional MIDlet termination mode.
	*/
    public void destroyApp (boolean unconditional)
    {
    	thread = null;
    }

    /**
	** Thread run.
	*/
    public void run ()
    {
    	Alert alert = null;
    	try
    	{
    		// A script that ends normally closes the MIDlet.
    		vm.run (false);
    		destroyApp (false);
    		notifyDestroyed ();
    	}
    	catch (VMException ex)
    	{
    		ex.printStackTrace ();
    		StringBuffer buffer = new StringBuffer ();
    		// The sub-code is reported as the offset.
    		buffer.append ("BASIC Error " + ex.errorCode + 
    						" at offset " + ex.subCode);
    		if (ex.cause != null)
    		{
    			ex.cause.printStackTrace ();
		    	String cause = ex.cause.getMessage ();
		    	if (cause != null)
		    	{
		    		buffer.append (" (");
		    		buffer.append (cause);
		    		buffer.append (")");
		    	}
		    }
	    	alert = new Alert ("MIDlet Error", buffer.toString (), null, AlertType.ERROR);
    	}
    	catch (OutOfMemoryError ex)
    	{
    		ex.printStackTrace ();
	    	alert = new Alert ("MIDlet Error", "Out of memory", null, AlertType.ERROR);
    	}
    	catch (Throwable ex)
    	{
    		ex.printStackTrace ();
	    	alert = new Alert ("MIDlet Error", "Error detected", null, AlertType.ERROR);
    	}
    	finally
    	{
    		// An alert is set only when the script failed.
    		if (alert != null)
    		{
				alert.setTimeout (Alert.FOREVER);
	        	display.setCurrent (alert);
	        }
    	}
    }
	
	/**
	* Get resource length.
	* @param resourceName Resource name.
	* @return Length.
	*/
	static int getResourceLength (String resourceName)
	{
		// Returns the byte count, or -1 if the resource is missing or cannot be read. Names must
		// start with "/" to resolve from the jar root.
		try
		{
			InputStream inputStream = resourceName.getClass ().getResourceAsStream (resourceName);
			if (inputStream != null)
			{
				int length = 0;
				while (inputStream.read () != -1)
					length++;
				return length;
			}
			return -1;
		}
		catch (IOException ex)
		{
			return -1;
		}
	}

}
