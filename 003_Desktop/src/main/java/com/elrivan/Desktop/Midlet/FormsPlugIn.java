package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.Interpreter;
import com.elrivan.Desktop.VM.NativeHandler;
import com.elrivan.Desktop.VM.VMException;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
** Forms plug-in.
**/
public class FormsPlugIn implements NativeHandler, CommandListener
{
 	
	/**
	 * The form under construction. It is non-null only between call 129 and call 130, and 129
	 * refuses to start a second one while it is set.
	 */
	private Form form = null;
	private int commandCount = 0;
	/**
	 * The last form shown by call 130. Calls 137 to 140 read their values back from this form.
	 */
	private Form shownForm = null;
	/**
	 * Monitor shared by call 130, which waits on it, and commandAction, which notifies it.
	 */
	private String lock = "X";
	/**
	 * Written by commandAction on the UI thread under lock, then read by call 140.
	 */
	private Command lastCommand;

	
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
        	case 128: // Alert
        	{
    	        Midlet.resources.anchor = 0;
        		// Operands come off each stack in reverse push order, so the last argument pushed
        		// is popped first. The int and object stacks are separate, so only the order
        		// within each stack matters.
        		int timeout = vm.intStack[--vm.intSp];
        		int alertKind = vm.intStack[--vm.intSp];
        		String imageName = (String)vm.objStack[--vm.objSp];
        		String message = (String)vm.objStack[--vm.objSp];
        		String alertTitle = (String)vm.objStack[--vm.objSp];
        		Image alertImage = null;
        		// An empty image name gives an alert without an image.
        		if (imageName.length () > 0)
        			alertImage = Midlet.resources.getImage (imageName);
        		AlertType alertType;
        		// Kinds 0 to 4 map to alert types. Any other value raises 768.
        		switch (alertKind)
        		{
        			case 0:
        				alertType = AlertType.CONFIRMATION;
        				break;
        			case 1:
        				alertType = AlertType.INFO;
        				break;
        			case 2:
        				alertType = AlertType.WARNING;
        				break;
        			case 3:
        				alertType = AlertType.ERROR;
        				break;
        			case 4:
        				alertType = AlertType.ALARM;
        				break;
        			default:
        				throw new VMException(768);
        		}
        		Alert alert = new Alert (alertTitle, message, alertImage, alertType);
        		// A zero or negative timeout keeps the alert up until the user dismisses it.
        		if (timeout > 0)
        			alert.setTimeout (timeout);
        		else
        			alert.setTimeout (Alert.FOREVER);
        		// After the alert closes, the display returns to the main canvas.
        		Midlet.display.setCurrent (alert, Midlet.mainCanvas);
        		break;
        	}
        	case 129: // New form
        		if (form != null)
        			throw new VMException(769);
        		
    	        Midlet.resources.anchor = 0;
				String ticker = (String)vm.objStack[--vm.objSp];
	            String title = (String)vm.objStack[--vm.objSp];
				// Clears the previous form's state, so calls 137 to 140 raise 773 until this form
				// has been shown.
				commandCount = 0;
				lastCommand = null;
				shownForm = null;
	            form = new Form (title);
				// An empty ticker string means no ticker.
				if (ticker.length () > 0)
					((Screen)form).setTicker (new Ticker (ticker));
        		break;
        	case 130: // Show form and wait for a command
        		// A form with no commands could never fire commandAction, so the wait below would
        		// never end. Such a form is rejected with 775.
        		if (form == null)
        			throw new VMException(770);
        		else if (commandCount == 0)
        			throw new VMException(775);
        		
        		((Displayable)form).setCommandListener (this);
        		
        		Midlet.display.setCurrent (form);
        		
        		// Blocks the interpreter thread until commandAction notifies. Any exception from
        		// the wait is ignored and the form is treated as closed.
        		synchronized (lock) { try { lock.wait (); } catch (Exception ex) { }}
        		
        		Midlet.display.setCurrent (Midlet.mainCanvas);
        		// Moves the form to shownForm so its items can be read back and call 129 may start
        		// a new form.
        		shownForm = form;
        		form = null;
        		break;
        	case 131: // Add command
        		if (form == null)
        			throw new VMException(770);
        		int priority = vm.intStack[--vm.intSp];
        		String label = (String)vm.objStack[--vm.objSp];
				((Displayable)form).addCommand (new Command (label, Command.SCREEN, priority));
        		commandCount++;
        		break;
        	case 132: // Add text
        		if (form == null)
        			throw new VMException(770);
        		int flags = vm.intStack[--vm.intSp];
        		int maxSize = vm.intStack[--vm.intSp];
				String text = (String)vm.objStack[--vm.objSp];
        		label = (String)vm.objStack[--vm.objSp];
        		Item item;
        		// A positive maxSize gives an editable TextField, with flags passed as its
        		// constraints. Otherwise a read-only StringItem is used and flags is ignored; call
        		// 139 then raises 774 for that item.
        		if (maxSize > 0)
		        	item = new TextField (label, text, maxSize, flags);
		        else
		        	item = new StringItem (label, text);
	   			form.append (item);
        		break;
        	case 133: // Add image
        		if (form == null)
        			throw new VMException(770);
        		String altText = (String)vm.objStack[--vm.objSp];
        		int layout = vm.intStack[--vm.intSp];
        		Image image = null;
        		String cell = (String)vm.objStack[--vm.objSp];
        		label = (String)vm.objStack[--vm.objSp];
        		// An empty cell name leaves the ImageItem without an image.
        		if (cell.length () > 0)
	    			image = Midlet.resources.getImage (cell);
        		ImageItem imgItem = new ImageItem (label, image, layout, altText);
				form.append (imgItem);
        		break;
        	case 134: // Add date
        		if (form == null)
        			throw new VMException(770);
        		int type;
	        	// 1 means time, 2 means date and 3 means both. Any other value raises 771.
	        	switch (vm.intStack[--vm.intSp])
	        	{
	        		case 1: // Time
	        			type = DateField.TIME;
	        			break;
	        		case 2: // Date
	        			type = DateField.DATE;
	        			break;
	        		case 3: // Date+Time
	        			type = DateField.DATE_TIME;
	        			break;
	        		default:
	        			throw new VMException(771);
	        	}
        		// The long operand is milliseconds since the epoch, as java.util.Date expects.
        		Date date = new Date (vm.longStack[--vm.longSp]);
        		label = (String)vm.objStack[--vm.objSp];
	        	DateField dateItem = new DateField (label, type);
	    	    dateItem.setDate (date);
				form.append (dateItem);
        		break;
        	case 135: // Add progress gauge
        		if (form == null)
        			throw new VMException(770);
				int value = vm.intStack[--vm.intSp];
				int maximum = vm.intStack[--vm.intSp];
				int interactive = vm.intStack[--vm.intSp];
        		label = (String)vm.objStack[--vm.objSp];
        		// The maximum must be positive or 772 is raised. Any nonzero interactive value
        		// lets the user move the gauge.
        		if (maximum <= 0)
        			throw new VMException(772);
        		Gauge progress = new Gauge (label, interactive != 0, maximum, value);
				form.append (progress);
        		break;
        	case 136: // Add choice group
        		if (form == null)
        			throw new VMException(770);
				int exclusivity = vm.intStack[--vm.intSp];
        		String list = (String)vm.objStack[--vm.objSp];
        		// Comma-separated entries, for example "Red,Green,Blue" gives three choices.
        		String[] splitList = Midlet.splitList (list);
        		label = (String)vm.objStack[--vm.objSp];
        		// 0 selects exclusive; any other value selects multiple.
        		int choiceType = exclusivity == 0 ? Choice.EXCLUSIVE : Choice.MULTIPLE;
        		ChoiceGroup choice = new ChoiceGroup (label, choiceType, splitList, null);
				form.append (choice);
        		break;
        	case 137: // Get value
	        	if (shownForm == null)
        			throw new VMException(773);
				// The index counts items in append order, starting at 0.
				int index = vm.intStack[--vm.intSp];
	        	item = shownForm.get (index);
	        	if (item instanceof Gauge)
	        	{
	        		Gauge gauge = (Gauge)item;
	        		vm.intStack[vm.intSp++] = gauge.getValue ();
	        	}
	        	else if (item instanceof ChoiceGroup)
	        	{
	        		ChoiceGroup choiceEx = (ChoiceGroup)item;
	        		int selection = choiceEx.getSelectedIndex ();
	        		// A MULTIPLE choice group reports -1 from getSelectedIndex, so its selection
	        		// is packed into a bit mask instead.
	        		if (selection == -1)
	        		{
	        			// Multiple choice: pack the selection flags into a bit mask
	        			boolean[] selectFlags = new boolean[32];
	        			choiceEx.getSelectedFlags (selectFlags);
	        			selection = 0;
	        			// Walks from 31 down so element i lands in bit i. For example, elements 0
	        			// and 2 selected gives 5.
	        			for (int ind = 31; ind >= 0; ind--)
	        			{
	        				selection <<= 1;
	 	        			if (selectFlags[ind])
	 	        				selection |= 1;
	        			}
	        		}
	        		vm.intStack[vm.intSp++] = selection;
	        	}
	        	else
	        		throw new VMException(774);
	        	break;
        	case 138: // Get date
	        	if (shownForm == null)
        			throw new VMException(773);
				index = vm.intStack[--vm.intSp];
	        	item = shownForm.get (index);
	        	if (item instanceof DateField)
	        	{
	        		DateField dateEx = (DateField)item;
	        		vm.longStack[vm.longSp++] = dateEx.getDate ().getTime ();
	        	}
	        	else
	        		throw new VMException(774);
	        	break;
        	case 139: // Get text
	        	if (shownForm == null)
        			throw new VMException(773);
				index = vm.intStack[--vm.intSp];
	        	item = shownForm.get (index);
		    	if (item instanceof TextField)
	        	{
	        		TextField textEx = (TextField)item;
	        		vm.objStack[vm.objSp++] = textEx.getString ();
	        	}
	        	else
	        		throw new VMException(774);
	        	break;
        	case 140: // Get command
	        	if (shownForm == null)
        			throw new VMException(773);
				// Discards the int argument. The result is the label of the command that closed
				// the form.
				vm.intSp--;
	        	vm.objStack[vm.objSp++] = lastCommand.getLabel ();
	        	break;
	        default:
	        	handled = false;
	        	break;
        }
        
        return handled;
    }

	/**
	* Handle command event.
	* @param command The command that was triggered.
	* @param screen The screen that triggered the event.
	*/
    public void commandAction (Command command, Displayable screen)
    {
    	synchronized (lock)
    	{
    		// Recorded before notify so that, once woken, call 130 and then call 140 see the
    		// command.
    		lastCommand = command;
    		lock.notify ();
    	}
    }
        
}
