/*
 * Starts a MIDP application that runs a BASIC program through BytecodeInterpreter.
 * constructorMainApp reads /Modules.dat to create a Canvas and a list of Filter plug-ins, loads
 * the bytes of /Autorun.bas, builds the interpreter and shows the canvas, or an error alert.
 * startApp shows a start ad through VservManager until that class's startMainApp flag is set, and
 * from then on calls startMainApp, which runs the interpreter on a new thread. constructorMainApp
 * must run before startMainApp, because startMainApp needs a non-null runtime and run needs
 * display. When the program ends, run shows an end ad, and any error instead becomes an alert that
 * stays until dismissed.
 */
package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.BytecodeInterpreter;
import com.elrivan.Desktop.VM.Filter;
import com.elrivan.Desktop.VM.VMException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet
extends MIDlet
implements Runnable
{
    /**
     * Stays null until constructorMainApp builds it, and stays null if loading fails.
     */
    private BytecodeInterpreter runtime;
    private Thread thread;
    /**
     * Set once and never cleared, so at most one interpreter thread is started.
     */
    private boolean started = false;
    static Display display;
    static TileMap engine = null;
    static Canvas canvas = null;
	
	//////////for adv starts////////////
	static MIDlet vservMidlet  ;
	/**
	 * Static guards, so the start ad sequence and the end ad sequence are each set up at most
	 * once.
	 */
	static boolean isStartInstanceRunning = false;
	static boolean isEndInstanceRunning = false;
	
	static Hashtable  configHashTable;
	//////////for adv ends////////////
	
	
    
    public Midlet()
    {
    }
    
    public void startMainApp()
    {
	    // A null runtime means initialisation failed, so no thread is started. A pause stops
	    // nothing, so the start that follows a resume leaves the program running and starts no
	    // second run.
	    if(runtime!=null && !started)
	    {
	    	started = true;
    	    thread = new Thread(this);
       		thread.start();
    	}   	 
	}
	
	public void pauseMainApp()
	{
	   	thread = null;
	}
	
// VSERV_MARK_BEGIN
	public void pauseApp ()
	{
    	// Pause is ignored until VservManager.startMainApp is true; before that, startApp has not
    	// started the interpreter.
    	if(VservManager.startMainApp == false)
    	{
    		return;
    	}
    	pauseMainApp();
	}
// VSERV_MARK_END
	
	
	
	public void destroyApp(boolean unconditional)
	{ 
    	thread = null;
    }
	
    public void run()
    {
		Alert alert = null;
		try
		{	
			// Blocks until the BASIC program finishes. Anything it throws skips the end ad and
			// goes to the handlers below.
			runtime.run(false);
			// Only clears the thread reference. The platform is not told that the MIDlet is
			// ending.
			destroyApp(false);
	// VSERV_MARK_BEGIN	
			//////////for adv starts////////////
			vservMidlet = this;
			if(isEndInstanceRunning){
				return;
			}
			isEndInstanceRunning = true;
			
			configHashTable = new Hashtable();			
			configHashTable.put("staticAdOnlyOnFailure","false");
			configHashTable.put("zoneId","ZONE_ID_PLACEHOLDER");
			configHashTable.put("viewMandatory","true");
			configHashTable.put("staticAdResource","Your_Resource_Name.Extention");
			configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("staticAdPosition","0");
			configHashTable.put("staticAdTemplate","staticAd_end.txt");
			configHashTable.put("showAds","true");
			
			VservManager vservManager = new VservManager(vservMidlet,configHashTable);         // Instantiation
			vservManager.showAtEnd();                                                 // Showing Static Ad at the End.
			return;
			//////////for adv ends////////////
			
	// VSERV_MARK_END
			
		}
		catch(VMException basicError)
		{
			basicError.printStackTrace();
			StringBuffer errorStringBuffer = new StringBuffer();
			// For example, error code 5 at offset 120 with a cause message "x" gives "BASIC Error
			// 5 at offset 120 (x)".
			errorStringBuffer.append("BASIC Error "+basicError.errorCode+" at offset "+basicError.sourceOffset);			
			if(basicError.cause!=null)
			{
				basicError.cause.printStackTrace();
				String message = basicError.cause.getMessage();
				if(message!=null)
				{
					errorStringBuffer.append(" (");
					errorStringBuffer.append(message);
					errorStringBuffer.append(")");
				}
			}			
			alert = new Alert("MIDlet Error",errorStringBuffer.toString(),null,AlertType.ERROR);
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
			alert = new Alert("MIDlet Error","Out of memory",null,AlertType.ERROR);
		}
		catch(Throwable th)
		{
			th.printStackTrace();
			alert = new Alert("MIDlet Error","Error detected",null,AlertType.ERROR);
		}		
		if(alert!=null)
		{
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
		}
    }
    
    /**
     * Counts the commas to size the array at count+1, then cuts the string between them. Empty
     * fields are kept: "a,,b" gives {"a","","b"}, "a," gives {"a",""} and "" gives {""}.
     */
    static String[] splitCommas(String s)
    {
    	int count = 0;
    	int index = 0;
    	while((index = s.indexOf(',',index))!=-1)
    	{
    		index++;
    		count++;
    	}
    	String array[] = new String[count+1];
    	index = 0;
    	int lastIndex = 0;
    	count = 0;
    	
    	while(true)
    	{
	    	index = s.indexOf(',',lastIndex);
	    	if(index!=-1)
	    	{
	    		array[count] = s.substring(lastIndex,index);
    			lastIndex = index + 1;
    			count++;
    		}
	    	else
	    	{
	    		array[count] = s.substring(lastIndex);
    			break;
    		}
    	}
    	return array;
    }
    
    /**
     * Counts the bytes one by one, because the stream does not report its length. Returns 0 for an
     * empty resource and -1 if it is missing or unreadable. The lookup goes through String's
     * class, so the path must start with "/".
     */
    static int getResourceLength(String resource)
    {
    	InputStream inputStream = null;
    	try
    	{
        	inputStream = resource.getClass().getResourceAsStream(resource);
    		if(inputStream!=null)
	    	{
	    		int count = 0;
	    		while(inputStream.read()!=-1)
	    			count++;
	        	return count;
    		}
    	}
    	catch(IOException e){}
    	finally
    	{
    		try { if(inputStream!=null) inputStream.close(); } catch(IOException e){}
    	}
    	return -1;
    }
    
    public void constructorMainApp()
    {
		this.runtime = null;
		display = Display.getDisplay(this);
		engine = new TileMap();

		Filter[] plugIns = null;
		try
		{
			// The format is a UTF canvas class name, an int n, then n UTF Filter class names. With
			// no file, canvas and plugIns stay null.
			InputStream is = this.getClass().getResourceAsStream("/Modules.dat");
			if(is!=null)
			{
				DataInputStream dis = new DataInputStream(is);
				canvas = (Canvas)Class.forName(dis.readUTF()).newInstance();
				int n = dis.readInt();
				plugIns = new Filter[n];
				for(int i=0;i<n;i++)
				{
					plugIns[i] = (Filter)Class.forName(dis.readUTF()).newInstance();
				}
			}
			byte program[] = null;
			// The length sizes the buffer. A length of 0 or less leaves program null, and null is
			// passed to the interpreter as it is.
			int len = getResourceLength("/Autorun.bas");
			if(len>0)
			{
				program = new byte[len];
				is = this.getClass().getResourceAsStream("/Autorun.bas");
				int pos = 0;
				while(pos<len)
				{
					// read may return fewer bytes than asked for, so the loop continues. Reaching
					// the end before len bytes throws, and runtime then stays null.
					int count = is.read(program,pos,len-pos);
					if(count==-1)
					{
						throw new IOException("");
					}
					pos += count;
				}
			}
			this.runtime = new BytecodeInterpreter(plugIns,program);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(runtime==null)
		{
			Alert alert = new Alert("MIDlet Error","Initialisation failed",null,AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			// The alert must be dismissed by the user before the canvas appears. With no canvas
			// the alert is shown alone, as MIDP takes no null next displayable.
			if(canvas!=null)
				display.setCurrent(alert,canvas);
			else
				display.setCurrent(alert);
		}
		else
		{
			display.setCurrent(canvas);
		}
    }
	
	
	//////////for adv starts////////////
	
    protected void startApp() {
		
		// After the start ad has set this flag, every startApp, including each one after a resume,
		// goes straight to startMainApp.
		if(VservManager.startMainApp){
			startMainApp();
			return;
		}
		
		// Stops a second startApp during the start ad from creating another ad manager.
		if(isStartInstanceRunning){
			return;
		}
		isStartInstanceRunning = true;
		
		configHashTable = new Hashtable();			
		configHashTable.put("staticAdOnlyOnFailure","false");
	    configHashTable.put("staticAdTemplate","staticAd_start.txt");
	    configHashTable.put("zoneId","ZONE_ID_PLACEHOLDER");
	    configHashTable.put("viewMandatory","true");
	    configHashTable.put("staticAdPosition","0");
		configHashTable.put("staticAdResource","Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds","true");
		new VservManager(this,configHashTable).showAtStart();               // Immediately shows the ads.
	}
	//////////for adv ends////////////
	
}
