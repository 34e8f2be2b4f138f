/*
 * Runs the core VM opcodes for a MIDP program: accept pops operands from the interpreter's int,
 * long and object stacks, calls Midlet's display, canvas and engine, pushes any result, and
 * returns false for an opcode it does not handle. The text box and choice list dialogs put a
 * screen on the display and block the calling thread on that screen's monitor until commandAction,
 * run by the UI for that screen, sets answered and notifies it; the main canvas is then shown
 * again. Commands from other screens are stored by commandAction and read later by GETCOMMAND.
 * Command registrations and the pending command are static, so all instances share them.
 */
package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.BytecodeInterpreter;
import com.elrivan.Desktop.VM.Filter;
import com.elrivan.Desktop.VM.VMException;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
* The core VM plug-in: user interface, graphics, strings, dates and tiles.
*/
public class CorePlugIn implements CommandListener, Filter
{
    /** The calendar object used to calculate date/time-related values. */
    static private Calendar calendar = Calendar.getInstance();
    
    /** The random number generator for builtin functions. */
    static private Random random = new Random();
    
    /**
    * The runtime object used for the freeMemory() system call.
    */
    static private Runtime runtime = Runtime.getRuntime();

    /** The commands added by the program, keyed by their label. */
    static private Hashtable commands = new Hashtable();

    /** The pending command, if any. */
    static private Command pendingCommand = null;
    
    /** The single listbox supported. */
    static private List list = null;
    
    /** The index the user selected in the list, or -1. */
    private int selectedIndex;

    /** Set when the user answers the text box or the list, even before the wait starts. */
    private boolean answered;

    /** A command slot that is never assigned here. */
    static private Command helpCommand = null;
    
    /** The TextBox used to simulate a blocking text box. */
    private TextBox textBox = null;
    
    /**
    * Handles commands.
    */
    public void commandAction(Command c, Displayable d)
    {
        // Check if it is for the listbox. Notify the waiting thread if so.
        if( d == null || d != list )
        {
            // A command from any screen other than the choice list or the text box, the main
            // canvas included, is stored for GETCOMMAND. Only the latest is kept, so a second
            // command before GETCOMMAND runs replaces the first. Once textBox is set back to null
            // after a dialog, later events from that box also land here.
            if( d == null || d != textBox )
            {
                // Record the command that was selected.
                pendingCommand = c;
            }
            else
            {
                // Notify that the user pressed the OK button.
                synchronized(textBox)
                {
                    // Setting answered under the box's lock before notify lets the wait loop in
                    // accept see the answer even if the user pressed Continue before the wait
                    // began.
                    answered = true;
                    textBox.notify();
                }
            }
        }
        else
        {
            // Notify that the user selected an item in the list.
            synchronized(list)
            {
                // List.SELECT_COMMAND is what an IMPLICIT list fires when an item is picked; any
                // other command on the list is reported as -1, which CHOOSE pushes unchanged.
                if( c == List.SELECT_COMMAND )
                    selectedIndex = list.getSelectedIndex();
                else
                    selectedIndex = -1;
                answered = true;
                list.notify();
            }
        }
    }

    /**
     * Dispatches one opcode. Int operands go through the local copy top, which is written back to
     * vm.intTop only at the end, while the object and long stacks are changed directly through
     * vm.objTop and vm.longTop.
     */
    public boolean accept( BytecodeInterpreter vm, int opcode )
    {
        boolean accept = true;
        // If a case throws, the int pops made through top are not written back to vm.intTop,
        // though object pops already done stay done.
        int top = vm.intTop;
        switch( opcode )
        {
            // Opcode 0x00 is accepted and does nothing.
            case 0x00:
                break;
            case 0x01:  // OUTPUT
            case 0x8d:  // OUTPUT$
                {
                    // Get the prompt and display the OK box.
                    String prompt = (String)vm.objStack[--vm.objTop];
                    // 0x01 shows the prompt as the box's contents under an "OUTPUT" title; 0x8d
                    // shows an empty box of up to 256 characters with the prompt as title and
                    // scrolling ticker, and later pushes what the user typed.
                    if( opcode == 0x01 )
                        textBox = new TextBox( "OUTPUT", prompt, 256, 0 );
                    else
                    {
                        // Get the title and display the input box.
                        textBox = new TextBox( prompt, "", 256, 0 );
                        textBox.setTicker( new Ticker( prompt ) );
                    }
                    textBox.addCommand( new Command( "Continue", Command.OK, 1 ) );
                    // Cleared before the listener is attached, so an answer cannot arrive between
                    // the reset and the wait and then be lost.
                    answered = false;
                    textBox.setCommandListener( this );
                    Midlet.display.setCurrent( textBox );

                    synchronized( textBox )
                    {
                        // Wait for the user to press OK.
                        try
                        {
                            // Blocks the interpreter thread until commandAction records the answer
                            // and notifies on this box. Any exception, an interrupt included, is swallowed, so
                            // execution carries on as if Continue had been pressed.
                            while( !answered )
                                textBox.wait();
                        }
                        catch( Exception e )
                        {
                        }

                        // Copy the user input back if we are in INPUT mode.
                        if( opcode == 0x8d )
                            vm.objStack[vm.objTop++] = textBox.getString();
                        // Clearing textBox sends any later command from this box to pendingCommand
                        // instead of the notify branch in commandAction.
                        textBox = null;
                    }

                    // Restore the main canvas.
                    Midlet.display.setCurrent( Midlet.canvas );
                }
                break;
            case 0x02:  // SLEEP
                // A count of zero or less yields instead of sleeping; an interrupt ends the sleep
                // early with no error.
                int millis = vm.intStack[--top];
                if( millis > 0 )
                {
                    try
                    {
                        Thread.sleep( millis );
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
                else
                    Thread.yield();
                break;
            case 0x03: // MILLIS
                // Pushes onto the long stack, not the int stack; the date opcodes 0x40 to 0x46
                // take such a value.
                vm.longStack[vm.longTop++] = System.currentTimeMillis();
                break;
            case 0x04: // RANDOM
                // Any int value, negatives included.
                vm.intStack[top++] = random.nextInt();
                break;
            case 0x05: // FREE
                // freeMemory returns a long; the cast keeps only its low 32 bits.
                vm.intStack[top++] = (int)runtime.freeMemory();
                break;
            case 0x06: // GETSTATE
            case 0x07: // SETSTATE
                {
                    // Both opcodes pop a key and a value; GETSTATE ignores the value and pushes
                    // the state string, SETSTATE pushes nothing.
                    String value = (String)vm.objStack[--vm.objTop];
                    String key = (String)vm.objStack[--vm.objTop];
                    String state = null;
                    try
                    {
                        RecordStore rs = null;
                        try
                        {
                            if( opcode == 0x06 )
                            {
                                // Read the state value, looking in the
                                // system properties first and then in the
                                // record store of the same name.
                                state = System.getProperty( key );
                                // The record store is read only when no system property has this
                                // key. A missing store or missing record 1 raises a
                                // RecordStoreException subclass, caught below, and GETSTATE then
                                // pushes an empty string.
                                if( state == null )
                                {
                                    rs = RecordStore.openRecordStore( key, false );
                                    byte[] buffer = rs.getRecord( 1 );
                                    // Bytes are decoded here and encoded in SETSTATE with the
                                    // platform default charset.
                                    state = new String( buffer );
                                }
                            }
                            else
                            {
                                // Open the record store and write the state.
                                byte[] buffer = value.getBytes();
                                rs = RecordStore.openRecordStore( key, true );
                                // A next record ID of 1 means no record was ever added, so
                                // addRecord creates record 1; otherwise record 1 is overwritten,
                                // keeping one value per store. For example SETSTATE
                                // "hiscore","120" then GETSTATE "hiscore" yields "120" unless a
                                // system property named hiscore exists.
                                if( rs.getNextRecordID() == 1 )
                                    rs.addRecord( buffer, 0, buffer.length );
                                else
                                    rs.setRecord( 1, buffer, 0, buffer.length );
                            }
                        }
                        finally
                        {
                            // The store is closed whether the read or write succeeded or threw.
                            if( rs != null )
                            {
                                try
                                {
                                    rs.closeRecordStore();
                                }
                                catch( RecordStoreException e )
                                {
                                }
                            }
                        }
                    }
                    catch( RecordStoreException e )
                    {
                    }
                    // Every RecordStoreException is swallowed, so a failed read pushes "" and a
                    // failed write is silent.
                    if( opcode == 0x06 )
                        vm.objStack[vm.objTop++] = (state != null ? state : "");
                }
                break;

            // Graphics functions
            case 0x10:  // CLEAR
                // Clears to white, then resets the colour to black, so a colour set by COLOR does
                // not survive CLEAR.
                Midlet.engine.graphics.setColor(0xFFFFFF);
                Midlet.engine.graphics.fillRect(0, 0, Midlet.canvas.getWidth(), Midlet.canvas.getHeight());
                Midlet.engine.graphics.setColor(0);
                break;
            case 0x11:  // COLOR
                {
                    // Popped in reverse, so the program pushes red, green, blue.
                    int b = vm.intStack[--top];
                    int g = vm.intStack[--top];
                    int r = vm.intStack[--top];
                    Midlet.engine.graphics.setColor(r, g, b);
                }
                break;
            case 0x12:  // PLOT
                {
                    int y = vm.intStack[--top];
                    int x = vm.intStack[--top];
                    // A line from a point to itself draws that single pixel.
                    Midlet.engine.graphics.drawLine(x, y, x, y);
                }
                break;
            case 0x13:  // LINE
                {
                    // Pushed as x1, y1, x2, y2.
                    int y2 = vm.intStack[--top];
                    int x2 = vm.intStack[--top];
                    int y1 = vm.intStack[--top];
                    int x1 = vm.intStack[--top];
                    Midlet.engine.graphics.drawLine(x1, y1, x2, y2);
                }
                break;
            case 0x14:  // PAINT
                // Only requests a repaint; the display paints the canvas later, not before this
                // opcode returns.
                Midlet.canvas.repaint();
                break;
            case 0x15:  // filled rectangle
                {
                    // Pushed as x, y, width, height; 0x16 uses the same order.
                    int h = vm.intStack[--top];
                    int w = vm.intStack[--top];
                    int y1 = vm.intStack[--top];
                    int x1 = vm.intStack[--top];
                    Midlet.engine.graphics.fillRect(x1, y1, w, h);
                }
                break;
            case 0x16:  // rectangle outline
                {
                    int h = vm.intStack[--top];
                    int w = vm.intStack[--top];
                    int y1 = vm.intStack[--top];
                    int x1 = vm.intStack[--top];
                    Midlet.engine.graphics.drawRect(x1, y1, w, h);
                }
                break;
            case 0x17:  // filled rounded rectangle
                {
                    // Pushed as x, y, width, height, arc width, arc height; 0x18 uses the same
                    // order.
                    int arcHeight = vm.intStack[--top];
                    int arcWidth = vm.intStack[--top];
                    int h = vm.intStack[--top];
                    int w = vm.intStack[--top];
                    int y1 = vm.intStack[--top];
                    int x1 = vm.intStack[--top];
                    Midlet.engine.graphics.fillRoundRect(x1, y1, w, h, arcWidth, arcHeight);
                }
                break;
            case 0x18:  // rounded rectangle outline
                {
                    int arcHeight = vm.intStack[--top];
                    int arcWidth = vm.intStack[--top];
                    int h = vm.intStack[--top];
                    int w = vm.intStack[--top];
                    int y1 = vm.intStack[--top];
                    int x1 = vm.intStack[--top];
                    Midlet.engine.graphics.drawRoundRect(x1, y1, w, h, arcWidth, arcHeight);
                }
                break;
            case 0x19:  // filled arc
                {
                    // Angles are in degrees as Graphics expects; pushed as x, y, width, height,
                    // start angle, arc angle, as in 0x1A.
                    int arcAngle = vm.intStack[--top];
                    int startAngle = vm.intStack[--top];
                    int h = vm.intStack[--top];
                    int w = vm.intStack[--top];
                    int y1 = vm.intStack[--top];
                    int x1 = vm.intStack[--top];
                    Midlet.engine.graphics.fillArc(x1, y1, w, h, startAngle, arcAngle);
                }
                break;
            case 0x1A:  // arc outline
                {
                    int arcAngle = vm.intStack[--top];
                    int startAngle = vm.intStack[--top];
                    int h = vm.intStack[--top];
                    int w = vm.intStack[--top];
                    int y1 = vm.intStack[--top];
                    int x1 = vm.intStack[--top];
                    Midlet.engine.graphics.drawArc(x1, y1, w, h, startAngle, arcAngle);
                }
                break;
            case 0x1B:  // text
                {
                    // The string comes from the object stack and x, y from the int stack; x, y is
                    // the text's top-left corner.
                    int y = vm.intStack[--top];
                    int x = vm.intStack[--top];
                    String text = (String)vm.objStack[--vm.objTop];
                    Midlet.engine.graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 0x1C:
                {
                    // Pushed as x, y, width, height, target x2, y2, and passed on unchanged.
                    int y2 = vm.intStack[--top];
                    int x2 = vm.intStack[--top];
                    int height = vm.intStack[--top];
                    int width = vm.intStack[--top];
                    int y = vm.intStack[--top];
                    int x = vm.intStack[--top];
                    Midlet.engine.drawBackgroundRegion(x, y, width, height, x2, y2);
                }
                break;
            case 0x1D:  // TEXTWIDTH
                {
                    String text = (String)vm.objStack[--vm.objTop];
                    vm.intStack[top++] = Midlet.engine.font.stringWidth(text);
                }
                break;
            case 0x1E:  // TEXTHEIGHT
                {
                    String text = (String)vm.objStack[--vm.objTop];
                    // The popped string is discarded: the result is the font's line height
                    // whatever the text.
                    vm.intStack[top++] = Midlet.engine.font.getHeight();
                }
                break;
            case 0x1F:  // MAXX
                vm.intStack[top++] = Midlet.canvas.getWidth();
                break;
            case 0x20:  // MAXY
                vm.intStack[top++] = Midlet.canvas.getHeight();
                break;
            case 0x21:  // MAXCOLOR
                // Pushes 1 for a colour display and 0 otherwise, not a colour value.
                vm.intStack[top++] = Midlet.display.isColor() ? 1 : 0;
                break;
            case 0x22:  // NUMCOLORS
                // Number of colours, or of grey levels on a monochrome display.
                vm.intStack[top++] = Midlet.display.numColors();
                break;
            case 0x23:  // INKEY
                // Reads the engine's keyCode as it is now; this opcode does not wait for a key.
                vm.intStack[top++] = Midlet.engine.keyCode;
                break;
            case 0x30:  // LOADBITMAP
                {
                    // Pushed as image name, then file name.
                    String fileName = (String)vm.objStack[--vm.objTop];
                    String imageName = (String)vm.objStack[--vm.objTop];
                    Midlet.engine.loadImage(imageName, fileName);
                }
                break;
            case 0x31:
                {
                    String data = (String)vm.objStack[--vm.objTop];
                    String imageName = (String)vm.objStack[--vm.objTop];
                    // Pushed as image name then data string; the string is handed to the engine
                    // unchanged.
                    Midlet.engine.loadImageFromBytes(imageName, data);
                }
                break;
            case 0x32:  // CAPTURE
                {
                    int h = vm.intStack[--top];
                    int w = vm.intStack[--top];
                    int y = vm.intStack[--top];
                    int x = vm.intStack[--top];
                    // The image name is on the object stack; the four ints are pushed as x, y,
                    // w, h.
                    String imageName = (String)vm.objStack[--vm.objTop];
                    Midlet.engine.captureBackground(imageName, x, y, w, h);
                }
                break;
            case 0x33:  // BITMAPWIDTH
                {
                    String imageName = (String)vm.objStack[--vm.objTop];
                    vm.intStack[top++] = Midlet.engine.getImageWidth(imageName);
                }
                break;
            case 0x34:  // BITMAPHEIGHT
                {
                    String imageName = (String)vm.objStack[--vm.objTop];
                    vm.intStack[top++] = Midlet.engine.getImageHeight(imageName);
                }
                break;
            case 0x35:  // DRAWBITMAP
                {
                    int y = vm.intStack[--top];
                    int x = vm.intStack[--top];
                    // The image name is on the object stack and the position on the int stack.
                    String imageName = (String)vm.objStack[--vm.objTop];
                    Midlet.engine.drawImage(imageName, x, y);
                }
                break;
            case 0x36:  // ADDSPRITE
                {
                    String imageName = (String)vm.objStack[--vm.objTop];
                    // Pushed as sprite name, then image name.
                    String spriteName = (String)vm.objStack[--vm.objTop];
                    Midlet.engine.addSprite(spriteName, imageName);
                }
                break;
            case 0x37:  // POSSPRITE
                {
                    int y = vm.intStack[--top];
                    int x = vm.intStack[--top];
                    String spriteName = (String)vm.objStack[--vm.objTop];
                    Midlet.engine.setSpritePosition(spriteName, x, y);
                }
                break;
            case 0x38:  // LAYERSPRITE
                {
                    int layer = vm.intStack[--top];
                    String spriteName = (String)vm.objStack[--vm.objTop];
                    Midlet.engine.setSpriteLayer(spriteName, layer);
                }
                break;
            case 0x39:  // COLISPRITE
                {
                    String sprite2Name = (String)vm.objStack[--vm.objTop];
                    String spriteName = (String)vm.objStack[--vm.objTop];
                    // Pushed as the two sprite names; the engine's int result is pushed.
                    vm.intStack[top++] = Midlet.engine.checkCollision(spriteName, sprite2Name);
                }
                break;
            case 0x40:  // YEAR
            case 0x41:  // MONTH
            case 0x42:  // DAY
            case 0x43:  // HOUR
            case 0x44:  // MINUTE
            case 0x45:  // SECOND
            case 0x46:  // MILLISECOND
                {
                    // Takes milliseconds from the long stack, as MILLIS pushes them, and reads
                    // fields through the shared static calendar in its default time zone.
                    long time = vm.longStack[--vm.longTop];
                    calendar.setTime(new Date(time));
                    int value = 0;
                    switch( opcode )
                    {
                        case 0x40:
                            value = calendar.get(Calendar.YEAR);
                            break;
                        case 0x41:
                            // Calendar.MONTH counts from 0, so adding 1 gives 1 for January
                            // through 12 for December.
                            value = calendar.get(Calendar.MONTH) + 1;
                            break;
                        case 0x42:
                            value = calendar.get(Calendar.DAY_OF_MONTH);
                            break;
                        case 0x43:
                            // HOUR_OF_DAY gives 0 to 23.
                            value = calendar.get(Calendar.HOUR_OF_DAY);
                            break;
                        case 0x44:
                            value = calendar.get(Calendar.MINUTE);
                            break;
                        case 0x45:
                            value = calendar.get(Calendar.SECOND);
                            break;
                        case 0x46:
                            value = calendar.get(Calendar.MILLISECOND);
                            break;
                        default:
                            break;
                    }
                    vm.intStack[top++] = value;
                }
                break;

            // Key state functions
            case 0x50:
                // Each key opcode pushes the masked bit itself, not 0 or 1: 0x51 pushes 0 or 1,
                // 0x50 pushes 0 or 16, 0x58 pushes 0 or 256, so only zero versus non-zero carries
                // meaning.
                vm.intStack[top++] = Midlet.engine.keyMask & 0x10;
                break;
            case 0x51:
                vm.intStack[top++] = Midlet.engine.keyMask & 0x01;
                break;
            case 0x52:
                vm.intStack[top++] = Midlet.engine.keyMask & 0x02;
                break;
            case 0x53:
                vm.intStack[top++] = Midlet.engine.keyMask & 0x04;
                break;
            case 0x54:
                vm.intStack[top++] = Midlet.engine.keyMask & 0x08;
                break;
            case 0x55:
                vm.intStack[top++] = Midlet.engine.keyMask & 0x20;
                break;
            case 0x56:
                vm.intStack[top++] = Midlet.engine.keyMask & 0x40;
                break;
            case 0x57:
                vm.intStack[top++] = Midlet.engine.keyMask & 0x80;
                break;
            case 0x58:
                vm.intStack[top++] = Midlet.engine.keyMask & 0x100;
                break;
            case 0x59:  // ADDCOMMAND
                {
                    // Pushed as label, type, priority.
                    int priority = vm.intStack[--top];
                    int type = vm.intStack[--top];
                    String commandText = (String)vm.objStack[--vm.objTop];
                    // Labels are the keys in commands, so adding a label already present throws
                    // error 1282 and leaves the existing command in place.
                    Command cmd = (Command)commands.get(commandText);
                    if( cmd == null )
                    {
                        try
                        {
                            // Any failure creating or adding the command, such as a type the
                            // Command constructor rejects, becomes error 1280 and nothing is
                            // recorded.
                            cmd = new Command(commandText, type, priority);
                            Midlet.canvas.addCommand(cmd);
                            // Set on each add so canvas commands reach commandAction and end up in
                            // pendingCommand.
                            Midlet.canvas.setCommandListener(this);
                            commands.put(commandText, cmd);
                        }
                        catch( Exception e )
                        {
                            throw new VMException(1280);
                        }
                    }
                    else
                        throw new VMException(1282);
                }
                break;
            case 0x5A:  // REMOVECOMMAND
                {
                    String commandText = (String)vm.objStack[--vm.objTop];
                    Command cmd = (Command)commands.get(commandText);
                    // Removing a label never added, or already removed, throws error 1281.
                    if( cmd != null )
                    {
                        Midlet.canvas.removeCommand(cmd);
                        commands.remove(commandText);
                    }
                    else
                        throw new VMException(1281);
                }
                break;
            case 0x5B:  // GETCOMMAND
                {
                    String value = "";
                    // Reports the label of the last command picked and clears it, so each pick is
                    // read once; "" means nothing was picked since the last call.
                    if( pendingCommand != null )
                    {
                        value = pendingCommand.getLabel();
                        pendingCommand = null;
                    }
                    vm.objStack[vm.objTop++] = value;
                }
                break;
            // Pushed as title, then the choice string; pushes the zero-based index of the item
            // picked, or -1 when another command on the list answered.
            case 0x5C:  // CHOOSE
                {
                    // Get the title and the choice string list.
                    String choices = (String)vm.objStack[--vm.objTop];
                    String title = (String)vm.objStack[--vm.objTop];

                    // Turn the choices into an array of strings.
                    String[] options = Midlet.splitCommas(choices);

                    // Set up the listbox display.
                    list = new List(title, List.IMPLICIT, options, null);
                    // Reset before the list is shown so an earlier answer cannot end this wait at
                    // once.
                    answered = false;
                    list.setCommandListener(this);
                    Midlet.display.setCurrent(list);

                    // Wait for the listbox selection.
                    synchronized(list)
                    {
                        try
                        {
                            // The loop covers a selection made before the wait starts and wake-ups
                            // with no answer; an exception ends the wait and whatever
                            // selectedIndex holds is pushed.
                            while( !answered )
                                list.wait();
                        }
                        catch( Exception e )
                        {
                        }
                    }

                    // Set up the return value and restore the UI.
                    vm.intStack[top++] = selectedIndex;
                    Midlet.display.setCurrent(Midlet.canvas);
                }
                break;

            // String functions.
            case 0x60:  // LEFT
                {
                    // Pushed as string, count; keeps the first count characters, so
                    // LEFT("HELLO",2) gives "HE". A count above the length makes substring throw.
                    int index = vm.intStack[--top];
                    String str = (String)vm.objStack[--vm.objTop];
                    vm.objStack[vm.objTop++] = str.substring(0, index);
                }
                break;
            case 0x61:  // MID
                {
                    int length = vm.intStack[--top];
                    // The start is 1-based: MID("HELLO",2,3) gives index 1 and substring(1,4) =
                    // "ELL". Only the start is checked, with error 5; a length running past the
                    // end makes substring throw instead.
                    int index = vm.intStack[--top] - 1;
                    String str = (String)vm.objStack[--vm.objTop];
                    if( index < 0 || index >= str.length() )
                        throw new VMException(5);
                    vm.objStack[vm.objTop++] = str.substring(index, index+length);
                }
                break;
            case 0x62:  // RIGHT
                {
                    int index = vm.intStack[--top];
                    String str = (String)vm.objStack[--vm.objTop];
                    // Keeps the last count characters: RIGHT("HELLO",2) is substring(3) = "LO".
                    vm.objStack[vm.objTop++] = str.substring(str.length() - index);
                }
                break;
            case 0x63:  // CHR
                {
                    char[] ch = new char[1];
                    // Narrowing to char keeps the int's low 16 bits.
                    ch[0] = (char)vm.intStack[--top];
                    vm.objStack[vm.objTop++] = new String(ch);
                }
                break;
            case 0x65:  // LEN
                {
                    String str = (String)vm.objStack[--vm.objTop];
                    vm.intStack[top++] = str.length();
                }
                break;
            case 0x66:  // ASC
                {
                    String str = (String)vm.objStack[--vm.objTop];
                    // Pushes the first character's code; an empty string makes charAt throw.
                    vm.intStack[top++] = str.charAt(0);
                }
                break;

            // Tiling commands
            case 0x90:  // LOADTILE
                {
                    // The image name is on the object stack and the tile ID on the int stack.
                    String imageName = (String)vm.objStack[--vm.objTop];
                    int tileID = vm.intStack[--top];
                    Midlet.engine.setTileImage(tileID, imageName);
                }
                break;
            case 0x91:  // LOADTILEGRID
                {
                    // Pushed as columns, rows, tile width, tile height.
                    int tileHeight = vm.intStack[--top];
                    int tileWidth = vm.intStack[--top];
                    int rows = vm.intStack[--top];
                    int columns = vm.intStack[--top];
                    Midlet.engine.setGridSize(columns, rows, tileWidth, tileHeight);
                }
                break;
            case 0x92:  // LOADMAP
                {
                    String imageName = (String)vm.objStack[--vm.objTop];
                    // Pushed as map name, then image name.
                    String mapName = (String)vm.objStack[--vm.objTop];
                    Midlet.engine.loadMap(mapName, imageName);
                }
                break;
            case 0x93: // SETTILE
                {
                    // Pushed as x, y, tile ID.
                    int tileID = vm.intStack[--top];
                    int y = vm.intStack[--top];
                    int x = vm.intStack[--top];
                    Midlet.engine.setTile(x, y, tileID);
                }
                break;
            case 0x94: // GETTILE
                {
                    // Pushed as x, y; the engine's tile ID at that cell is pushed.
                    int y = vm.intStack[--top];
                    int x = vm.intStack[--top];
                    vm.intStack[top++] = Midlet.engine.getTile(x, y);
                }
                break;
            case 0x95:  // SETVIEWPORT
                {
                    int height = vm.intStack[--top];
                    int width = vm.intStack[--top];
                    int my = vm.intStack[--top];
                    // Pushed as x, y, width, height and passed to setViewport in that order.
                    int mx = vm.intStack[--top];
                    Midlet.engine.setViewport(mx, my, width, height);
                }
                break;
            case 0x96:  // PUTTHERE
                {
                    int y = vm.intStack[--top];
                    int x = vm.intStack[--top];
                    // Pushed as x, y; sets the engine's scroll position.
                    Midlet.engine.setScroll(x, y);
                }
                break;
            case 0x97: // COLFROMX
                {
                    int x = vm.intStack[--top];
                    // Converts a pixel coordinate to a column through the engine; 0x98 does the
                    // same for rows.
                    vm.intStack[top++] = Midlet.engine.columnAt(x);
                }
                break;
            case 0x98: // ROWFROMY
                {
                    int y = vm.intStack[--top];
                    vm.intStack[top++] = Midlet.engine.rowAt(y);
                }
                break;
            case 0x99: // COLMAX
                vm.intStack[top++] = Midlet.engine.columns;
                break;
            case 0x9A: // ROWMAX
                vm.intStack[top++] = Midlet.engine.rows;
                break;
            case 0x9B: // total map width
                // Grid size in pixels: 20 columns of 16-pixel frames give 320; 0x9C does the same
                // with rows and frame height.
                vm.intStack[top++] = Midlet.engine.columns * Midlet.engine.frameWidth;
                break;
            case 0x9C: // total map height
                vm.intStack[top++] = Midlet.engine.rows * Midlet.engine.frameHeight;
                break;

            default:
                // top is unchanged here, so writing it back leaves vm.intTop as it was.
                accept = false;
                break;
        }
        vm.intTop = top;
        return accept;
    }
    
}
