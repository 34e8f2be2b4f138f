package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.VMException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
** Network IO plug-in.
**/
public class NetworkIOPlugIn extends IOPlugIn
{
	void open (int callNumber, String file, String mode)
	{
		boolean read = "r".equals (mode);
		
		if (file.startsWith ("http://"))
		{
			try
			{
				HttpConnection httpConnection = (HttpConnection)Connector.open (file, Connector.READ_WRITE);
				connections[callNumber] = httpConnection;
				if (read)
					httpConnection.setRequestMethod (HttpConnection.GET);
				else
					httpConnection.setRequestMethod (HttpConnection.POST);
				httpConnection.setRequestProperty ("User-Agent",
													"Profile/MIDP-1.0 Configuration/CLCD-1.0 (Mobile BASIC - Mobile Edition)");
				httpConnection.setRequestProperty ("Content-Language", "en-US");
				httpConnection.setRequestProperty ("Accept", "text/plain");
				httpConnection.setRequestProperty ("Content-Type", "text/plain");
				httpConnection.setRequestProperty ("Connection", "close");
				// Writes are collected in memory so Content-Length is known before the request is
				// sent. The input slot stays null until beforeRead sends the request.
				buffers[callNumber] = new ByteArrayOutputStream ();
				outputs[callNumber] = new DataOutputStream (buffers[callNumber]);
				inputs[callNumber] = null;
			}
			catch (Exception ex)
			{
				throw new VMException (512, ex);
			}
		}
		else
			super.open (callNumber, file, mode);
	}
	
	void beforeRead (int callNumber)
	{
		// Runs once per connection, on the first read or at close. It sends the buffered body and
		// turns the handle into an input for the response.
		if (connections[callNumber] != null && buffers[callNumber] != null)
		{
			try
			{
				HttpConnection httpConnection = (HttpConnection)connections[callNumber];
		        httpConnection.setRequestProperty ("Content-Length", String.valueOf (buffers[callNumber].size ()));	           
		        OutputStream httpConnectionOutputStream = ((OutputConnection)httpConnection).openOutputStream ();
	    		httpConnectionOutputStream.write (buffers[callNumber].toByteArray ());
		        httpConnectionOutputStream.close ();
	        	InputStream httpConnectionInputStream = ((InputConnection)httpConnection).openInputStream ();
	        	inputs[callNumber] = new DataInputStream (httpConnectionInputStream);
	        	outputs[callNumber] = null;
			}
			catch (IOException ex)
			{
				throw new VMException (512, ex);
			}
			// Clearing the buffer keeps the request from being sent a second time.
			buffers[callNumber] = null;
		}
	}

}
