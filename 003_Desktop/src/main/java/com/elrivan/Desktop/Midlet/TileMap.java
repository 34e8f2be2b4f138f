package com.elrivan.Desktop.Midlet;

import com.elrivan.Desktop.VM.VMException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds named images and sprites, an optional tile map drawn inside a viewport, and the canvas
 * graphics that drawImage2 and drawRegion write to.
 */
public class TileMap {
	private Hashtable images = new Hashtable();
	private Hashtable sprites = new Hashtable();
	private Vector sortedSprites = null;
	Image background;
	Graphics canvasGraphics;
	Font font;
	public int anchorX = 0;
	public int anchor = 0;

	protected void setAnchor(int anchorX, int anchor) {	
		this.anchorX = anchorX;
		
		// Translates the caller's anchor code into an internal flag value. Codes not listed here
		// leave the previous anchor unchanged.
		switch (anchor) {
		case 1:
			this.anchor = 1;
			break;
		case 2:
			this.anchor = 4;
			break;
		case 5:
			this.anchor = 8;
			break;
		case 6:
			this.anchor = 2;
			break;
		case 8:
			this.anchor = 16;
			break;
		case 9:
			this.anchor = 32;
			break;
		case 10:
			this.anchor = 64;
			break;
		case 11:
			this.anchor = 128;
			break;
		case 12:
			this.anchor = 256;
			break;
		}
	}
	
	protected void resetAnchor() {
		this.anchorX = 0;
		this.anchor = 0;
	}


	// -------------------- Images --------------------

	private Image tiles[] = new Image[256];

	/**
	 * Goes through a w×h off-screen image so only that region of the background reaches the
	 * canvas. Anchor 20 is TOP|LEFT, so negative offsets shift the source corner (x1, y1) to the
	 * origin.
	 */
	public void drawRegion(int x1, int y1, int w, int h, int x2, int y2) {
		Image offScreenImage = Image.createImage(w, h);
		if (offScreenImage == null)
			throw new VMException(11);
		offScreenImage.getGraphics().drawImage(background, -x1, -y1, 20);
		canvasGraphics.drawImage(offScreenImage, x2, y2, 20);
	}
	
	public void loadImage(String imageId, String fileName) {
		try {
			Image img = Image.createImage("/" + fileName);
			images.put(imageId, img);
		} catch (IOException e) {
			throw new VMException(262, e);
		}
	}
	
	public void loadImageData(String imageId, String strData) {
        if (strData != null) {
            int len = strData.length();
            if (len > 0) {
                byte[] data = new byte[len];
                for (int i = 0; i < len; i++) {
                    // Each char supplies only its low 8 bits, so the string must carry one byte
                    // per char. A null or empty string adds nothing and raises no error.
                    data[i] = (byte)strData.charAt(i);
                }
                try {
                    Image img = Image.createImage(data, 0, len);
                    images.put(imageId, img);
                }
                catch (Exception e) {
                    throw new VMException(262, e);
                }
            }
        }
    }

	public void cropBackground(String imageId, int x, int y, int width,	int height) {
		Image img = Image.createImage(width, height);
		img.getGraphics().drawImage(background, -x, -y, 20);
		images.put(imageId, img);
	}
	
	public int getImageWidth(String imageId){
		int x = 0;
		Image img = (Image) images.get(imageId);
		if (img != null)
			x = img.getWidth();
		
		return x;
	}

	public int getImageHeight(String imageId){
		int y = 0;
		Image img = (Image) images.get(imageId);
		if (img != null)
			y = img.getHeight();
		
		return y;
	}
	
	public Image getImage(String name) {
		Image img = (Image) images.get(name);
		if (img == null)
			throw new VMException(257);
		return img;
	}

	public void drawImage2(String imageName, int x, int y) {
		Image image = (Image) images.get(imageName);
		if (image != null)
			canvasGraphics.drawImage(image, x, y, 20);
	}

	// -------------------- Sprites --------------------

	public void addSprite(String spriteId, String imageId) {
		Image img = (Image) images.get(imageId);
		if (img != null) {
			// An existing sprite id keeps its position and layer and only gets the new image.
			Object[] spriteObject = (Object[]) sprites.get(spriteId);
			if (spriteObject != null)
				spriteObject[0] = img;
			else {
				// Entry layout: [0] is the Image, [1] is this int[] of x, y and layer.
				int coords[] = { 0, 0, 0 }; // x, y, layer
				spriteObject = new Object[2];
				spriteObject[0] = img;
				spriteObject[1] = coords;
				sprites.put(spriteId, spriteObject);
			}
			sortedSprites = sortSprites();
		} else
			throw new VMException(257);
	}

	public void setSpritePosition(String spriteId, int x, int y) {
		Object[] spriteObject = (Object[]) sprites.get(spriteId);
		if (spriteObject != null) {
			int coords[] = (int[]) spriteObject[1];
			// Only the layer decides draw order, so moving a sprite needs no re-sort.
			coords[0] = x;
			coords[1] = y;
		} else
			throw new VMException(256);
	}

	public void setSpriteLayer(String spriteId, int layer) {
		Object[] spriteObject = (Object[]) sprites.get(spriteId);
		if (spriteObject != null) {
			int coords[] = (int[]) spriteObject[1];
			coords[2] = layer;
			sortedSprites = sortSprites();
		} else
			throw new VMException(256);
	}

	public int checkCollision(String spriteId1, String spriteId2) {
		int result = 0;
		Object[] spriteObject1 = (Object[]) sprites.get(spriteId1);
		if (spriteObject1 != null) {
			Object[] spriteObject2 = (Object[]) sprites.get(spriteId2);
			if (spriteObject2 != null) {
				Image image1 = (Image) spriteObject1[0];
				Image image2 = (Image) spriteObject2[0];
				int coords1[] = (int[]) spriteObject1[1];
				int coords2[] = (int[]) spriteObject2[1];

				int x1 = coords1[0];
				int y1 = coords1[1];
				int w1 = image1.getWidth();
				int h1 = image1.getHeight();
				int x2 = coords2[0];
				int y2 = coords2[1];
				int w2 = image2.getWidth();
				int h2 = image2.getHeight();

				// True only when one sprite's top-left corner lies strictly inside the other's
				// span on both axes. With x1=0 and w1=10, x2=10 only touches the edge and gives 0.
				if (((x2 > x1 && x2 < x1 + w1) || (x1 > x2 && x1 < x2 + w2))
						&& ((y2 > y1 && y2 < y1 + h1) || (y1 > y2 && y1 < y2 + h2)))
					result = 1;
			} else
				throw new VMException(256);
		} else
			throw new VMException(256);

		return result;
	}

	// -------------------- Tile map --------------------

	private byte cells[][] = null;
	int tileWidth;
	int tileHeight;
	int columns;
	int rows;

	int viewX = 0;
	int viewY = 0;
	int viewWidth = 0;
	int viewHeight = 0;

	int scrollX = 0;
	int scrollY = 0;

	public void setTileImage(int tileId, String imageId) {
		if (tileId < 0 || tileId >= tiles.length)
			throw new VMException(259);

		// The slot is cleared before the lookup, so an unknown image id leaves it empty when the
		// exception is thrown. An empty id just clears it.
		tiles[tileId] = null;
		if (imageId.length() > 0) {
			Image img = (Image) images.get(imageId);
			if (img == null)
				throw new VMException(257);
			else
				tiles[tileId] = img;
		}
	}

	public void createMap(int cols, int rows, int tilew, int tileh) {
		// Non-positive sizes are ignored, and the previous map stays in place.
		if (cols > 0 && rows > 0 && tilew > 0 && tileh > 0) {
			columns = cols;
			this.rows = rows;
			tileWidth = tilew;
			tileHeight = tileh;
			cells = new byte[columns][this.rows];
			for (int row = 0; row < this.rows; row++) {
				for (int col = 0; col < columns; col++)
					cells[col][row] = 0;
			}
		}
	}

	public void setTile(int col, int row, int tileId) {
		if (col < 0 || col >= columns || row < 0 || row >= rows)
			throw new VMException(258);

		if (tileId < 0 || tileId >= tiles.length)
			throw new VMException(259);

		// Ids 128..255 are stored as negative bytes. The 0xff mask in getTile and paint restores
		// them, so 200 is stored as -56 and read back as 200.
		cells[col][row] = (byte) tileId;
	}

	public int getTile(int col, int row) {
		if (col < 0 || col >= columns || row < 0 || row >= rows)
			throw new VMException(258);

		return cells[col][row] & 0x00ff;
	}

	public void setViewport(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	public void setScroll(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	public int getColumnAt(int x) {
		// Screen to map column: scrollX=40, viewX=8, x=20, tileWidth=16 gives (40+20-8)/16 = 3.
		int col = (scrollX + x - viewX) / tileWidth;
		if (col < 0 || col >= columns)
			return -1;
		return col;
	}

	public int getRowAt(int y) {
		int row = (scrollY + y - viewY) / tileHeight;
		if (row < 0 || row >= rows)
			return -1;
		return row;
	}

	public void loadMap(String ftmFile, String imgFile) {
		// Held so paint never sees a half-loaded cells array or tile set.
		synchronized (this) {
			// Read tile map file
			try {
				InputStream is = getClass().getResourceAsStream("/" + ftmFile);
				DataInputStream dis = new DataInputStream(is);

				if (dis.readInt() != 0x4d415000) // "MAP"
					throw new VMException(260);
				// Map file: magic int, column count, row count, then one byte per cell in
				// row-major order. Tile sizes come only from the tile strip.
				columns = dis.readInt();
				rows = dis.readInt();
				cells = new byte[columns][rows];
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < columns; col++)
						cells[col][row] = dis.readByte();
				}
			} catch (Exception e) {
				throw new VMException(260, e);
			}

			// Read tile image strip: 16-byte header followed by the image data
			if (imgFile.length() > 0) {
				try {
					String fileName = "/" + imgFile;
					int length = Midlet.getResourceLength(fileName);
					if (length <= 0)
						throw new VMException(261);
					InputStream is = getClass().getResourceAsStream(fileName);
					DataInputStream dis = new DataInputStream(is);

					if (dis.readInt() != 0x54494c00) // "TIL"
						throw new VMException(261);
					frameCount = dis.readInt();
					tileWidth = dis.readInt();
					tileHeight = dis.readInt();
					// The resource length includes the 16-byte header already consumed.
					length -= 16;
					byte[] gifData = new byte[length];
					int offset = 0;
					// read may return fewer bytes than asked, so keep reading until the buffer is
					// full.
					while (offset < length) {
						int delta = is.read(gifData, offset, length - offset);
						if (delta == -1)
							throw new VMException(261);
						offset += delta;
					}
					Image animgif = Image.createImage(gifData, 0, length);
					// Frames are cut side by side from the strip: with tileWidth 16, frame 3
					// starts at x=48. More than 256 frames overruns tiles and is reported as 261.
					for (int i = 0; i < frameCount; i++) {
						Image frame = Image.createImage(tileWidth, tileHeight);
						frame.getGraphics().drawImage(animgif, -(tileWidth * i), 0, 20);
						tiles[i] = frame;
					}
				} catch (Exception e) {
					throw new VMException(261, e);
				}
			}
		}
	}

	// -------------------- General --------------------
	protected void paint(Graphics g) {
		g.drawImage(background, 0, 0, 20);
		synchronized (this) {
			// draw tiles
			if (cells != null) {
				int saveClipX = g.getClipX();
				int saveClipY = g.getClipY();
				int saveClipWidth = g.getClipWidth();
				int saveClipHeight = g.getClipHeight();
				// Tiles are clipped to the viewport. The saved clip is restored afterwards, so
				// sprites are not limited to it.
				g.setClip(viewX, viewY, viewWidth, viewHeight);

				int startCol = scrollX / tileWidth;
				// scrollX=40, tileWidth=16 gives startCol 2, and the first column is drawn 8
				// pixels left of viewX.
				int startX = -(scrollX % tileWidth) + viewX;

				int startRow = scrollY / tileHeight;
				int startY = -(scrollY % tileHeight) + viewY;

				int maxX = Midlet.mainCanvas.getWidth();
				int maxY = Midlet.mainCanvas.getHeight();

				int row = startRow, col;

				// Loops run to the canvas edge, and the clip hides whatever falls outside the
				// viewport. Rows and columns outside the map are skipped.
				for (int y = startY; y < maxY; y += tileHeight, row++) {
					if (row >= 0 && row < rows) {
						col = startCol;
						for (int x = startX; x < maxX; x += tileWidth, col++) {
							if (col >= 0 && col < columns) {
								int tileId = cells[col][row] & 0x00ff;
								if (tiles[tileId] != null)
									g.drawImage(tiles[tileId], x, y, 20);
							}
						}
					}
				}

				g.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
			}
		}

		// draw sprites
		if (sortedSprites != null) {
			Enumeration enumeration = sortedSprites.elements();
			while (enumeration.hasMoreElements()) {
				// Sorted by ascending layer, so higher layers are painted on top.
				Object[] spriteObject = (Object[]) enumeration.nextElement();
				Image image = (Image) spriteObject[0];
				int coords[] = (int[]) spriteObject[1];
				g.drawImage(image, coords[0], coords[1], 20);
			}
		}
	}

	Vector sortSprites() {
		Vector vec = null;
		Enumeration enumeration = sprites.elements();
		if (enumeration != null) {
			vec = new Vector();
			while (enumeration.hasMoreElements())
				vec.addElement((Object[]) enumeration.nextElement());
			int originalSize = vec.size();
			boolean changed;
			// Bubble sort by layer. Each pass fixes the last element, so the range shrinks. It is
			// stable: equal layers keep the Hashtable's enumeration order.
			do {
				changed = false;
				for (int i = 0; i < originalSize - 1; i++) {
					Object[] spriteObject1 = (Object[]) vec.elementAt(i);
					Object[] spriteObject2 = (Object[]) vec.elementAt(i + 1);
					int coords1[] = (int[]) spriteObject1[1];
					int coords2[] = (int[]) spriteObject2[1];
					if (coords1[2] > coords2[2]) {
						vec.setElementAt(spriteObject2, i);
						vec.setElementAt(spriteObject1, i + 1);
						changed = true;
					}
				}
				originalSize--;
			} while (changed);
		}
		return vec;
	}

	int frameCount;
}
