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

/**
 * Network I/O plug-in.
 */
public class NetworkIOPlugIn extends IOPlugIn
{

  void open(int fileHandle, String fileName, String mode)
  {
    // Only the exact mode "r" gives a GET; any other mode gives a POST.
    boolean readMode = "r".equals(mode);
    
    if (!fileName.startsWith("http://"))
    {
      super.open(fileHandle, fileName, mode);
      return;
    }
    
    try
    {
      HttpConnection httpConn = (HttpConnection)Connector.open(fileName, Connector.READ_WRITE);
      this.connections[fileHandle] = httpConn;
      
      if (readMode)
        httpConn.setRequestMethod(HttpConnection.GET);
      else
        httpConn.setRequestMethod(HttpConnection.POST);
      httpConn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLCD-1.0 (Mobile BASIC - Mobile Edition)");
      httpConn.setRequestProperty("Content-Language", "en-US");
      httpConn.setRequestProperty("Accept", "text/plain");
      httpConn.setRequestProperty("Content-Type", "text/plain");
      httpConn.setRequestProperty("Connection", "close");
      // Script writes collect in this buffer until flush sends them as the request body.
      this.buffers[fileHandle] = new ByteArrayOutputStream();
      this.outputs[fileHandle] = new DataOutputStream(this.buffers[fileHandle]);
      // There is no response to read until flush runs.
      this.inputs[fileHandle] = null;
    }
    catch(Exception e)
    {
      throw new VMException(512, e);
    }
  }
  
  void flush(int fileHandle)
  {
    // A handle whose buffer is already null has been flushed, so a second flush does nothing.
    if ((connections[fileHandle] == null) || (buffers[fileHandle] == null))
      return;
    
    try
    {
      HttpConnection httpConn = (HttpConnection)this.connections[fileHandle];
      
      // write content; a GET has none, and opening its output stream would send it as a POST
      if (HttpConnection.POST.equals(httpConn.getRequestMethod()))
      {
        // Content-Length is the buffered byte count; for example, 12 bytes written give "12".
        httpConn.setRequestProperty("Content-Length", String.valueOf(buffers[fileHandle].size()));
        OutputStream out = httpConn.openOutputStream();
        out.write(buffers[fileHandle].toByteArray());
        out.close();
      }
      
      InputStream input = httpConn.openInputStream();
      inputs[fileHandle] = new DataInputStream(input);
      // After the request is sent the handle becomes read-only, and on a GET any buffered writes
      // are discarded.
      outputs[fileHandle] = null;
    }
    catch(IOException e)
    {
      throw new VMException(512, e);
    }
    
    // Cleared only when sending succeeds, since a failure throws before this point.
    buffers[fileHandle] = null;
  }

}
