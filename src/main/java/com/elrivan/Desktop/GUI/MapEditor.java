/*
 * Internal workspace frame that edits one tile map. It holds a map model, starting at 20 by 10
 * cells, and a tile model loaded from the first tile set the workspace lists. The tile selector on
 * the left and the map canvas on the right are built on the same tile model, so the selected tile
 * held there is what the map canvas paints. The Map menu swaps the tile set through a combo-box
 * dialog, or resizes the map through a width and height dialog. Load, Save and isModified pass
 * straight through to the map model.
 */
package com.elrivan.Desktop.GUI;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

	public class MapEditor extends WorkspaceFrame implements Observer, ActionListener, InternalFrameListener
	{
		private static final int MAP_MAGIC=0x4D415000;
		private static JMenuBar menuBar;
		private JMenu mapMenu;
		private JMenuItem selectTilesMenuItem;
		private JMenuItem resizeMenuItem;
		private JSplitPane splitPane;
		private JScrollPane tileSelectorScrollPane;
		private TileSelectorCanvas tileSelectorCanvas;
		private JScrollPane mapScrollPane;
		private MapCanvas mapCanvas;
		private boolean updateNowFlag=false;
		private MapModel mapModel;
		private TileModel tileModel;
		
		public MapEditor()
		{
			super("Map Editor");
			menuBar=new JMenuBar();
			setJMenuBar(menuBar);
			mapMenu=new JMenu("Map");
			mapMenu.setMnemonic(KeyEvent.VK_A);
			menuBar.add(mapMenu);
			selectTilesMenuItem=new JMenuItem("Select Tiles");
			selectTilesMenuItem.addActionListener(this);
			mapMenu.add(selectTilesMenuItem);
			resizeMenuItem=new JMenuItem("Resize");
			resizeMenuItem.setMnemonic(KeyEvent.VK_R);
			resizeMenuItem.addActionListener(this);
			mapMenu.add(resizeMenuItem);
			try {
				mapModel=new MapModel(20,10);
			} catch (MapModelException e1) {}
				
		
			/*
			 * Get the tile filenames
			 */
			{
				// Only the first listed tile set is loaded, though every name is printed to
				// standard output. With no tile sets, the tile model is created but nothing is
				// loaded into it.
				String[] tileFiles=MainFrame.workspace.GetTileFilenames();
				String tileFilename=null;
				if(tileFiles!=null){
					for(int i=0;i<tileFiles.length;i++){
						if(tileFilename==null)tileFilename=tileFiles[i];
					System.out.println(tileFiles[i]);
					}
				}
				try {
					tileModel=new TileModel();
					if(tileFilename!=null){
						tileModel.LoadTiles(tileFilename,true);
					}
				} catch (TileModelException e) {e.printStackTrace();}
			}
			tileSelectorCanvas=new TileSelectorCanvas(tileModel);
			tileSelectorScrollPane=new JScrollPane(tileSelectorCanvas);
			mapCanvas=new MapCanvas(mapModel, tileModel);
			mapScrollPane=new JScrollPane(mapCanvas);
			// A fixed preferred size makes pack size the frame from 160 by 160 pixels rather than
			// from the whole map.
			mapScrollPane.setPreferredSize(new Dimension(160,160));
			splitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,tileSelectorScrollPane,mapScrollPane);
			// Extra width is shared evenly between the two panes when the frame is resized.
			splitPane.setResizeWeight(0.5);
			Container c=getContentPane();
			c.add(splitPane);
			addInternalFrameListener(this);
			mapModel.addObserver(this);
			//Now set the initial size of the frame.
			pack();
		}
	
		boolean isModified()
		{
			return mapModel.isModified();
		}
		public MapModel GetModel()
		{
			return mapModel;
		}
		public void update(Observable o, Object arg)
		{
		}
		
		boolean Load(String filename)
		{
			return mapModel.LoadMap(filename);
		}
		
		boolean Save(String filename)
		{
			return mapModel.SaveMap(filename);
		}
	
		/**
		 * Handles the two Map menu items; events from any other source do nothing.
		 */
		public void actionPerformed(ActionEvent event)
		{
			Object source=event.getSource();
			if(source==selectTilesMenuItem){
				String[] tileFiles=MainFrame.workspace.GetTileFilenames();
				if(tileFiles!=null){
					// The combo box lists the workspace's tile set names. A false result from
					// LoadTiles is reported as a missing tile set.
					JComboBox comboBox=new JComboBox(tileFiles);
					//Show the combobox to select the tile set
					int res=JOptionPane.showInternalConfirmDialog(this,
		                        comboBox,
		                        "Select Tile Set",
		                        JOptionPane.OK_CANCEL_OPTION,
		                        JOptionPane.PLAIN_MESSAGE);
					if(res==JOptionPane.OK_OPTION) {
						boolean status=tileModel.LoadTiles((String)comboBox.getSelectedItem(),true);
						if(!status){
							JOptionPane.showInternalMessageDialog(this,
								    "Please create a Tile Set First", 
								    "Unable to Load Tile Set",
								    JOptionPane.ERROR_MESSAGE);
						}
					}
				}else{
					JOptionPane.showInternalMessageDialog(this,
						    "Please create a Tile Set First", 
						    "No Tile Sets Available",
						    JOptionPane.ERROR_MESSAGE);
				}
			}else if(source==resizeMenuItem){
				int width=mapModel.GetWidth();
				int height=mapModel.GetHeight();
	
	            JPanel panel=new JPanel();
	    		panel.setLayout(new GridLayout(0,2));
	    		JTextField widthTextField=new JTextField();
	            widthTextField.setText(Integer.toString(width));
	            JTextField heightTextField=new JTextField();
	            heightTextField.setText(Integer.toString(height));
	    		panel.add(new JLabel("Width (in tiles)"));
	    		panel.add(widthTextField);
	    		panel.add(new JLabel("Height (in tiles)"));
	    		panel.add(heightTextField);
	    		int res=JOptionPane.CANCEL_OPTION;
	    		// The same panel is shown again after each error, so the values the user typed
	    		// stay in the fields for correction. Width is parsed and checked before height, so
	    		// a bad width is reported first. A NumberFormatException from either field
	    		// restarts the loop.
	    		for(;;){
		            res=JOptionPane.showInternalConfirmDialog(this,
		                        panel,
		                        "Resize Map",
		                        JOptionPane.OK_CANCEL_OPTION,
		                        JOptionPane.PLAIN_MESSAGE);
		            if(res==JOptionPane.OK_OPTION){
		    			try {
		    				width=Integer.parseInt(widthTextField.getText());
		    				if(width<=0){
		    					JOptionPane.showInternalMessageDialog(this,
		    						    "Invalid map width", 
		    						    "Tile width error",
		    						    JOptionPane.ERROR_MESSAGE);
		    					continue;
		    				}
		    				height=Integer.parseInt(heightTextField.getText());
		    				if(height<=0){
		    					JOptionPane.showInternalMessageDialog(this,
		    						    "Invalid map height", 
		    						    "Tile height error",
		    						    JOptionPane.ERROR_MESSAGE);
		    					continue;
		    				}
		    		 	} catch (NumberFormatException e2) {
	    					JOptionPane.showInternalMessageDialog(this,
	    						    "Non number entered in numeric field", 
	    						    "Invalid number",
	    						    JOptionPane.ERROR_MESSAGE);
	    					continue;
		    			}
		    		}
		    		break;//valid input, or the dialog was cancelled
	    		}
	    		// Only reached with OK once both values have parsed as positive; Cancel leaves the
	    		// map unchanged. A MapModelException from Resize is ignored.
	    		if(res==JOptionPane.OK_OPTION){
	    			try {
						mapModel.Resize(width,height);
					} catch (MapModelException e) {}
				}
			}
		}
	
	
		// InternalFrameListener
		public void internalFrameActivated(InternalFrameEvent e){mapCanvas.Refresh();}
		public void internalFrameClosed(InternalFrameEvent e){}
	    /**
	     * The frame is disposed as soon as closing begins.
	     */
	    public void internalFrameClosing(InternalFrameEvent e){dispose();}
		public void internalFrameDeactivated(InternalFrameEvent e){}
		public void internalFrameDeiconified(InternalFrameEvent e){}
		public void internalFrameIconified(InternalFrameEvent e){}
		public void internalFrameOpened(InternalFrameEvent e){}
	}
