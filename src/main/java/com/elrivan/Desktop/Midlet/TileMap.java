/*
 * Keeps the drawing state for a canvas game: named images, layered sprites, a tile grid over a
 * 256-slot tile table, and the last key pressed. Images come from resources, raw bytes or copies
 * of background regions, and are then referenced by id as sprites or tile slots. loadMap or
 * setGridSize builds the grid that setTile and getTile edit, while setViewport and setScroll
 * choose which part is visible. paint draws the background, then the tiles clipped to the
 * viewport, then the sprites in layer order on top.
 */
package com.elrivan.Desktop.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.elrivan.Desktop.VM.VMException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	
	private Hashtable images = new Hashtable();
	/**
	 * Each value is an Object[2]: the sprite's Image, then an int[3] holding x, y and layer.
	 */
	private Hashtable sprites = new Hashtable();
	/**
	 * Sprites in ascending layer order, rebuilt by addSprite and setSpriteLayer; null until the
	 * first sprite is added.
	 */
	private Vector sortedSprites = null;
	
	Image background;
	Graphics graphics;
	Font font;
	
	public int keyCode = 0;
	public int keyMask = 0;
	
	/**
	 * Indexed by the unsigned value of a grid byte, so any stored byte names a slot; empty slots
	 * are skipped when painting.
	 */
	private Image[] tiles = new Image[256];
	private byte[][] grid = null;
	int frameCount, frameWidth, frameHeight, columns, rows;
	
	int viewX = 0, viewY = 0, viewWidth = 0, viewHeight = 0, scrollX = 0, scrollY = 0;
	
	// Maps a game action to its bit in keyMask
	protected void setKeyState(int keyCode, int gameAction)
	{
		this.keyCode = keyCode;
		// keyMask is replaced, not combined, so only one action bit is held at a time; an unlisted
		// action updates keyCode but keeps the previous mask.
		switch (gameAction) {
		case Canvas.UP:
			keyMask = 1;
			break;
		case Canvas.LEFT:
			keyMask = 4;
			break;
		case Canvas.RIGHT:
			keyMask = 8;
			break;
		case Canvas.DOWN:
			keyMask = 2;
			break;
		case Canvas.FIRE:
			keyMask = 16;
			break;
		case Canvas.GAME_A:
			keyMask = 32;
			break;
		case Canvas.GAME_B:
			keyMask = 64;
			break;
		case Canvas.GAME_C:
			keyMask = 128;
			break;
		case Canvas.GAME_D:
			keyMask = 256;
			break;
		default:
			break;
		}
	}	
	
	protected void clearKeyState()
	{
		keyCode = 0;
		keyMask = 0;
	}
	
	public void drawBackgroundRegion(int x1, int y1, int width, int height, int x2, int y2)
	{
		// Copies the region by drawing the whole background at a negative offset into an image of
		// the region's size: with x1=10 and y1=20, background pixel (10,20) lands at (0,0).
		Image i = Image.createImage(width, height);
		if (i != null) {
			i.getGraphics().drawImage(background, -x1, -y1, Graphics.TOP|Graphics.LEFT);		
			graphics.drawImage(i, x2, y2, Graphics.TOP|Graphics.LEFT);
		} else {
			throw new VMException(11);
		}
	}

	public void loadImage(String id, String resname)
	{
		try {
			Image tmp = Image.createImage("/" + resname);
			images.put(id, tmp);
		} catch (IOException ioe) {
			throw new VMException(262, ioe);
		}
	}
	
	public void loadImageFromBytes(String id, String bytes)
	{
		// A null or empty string does nothing, leaving any image already stored under id.
		if (bytes != null){
			int n=bytes.length();
			if (n > 0) {
				byte bytearr[] = new byte[n];
				// Each char carries one byte; only its low 8 bits are kept.
				for (int i=0; i<n; i++) bytearr[i] = (byte) bytes.charAt(i);
				try {
					Image tmp = Image.createImage(bytearr, 0, n);
					images.put(id, tmp);
				} catch (Exception e) {
					throw new VMException(262, e);
				}
			}
		}
	}
	
	public void captureBackground(String id, int x, int y, int w, int h)
	{
		// Stores a copy of the region's pixels, so later drawing on the background does not change
		// this image.
		Image tmp = Image.createImage(w, h);
		Graphics g = tmp.getGraphics();
		g.drawImage(background, -x, -y, Graphics.LEFT | Graphics.TOP);
		images.put(id, tmp);
	}
	
	public int getImageWidth(String id)
	{
		Image temp = (Image) images.get(id);
		int ret = 0;
		// An unknown id yields 0 here, whereas getImage throws.
		if (temp != null) {
			ret = temp.getWidth();
		}
		return ret;
	}
	
	public int getImageHeight(String id)
	{
		Image temp = (Image) images.get(id);
		int ret = 0;
		if (temp != null) {
			ret = temp.getHeight();
		}
		return ret;
	}
	
	public Image getImage(String id)
	{
		Image image = (Image)images.get(id);
		if (image == null) {
			throw new VMException(257);
		}
		return image;
	}
	
	public void drawImage(String id, int x, int y)
	{
		Image image = (Image)images.get(id);
		// An unknown id is skipped without error.
		if (image != null) {
			graphics.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
		}
	}

	public void addSprite(String id, String nameImage)
	{
		Image image = (Image)images.get(nameImage);
		if (image != null) {
			Object[] sprite = (Object[])sprites.get(id);
			// Re-adding an existing id swaps only its image and keeps its position and layer; a
			// new sprite starts at (0,0) on layer 0.
			if (sprite != null) {
				sprite[0] = image;
			} else {
				sprite = new Object[2];
				sprite[0] = image;
				int[] position = new int[3];
				position[0] = 0;
				position[1] = 0;
				position[2] = 0;
				sprite[1] = position;
				sprites.put(id, sprite);
			}
			sortedSprites = sortSprites();
		} else {
			throw new VMException(257);
		}
	}
	
	public void setSpritePosition(String id, int x, int y)
	{
		Object[] sprite = (Object[])sprites.get(id);
		if (sprite != null) {
			int[] position = (int[])sprite[1];
			position[0] = x;
			position[1] = y;
		} else {
			throw new VMException(256);
		}
	}
	
	public void setSpriteLayer(String id, int layer)
	{
		Object[] sprite = (Object[])sprites.get(id);
		if (sprite != null) {
			int[] position = (int[])sprite[1];
			position[2] = layer;
			sortedSprites = sortSprites();
		} else {
			throw new VMException(256);
		}
	}
	
	public int checkCollision(String id1, String id2)
	{
		boolean ret = false;
		Object[] sprite1 = (Object[])sprites.get(id1);
		if (sprite1 == null) {
			throw new VMException(256);
		}
		Object[] sprite2 = (Object[])sprites.get(id2);
		if (sprite2 == null) {
			throw new VMException(256);
		}
		Image image1 = (Image)sprite1[0];
		Image image2 = (Image)sprite2[0];
		int[] position1 = (int[])sprite1[1];
		int[] position2 = (int[])sprite2[1];
		int x1 = position1[0];
		int y1 = position1[1];
		int width1 = image1.getWidth();
		int height1 = image1.getHeight();
		int x2 = position2[0];
		int y2 = position2[1];
		int width2 = image2.getWidth();
		int height2 = image2.getHeight();
		// Bounding-box test on half-open ranges, needing overlap on both axes: with x1=0 and
		// width1=10, a sprite at x2=10 does not overlap, while x2=9 does.
		if ((x2 >= x1 && x2 < x1+width1) || (x1 >= x2 && x1 < x2+width2)) {
			if ((y2 >= y1 && y2 < y1+height1) || (y1 >= y2 && y1 < y2+height2)) {
				ret = true;
			}
		}
		return ret?1:0;
	}

	public void setTileImage(int imageNum, String resId)
	{
		if (imageNum>=0 && imageNum<tiles.length) {
			// The slot is cleared first, so an empty resId empties it, and an unknown id leaves it
			// empty before the exception.
			tiles[imageNum] = null;
			if (resId.length() > 0) {
				Image temp = (Image) images.get(resId);
				if (temp != null) {
					tiles[imageNum] = temp;
				} else {
					throw new VMException(257);
				}
			}
		} else {
			throw new VMException(259);
		}
	}

	public void setGridSize(int columns, int rows, int frameWidth, int frameHeight)
	{
		// Non-positive values are ignored without error and keep the previous grid.
		if (columns <= 0 || rows <= 0 || frameWidth <= 0 || frameHeight <= 0) return;
		this.columns = columns; this.rows = rows; this.frameWidth = frameWidth; this.frameHeight = frameHeight;
		grid = new byte[columns][rows];
		for (int y=0; y<rows; y++) {
			for (int x=0; x<columns; x++) {
				grid[x][y]=0;
			}
		}
	}

	public void setTile(int column, int row, int index)
	{
		if (column<0 || column>=columns || row<0 || row>=rows) {
			throw new VMException(258);
		}
		if (index<0 || index>=tiles.length) {
			throw new VMException(259);
		}
		// Indexes 128 to 255 become negative bytes; getTile's mask restores them, so 200 is stored
		// as -56 and read back as 200.
		grid[column][row]=(byte)index;
	}

	public int getTile(int column, int row)
	{
		if (column<0 || column>=columns || row<0 || row>=rows) {
			throw new VMException(258);
		}
		return grid[column][row]&255;
	}

	public void setViewport(int viewX, int viewY, int viewWidth, int viewHeight)
	{
		this.viewX=viewX; this.viewY=viewY; this.viewWidth=viewWidth; this.viewHeight=viewHeight;
	}
	
	public void setScroll(int scrollX, int scrollY)
	{
		this.scrollX=scrollX; this.scrollY=scrollY;
	}
	
	public int columnAt(int x)
	{
		// Maps a screen x to a column through the scroll and viewport offsets: with scrollX=20,
		// viewX=8 and frameWidth=16, x=40 gives (20+40-8)/16 = 3. Division truncates toward zero,
		// so positions less than one tile left of the origin give 0, not -1. frameWidth must be
		// set first.
		int ret=(scrollX+x-viewX)/frameWidth;
		if (ret<0 || ret>=columns) ret=-1;
		return ret;
	}
	
	public int rowAt(int y)
	{
		int ret=(scrollY+y-viewY)/frameHeight;
		if (ret<0 || ret>=rows) ret=-1;
		return ret;
	}
	
	public void loadMap(String mapFilename, String tilesetFilename)
	{

		// Held for the whole load so paint, which locks the same object, waits until grid and tile
		// sizes agree.
		synchronized (this) {
			// loads the tilemap
			InputStream in = null;
			try {
				in = getClass().getResourceAsStream("/" + mapFilename);
				DataInputStream dis = new DataInputStream(in);
				// The map stream is a 4-byte tag, column and row counts as ints, then one byte per
				// cell with rows outermost.
				if (dis.readInt() != 0x4D415000) {
					throw new VMException(260);
				}
				columns=dis.readInt();
				rows=dis.readInt();
				grid=new byte[columns][rows];
				for (int y=0; y<rows; y++) {
					for (int x=0; x<columns; x++) {
						grid[x][y]=dis.readByte();
					}
				}
			} catch (Exception e) {
				throw new VMException(260, e);
			} finally {
				try { if (in != null) in.close(); } catch (IOException e) {}
			}

			// loads the tileset maximum 256 tiles
			if (tilesetFilename.length() > 0) {
				int n;
				try {
					String resId = "/" + tilesetFilename;
					// The resource length fixes how many image bytes follow the 16-byte header of
					// tag and three ints.
					n = Midlet.getResourceLength(resId);
					if (n <= 0) {
						throw new VMException(261);
					}
					in = getClass().getResourceAsStream(resId);
					DataInputStream dis = new DataInputStream(in);
					if (dis.readInt() != 0x54494C00) {
						throw new VMException(261);
					}
					frameCount=dis.readInt();
					frameWidth=dis.readInt();
					frameHeight=dis.readInt();
					n -= 16;
					byte buffer[] = new byte[n];
					int len = 0;
					while (len < n) {
						// The loop is needed because read may return fewer bytes than asked.
						int count = in.read(buffer, len, n-len);
						if (count == -1) {
							throw new VMException(261);
						}
						len += count;
					}
					Image image = Image.createImage(buffer, 0, len);
					// Frames lie side by side in one strip: with frameWidth 16, frame 3 is drawn
					// at -48. Slots past frameCount keep their earlier images.
					for (int i=0; i<frameCount; i++) {
						Image subImage = Image.createImage(frameWidth, frameHeight);
						Graphics g = subImage.getGraphics();
						g.drawImage(image, -(i*frameWidth), 0, Graphics.TOP|Graphics.LEFT);
						tiles[i] = subImage;
					}
					
				} catch (Exception e) {
					throw new VMException(261, e);
				} finally {
					try { if (in != null) in.close(); } catch (IOException e) {}
				}
			}
		
		}
		// end of sync block
	}
	
	protected void paint(Graphics g)
	{
		g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		synchronized (this) {
			// A map with no tile size yet (no tile set, no setGridSize) is not drawn.
			if (grid!=null && frameWidth>0 && frameHeight>0) {
				int x1=g.getClipX();
				int y1=g.getClipY();
				int w=g.getClipWidth();
				int h=g.getClipHeight();
				g.setClip(viewX, viewY, viewWidth, viewHeight);
				// Starts at the tile under the viewport's left edge and offsets the partial tile:
				// scrollX=20 with frameWidth 16 gives column 1 at viewX-4; scrollX=-20 gives
				// column -1 at viewX+4, skipped, so column 0 starts at viewX+20.
				int startColumn = scrollX/frameWidth;
				int startX = -(scrollX%frameWidth)+viewX;
				int startRow = scrollY/frameHeight;
				int startY = -(scrollY%frameHeight)+viewY;
				// Loops run to the canvas edge, not the viewport's; the clip set above keeps tiles
				// inside the viewport.
				int endX=Midlet.canvas.getWidth(); int endY=Midlet.canvas.getHeight();
				for (int row=startRow, y=startY; y<endY; row++, y+=frameHeight) {
					if (row>=0 && row<rows) {
						for (int column=startColumn, x=startX ; x<endX; column++, x+=frameWidth) {
							if (column>=0 && column<columns) {
								int index=grid[column][row]&255;
								if (tiles[index]!=null) {
									g.drawImage(tiles[index], x, y, Graphics.LEFT | Graphics.TOP);
								}
							}
						}
					}
				}
				// Restores the caller's clip, so the sprites below are not limited to the
				// viewport.
				g.setClip(x1, y1, w, h);
			}
		}
		if (sortedSprites != null) {
			// Lower layers are drawn first, so higher layers appear on top.
			Enumeration e = sortedSprites.elements();
			while (e.hasMoreElements()) {
				Object[] sprite = (Object[])e.nextElement();
				Image image = (Image)sprite[0];
				int[] position = (int[])sprite[1];
				g.drawImage(image, position[0], position[1], Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	Vector sortSprites()
	{
		Vector sortedSprites = null;
		Enumeration sprites = this.sprites.elements();
		if (sprites != null) {
			sortedSprites = new Vector();
			while (sprites.hasMoreElements()) {
				sortedSprites.addElement((Object[])(sprites.nextElement()));
			}
			int n = sortedSprites.size();
			// Bubble sort by layer; each pass moves the largest remaining layer to the end, so n
			// shrinks. Only strictly greater layers swap, so sprites sharing a layer keep the
			// Hashtable's enumeration order.
			boolean go = true;
			while (go) {
				go = false;
				for (int i=0; i<n-1; i++) {
					Object[] sprite1 = (Object[])sortedSprites.elementAt(i);
					Object[] sprite2 = (Object[])sortedSprites.elementAt(i+1);
					int[] position1 = (int[])sprite1[1];
					int[] position2 = (int[])sprite2[1];
					if (position1[2] > position2[2]) {
						sortedSprites.setElementAt(sprite2, i);
						sortedSprites.setElementAt(sprite1, i+1);
						go = true;
					}
				}
				n--;
			}
		}
		return sortedSprites;
	}
}
