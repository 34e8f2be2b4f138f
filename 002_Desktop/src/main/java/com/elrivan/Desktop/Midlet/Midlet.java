package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.BytecodeInterpreter;
import com.elrivan.Desktop.VM.Filter;
import com.elrivan.Desktop.VM.VMException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements Runnable {
	static Display display;
	static TileMap engine;
	static Canvas canvas;
	private Thread thread;
	private BytecodeInterpreter interpreter= null;

	public Midlet() {
		display= Display.getDisplay(this);

		// Start engine (BASIC interface)
		engine= new TileMap();
		Filter[] filters= null;
		try {
			// Modules.dat holds a UTF canvas class name, an int filter count, then that many UTF
			// filter class names. If it is absent, canvas and filters stay null.
			InputStream in= getClass().getResourceAsStream("/Modules.dat");
			if (in != null) {
				DataInputStream data= new DataInputStream(in);
				// Canvas
				String name= data.readUTF();
				canvas = (Canvas) Class.forName(name).newInstance();
				
				// AddOns
				int filtCount= data.readInt();
				filters= new Filter[filtCount];
				for (int i= 0; i < filtCount; i++) {
					filters[i]= (Filter)Class.forName(data.readUTF()).newInstance();
				}
			}
			
			// Autorun
			byte[] autorun= null;
			// Returns -1 when the resource is absent; an empty file also gives no autorun.
			int length= getResourceLength("/Autorun.bas");
			if (length > 0) {
				autorun= new byte[length];
				in= getClass().getResourceAsStream("/Autorun.bas");
				// read may return fewer bytes than asked, so loop until the buffer is full.
				for (int offset= 0; offset < length; ) {
					int avail= in.read(autorun, offset, length - offset);
					if (avail != -1) {
						offset+= avail;
					} else {
						// An early end of stream fails startup: interpreter stays null and the
						// error alert is shown.
						throw new IOException("");
					}
				}
			}
			
			// Start interpreter
			interpreter= new BytecodeInterpreter(filters, autorun);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Any exception during setup leaves interpreter null; the alert is shown before the
		// canvas.
		if (interpreter == null) {
			Alert alert= new Alert("MIDlet Error", "Initialisation failed", null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, canvas);
		} else {
			display.setCurrent(canvas);
		}
	} // Midlet
	
	/**
	 * Splits on every comma and keeps empty fields: "a,,b" gives ["a","","b"], "" gives [""], "a,"
	 * gives ["a",""].
	 */
	static String[] splitCommas(String str) {
		String[] ret= null;
		int c= 0;
		// First pass counts commas, so the array has commas + 1 slots.
		for (int p= 0; (p= str.indexOf(',', p)) != -1; p++, c++);
		ret= new String[c + 1];
		c= 0;
		int q= 0;
		for (int p= 0; (p= str.indexOf(',', q)) != -1; q= p + 1) {
			ret[c++]= str.substring(q, p);
		}
		ret[c++]= str.substring(q);
		return ret;
	} // splitCommas

	public void startApp() {
		// No thread starts if initialisation failed.
		if (interpreter != null) {
			thread= new Thread(this);
			thread.start();
		}
	} // startApp

	public void pauseApp() {
		thread= null;
	} // pauseApp

	public void destroyApp(boolean unconditional) {
		thread= null;
	} // destroyApp

	public void run() {
		Alert alert= null;
		try {
			// A normal return from the program ends the MIDlet.
			interpreter.run(false);
			destroyApp(false);
			notifyDestroyed();
		} catch (VMException ex) {
			ex.printStackTrace();
			StringBuffer buf= new StringBuffer();
			buf.append("BASIC Error " + ex.errorCode + " at offset " + ex.subCode);
			if (ex.cause != null) {
				ex.cause.printStackTrace();
				String msg= ex.cause.getMessage();
				if (msg != null) {
					buf.append(" (");
					buf.append(msg);
					buf.append(")");
				}
			}
			alert= new Alert("MIDlet Error", buf.toString(), null, AlertType.ERROR);
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
			alert= new Alert("MIDlet Error", "Out of memory", null, AlertType.ERROR);
		} catch (Throwable ex) {
			ex.printStackTrace();
			alert= new Alert("MIDlet Error", "Error detected", null, AlertType.ERROR);
		}
		
		if (alert != null) {
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
		}
	} // run
	
	static int getResourceLength(String name) {
		int len= -1;
		try {
			InputStream in= name.getClass().getResourceAsStream(name);
			if (in != null) {
				len= 0;
				// Length is found by reading the whole stream once, a byte at a time.
				while (in.read() != -1) {
					len++;
				}
			}
		} catch (IOException ex) {
			len= -1;
		}
		return len;
	} // getResourceLength
	
} // Midlet
