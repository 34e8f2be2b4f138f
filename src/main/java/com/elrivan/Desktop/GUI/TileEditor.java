/*
 * Builds a window with a Tile menu and a horizontal split pane that puts a tile selector on the
 * left and a zoomed tile editor on the right. Both canvases observe one shared TileModel. Menu
 * actions and the Load and Save calls go straight to that model. The model then notifies the
 * canvases, which repaint, while the window itself does nothing on notification. Resize collects a
 * tile count and pixel size in a dialog and repeats it until the input is valid or the user
 * cancels. Only then does it resize the model.
 */
package com.elrivan.Desktop.GUI;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class TileEditor extends WorkspaceFrame implements Observer, ActionListener
	   {
	   private static final int TILE_MAGIC = 0x54494C00;
	   private JMenuBar menuBar=new JMenuBar();
	   private JMenu tileMenu;
	   private JMenuItem addMenuItem, resizeMenuItem;
	   private JSplitPane splitPane;
	   private JScrollPane tileSelectorScrollPane;
	   private TileSelectorCanvas tileSelectorCanvas;
	   private JScrollPane tileEditorCanvasScrollPane;
	   private TileEditorCanvas tileEditorCanvas;
	   /**
	    * The one model both canvases draw from; it starts with a single 8x8 tile.
	    */
	   private TileModel tileModel;

	   public TileEditor()
		  {
		  super("Tile Editor");


		  setJMenuBar(menuBar);
		  tileMenu=new JMenu("Tile");
		  tileMenu.setMnemonic(KeyEvent.VK_A);
		  menuBar.add(tileMenu);
		  addMenuItem=new JMenuItem("Add");
		  addMenuItem.setMnemonic(KeyEvent.VK_A);
		  addMenuItem.addActionListener(this);
		  tileMenu.add(addMenuItem);
		  resizeMenuItem=new JMenuItem("Resize");
		  resizeMenuItem.setMnemonic(KeyEvent.VK_R);
		  resizeMenuItem.addActionListener(this);
		  tileMenu.add(resizeMenuItem);

          // The model has to exist before the canvases, since each canvas registers itself as an
          // observer of it in its own constructor.
          try
             {
             tileModel = new TileModel();
             tileModel.addObserver(this);
             }
          catch (TileModelException e)
             {
             }

		  tileSelectorCanvas = new TileSelectorCanvas(tileModel);
		  tileSelectorScrollPane = new JScrollPane(tileSelectorCanvas);
		  tileEditorCanvas = new TileEditorCanvas(tileModel);
		  tileEditorCanvasScrollPane = new JScrollPane(tileEditorCanvas);

		  splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,tileSelectorScrollPane,tileEditorCanvasScrollPane);
		  // A weight of 0.5 gives each side half of any extra width when the window grows.
		  splitPane.setResizeWeight(0.5);

		  Container c=getContentPane();
		  c.add(splitPane);
		  pack();
		  }

	   public TileModel GetModel()
		  {
		  return tileModel;
		  }

	   public void update(Observable o, Object arg)
		  {
		  // No changes needed here - changes are propagated to the GUI components
		  }

	   boolean isModified()
		  {                          
		  return tileModel.isModified();
		  }

	   /**
	    * Tries the tile format first, whose header check rejects any other file, then reads the
	    * file as a plain image that keeps the current tile count and size. The result is false
	    * only when both attempts fail.
	    */
	   boolean Load(String filename)
		  {
          boolean status = false;
          System.out.println("TileEditor.Save> filename=" + filename);

          if (tileModel.LoadTiles(filename, true))
             {
             status = true;
             }
          else if (tileModel.LoadTiles(filename, false))
             {
             status = true;
             }
          else
             {
             status = false;
             }

		  return status;
		  }

	   /**
	    * The model appends .til when the name has no extension and returns false on an I/O error.
	    */
	   boolean Save(String filename)
		  {
          boolean status = false;             
          System.out.println("TileEditor.Save> filename=" + filename);
          status = tileModel.SaveTiles(filename);

          return status;
		  }

	   public void actionPerformed(ActionEvent event)
		  {
          Object source=event.getSource();
          if (source==addMenuItem)
             {
             try
                {
                // Appends one transparent tile at the end of the strip; at 256 tiles the model
                // throws and nothing changes.
                tileModel.AddTile();
                }
             catch (TileModelException e)
                {
                }
             }
          else if (source==resizeMenuItem)
             {
             int count,width,height;
             count = tileModel.GetCount();
             width = tileModel.GetWidth();
             height = tileModel.GetHeight();

             // A two-column grid pairs each label with its field, and each field starts with the
             // model's current value.
             JPanel panel=new JPanel();
             panel.setLayout(new GridLayout(0,2));
             JTextField countTextField = new JTextField();
             countTextField.setText(Integer.toString(count));
             JTextField widthTextField = new JTextField();
             widthTextField.setText(Integer.toString(width));
             JTextField heightTextField = new JTextField();
             heightTextField.setText(Integer.toString(height));
             panel.add(new JLabel("Number of Tiles"));
             panel.add(countTextField);
             panel.add(new JLabel("Tile Width (Pixels)"));
             panel.add(widthTextField);
             panel.add(new JLabel("Tile Height (Pixels)"));
             panel.add(heightTextField);

	        int res=JOptionPane.CANCEL_OPTION;
		  // The same panel is shown again after each error, so the user's entries stay in the
		  // fields to be corrected. Cancel or closing the dialog gives a result other than OK and
		  // ends the loop.
		  while(true)
			 {
		     res = JOptionPane.showInternalConfirmDialog(this, panel,"Tile Size",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
			 if (res!=JOptionPane.OK_OPTION)
				{
				break;
				}
			 try
				{
				// Fields are checked in the order count, width, height, and a parse error in any
				// of them lands in the catch below. For example, a count of 300 shows the count
				// error and reopens the dialog without reading the width.
				count = Integer.parseInt(countTextField.getText());
				if (count<=0 || count>256)
				   {
				   JOptionPane.showInternalMessageDialog(this,"Invalid number of tiles. Please enter a value between 1 and 256","Tile count error",JOptionPane.ERROR_MESSAGE);
				   }
				else
				   {
				   width = Integer.parseInt(widthTextField.getText());
				   if (width<=0)
				      {
				      JOptionPane.showInternalMessageDialog(this,"Invalid tile width","Tile width error",JOptionPane.ERROR_MESSAGE);
				      }
				   else
				      {
				      height = Integer.parseInt(heightTextField.getText());
				      if (height<=0)
					     JOptionPane.showInternalMessageDialog(this,"Invalid tile height","Tile height error",JOptionPane.ERROR_MESSAGE);
				      else
					     break;
					 }
				   }
				}
			 catch (NumberFormatException e)
				{
				JOptionPane.showInternalMessageDialog(this,"Non number entered in numeric field","Invalid number",JOptionPane.ERROR_MESSAGE);
				}
			 }
		  // The loop reaches here with OK only after all three values passed their checks, so
		  // Resize receives in-range values and scales the existing tiles to the new size.
		  if (res==JOptionPane.OK_OPTION)
			 {
			 try
				{
				tileModel.Resize(count,width,height);
				}
			 catch (TileModelException e)
				{
				}
			 }
		  }
	   }
	   }
