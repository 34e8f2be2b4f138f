/*
 * Draws a tile map into an offscreen image and lets the user paint tiles onto it with the mouse.
 * PlotTile draws each cell as a yellow background with red grid lines, covered by that tile's
 * slice of the tile strip, or by a red cross when the tile number is past the tile count. Refresh
 * rebuilds the whole image, and paint copies it to the screen, rebuilding first if the pixel size
 * changed. A left-button press, drag or release writes the selected tile into the map model and
 * replots that cell, while plain mouse movement replots the hovered cell with a translucent
 * overlay. A right or middle click opens a menu that selects the tile under the cursor or doubles
 * or halves the zoom between 1 and 8.
 */
package com.elrivan.Desktop.GUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

	class MapCanvas extends JComponent implements Observer, MouseListener, MouseMotionListener, ActionListener
	{
	    /**
	     * Screen pixels per tile pixel. The zoom menu keeps it at 1, 2, 4 or 8, and it enters
	     * every conversion between cells and pixels.
	     */
	    private int zoomFactor=1;
	    /**
	     * Size the offscreen image was built for. It is -1 until the first Refresh; paint compares
	     * against it to decide whether to rebuild.
	     */
	    private int backgroundWidth=-1;
	    private int backgroundHeight=-1;
	    private Image backgroundImage= null;
	    private Graphics backgroundGc=null;
	    private MapModel mapModel;
	    private TileModel tileModel;
	    private JPopupMenu popupMenu;
		private JMenuItem selectTileMenuItem;
		private JMenuItem zoomInMenuItem;
		private JMenuItem zoomOutMenuItem;

	    MapCanvas(MapModel mapModel, TileModel tileModel)
	    {
	    	this.mapModel=mapModel;
	    	this.tileModel=tileModel;
	    	mapModel.addObserver(this);
	    	tileModel.addObserver(this);
	    	popupMenu=new JPopupMenu();
	    	selectTileMenuItem=new JMenuItem("Select Tile");
	    	selectTileMenuItem.addActionListener(this);
	    	popupMenu.add(selectTileMenuItem);
	    	zoomInMenuItem=new JMenuItem("Zoom In");
	    	zoomInMenuItem.addActionListener(this);
	    	popupMenu.add(zoomInMenuItem);
	    	zoomOutMenuItem=new JMenuItem("Zoom Out");
	    	zoomOutMenuItem.addActionListener(this);
	    	popupMenu.add(zoomOutMenuItem);
	    	addMouseListener(this);
	    	addMouseMotionListener(this);
	    }

		public void update(Observable o, Object arg)
		{
			// An Integer argument names a tile whose image changed, so only the cells using that
			// tile are redrawn. Any other tile-model notice rebuilds the whole image and the
			// highlight, whose size depends on the tile size. Map-model notices go straight to the
			// repaint, where paint rebuilds if the map size changed.
			if(o==tileModel){
				if((arg!=null)&&(arg instanceof Integer)){
					int tileNumber=((Integer)arg).intValue();
					for(int y=0;y<mapModel.GetHeight();y++){
						for(int x=0;x<mapModel.GetWidth();x++){
							try {
								if(mapModel.GetTile(x,y)==tileNumber){
									PlotTile(x,y,tileNumber,false);
								}
							} catch (MapModelException e) 
							{
							}
						}
					}
				}else{
					Refresh();
					CreateHighlightImage();
				}
			}
			revalidate(); repaint();
		}
		
		public Dimension preferredSize()
		{
		    return minimumSize();
		}
		
		public Dimension minimumSize()
		{
		    // Pixel size of the whole map: a 20 by 10 map of 16-pixel tiles at zoom 2 gives 640 by
		    // 320.
		    return new Dimension(mapModel.GetWidth()*tileModel.GetWidth()*zoomFactor,
		    					 mapModel.GetHeight()*tileModel.GetHeight()*zoomFactor);
		}

			
		private BufferedImage highlightImage=null;
		private void CreateHighlightImage()
		{
		   	int width=tileModel.GetWidth()*zoomFactor;
		   	int height=tileModel.GetHeight()*zoomFactor;
			highlightImage=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
			for(int iy=0; iy<height; iy++){
				for(int ix=0; ix<width; ix++){
					// ARGB value with alpha 0x40 and black colour, giving a mostly transparent
					// dark wash over the cell.
					highlightImage.setRGB(ix,iy,0x40000000);
				}
			}
		}
		void PlotTile(int x, int y, int tileNumber,boolean highlightFlag)
		{
		    if(tileModel==null) return;
		    // Nothing is drawn until Refresh has created the offscreen graphics.
		    if(backgroundGc==null) return;
		    /*
		     * Draw the tile on the background image Gc
		     */
		    int dx1=x*tileModel.GetWidth()*zoomFactor;
		    int dy1=y*tileModel.GetHeight()*zoomFactor;
		    int dw=tileModel.GetWidth()*zoomFactor;
		    int dh=tileModel.GetHeight()*zoomFactor;
		    int dx2=dx1+dw;
		    int dy2=dy1+dh;
		    backgroundGc.setColor(Color.YELLOW);
			backgroundGc.fillRect(dx1,dy1,dw,dh);
		    if (tileNumber<tileModel.GetCount()){
		    	backgroundGc.setColor(Color.RED);
		    	for(int ix=dx1;ix<dx2-1;ix++){
		    		// Lines fall on pixel positions that are multiples of 4 in image coordinates,
		    		// so they line up with the grid that Refresh draws across the whole image.
		    		if((ix&0x3)==0)backgroundGc.drawLine(ix,dy1,ix,dy2-1);
		    	}
		    	for(int iy=dy1;iy<dy2-1;iy++){
		    		if((iy&0x3)==0)backgroundGc.drawLine(dx1,iy,dx2-1,iy);
		    	}
				// Tiles sit side by side in one horizontal strip, so tile n starts at n times the
				// tile width; for example, tile 3 of 16-pixel tiles spans source x 48 to 64.
				int sx1=tileModel.GetWidth()*tileNumber;
				int sy1=0;
				int sx2=tileModel.GetWidth()*(tileNumber+1);
			    int sy2=tileModel.GetHeight();
			    backgroundGc.drawImage(tileModel.tileImages,dx1,dy1,dx2,dy2,sx1,sy1,sx2,sy2,this);
		    }else{
				backgroundGc.setColor(Color.RED);
		    	backgroundGc.drawLine(dx1,dy1,dx2,dy2);
		    	backgroundGc.drawLine(dx2,dy1,dx1,dy2);
		    }
		    if(highlightFlag){
		       	if(highlightImage==null){
		       		CreateHighlightImage();
		    	}
		    	backgroundGc.drawImage(highlightImage,dx1,dy1,this);
		    }
		}
	  
		void Refresh()
		{
		    // resize the map canvas
		    backgroundWidth=tileModel.GetWidth()*zoomFactor*mapModel.GetWidth();
		    backgroundHeight=tileModel.GetHeight()*zoomFactor*mapModel.GetHeight();
		    backgroundImage=createImage(backgroundWidth,backgroundHeight);
		    // createImage returns null while the component is not displayable; backgroundImage
		    // then stays null, and the next paint tries again.
		    if(backgroundImage==null)return;
		    backgroundGc=backgroundImage.getGraphics();
		    backgroundGc.setColor(Color.YELLOW);
		    backgroundGc.fillRect(0,0,
		    					  backgroundWidth,
								  backgroundHeight);
		    backgroundGc.setColor(Color.RED);
		    for(int x=0;x<backgroundWidth;x+=4){
		    	backgroundGc.drawLine(x,0,
		    			 x,backgroundHeight);
		    }
		    for(int y=0;y<backgroundHeight;y+=4){
		    	backgroundGc.drawLine(0,y,
		    			 backgroundWidth,y);
		    }
		    
		    for(int y=0;y<mapModel.GetHeight();y++){
		    	for(int x=0;x<mapModel.GetWidth();x++){
		    		try {
		    			int tileNumber=mapModel.GetTile(x,y);
						PlotTile(x,y,tileNumber,false);
					} catch (MapModelException e) 
					{
					}
		    	}
		    }
		}
	    public void paint(java.awt.Graphics g) 
	    {
		    int width=tileModel.GetWidth()*zoomFactor*mapModel.GetWidth();
		    int height=tileModel.GetHeight()*zoomFactor*mapModel.GetHeight();
		    // A size change from zoom, map resize or tile size triggers a full rebuild here, as does
		    // a Refresh that ran before the component could create its image.
		    if((width!=backgroundWidth)||(height!=backgroundHeight)||(backgroundImage==null)){
		    	Refresh();
		    }
		    if(backgroundImage!=null){
		    	g.drawImage(backgroundImage,0,0,this);
		    }
		}
	
	    void DrawTile(MouseEvent e)
	    {
	    	// Integer division maps a pixel to a cell: with 16-pixel tiles at zoom 2, x=70 falls
	    	// in column 2. It rounds toward zero, so negative drag positions are rejected first.
	    	if((e.getX()<0)||(e.getY()<0))return;
	    	int x=e.getX()/(tileModel.GetWidth()*zoomFactor);
	    	int y=e.getY()/(tileModel.GetHeight()*zoomFactor);
	    	int tileNumber=tileModel.GetSelectedTile();
	    	try {
		    	mapModel.SetTile(x, y, tileNumber);
				PlotTile(x,y,tileNumber,false);
				repaint();
			} catch (MapModelException e1) 
			{
			}
	    }
	    
		public void actionPerformed(ActionEvent event) 
		{
			Object source=event.getSource();
			if(source==selectTileMenuItem){
		    	try {
					tileModel.SetSelectedTile(tileUnderMouse);
				} catch (TileModelException e) 
				{
				}
			}else if(source==zoomInMenuItem){
				if(zoomFactor<8){
					// Zoom steps through 1, 2, 4 and 8. The highlight is rebuilt at the new cell
					// size, and revalidate lets the enclosing scroll pane pick up the new
					// preferred size.
					zoomFactor<<=1;
					CreateHighlightImage();
					revalidate(); repaint();
				}
			}else if(source==zoomOutMenuItem){
				if(zoomFactor>1){
					zoomFactor>>=1;
					CreateHighlightImage();
					revalidate(); repaint();
				}
			}
		}
		
		private int tileUnderMouse;
		public void mousePressed(MouseEvent event)
		{
		    int button=event.getButton();
		    if(button==MouseEvent.BUTTON1){
		    	DrawTile(event);
		    }else if((button==MouseEvent.BUTTON2)||(button==MouseEvent.BUTTON3)){
		    	/*
		    	 * Popup the menu and record the tile number under the mouse
		    	 */
		    	int x=event.getX()/(tileModel.GetWidth()*zoomFactor);
		    	int y=event.getY()/(tileModel.GetHeight()*zoomFactor);
		    	try {
		    		// If the cell lies outside the map, tileUnderMouse keeps its previous value,
		    		// and Select Tile then uses that value.
		    		tileUnderMouse=mapModel.GetTile(x,y);
				} catch (MapModelException e) 
				{
				}
		    	popupMenu.show(event.getComponent(),event.getX(),event.getY());
		    }
		}
		
	    public void mouseReleased(MouseEvent event)
	    {
		    int button=event.getButton();
		    // Press and release both paint, so a single click writes the same cell twice.
		    if(button==MouseEvent.BUTTON1)DrawTile(event);	
	    }
	
	    public void mouseClicked(MouseEvent event){}
	    public void mouseEntered(MouseEvent event){}
	    public void mouseExited(MouseEvent event){}
	    public void mouseDragged(MouseEvent event)
	    {
	    	// Only drags with the left button held paint; drags with other buttons are ignored.
	    	if((event.getModifiersEx()&MouseEvent.BUTTON1_DOWN_MASK)!=0)DrawTile(event);
	    }
	    /**
	     * Cell currently drawn with the hover overlay; -1 means none has been highlighted yet.
	     */
	    private int currentX=-1,currentY=-1;
	    public void mouseMoved(MouseEvent event)
	    {
	    	int x=event.getX()/(tileModel.GetWidth()*zoomFactor);
	    	int y=event.getY()/(tileModel.GetHeight()*zoomFactor);
	    	try {
	    		// The old cell is replotted without the overlay before the new cell gets it, so
	    		// the overlay follows the cursor instead of accumulating.
	    		if((x!=currentX)||(y!=currentY)){
	    			/*
	    			 * Replot the tile in the current location
	    			 */
	    			if((currentX!=-1)&&(currentY!=-1)){
		    			int tileNumber=mapModel.GetTile(currentX,currentY);
		    			PlotTile(currentX,currentY,tileNumber,false);
	    			}
	    			int tileNumber=mapModel.GetTile(x,y);
	    			PlotTile(x,y,tileNumber,true);
	    			currentX=x; currentY=y;
	    			repaint();
	    		}
			} catch (MapModelException e) 
			{
			}
	    }
	}
