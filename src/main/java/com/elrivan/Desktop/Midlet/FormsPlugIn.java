/*
 * Implements VM opcodes 128 to 140 for alerts and data-entry forms, and returns false from accept
 * for any other opcode. A script creates a form (129), adds commands and items to it (131 to 136),
 * then shows it (130). Showing blocks the VM thread until commandAction, running on the UI thread,
 * records the chosen command under the shared lock. The shown form then moves into shownForm, from
 * which opcodes 137 to 140 read item values and the command label, until the next create clears
 * it.
 */
package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.BytecodeInterpreter;
import com.elrivan.Desktop.VM.Filter;
import com.elrivan.Desktop.VM.VMException;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Forms & controls plug-in.
 */
public class FormsPlugIn implements Filter, CommandListener {

  /**
   * Form still being built; it is non-null only between a create (129) and the matching show
   * (130), and a second create in that window throws 769.
   */
  private Form form = null;
  private int commandCount = 0;
  /**
   * Last form that was shown and dismissed; the value-reading opcodes use it and throw 773 while
   * it is null.
   */
  private Form shownForm = null;
  /**
   * Monitor shared by the VM thread waiting in opcode 130 and the UI thread in commandAction.
   */
  private String lock = "X";
  private Command selectedCommand;
  
  /**
   * Arguments are popped in reverse order of pushing, from separate int, long and object stacks,
   * so the last value a script pushed on each stack is read first.
   */
  public boolean accept(BytecodeInterpreter vm, int opcode)
  {
    boolean ret = true;
    
    switch(opcode)
    {
      case 128: // alert
      {
        // Clears the engine's keyMask, as opening a form (87) also does.
        Midlet.engine.keyMask = 0;
        int timeout = vm.intStack[--vm.intTop];
        int type = vm.intStack[--vm.intTop];
        String imageName = (String)vm.objStack[--vm.objTop];
        String msg = (String)vm.objStack[--vm.objTop];
        String title = (String)vm.objStack[--vm.objTop];
        Image image = null;
        // An empty image name gives an image-less alert rather than a lookup.
        if (imageName.length() > 0)
          image = Midlet.engine.getImage(imageName);
        AlertType alertType;
        switch(type)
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
        Alert alert = new Alert(title, msg, image, alertType);
        // A zero or negative timeout makes the alert modal until dismissed.
        if (timeout > 0)
          alert.setTimeout(timeout);
        else
          alert.setTimeout(Alert.FOREVER);
        // The alert does not block the VM; the display returns to the canvas once the alert is
        // dismissed.
        Midlet.display.setCurrent(alert, Midlet.canvas);
        break;
      }
      case 129: // create form
      {
        if (form != null)
          throw new VMException(769);
        Midlet.engine.keyMask = 0;
        String ticker = (String)vm.objStack[--vm.objTop];
        String title = (String)vm.objStack[--vm.objTop];
        // Resets per-form state, so reads through 137 to 140 fail with 773 until this new form has
        // been shown.
        commandCount = 0;
        selectedCommand = null;
        shownForm = null;
        form = new Form(title);
        if (ticker.length() > 0)
          form.setTicker(new Ticker(ticker));
        break;
      }
      case 130: // show form and wait for a command
        if (form == null)
          throw new VMException(770);
        // A form with no commands could never be dismissed, so the wait below would never end.
        if (commandCount == 0)
          throw new VMException(775);
        // The listener is installed before the form is shown so that no command can arrive
        // unrecorded.
        form.setCommandListener(this);
        Midlet.display.setCurrent(form);
        synchronized(lock)
        {
          try
          {
            // Blocks the VM thread until commandAction records a command, which it may have done
            // already. An interrupt is swallowed and treated like a command.
            while (selectedCommand == null)
              lock.wait();
          }
          catch(Exception e){};
        }
        // Control returns to the canvas, and the form moves to shownForm, so its items stay
        // readable and a new form can be created.
        Midlet.display.setCurrent(Midlet.canvas);
        shownForm = form;
        form = null;
        break;
      case 131: // add command
      {
        if (form == null)
          throw new VMException(770);
        int priority = vm.intStack[--vm.intTop];
        String label = (String)vm.objStack[--vm.objTop];
        // Every command is a SCREEN command.
        form.addCommand(new Command(label, Command.SCREEN, priority));
        commandCount++;
        break;
      }
      case 132: // add text field or string item
      {
        if (form == null)
          throw new VMException(770);
        int constraints = vm.intStack[--vm.intTop];
        int maxLength = vm.intStack[--vm.intTop];
        String initial_value = (String)vm.objStack[--vm.objTop];
        String label = (String)vm.objStack[--vm.objTop];
        Item item;
        // A positive maxLength gives an editable TextField; otherwise a read-only StringItem,
        // which opcode 139 rejects with 774.
        if (maxLength > 0)
          item = new TextField(label, initial_value, maxLength, constraints);
        else
          item = new StringItem(label, initial_value);
        form.append(item);
        break;
      }
      case 133: // add image
      {
        if (form == null)
          throw new VMException(770);
        String altText = (String)vm.objStack[--vm.objTop];
        int layout = vm.intStack[--vm.intTop];
        String imageName = (String)vm.objStack[--vm.objTop];
        String label = (String)vm.objStack[--vm.objTop];
        Image image = null;
        if (imageName.length() > 0)
          image = Midlet.engine.getImage(imageName);
        ImageItem item = new ImageItem(label, image, layout, altText);
        form.append(item);
        break;
      }
      case 134: // add date field
      {
        if (form == null)
          throw new VMException(770);
        int inputMode;
        switch(vm.intStack[--vm.intTop])
        {
          case 1:
            inputMode = DateField.TIME;
            break;
          case 2:
            inputMode = DateField.DATE;
            break;
          case 3:
            inputMode = DateField.DATE_TIME;
            break;
          default:
            throw new VMException(771);
        }
        // The long argument is taken as milliseconds since the epoch and is popped after the mode.
        Date initialDate = new Date(vm.longStack[--vm.longTop]);
        String label = (String)vm.objStack[--vm.objTop];
        DateField dateField = new DateField(label, inputMode);
        dateField.setDate(initialDate);
        form.append(dateField);
        break;
      }
      case 135: // add gauge
      {
        if (form == null)
          throw new VMException(770);
        int initialValue = vm.intStack[--vm.intTop];
        int maxValue = vm.intStack[--vm.intTop];
        int interactive = vm.intStack[--vm.intTop];
        String label = (String)vm.objStack[--vm.objTop];
        // Only maxValue is checked here; initialValue is passed to Gauge unchanged.
        if (maxValue <= 0)
          throw new VMException(772);
        Gauge gauge = new Gauge(label, interactive != 0, maxValue, initialValue);
        form.append(gauge);
        break;
      }
      case 136: // add choice group
      {
        if (form == null)
          throw new VMException(770);
        int multiple = vm.intStack[--vm.intTop];
        String choices = (String)vm.objStack[--vm.objTop];
        // The choice texts arrive as one comma-separated string.
        String[] choiceList = Midlet.splitCommas(choices);
        String label = (String)vm.objStack[--vm.objTop];
        int choiceType;
        if (multiple == 0)
          choiceType = ChoiceGroup.EXCLUSIVE;
        else
          choiceType = ChoiceGroup.MULTIPLE;
        ChoiceGroup choice = new ChoiceGroup(label, choiceType, choiceList, null);
        form.append(choice);
        break;
      }
      case 137: // gauge value or choice selection
        if (shownForm == null)
          throw new VMException(773);
        int index = vm.intStack[--vm.intTop];
        // The index is zero-based and follows the order in which items were appended.
        Item item = shownForm.get(index);
        if (item instanceof Gauge)
        {
          vm.intStack[vm.intTop++] = ((Gauge)item).getValue();
        }
        else if (item instanceof ChoiceGroup)
        {
          ChoiceGroup choiceItem = (ChoiceGroup)item;
          // For a MULTIPLE group getSelectedIndex returns -1, so the selections are packed into a
          // bit set instead.
          int bitSet = choiceItem.getSelectedIndex();
          if (bitSet == -1)
          {
            // this is a multiple-choice item
            boolean[] flags = new boolean[32];
            choiceItem.getSelectedFlags(flags);
            bitSet = 0;
            // Looping from 31 down to 0 while shifting left puts choice i in bit i; for example,
            // with choices 0 and 2 selected the result is binary 101, which is 5.
            for (int i = 31; i >= 0; i--)
            {
              bitSet <<= 1;
              if (flags[i])
                bitSet |= 1;
            }
          }
          vm.intStack[vm.intTop++] = bitSet;
        }
        else
          throw new VMException(774);
        break;
      case 138: // date field value
        if (shownForm == null)
          throw new VMException(773);
        int dateFieldIndex = vm.intStack[--vm.intTop];
        Item dateItem = shownForm.get(dateFieldIndex);
        if (dateItem instanceof DateField)
        {
          vm.longStack[vm.longTop++] = ((DateField)dateItem).getDate().getTime();
        }
        else
          throw new VMException(774);
        break;
      case 139: // text field value
        if (shownForm == null)
          throw new VMException(773);
        int tfIndex = vm.intStack[--vm.intTop];
        Item tfItem = shownForm.get(tfIndex);
        if (tfItem instanceof TextField)
        {
          vm.objStack[vm.objTop++] = ((TextField)tfItem).getString();
        }
        else
          throw new VMException(774);
        break;
      case 140: // selected command label
        if (shownForm == null)
          throw new VMException(773);
        // The int argument is popped and not used; the label comes from the command that ended the
        // wait.
        vm.intTop--;
        vm.objStack[vm.objTop++] = selectedCommand.getLabel();
        break;
      default:
        ret = false;
    }
    
    return ret;
  }
  
  /**
   * Setting the field inside the lock before notify means a command that arrives before the VM
   * thread reaches wait is still seen by its while check.
   */
  public void commandAction(Command c, Displayable d)
  {
    synchronized(lock)
    {
      selectedCommand = c;
      lock.notify();
    }
  }
}
