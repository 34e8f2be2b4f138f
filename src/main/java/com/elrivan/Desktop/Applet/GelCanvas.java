/*
 * Implements an AWT canvas that renders a VM program's graphics and collects its input. Programs
 * draw named images onto a back buffer, fill a scrollable tile map that is shown inside a
 * viewport, and place named sprites on layers. On each paint the back buffer is copied into a
 * front buffer, the clipped map and the layer-sorted sprites are drawn over it, and the result
 * goes to the screen in one draw. Key and mouse events are reduced to the public lastKeyCode and
 * buttonState fields for callers to poll. The buffers exist only after addNotify, and loading a
 * map shares a lock with painting it.
 */
package com.elrivan.Desktop.Applet;

import com.elrivan.Desktop.VM.PlugIn;
import com.elrivan.Desktop.VM.VMException;
import com.sixlegs.image.png.PngImage;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class GelCanvas extends Canvas
implements MouseListener, KeyListener {
	private Applet applet;
	private Image backImage;
	/**
	 * Target of drawImageAt and copyRegion, and the source for saveRegion. It stays null until
	 * addNotify runs, so drawing calls need the canvas to be added to a container first.
	 */
	public Graphics backGraphics;
	/**
	 * Rebuilt on every paint so that the screen only ever receives a finished frame.
	 */
	private Image frontImage;
	private Graphics frontGraphics;
	private Dimension dim;
	private int width;
	private int height;
	Font font;
	private int lineHeight,leading;
	private int charWidth;
	private int columns, rows;
	private char[] charBuffer = new char[1];
	/**
	 * Maps a name to an Image. It is filled by loadImage, loadImageBytes and saveRegion, and read
	 * by setTile, setSpriteImage, drawImageAt and the size getters.
	 */
	private Hashtable images;
	/**
	 * Maps a sprite name to an Object[2] of {Image, int[]{x, y, layer}}.
	 */
	private Hashtable sprites;
	/**
	 * Holds the same Object[2] arrays as sprites, sorted by ascending layer, and stays null until
	 * the first sprite exists.
	 */
	private Vector overlays = null;
	/**
	 * Has 256 slots, so every tileMap byte read as unsigned (0..255) is a valid index.
	 */
	private Image[] tiles = new Image[256];
	/**
	 * Indexed as [column][row]. While it is null, paint skips the map.
	 */
	private byte[][] tileMap = null;
	int frameCount, cellWidth, cellHeight;
	int mapWidth, mapHeight;
	private int viewX=0;
	private int viewY=0;
	private int viewWidth=0;
	private int viewHeight=0;
	/**
	 * Pixel offset of the map relative to the viewport's top-left corner.
	 */
	private int scrollX=0;
	private int scrollY=0;
	 
	public int lastKeyCode=0;
	/**
	 * Holds a single value at a time: each press replaces it rather than OR-ing bits together.
	 */
	public int buttonState=0;
	private StringBuffer textBuffer = new StringBuffer(128);
	private String pendingText=null;
	private int spareTick=0;
	private int spareFlag=0;
	private int spareCount=0;
	
	/**
	 * The character grid is measured with the width of 'W' in a 12-point monospaced font, so for
	 * example a 400-pixel canvas with 8-pixel glyphs gives 50 columns.
	 */
	public GelCanvas (int w, int h, Applet a) {
		images = new Hashtable();
		sprites = new Hashtable();
		applet = a;
		width = w;
		height = h;
		dim = new Dimension(width, height);
		font = new Font("Monospaced",Font.PLAIN,12);
		final FontMetrics fontMetrics = getToolkit().getFontMetrics(font);
		lineHeight = fontMetrics.getHeight();
		leading = fontMetrics.getLeading();
		charWidth = fontMetrics.charWidth('W');
		columns = width / charWidth;
		rows = height / lineHeight;		
		
		addMouseListener(this);
		addKeyListener(this);
	}
	
	/**
	 * createImage returns null until the component has a native peer, so both buffers are made
	 * here rather than in the constructor.
	 */
	public void addNotify () {
		super.addNotify();
		backImage = createImage(width,height);
		backGraphics = backImage.getGraphics();
		
		frontImage = createImage(width,height);
		frontGraphics = frontImage.getGraphics();
	}
	
	public Dimension preferredSize () {
		return minimumSize();
	}
	
	public Dimension minimumSize () {
		return dim;
	}
	
	/**
	 * An empty name clears slot ti. Any other name must already be in images, or VMException(257)
	 * is thrown.
	 */
	public void setTile (int ti, String imgName) {
		if ((ti < 0) || (ti >= tiles.length)) {
			throw new VMException(259);
		}
		// The slot is cleared before the lookup, so a failed lookup leaves the tile empty.
		tiles[ti] = null;
		
		if (imgName.length() > 0) {
			Image tileImage = (Image)images.get(imgName);
			if (tileImage == null) {
				throw new VMException(257);
			}
			else {
				tiles[ti] = tileImage;
			}
		}
	}
	
	/**
	 * Any non-positive argument makes the call return silently with the old map kept. Otherwise
	 * every cell starts at tile index 0.
	 */
	public void setMapSize (int mapCols, int mapRows, int tileWidth, int tileHeight) {
		if ((mapCols <= 0) || (mapRows <= 0) || (tileWidth <= 0) || (tileHeight <= 0)) {
			return;
		}
		mapWidth = mapCols;
		mapHeight = mapRows;
		cellWidth = tileWidth;
		cellHeight = tileHeight;
		tileMap = new byte[mapCols][mapRows];
		
		for (int y=0; y<mapRows; y++) {
			for (int x=0; x<mapCols; x++) {
				tileMap[x][y] = 0;
			}
		}
	}
	
	public void setMapTile (int mapCol, int mapRow, int tileIdx) {
		if ((mapCol < 0) || (mapCol >= mapWidth)
		|| (mapRow < 0) || (mapRow >= mapHeight)) {
			throw new VMException(258);
		}
		else if ((tileIdx < 0) || (tileIdx >= tiles.length)) {
			throw new VMException(259);
		}
		// Indices from 128 to 255 are stored as negative bytes. For example, 200 becomes -56, and
		// getMapTile masks it back to 200.
		tileMap[mapCol][mapRow] = (byte)tileIdx;
	}
	
	public int getMapTile (int mapCol, int mapRow) {
		if ((mapCol < 0) || (mapCol >= mapWidth)
		|| (mapRow < 0) || (mapRow >= mapHeight)) {
			throw new VMException(258);
		}
		// The mask undoes the signed byte storage, so the result always falls in 0..255.
		return tileMap[mapCol][mapRow] & 0xff;
	}
	
	/**
	 * The viewport starts at 0×0, and paint clips the map to it, so no map appears until this is
	 * called.
	 */
	public void setViewport (int px, int py, int width, int height) {
		viewX = px;
		viewY = py;
		viewWidth = width;
		viewHeight = height;
	}
	
	public void setScroll (int px, int py) {
		scrollX = px;
		scrollY = py;
	}
	
	/**
	 * Converts a canvas x into a map column. For example, with scrollX=32, viewX=10, cellWidth=16
	 * and x=50, the result is (32+40)/16 = 4. Columns outside the map give -1.
	 */
	public int xToColumn (int x) {
		int col=-1;
		col = (scrollX + x-viewX) / cellWidth;
		
		if ((col < 0) || (col >= mapWidth)) {
			col = -1;
		}
		return col;
	}
	
	public int yToRow (int y) {
		int row=-1;
		row = (scrollY + y-viewY) / cellHeight;
		
		if ((row < 0) || (row >= mapHeight)) {
			row = -1;
		}
		
		return row;
	}
	
	/**
	 * Replaces the map, and optionally the tiles, from classpath resources. Each resource starts
	 * with an int magic value that must match PlugIn's constant. A bad map throws
	 * VMException(260), and a bad or unreadable tile strip throws VMException(261). The lock keeps
	 * paint from drawing while the arrays are being swapped.
	 */
	public void loadMapAndTiles (String mapImageName, String tileImageName) {
		synchronized (this) {
			PngImage pngImage;
			boolean loaded=false;
			try {
				InputStream inStream = getClass().getResourceAsStream("/"+mapImageName);
				DataInputStream dataInput = new DataInputStream(inStream);
				int magic = dataInput.readInt();
				if (magic == PlugIn.MAP_MAGIC) {
					mapWidth = dataInput.readInt();
					mapHeight = dataInput.readInt();
					tileMap = new byte[mapWidth][mapHeight];
					// Cells are stored row by row, with x varying fastest within each row.
					for (int y=0; y<mapHeight; y++) {
						for (int x=0; x<mapWidth; x++) {
							tileMap[x][y] = dataInput.readByte();
						}
					}
					loaded = true;
				}
				dataInput.close();
			}
			catch (Exception e) {
				System.out.println("ERROR: Get Image Resource: <"+mapImageName+">");
				e.printStackTrace();
			}
			
			if (!loaded) {
				throw new VMException(260);
			}
			if (tileImageName.length() > 0) {
				try {
					InputStream inStream = getClass().getResourceAsStream("/"+tileImageName);
					DataInputStream dataInput = new DataInputStream(inStream);
					int magic = dataInput.readInt();
					if (magic == PlugIn.TILE_MAGIC) {
						frameCount = dataInput.readInt();
						cellWidth = dataInput.readInt();
						cellHeight = dataInput.readInt();
						// The PNG data continues in the same stream, directly after the four
						// header ints.
						pngImage = new PngImage(inStream);
						Image tileStrip = Toolkit.getDefaultToolkit().createImage(pngImage);
						// Waits for the strip, as the frames are drawn from it only once.
						MediaTracker mediaTracker = new MediaTracker(this);
						mediaTracker.addImage(tileStrip, 1);
						mediaTracker.waitForID(1);
						for (int i=0; i<frameCount; i++) {
							Image tileFrame = createImage(cellWidth, cellHeight);
							// Frames lie side by side in a horizontal strip. Frame i is shifted
							// left by i*cellWidth, so for example frame 2 with 16-pixel cells
							// starts at x=32 in the strip.
							tileFrame.getGraphics().drawImage(tileStrip, -(i*cellWidth), 0, this);
							tiles[i] = tileFrame;
						}
						dataInput.close();
					}
					else {
						throw new VMException(261);
					}
				}
				catch (Exception e) {
					System.out.println("ERROR: Get Image Resource: <"+mapImageName+">");
					e.printStackTrace();
					throw new VMException(261);
				}
			}
		}
	}
	
	/**
	 * Every frame starts again from the back buffer, so the map and sprites are never burned into
	 * it.
	 */
	public void paint (Graphics g) {
		//Draw screen off-screen...
		frontGraphics.drawImage(this.backImage, 0, 0, this);
		
		synchronized (this) {
			//Draw map... (a map with no tiles loaded is not drawn)
			if (tileMap != null && cellWidth > 0 && cellHeight > 0) {
				Rectangle clipRect = frontGraphics.getClipBounds();
				frontGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
				// For example, scrollX=45 with 16-pixel cells starts at column 2 and draws it at
				// viewX-13, so it shows partly scrolled off.
				int startCol = scrollX/cellWidth;
				int startX = -(scrollX%cellWidth) + viewX;
				int startRow = scrollY/cellHeight;
				int startY = -(scrollY%cellHeight) + viewY;
				Dimension d = this.getSize();
				int width=d.width;
				int height=d.height;
			
				// Loops run to the canvas edge, the clip trims whatever falls outside the
				// viewport, and cells beyond the map bounds are skipped.
				for (int y=startY, my=startRow; y<height; y+=cellHeight,my++) {
					if ((my < 0) || (my >= mapHeight)) {
						continue;
					}
					for (int x=startX, mx=startCol; x<width; x+=cellWidth,mx++) {
						if ((mx < 0) || (mx >= mapWidth)) {
							continue;
						}
						int tileIdx = tileMap[mx][my] & 0xff;
						if (tiles[tileIdx] != null) {
							frontGraphics.drawImage(tiles[tileIdx], x, y, this);
						}
					}
				}
				// Restores the earlier clip so sprites can draw anywhere on the canvas.
				frontGraphics.setClip(clipRect);
			}

		}
		
		//Draw sprites on top of front buffer...
		if (overlays != null) {
			// Overlays are in ascending layer order, so higher layers are drawn last and appear on
			// top.
			for (Enumeration e = overlays.elements(); e.hasMoreElements(); ) {
				Object[] o = (Object[])e.nextElement();
				Image img = (Image)o[0];
				int[] pos = (int[])o[1];
				frontGraphics.drawImage(img, pos[0], pos[1], this);
			}
		}
		
		//Copy front buffer to screen...
		g.drawImage(frontImage, 0, 0, this);
	}
	
	/**
	 * The default update clears the background before painting. paint already covers the whole
	 * canvas from the front buffer, so that clear is skipped here.
	 */
	public void update (Graphics g) {
		paint(g);
	}
	
	public void mousePressed (MouseEvent e) {
		// Gives the same value as Space or NumPad 5.
		buttonState = 16;
	}
	
	public void mouseReleased (MouseEvent e) {
		buttonState = 0;
	}
	
	public void mouseClicked (MouseEvent e) {
	}
	
	public void mouseEntered (MouseEvent e) {
	}
	
	public void mouseExited (MouseEvent e) {
	}
	
	public boolean isFocusTraversable () {
		return true;
	}
	
	/**
	 * Lets the canvas take focus, which it needs to receive key events.
	 */
	public boolean isFocusable () {
		return true;
	}
	
	public void keyTyped (KeyEvent e) {
		
	}
	
	/**
	 * Maps arrows and the numeric keypad to 1 (up), 2 (down), 4 (left) and 8 (right), Space to 16,
	 * and A to D to 32 through 256. Other keys only update lastKeyCode.
	 */
	public void keyPressed (KeyEvent e) {
		int kc = e.getKeyCode();
		lastKeyCode = kc;
		switch(kc) {
		case KeyEvent.VK_UP:
		case KeyEvent.VK_NUMPAD8:
		case KeyEvent.VK_KP_UP:
			buttonState = 1;
			break;
		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_NUMPAD2:
		case KeyEvent.VK_KP_DOWN:
			buttonState = 2;
			break;
		case KeyEvent.VK_NUMPAD4:
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_KP_LEFT:
			buttonState = 4;
			break;
		case KeyEvent.VK_SPACE:
		case KeyEvent.VK_NUMPAD5:
			buttonState = 16;
			break;
		case KeyEvent.VK_NUMPAD6:
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_KP_RIGHT:
			buttonState = 8;
			break;
		case KeyEvent.VK_A:
			buttonState = 32;
			break;
		case KeyEvent.VK_B:
			buttonState = 64;
			break;
		case KeyEvent.VK_C:
			buttonState = 128;
			break;
		case KeyEvent.VK_D:
			buttonState = 256;
			break;
		}
	}
	
	public void keyReleased (KeyEvent e) {
		// Releasing any key clears both fields, even when another key is still held.
		lastKeyCode=0;
		buttonState = 0;
	}
	
	public void copyRegion (int srcX, int srcY, int width, int height,
						    int destX, int destY) {
		// copyArea takes an offset rather than a destination, so the target point is turned into a
		// delta. For example, copying from (10,10) to (30,5) gives dx=20 and dy=-5.
		backGraphics.copyArea(srcX, srcY, width, height, destX-srcX, destY-srcY);
	}
	
	/**
	 * Names ending in "png" are decoded from the classpath. Other names are fetched relative to
	 * the applet's document base.
	 */
	public void loadImage (String imageName, String fileName) {
		
		if (fileName.endsWith("png")) {
			System.out.println("PNG> trying to load "+fileName);
			InputStream inputStream = getClass().getResourceAsStream("/"+fileName);
			System.out.println("is="+inputStream);
			PngImage pngImage = new PngImage(inputStream);
			System.out.println("checkpoint 1");
			Image img = Toolkit.getDefaultToolkit().createImage(pngImage);
			System.out.println("image="+img);

			if (img != null) {
				images.put(imageName, img);
			}
			System.out.println("checkpoint 2");
		}
		else {
			try {
				URL baseUrl = applet.getDocumentBase();
				System.out.println("URL1> "+baseUrl);
				URL imgUrl = new URL(baseUrl, fileName);
				System.out.println("URL2> "+imgUrl);
				Image img = applet.getImage(imgUrl);
				if (img != null) {
					MediaTracker mediaTracker = new MediaTracker(this);
					mediaTracker.addImage(img, 1);
					// Waits for the download to finish so the image's width and height are known
					// once it is stored.
					mediaTracker.waitForID(1);		
					images.put(imageName, img);
					int w = img.getWidth(null);
					int h = img.getHeight(null);
					System.out.println("GEL Stored: size=("+w+","+h+")");
				}
				System.out.println("image="+img);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void loadImageBytes (String imageName, String imageData) {
		if (imageData != null) {
			int size = imageData.length();
			if (size > 0) {
				Toolkit tk = Toolkit.getDefaultToolkit();
				byte[] byteData = new byte[size];
				for (int i=0; i<size; i++) {
					byteData[i] = (byte)imageData.charAt(i);
				}
				
				Image img = tk.createImage(byteData);
				
				try {
					MediaTracker mediaTracker = new MediaTracker(this);
					mediaTracker.addImage(img, 1);
					mediaTracker.waitForID(1);
				}
				catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				
				// The image is stored even if the wait was interrupted.
				images.put(imageName, img);
			}
		}
	}
	
	public void saveRegion (String imageName, int srcX, int srcY, int width, int height) {
		Image img = createImage(width, height);
		// Shifting by -srcX and -srcY puts the region's corner at the new image's origin. The copy
		// holds only back-buffer content, with no map or sprites.
		img.getGraphics().drawImage(backImage, -srcX, -srcY, this);
		images.put(imageName, img);
	}
	
	public int getImageWidth (String imageName) {
		// Unknown names give 0.
		int w=0;
		Image img = (Image)images.get(imageName);
		if (img != null) {
			w = img.getWidth(null);
		}
		System.out.println("GelWidth("+imageName+")="+w);
		return w;
	}

	public int getImageHeight (String imageName) {
		int h=0;
		Image img = (Image)images.get(imageName);
		if (img != null) {
			h = img.getHeight(null);
		}
		System.out.println("GelHeight("+imageName+")="+h);
		return h;
	}

	public void drawImageAt (String imageName, int x, int y) {
		Image img = (Image)images.get(imageName);
		if (img != null) {
			// Appears on screen at the next paint.
			backGraphics.drawImage(img, x, y, this);
		}
	}
	
	/**
	 * Creates the sprite if it does not exist yet, and re-sorts the overlays. An unknown image
	 * name throws VMException(257).
	 */
	public void setSpriteImage (String sprName, String imageName) {
		Image img = (Image)images.get(imageName);
		if (img != null) {
			Object[] sprData = (Object[])sprites.get(sprName);
			if (sprData != null) {
				sprData[0] = img;
			}
			else {
				// A new sprite starts at (0,0) on layer 0.
				int[] pos = new int[3]; // X position, Y position, Layer
				pos[0] = 0;
				pos[1] = 0;
				pos[2] = 0;
				sprData = new Object[2]; // Current Image, Current Position
				sprData[0] = img;
				sprData[1] = pos;
				sprites.put(sprName, sprData);
			}
			
			overlays = buildSpriteList();
		}
		else {
			throw new VMException(257);
		}
	}
	
	public void setSpritePosition (String sprName, int x, int y) {
		Object[] sprData = (Object[])sprites.get(sprName);
		if (sprData != null) {
			int[] pos = (int[])sprData[1];
			// The sort order does not need rebuilding here, because overlays holds these same
			// arrays and the next paint sees the new position.
			pos[0] = x;
			pos[1] = y;
		}
		else {
			throw new VMException(256);
		}
		
	}
	
	public void setSpriteLayer (String sprName, int layer) {
		Object[] sprData = (Object[])sprites.get(sprName);
		if (sprData != null) {
			int[] pos = (int[])sprData[1];
			pos[2] = layer;
			// A layer change can alter the drawing order, so the list is sorted again.
			overlays = buildSpriteList();
		}
		else {
			throw new VMException(256);
		}
	}
	
	/**
	 * Tests the bounding boxes of the sprites' current images. For example, with A at x=0 and
	 * width 10, B at x=9 overlaps but B at x=10 does not. An unknown name throws VMException(256).
	 */
	public int spritesCollide (String sprA, String sprB) {
		int result=0;
		
		Object[] sprDataA = (Object[])sprites.get(sprA);
		if (sprDataA != null) {
			Object[] sprDataB = (Object[])sprites.get(sprB);
			if (sprDataB != null) {
				Image imgA = (Image)sprDataA[0];
				Image imgB = (Image)sprDataB[0];
				int[] posA = (int[])sprDataA[1];
				int[] posB = (int[])sprDataB[1];
				
				int axStart = posA[0];
				int ayStart = posA[1];
				int aWidth = imgA.getWidth(null);
				int aHeight = imgA.getHeight(null);
				int bxStart = posB[0];
				int byStart = posB[1];
				int bWidth = imgB.getWidth(null);
				int bHeight = imgB.getHeight(null);
				
				// Returns 1 only when, on each axis, one sprite's start lies inside the other's
				// half-open span, so sprites that only touch edges do not collide.
				if (((bxStart >= axStart) && (bxStart < axStart+aWidth)
					|| (axStart >= bxStart) && (axStart < bxStart +bWidth))) {
					//Sprites start within each other horizontally...
					if (((byStart >= ayStart) && (byStart < ayStart+aHeight)
					|| (ayStart >= byStart) && (ayStart < byStart +bHeight))) {
						result=1;
					}
				}
			}
			else {
				throw new VMException(256);
			}
		}
		else {
			throw new VMException(256);
		}
		
		return result;
	}
	
	/**
	 * Bubble sort is stable, so sprites that share a layer keep the Hashtable's enumeration order.
	 */
	Vector buildSpriteList () {
		Vector sprList = null;

		Enumeration e = sprites.elements();
		
		if (e != null) {
			sprList = new Vector();
			while (e.hasMoreElements()) {
				Object[] sprData = (Object[])e.nextElement();
				sprList.addElement(sprData);
			}
			
			//Do a bubble sort on overlay layers...
			boolean swapped = true;
			int sz = sprList.size();
			
			while (swapped) {
				swapped = false;
				for (int i=0; i<sz-1; i++) {
					Object[] ovl1 = (Object[])sprList.elementAt(i);
					Object[] ovl2 = (Object[])sprList.elementAt(i+1);
					int[] ovl1Data = (int[])ovl1[1];
					int[] ovl2Data = (int[])ovl2[1];
					
					if (ovl1Data[2] > ovl2Data[2]) {
						//Swap this pair
						sprList.setElementAt(ovl2, i);
						sprList.setElementAt(ovl1, i+1);
						swapped=true;
					}
				}
				// After each pass the largest remaining layer has reached the end, so the next
				// pass can stop one element sooner.
				sz--;
			}
		}
		return sprList;
	}
	
}
