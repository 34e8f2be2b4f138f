package com.elrivan.Desktop.Applet;

import com.elrivan.Desktop.VM.BytecodeInterpreter;
import com.elrivan.Desktop.VM.Filter;
import com.elrivan.Desktop.VM.VMException;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

/**
 * This class implements the Graphical User Interface extension to Mobile BASIC
 * (the Filter interface).
 *
 */

public class GUIPlugIn implements Filter
{
  /**
   * The Desktop Edition applet.
   */

  private MBApplet applet;

  /**
   * Used to access the current time and date.
   */

  private static Calendar calendar = Calendar.getInstance();

  /**
   * Used to generate random numbers.
   */

  private static Random random = new Random();

  /**
   * Used by the fre() function.
   */

  private static Runtime runtime = Runtime.getRuntime();

  /**
   * Used to store or retrieve properties.
   */

  private Hashtable properties = new Hashtable();

  /**
   * File handles to local files.
   */

  private RandomAccessFile[] files;

  /**
   * Connection "handles" for HTTP files.
   */

  private URLConnection[] connections;

  /**
   * Place to buffer up HTTP writes until they are sent as a single request.
   */

  private ByteArrayOutputStream[] outputBuffers;

  /**
   * DataInput "handles" to local and HTTP files open for input.
   */

  private DataInput[] inputs;

  /**
   * DataOutput "handles" to local and HTTP files open for output.
   */

  private DataOutput[] outputs;

  /**
   * Constructor.
   *
   * @param applet the Desktop Edition applet.
   */

  public GUIPlugIn ( MBApplet applet )
  {
    this.applet = applet;

    int index;

    files = new RandomAccessFile [ 10 ];

    connections = new URLConnection [ 10 ];

    outputBuffers = new ByteArrayOutputStream [ 10 ];

    inputs = new DataInput [ 10 ];

    outputs = new DataOutput [ 10 ];

    for ( index = 0; index < 10; index++ )
    {
      files [ index ] = null;

      connections [ index ] = null;

      outputBuffers [ index ] = null;

      inputs [ index ] = null;

      outputs [ index ] = null;
    }
  }

  /***
   * Check that a file handle is valid for the current operation:
   ***/

  void checkHandle ( int handle, boolean writing )
  {
    // The handle must be in range:

    if ( ( handle < 0 ) || ( handle >= 10 ) )
    {
      throw new VMException ( 513 );
    }

    // When writing is requested, the handle must not be vacant:

    if ( ( files [ handle ] == null ) && ( connections [ handle ] == null ) )
    {
      if ( writing )
      {
        throw new VMException ( 515 );
      }
    }

    // Otherwise, an open handle is only accepted when writing is requested:

    else
    {
      if ( ! writing )
      {
        throw new VMException ( 514 );
      }
    }
  }

  /***
   * Send up a pending HTTP request.
   ***/

  void sendRequest ( int handle )
  {
    // We cannot do anything if the handle is invalid, the handle refers to no
    // HTTP connection, or has no buffered output:

    if ( ( handle < 0 ) || ( handle >= 10 ) || ( connections [ handle ] == null ) || ( outputBuffers [ handle ] == null ) )
    {
      return;
    }

    try
    {
      // Set the content length:

      connections [ handle ].setRequestProperty ( "Content-Length", String.valueOf ( outputBuffers [ handle ].size ( ) ) );

      // Connect to the server, open up an output stream:

      connections [ handle ].connect ( );

      OutputStream output = connections [ handle ].getOutputStream ( );

      // Then write out everything we want to the server as our data blast.
      // Shut down the stream's output.

      outputBuffers [ handle ].writeTo ( output );

      output.close ( );

      // Connect up the input side of this:

      InputStream input = connections [ handle ].getInputStream ( );

      inputs [ handle ] = new DataInputStream ( input );

      outputs [ handle ] = null;
    }

    catch ( IOException e )
    {
      e.printStackTrace ( );

      throw new VMException ( 512 );
    }

    outputBuffers [ handle ] = null;
  }

  /***
   * Executes one plug-in opcode.
   *
   * @param v the virtual machine state.
   * @param directive the opcode to execute.
   * @return true if the directive was implemented.
   ***/

  public boolean accept ( BytecodeInterpreter v, int directive )
  {
    boolean executed = true;

    switch ( directive )
    {
    case 0:
      break;

    case 1:
      System.out.println ( "TestPlugIn> " + ( String ) v . objStack [ --v . objTop ] );

      break;

    case 2:
      {
        int milliseconds = v . intStack [ --v . intTop ];

        if ( milliseconds > 0 )
        {
          try
          {
            Thread . sleep ( milliseconds );
          }

          catch ( InterruptedException e )
          {
          }
        }

        else
        {
          Thread . yield ( );
        }
      }

      break;

    case 3:
      /*** System.time ( ) ***/

      v . longStack [ v . longTop++ ] = System . currentTimeMillis ( );

      break;

    case 4:
      /*** random integer ***/

      v . intStack [ v . intTop++ ] = random . nextInt ( );

      break;

    case 5:
      /*** FRE ***/

      v . intStack [ v . intTop++ ] = ( int ) runtime . freeMemory ( );

      break;

      // Packages:

    case 6:
      /*** Packages.getProperty ( ) ***/
      {
        String defaultValue = ( String ) v . objStack [ --v . objTop ];

        String key = ( String ) v . objStack [ --v . objTop ];

        String value = null;

        // If the key is exactly one of the Java property keys, use the
        // standard lookup mechanism:

        try
        {
          value = System . getProperty ( key );
        }

        catch ( Exception e )
        {
          value = null;
        }

        // Otherwise, look up the key in the properties hash table:

        if ( value == null )
        {
          value = ( String ) properties . get ( key );
        }

        // Report that the value is empty if it does not exist:

        v . objStack [ v . objTop++ ] = ( ( value != null ) ? value : "" );
      }

      break;

    case 7:
      /*** Packages.setProperty ( ) ***/
      {
        String value = ( String ) v . objStack [ --v . objTop ];

        String key = ( String ) v . objStack [ --v . objTop ];

        // Store this in the Hashtable:

        properties . put ( key, value );
      }

      break;

    case 0x10:
      /*** graphics.cls ( ) ***/

      applet . canvas . backGraphics . setColor ( Color . white );

      Dimension size = applet . canvas . getSize ( );

      applet . canvas . backGraphics . fillRect ( 0, 0, size . width, size . height );

      applet . canvas . backGraphics . setColor ( Color . black );

      break;

    case 0x11:
      /*** graphics.setColor ( ) ***/
    {
      int b = v . intStack [ --v . intTop ];

      int g = v . intStack [ --v . intTop ];

      int r = v . intStack [ --v . intTop ];

      applet . canvas . backGraphics . setColor ( new Color ( r, g, b ) );
    }

    break;

    case 0x12:
      /*** graphics.drawPoint ( ) ***/
    {
      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      applet . canvas . backGraphics . drawLine ( x, y, x, y );
    }

    break;

    case 0x13:
      /*** graphics.drawLine ( ) ***/
    {
      int y2 = v . intStack [ --v . intTop ];

      int x2 = v . intStack [ --v . intTop ];

      int y1 = v . intStack [ --v . intTop ];

      int x1 = v . intStack [ --v . intTop ];

      applet . canvas . backGraphics . drawLine ( x1, y1, x2, y2 );
    }

    break;

    case 0x14:
      /*** graphics.repaint ( ) ***/

      applet . canvas . repaint ( );

      break;

    case 0x15:
      /*** graphics.fillRect ( ) ***/
    {
      int height = v . intStack [ --v . intTop ];

      int width = v . intStack [ --v . intTop ];

      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      applet . canvas . backGraphics . fillRect ( x, y, width, height );
    }

    break;

    case 0x16:
      /*** graphics.drawRect ( ) ***/
    {
      int height = v . intStack [ --v . intTop ];

      int width = v . intStack [ --v . intTop ];

      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      applet . canvas . backGraphics . drawRect ( x, y, width, height );
    }

    break;

    case 0x17:
      /*** graphics.fillRoundRect ( ) ***/
    {
      int arcHeight = v . intStack [ --v . intTop ];

      int arcWidth = v . intStack [ --v . intTop ];

      int height = v . intStack [ --v . intTop ];

      int width = v . intStack [ --v . intTop ];

      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      applet . canvas . backGraphics . fillRoundRect ( x, y, width, height, arcWidth, arcHeight );
    }

    break;

    case 0x18:
      /*** graphics.drawRoundRect ( ) ***/
    {
      int arcHeight = v . intStack [ --v . intTop ];

      int arcWidth = v . intStack [ --v . intTop ];

      int height = v . intStack [ --v . intTop ];

      int width = v . intStack [ --v . intTop ];

      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      applet . canvas . backGraphics . drawRoundRect ( x, y, width, height, arcWidth, arcHeight );
    }

    break;

    case 0x19:
      /*** graphics.fillArc ( ) ***/
    {
      int arcAngle = v . intStack [ --v . intTop ];

      int startAngle = v . intStack [ --v . intTop ];

      int height = v . intStack [ --v . intTop ];

      int width = v . intStack [ --v . intTop ];

      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      applet . canvas . backGraphics . fillArc ( x, y, width, height, startAngle, arcAngle );
    }

    break;

    case 0x1A:
      /*** graphics.drawArc ( ) ***/
    {
      int arcAngle = v . intStack [ --v . intTop ];

      int startAngle = v . intStack [ --v . intTop ];

      int height = v . intStack [ --v . intTop ];

      int width = v . intStack [ --v . intTop ];

      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      applet . canvas . backGraphics . drawArc ( x, y, width, height, startAngle, arcAngle );
    }

    break;

    case 0x1B:
      /*** graphics.drawString ( ) ***/
    {
      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      String string = ( String ) v . objStack [ --v . objTop ];

      int maxAscent = applet . canvas . backGraphics . getFontMetrics ( ) . getMaxAscent ( );

      applet . canvas . backGraphics . drawString ( string, x, y + maxAscent );
    }

    break;

    case 0x1C:
      /*** graphics.copyArea ( ) ***/
    {
      int yDestination = v . intStack [ --v . intTop ];

      int xDestination = v . intStack [ --v . intTop ];

      int height = v . intStack [ --v . intTop ];

      int width = v . intStack [ --v . intTop ];

      int ySource = v . intStack [ --v . intTop ];

      int xSource = v . intStack [ --v . intTop ];

      applet . canvas . copyRegion ( xSource, ySource, width, height, xDestination, yDestination );
    }

    break;

    case 0x1D:
      /*** stringWidth ( ) ***/
    {
      String string = ( String ) v . objStack [ --v . objTop ];

      v . intStack [ v . intTop++ ] = textWidth ( string );
    }

    break;

    case 0x1E:
      /*** fontHeight ( ) ***/
    {
      String face = ( String ) v . objStack [ --v . objTop ];

      v . intStack [ v . intTop++ ] = fontHeight ( face );
    }

    break;

    case 0x1F:
      /*** canvas.width ( ) ***/
    {
      Dimension graphicsSize = applet . canvas . getSize ( );

      v . intStack [ v . intTop++ ] = graphicsSize . width;
    }

    break;

    case 0x20:
      /*** canvas.height ( ) ***/
    {
      Dimension graphicsSize = applet . canvas . getSize ( );

      v . intStack [ v . intTop++ ] = graphicsSize . height;
    }

    break;

    case 0x21:
      /*** canvas.hasAlpha ( ) ***/

      v . intStack [ v . intTop++ ] = 1;

      break;

    case 0x22:
      /*** canvas.getAlphaMask ( ) ***/

      v . intStack [ v . intTop++ ] = 0x01000000;

      break;

    case 0x23:
      /*** canvas.lastKeyCode ( ) ***/

      v . intStack [ v . intTop++ ] = applet . canvas . lastKeyCode;

      break;

      // Further GUI instructions (opcodes 0x30 through 0x3F):

    case 0x30:
      /*** loadImage ( image$, file$ ) ***/
    {
      String fileName = ( String ) v . objStack [ --v . objTop ];

      String imageName = ( String ) v . objStack [ --v . objTop ];

      applet . canvas . loadImage ( imageName, fileName );
    }

    break;

    case 0x31:
      /*** loadImageBytes ( targetimage$, bytearray ) ***/
    {
      String byteArray = ( String ) v . objStack [ --v . objTop ];

      String targetImage = ( String ) v . objStack [ --v . objTop ];

      applet . canvas . loadImageBytes ( targetImage, byteArray );
    }

    break;

    case 0x32:
      /*** saveRegion ( x, y, w, h, target$ ) ***/
    {
      int height = v . intStack [ --v . intTop ];

      int width = v . intStack [ --v . intTop ];

      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      String targetImage = ( String ) v . objStack [ --v . objTop ];

      applet . canvas . saveRegion ( targetImage, x, y, width, height );
    }

    break;

    case 0x33:
      /*** imageWidth ( image$ ) ***/
    {
      String image = ( String ) v . objStack [ --v . objTop ];

      v . intStack [ v . intTop++ ] = applet . canvas . getImageWidth ( image );
    }

    break;

    case 0x34:
      /*** imageHeight ( image$ ) ***/
    {
      String image = ( String ) v . objStack [ --v . objTop ];

      v . intStack [ v . intTop++ ] = applet . canvas . getImageHeight ( image );
    }

    break;

    case 0x35:
      /*** imageAt ( image$, x, y ) ***/
    {
      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      String image = ( String ) v . objStack [ --v . objTop ];

      applet . canvas . drawImageAt ( image, x, y );
    }

    break;

    case 0x36:
      /*** setSprite ( sname$, image$ ) ***/
    {
      String image = ( String ) v . objStack [ --v . objTop ];

      String sprite = ( String ) v . objStack [ --v . objTop ];

      applet . canvas . setSpriteImage ( sprite, image );
    }

    break;

    case 0x37:
      /*** setSprite ( sname$, x, y ) ***/
    {
      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      String sprite = ( String ) v . objStack [ --v . objTop ];

      applet . canvas . setSpritePosition ( sprite, x, y );
    }

    break;

    case 0x38:
      /*** setSprite ( sname$, layer ) ***/
    {
      int layer = v . intStack [ --v . intTop ];

      String sprite = ( String ) v . objStack [ --v . objTop ];

      applet . canvas . setSpriteLayer ( sprite, layer );
    }

    break;

    case 0x39:
      /*** collisions ( sname1$, sname2$ ) ***/
    {
      String sprite2 = ( String ) v . objStack [ --v . objTop ];

      String sprite1 = ( String ) v . objStack [ --v . objTop ];

      v . intStack [ v . intTop++ ] = applet . canvas . spritesCollide ( sprite1, sprite2 );
    }

    break;

    case 0x40:
      /*** year ( ) ***/
    {
      long time = v . longStack [ --v . longTop ];

      calendar . setTime ( new Date ( time ) );

      v . intStack [ v . intTop++ ] = calendar . get ( java . util . Calendar . YEAR );
    }

    break;

    case 0x41:
      /*** month ( ) ***/
    {
      long time = v . longStack [ --v . longTop ];

      calendar . setTime ( new Date ( time ) );

      v . intStack [ v . intTop++ ] = calendar . get ( java . util . Calendar . MONTH ) + 1;
    }

    break;

    case 0x42:
      /*** day ( ) ***/
    {
      long time = v . longStack [ --v . longTop ];

      calendar . setTime ( new Date ( time ) );

      v . intStack [ v . intTop++ ] = calendar . get ( java . util . Calendar . DAY_OF_MONTH );
    }

    break;

    case 0x43:
      /*** hour ( ) ***/
    {
      long time = v . longStack [ --v . longTop ];

      calendar . setTime ( new Date ( time ) );

      v . intStack [ v . intTop++ ] = calendar . get ( java . util . Calendar . HOUR_OF_DAY );
    }

    break;

    case 0x44:
      /*** minute ( ) ***/
    {
      long time = v . longStack [ --v . longTop ];

      calendar . setTime ( new Date ( time ) );

      v . intStack [ v . intTop++ ] = calendar . get ( java . util . Calendar . MINUTE );
    }

    break;

    case 0x45:
      /*** second ( ) ***/
    {
      long time = v . longStack [ --v . longTop ];

      calendar . setTime ( new Date ( time ) );

      v . intStack [ v . intTop++ ] = calendar . get ( java . util . Calendar . SECOND );
    }

    break;

    case 0x46:
      /*** millisecond ( ) ***/
    {
      long time = v . longStack [ --v . longTop ];

      calendar . setTime ( new Date ( time ) );

      v . intStack [ v . intTop++ ] = calendar . get ( java . util . Calendar . MILLISECOND );
    }

    break;

    case 0x50:
      /*** ENTERPRESSED ***/

      v . intStack [ v . intTop++ ] = ( applet . canvas . buttonState & 0x10 );

      break;

    case 0x51:
      /*** UPPRESSED ***/

      v . intStack [ v . intTop++ ] = ( applet . canvas . buttonState & 0x01 );

      break;

    case 0x52:
      /*** DOWNPRESSED ***/

      v . intStack [ v . intTop++ ] = ( applet . canvas . buttonState & 0x02 );

      break;

    case 0x53:
      /*** LEFTPRESSED ***/

      v . intStack [ v . intTop++ ] = ( applet . canvas . buttonState & 0x04 );

      break;

    case 0x54:
      /*** RIGHTPRESSED ***/

      v . intStack [ v . intTop++ ] = ( applet . canvas . buttonState & 0x08 );

      break;

    case 0x55:
      /*** FIRESHOULDERPRESSED ***/

      v . intStack [ v . intTop++ ] = ( applet . canvas . buttonState & 0x20 );

      break;

    case 0x56:
      /*** SELECTPRESSED ***/

      v . intStack [ v . intTop++ ] = ( applet . canvas . buttonState & 0x40 );

      break;

    case 0x57:
      /*** STARTPRESSED ***/

      v . intStack [ v . intTop++ ] = ( applet . canvas . buttonState & 0x80 );

      break;

    case 0x58:
      /*** CONTROLPRESSED ***/

      v . intStack [ v . intTop++ ] = ( applet . canvas . buttonState & 0x100 );

      break;

    case 0x59:
      /*** not available in the Desktop Edition ***/
    {
      int second = v . intStack [ --v . intTop ];

      int first = v . intStack [ --v . intTop ];

      String text = ( String ) v . objStack [ --v . objTop ];

      throw new VMException ( 1280 );
    }

    case 0x5A:
      /*** image asImage ( control ) ***/
    {
      String image = ( String ) v . objStack [ --v . objTop ];

      throw new VMException ( 1280 );
    }

    case 0x5B:
      /*** GUI options$ ( ) ***/

      throw new VMException ( 1280 );

    case 0x5C:
      /*** SET OPTION v$, name$ ***/
    {
      String name = ( String ) v . objStack [ --v . objTop ];

      String value = ( String ) v . objStack [ --v . objTop ];

      throw new VMException ( 1280 );
    }

      // String functions:

    case 0x60:
      /*** LEFT$ ( s$, n ) ***/
    {
      int count = v . intStack [ --v . intTop ];

      String string = ( String ) v . objStack [ --v . objTop ];

      v . objStack [ v . objTop++ ] = string . substring ( 0, count );
    }

    break;

    case 0x61:
      /*** MID$ ( s$, start, n ) ***/
    {
      int count = v . intStack [ --v . intTop ];

      // The start position is one-based:

      int start = v . intStack [ --v . intTop ] - 1;

      String string = ( String ) v . objStack [ --v . objTop ];

      v . objStack [ v . objTop++ ] = string . substring ( start, start + count );
    }

    break;

    case 0x62:
      /*** RIGHT$ ( s$, n ) ***/
    {
      int count = v . intStack [ --v . intTop ];

      String string = ( String ) v . objStack [ --v . objTop ];

      v . objStack [ v . objTop++ ] = string . substring ( string . length ( ) - count );
    }

    break;

    case 0x63:
      /*** CHR$ ( n ) ***/
    {
      char [ ] characters = new char [ 1 ];

      characters [ 0 ] = ( char ) v . intStack [ --v . intTop ];

      v . objStack [ v . objTop++ ] = new String ( characters );
    }

    break;

    case 0x65:
      /*** LEN ( s$ ) ***/
    {
      String string = ( String ) v . objStack [ --v . objTop ];

      v . intStack [ v . intTop++ ] = string . length ( );
    }

    break;

    case 0x66:
      /*** ASC ( s$ ) ***/
    {
      String string = ( String ) v . objStack [ --v . objTop ];

      v . intStack [ v . intTop++ ] = string . charAt ( 0 );
    }

    break;

      // File operations go here:

    case 0x70:
      /*** openFile$ ( name$, mode$, h ) ***/
    {
      int handle = v . intStack [ --v . intTop ];

      String mode = ( ( String ) v . objStack [ --v . objTop ] ) . toUpperCase ( );

      String name = ( String ) v . objStack [ --v . objTop ];

      checkHandle ( handle, false );

      String localMode = "";

      boolean isInput = false;

      // Verify that the mode is one of the supported modes:

      if ( "INPUT".equals ( mode ) )
      {
        localMode = "r";

        isInput = true;
      }

      else if ( "OUTPUT".equals ( mode ) )
      {
        localMode = "rw";

        isInput = false;
      }

      else
      {
        throw new VMException ( 516 );
      }

      try
      {
        // The filename may be an http:// URL:

        if ( name . startsWith ( "http://" ) )
        {
          URL url = new URL ( name );

          connections [ handle ] = url . openConnection ( );

          // Turn off connection caching:

          connections [ handle ] . setUseCaches ( false );

          connections [ handle ] . setDoInput ( true );

          if ( isInput )
          {
            connections [ handle ] . setDoOutput ( false );
          }

          else
          {
            connections [ handle ] . setDoOutput ( true );
          }

          // Set some HTTP request headers:

          connections [ handle ] . setRequestProperty ( "User-Agent", "Mobile BASIC Desktop Edition" );

          connections [ handle ] . setRequestProperty ( "Content-Language", "en-US" );

          connections [ handle ] . setRequestProperty ( "Accept", "text/plain" );

          connections [ handle ] . setRequestProperty ( "Content-Type", "text/plain" );

          connections [ handle ] . setRequestProperty ( "Connection", "close" );

          // When opening for reading, open up a reading channel:

          if ( isInput )
          {
            outputBuffers [ handle ] = null;

            outputs [ handle ] = null;

            InputStream input = connections [ handle ] . getInputStream ( );

            inputs [ handle ] = new DataInputStream ( input );
          }

          // When opening for writing, do not yet open a connection.  Instead, set
          // up the outputBuffer.

          else
          {
            outputBuffers [ handle ] = new ByteArrayOutputStream ( );

            outputs [ handle ] = new DataOutputStream ( outputBuffers [ handle ] );

            inputs [ handle ] = null;
          }
        }

        // The filename may be a local file:

        else
        {
          files [ handle ] = new RandomAccessFile ( name, localMode );

          inputs [ handle ] = files [ handle ];

          outputs [ handle ] = files [ handle ];
        }
      }

      catch ( IOException e )
      {
        throw new VMException ( 517 );
      }
    }

    break;

    case 0x71:
      /*** closefile h ***/
    {
      int handle = v . intStack [ --v . intTop ];

      checkHandle ( handle, true );

      try
      {
        // Send up a pending write request:

        if ( connections [ handle ] != null )
        {
          sendRequest ( handle );
        }

        // Close the file, if it is a local file:

        if ( files [ handle ] != null )
        {
          files [ handle ] . close ( );
        }

        //  Remove the handle from our tables:
      }

      catch ( IOException e )
      {
        throw new VMException ( 512 );
      }

      finally
      {
        files [ handle ] = null;

        connections [ handle ] = null;

        outputBuffers [ handle ] = null;

        inputs [ handle ] = null;

        outputs [ handle ] = null;
      }
    }

    break;

    case 0x73:
      /*** fseek h, n ***/
    {
      int position = v . intStack [ --v . intTop ];

      int handle = v . intStack [ --v . intTop ];

      checkHandle ( handle, true );

      // fseek cannot be used on HTTP files:

      if ( connections [ handle ] != null )
      {
        throw new VMException ( 518 );
      }

      try
      {
        files [ handle ] . seek ( position );
      }

      catch ( IOException e )
      {
        e . printStackTrace ( );
      }
    }

    break;

    case 0x72:
      /*** ftell ( h ) ***/
    {
      int position = 0;

      int argument = v . intStack [ --v . intTop ];

      int handle = v . intStack [ --v . intTop ];

      checkHandle ( handle, true );

      // ftell cannot be used on HTTP files:

      if ( connections [ handle ] != null )
      {
        throw new VMException ( 518 );
      }

      try
      {
        position = ( int ) files [ handle ] . getFilePointer ( );
      }

      catch ( IOException e )
      {
        e . printStackTrace ( );
      }

      // Report the file position:

      v . intStack [ v . intTop++ ] = position;
    }

    break;

    case 0x74:
      /*** writeByte h, v ***/
    {
      int value = v . intStack [ --v . intTop ];

      int handle = v . intStack [ --v . intTop ];

      checkHandle ( handle, true );

      try
      {
        outputs [ handle ] . writeByte ( value );
      }

      catch ( IOException e )
      {
        throw new VMException ( 512 );
      }
    }

    break;

    case 0x75:
      /*** readByte ( h ) ***/
    {
      int argument = v . intStack [ --v . intTop ];

      int handle = v . intStack [ --v . intTop ];

      checkHandle ( handle, true );

      // For HTTP files, send any pending requests up the line:

      if ( connections [ handle ] != null )
      {
        sendRequest ( handle );
      }

      try
      {
        v . intStack [ v . intTop++ ] = ( inputs [ handle ] . readByte ( ) ) & 0x00FF;
      }

      catch ( IOException e )
      {
        throw new VMException ( 512 );
      }
    }

    break;

    case 0x76:
      /*** writeInt h, v ***/
    {
      int value = v . intStack [ --v . intTop ];

      int handle = v . intStack [ --v . intTop ];

      checkHandle ( handle, true );

      try
      {
        outputs [ handle ] . writeInt ( value );
      }

      catch ( IOException e )
      {
        throw new VMException ( 512 );
      }
    }

    break;

    case 0x77:
      /*** readInt ( h ) ***/
    {
      int argument = v . intStack [ --v . intTop ];

      int handle = v . intStack [ --v . intTop ];

      checkHandle ( handle, true );

      // For HTTP files, send any pending requests up the line:

      if ( connections [ handle ] != null )
      {
        sendRequest ( handle );
      }

      try
      {
        v . intStack [ v . intTop++ ] = ( inputs [ handle ] . readInt ( ) );
      }

      catch ( IOException e )
      {
        throw new VMException ( 512 );
      }
    }

    break;

    case 0x78:
      /*** writeLong h, v ***/
    {
      long value = v . longStack [ --v . longTop ];

      int handle = v . intStack [ --v . intTop ];

      checkHandle ( handle, true );

      try
      {
        outputs [ handle ] . writeLong ( value );
      }

      catch ( IOException e )
      {
        throw new VMException ( 512 );
      }
    }

    break;

    case 0x79:
      /*** readLong ( h ) ***/
    {
      long argument = v . longStack [ --v . longTop ];

      int handle = v . intStack [ --v . intTop ];

      checkHandle ( handle, true );

      // For HTTP files, send any pending requests up the line:

      if ( connections [ handle ] != null )
      {
        sendRequest ( handle );
      }

      try
      {
        v . longStack [ v . longTop++ ] = inputs [ handle ] . readLong ( );
      }

      catch ( IOException e )
      {
        throw new VMException ( 512 );
      }
    }

    break;

    case 0x7A:
      /*** writeUTF h, s ***/
    {
      String string = ( String ) v . objStack [ --v . objTop ];

      int handle = v . intStack [ --v . intTop ];

      checkHandle ( handle, true );

      try
      {
        outputs [ handle ] . writeUTF ( string );
      }

      catch ( IOException e )
      {
        throw new VMException ( 512 );
      }
    }

    break;

    case 0x7B:
      /*** readUTF$ ( h ) ***/
    {
      String string = ( String ) v . objStack [ --v . objTop ];

      int handle = v . intStack [ --v . intTop ];

      checkHandle ( handle, true );

      // For HTTP files, send any pending requests up the line:

      if ( connections [ handle ] != null )
      {
        sendRequest ( handle );
      }

      try
      {
        v . objStack [ v . objTop++ ] = inputs [ handle ] . readUTF ( );
      }

      catch ( IOException e )
      {
        throw new VMException ( 512 );
      }
    }

    break;

      // Tile map functions:

    case 0x90:
      /*** graphics.setTile ( slot, stiles$ ) ***/
    {
      String image = ( String ) v . objStack [ --v . objTop ];

      int slot = v . intStack [ --v . intTop ];

      applet . canvas . setTile ( slot, image );
    }

    break;

    case 0x91:
      /*** graphics.setMapSize ( width, height, cellWidth, cellHeight ) ***/
    {
      int cellHeight = v . intStack [ --v . intTop ];

      int cellWidth = v . intStack [ --v . intTop ];

      int height = v . intStack [ --v . intTop ];

      int width = v . intStack [ --v . intTop ];

      applet . canvas . setMapSize ( width, height, cellWidth, cellHeight );
    }

    break;

    case 0x92:
      /*** graphics.loadMapAndTiles ( mapData$, tileSet$ ) ***/
    {
      String tileSet = ( String ) v . objStack [ --v . objTop ];

      String mapData = ( String ) v . objStack [ --v . objTop ];

      applet . canvas . loadMapAndTiles ( mapData, tileSet );
    }

    break;

    case 0x93:
      /*** graphics.setMapTile ( x, y, s ) ***/
    {
      int slot = v . intStack [ --v . intTop ];

      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      applet . canvas . setMapTile ( x, y, slot );
    }

    break;

    case 0x94:
      /*** graphics.getMapTile ( x, y ) ***/
    {
      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      v . intStack [ v . intTop++ ] = applet . canvas . getMapTile ( x, y );
    }

    break;

    case 0x95:
      /*** graphics.setViewport ( x, y, w, h ) ***/
    {
      int height = v . intStack [ --v . intTop ];

      int width = v . intStack [ --v . intTop ];

      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      applet . canvas . setViewport ( x, y, width, height );
    }

    break;

    case 0x96:
      /*** graphics.setScroll ( x, y ) ***/
    {
      int y = v . intStack [ --v . intTop ];

      int x = v . intStack [ --v . intTop ];

      applet . canvas . setScroll ( x, y );
    }

    break;

    case 0x97:
      /*** graphics.xToColumn ( x ) ***/
    {
      int x = v . intStack [ --v . intTop ];

      v . intStack [ v . intTop++ ] = applet . canvas . xToColumn ( x );
    }

    break;

    case 0x98:
      /*** graphics.yToRow ( y ) ***/
    {
      int y = v . intStack [ --v . intTop ];

      v . intStack [ v . intTop++ ] = applet . canvas . yToRow ( y );
    }

    break;

    case 0x99:
      /*** MAPWIDTH ***/

      v . intStack [ v . intTop++ ] = applet . canvas . mapWidth;

      break;

    case 0x9A:
      /*** MAPHEIGHT ***/

      v . intStack [ v . intTop++ ] = applet . canvas . mapHeight;

      break;

    case 0x9B:
      /*** MAPPIXELWIDTH ***/

      v . intStack [ v . intTop++ ] = ( applet . canvas . mapWidth * applet . canvas . cellWidth );

      break;

    case 0x9C:
      /*** MAPPIXELHEIGHT ***/

      v . intStack [ v . intTop++ ] = ( applet . canvas . mapHeight * applet . canvas . cellHeight );

      break;

      // These opcodes discard their operands and raise an error for a
      // malformed expression:

    case 0xA0:
      --v . intTop;

      --v . intTop;

      throw new VMException ( 1024 );

    case 0xA1:
      --v . objTop;

      throw new VMException ( 1025 );

    case 0xA2:
      --v . objTop;

      throw new VMException ( 1026 );

      // Play a sound:

    case 0xA3:
      /*** play ( sound$ ) ***/
    {
      String sound = ( String ) v . objStack [ --v . objTop ];

      URL url = getClass ( ) . getResource ( "/" + sound );

      if ( url != null )
      {
        AudioClip audioClip = applet . getAudioClip ( url );

        if ( audioClip != null )
        {
          audioClip . play ( );
        }

        else
        {
          throw new VMException ( 1028 );
        }
      }

      else
      {
        throw new VMException ( 1028 );
      }
    }

    break;

    case 0xA4:
      // Not implemented in the Desktop Edition, but the arguments are checked.

    {
      int amplitude = v . intStack [ --v . intTop ];

      int phase = v . intStack [ --v . intTop ];

      if ( ( amplitude < 0 ) || ( amplitude > 100 ) )
      {
        throw new VMException ( 10 );
      }

      if ( phase < 0 )
      {
        throw new VMException ( 10 );
      }
    }

    break;

    case 0xA5:
      // Not implemented in the Desktop Edition, but the argument is checked.

    {
      int duration = v . intStack [ --v . intTop ];

      if ( duration < 0 )
      {
        throw new VMException ( 10 );
      }
    }

    break;

    case 0xA6:
      // Not implemented in the Desktop Edition, but the arguments are checked.

    {
      int amplitude = v . intStack [ --v . intTop ];

      int duration = v . intStack [ --v . intTop ];

      if ( ( duration < 0 ) || ( duration > 100 ) )
      {
        throw new VMException ( 10 );
      }

      if ( amplitude < 0 )
      {
        throw new VMException ( 10 );
      }
    }

    break;

    // Opcodes not handled here are reported back as not executed:

    default:
      executed = false;
    }

    return executed;
  }

  /**
   * Computes the current width, in pixels, of a string-rendered element.
   * This is done using the fonts on the back graphics.
   *
   * @param string the string
   * @return the width needed to render that string, in pixels.
   */

  int textWidth ( String string )
  {
    FontMetrics fontMetrics = applet . canvas . backGraphics . getFontMetrics ( );

    int width = -1;

    if ( fontMetrics != null )
    {
      width = fontMetrics . stringWidth ( string );
    }

    return width;
  }

  /**
   * Computes the current font height.  This is done using the fonts on the
   * back graphics.
   *
   * @param face not used.
   * @return the height of the current font, in pixels.
   */

  int fontHeight ( String face )
  {
    FontMetrics fontMetrics = applet . canvas . backGraphics . getFontMetrics ( );

    int height = -1;

    if ( fontMetrics != null )
    {
      height = fontMetrics . getMaxAscent ( ) + fontMetrics . getMaxDescent ( );
    }

    return height;
  }
}
