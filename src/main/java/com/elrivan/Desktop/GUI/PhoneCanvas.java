/*
 * Draws the simulator's phone screen. Drawing calls paint into an offscreen image that persists
 * between repaints, and paintComponent shows that image, then the tile map clipped to the
 * viewport, then the sprites. Gels are named images loaded from workspace image files, read from
 * encoded strings or grabbed from the screen; sprites and map tiles hold references to gel images.
 * Locking on the canvas keeps the sorted sprite list and the map fields consistent while
 * paintComponent reads them. Key presses set inkey and gameActionBits until a key is released.
 */
package com.elrivan.Desktop.GUI;

import com.elrivan.Desktop.VM.VMError;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * The phone screen of the simulator. The drawing calls paint into the background image through
 * backgroundGc; paint shows that image, then the tile map clipped to the viewport, then the
 * sprites in ascending priority. Gels, tiles and maps are read from the workspace's files.
 */
class PhoneCanvas extends JComponent implements KeyListener
{
	/**
	 * TYPE_INT_RGB has no alpha channel, so every pixel of the screen, and of any gel grabbed from
	 * it, is opaque.
	 */
	private BufferedImage backgroundImage;
	Graphics backgroundGc;

	// Last key pressed (0 when released) and its game action bit: up 1, down 2, left 4,
	// right 8, fire 16, A to D 32 to 256.
	int inkey = 0;
	/**
	 * Only one bit is set at a time, because keyPressed assigns rather than ORs; a key outside the
	 * switch leaves the previous value.
	 */
	int gameActionBits = 0;

	/**
	 * Loading a gel under an existing name replaces it, but sprites and tiles that already hold
	 * the old image keep using it.
	 */
	private Hashtable gels = new Hashtable();
	/**
	 * The values are rebuilt into a fresh sortedSprites list, which replaces the old one whole
	 * under the lock, so paintComponent never walks a half-built list.
	 */
	private Hashtable sprites = new Hashtable();
	private Vector sortedSprites = null;

	/**
	 * With 256 slots, any map byte masked with 255 indexes a valid slot.
	 */
	private Image[] tiles = new Image[256];
	private byte[][] map = null;
	/**
	 * nx and ny count cells; the tile sizes are pixels and stay zero until CreateMap or MapLoad
	 * sets them.
	 */
	int nx, ny, tileWidth, tileHeight;
	private int viewX, viewY, viewWidth, viewHeight, scrollX, scrollY;

	PhoneCanvas(int w, int h)
	{
		setPreferredSize(new Dimension(w, h));
		setSize(w, h);
		// The image is sized once here and does not follow later component resizes.
		backgroundImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		backgroundGc = backgroundImage.getGraphics();
		backgroundGc.setColor(Color.white);
		backgroundGc.fillRect(0, 0, w, h);
		backgroundGc.setColor(Color.black);

		setFocusable(true);
		addKeyListener(this);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
			}
		});
	}

	public void addNotify()
	{
		super.addNotify();
		// Focus is requested again here because requestFocusInWindow has no effect before the
		// component is displayable.
		requestFocusInWindow();
	}

	/**
	 * Copies a region of the screen, from its left top to the destination's left top.
	 */
	void Blit(int x, int y, int w, int h, int dx, int dy)
	{
		// copyArea takes an offset, not a destination: copying from (10, 20) to (30, 5) shifts by
		// (20, -15).
		backgroundGc.copyArea(x, y, w, h, dx - x, dy - y);
	}

	//
	// Gels
	//

	/**
	 * Finds the workspace file whose name (after the last separator) is the given name.
	 */
	private static String FindFile(String[] filenames, String name)
	{
		// Null lists and null entries are skipped. The first match wins, so equal names in
		// different directories resolve to the earliest, and no match gives null.
		if (filenames != null) {
			for (int i = 0; i < filenames.length; i++) {
				String filename = filenames[i];
				if (filename != null && new File(filename).getName().equals(name))
					return filename;
			}
		}
		return null;
	}

	void GelLoad(String gelName, String resourceName)
	{
		String filename = FindFile(MainFrame.workspace.GetImgFilenames(), resourceName);
		// A missing file leaves image null, and ImageIO.read also returns null for an unrecognised
		// format, so both cases raise INVALID_GEL_FILE.
		Image image = null;
		try {
			if (filename != null)
				image = ImageIO.read(new File(filename));
		} catch (IOException e) {
			throw new VMError(VMError.INVALID_GEL_FILE, e);
		}
		if (image == null)
			throw new VMError(VMError.INVALID_GEL_FILE);
		gels.put(gelName, image);
	}

	/**
	 * The data string carries one byte of an image file in each character.
	 */
	void GelData(String gelName, String data)
	{
		if (data != null && data.length() > 0) {
			byte[] bytes = new byte[data.length()];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) data.charAt(i);
			Image image = null;
			try {
				image = ImageIO.read(new ByteArrayInputStream(bytes));
			} catch (IOException e) {
				throw new VMError(VMError.INVALID_GEL_FILE, e);
			}
			if (image == null)
				throw new VMError(VMError.INVALID_GEL_FILE);
			gels.put(gelName, image);
		}
	}

	void GelGrab(String gelName, int x, int y, int w, int h)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		// Drawing the screen at (-x, -y) puts screen pixel (x, y) at the grab's origin, so
		// GelGrab(g, 10, 20, 16, 16) copies the square from (10, 20) to (25, 35); areas beyond the
		// screen stay transparent.
		g.drawImage(backgroundImage, -x, -y, null);
		g.dispose();
		gels.put(gelName, image);
	}

	int GelWidth(String gelName)
	{
		Image image = GelImage(gelName);
		// An unknown gel gives 0 rather than an error.
		return (image != null) ? image.getWidth(null) : 0;
	}

	int GelHeight(String gelName)
	{
		Image image = GelImage(gelName);
		return (image != null) ? image.getHeight(null) : 0;
	}

	void DrawGel(String gelName, int x, int y)
	{
		Image image = GelImage(gelName);
		if (image != null)
			backgroundGc.drawImage(image, x, y, null);
	}

	Image GelImage(String gelName)
	{
		return (Image) gels.get(gelName);
	}

	//
	// Sprites: each is {gel image, int[] {x, y, priority}}
	//

	void SpriteGEL(String spriteName, String gelName)
	{
		Image image = GelImage(gelName);
		if (image == null)
			throw new VMError(VMError.INVALID_GEL);
		synchronized (this) {
			Object[] sprite = (Object[]) sprites.get(spriteName);
			if (sprite != null) {
				sprite[0] = image;
			} else {
				// A new sprite starts at (0, 0) with priority 0 from the zeroed array; an existing
				// one keeps its position and priority.
				sprites.put(spriteName, new Object[] { image, new int[3] });
			}
			SortSprites();
		}
	}

	private int[] SpritePosition(String spriteName)
	{
		Object[] sprite = (Object[]) sprites.get(spriteName);
		if (sprite == null)
			throw new VMError(VMError.INVALID_SPRITE);
		// The live array is returned, so callers change the sprite in place.
		return (int[]) sprite[1];
	}

	void SpriteMove(String spriteName, int x, int y)
	{
		int[] position = SpritePosition(spriteName);
		// Position does not affect drawing order, so no re-sort is needed here.
		position[0] = x;
		position[1] = y;
	}

	void SpritePriority(String spriteName, int priority)
	{
		SpritePosition(spriteName)[2] = priority;
		synchronized (this) {
			SortSprites();
		}
	}

	/**
	 * Returns 1 when the two sprites' boxes overlap. Boxes are half-open, so sprites that only
	 * touch at an edge do not hit.
	 */
	int SpriteHit(String spriteName1, String spriteName2)
	{
		Object[] sprite1 = (Object[]) sprites.get(spriteName1);
		Object[] sprite2 = (Object[]) sprites.get(spriteName2);
		if (sprite1 == null || sprite2 == null)
			throw new VMError(VMError.INVALID_SPRITE);
		Image image1 = (Image) sprite1[0];
		Image image2 = (Image) sprite2[0];
		int[] p1 = (int[]) sprite1[1];
		int[] p2 = (int[]) sprite2[1];
		int w1 = image1.getWidth(null), h1 = image1.getHeight(null);
		int w2 = image2.getWidth(null), h2 = image2.getHeight(null);
		// Each axis tests whether either box's start lies inside the other. With x 0 and width 10,
		// a second sprite at x 9 overlaps, but one at x 10 does not.
		if ((p2[0] >= p1[0] && p2[0] < p1[0] + w1) || (p1[0] >= p2[0] && p1[0] < p2[0] + w2))
			if ((p2[1] >= p1[1] && p2[1] < p1[1] + h1) || (p1[1] >= p2[1] && p1[1] < p2[1] + h2))
				return 1;
		return 0;
	}

	/**
	 * Lists the sprites by ascending priority, so higher ones paint on top.
	 */
	private void SortSprites()
	{
		Vector v = new Vector();
		for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
			Object[] sprite = (Object[]) e.nextElement();
			int priority = ((int[]) sprite[1])[2];
			int i = 0;
			// Insertion sort; the <= puts a sprite after others of equal priority, so their order
			// follows Hashtable enumeration order, which is unspecified.
			while (i < v.size() && ((int[]) ((Object[]) v.elementAt(i))[1])[2] <= priority)
				i++;
			v.insertElementAt(sprite, i);
		}
		sortedSprites = v;
	}

	//
	// Map
	//

	void MapLoadTile(int tileIndex, String gelName)
	{
		if (tileIndex < 0 || tileIndex >= tiles.length)
			throw new VMError(VMError.INVALID_TILE);
		// The slot is cleared first, so an empty name unloads the tile and an unknown gel leaves
		// it empty as well as throwing.
		tiles[tileIndex] = null;
		if (gelName.length() > 0) {
			Image image = GelImage(gelName);
			if (image == null)
				throw new VMError(VMError.INVALID_GEL);
			tiles[tileIndex] = image;
		}
	}

	void CreateMap(int nx, int ny, int tileWidth, int tileHeight)
	{
		// A non-positive size is ignored and the old map stays.
		if (nx <= 0 || ny <= 0 || tileWidth <= 0 || tileHeight <= 0)
			return;
		synchronized (this) {
			this.nx = nx;
			this.ny = ny;
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
			// A new array is all zeros, so every cell starts as tile 0.
			map = new byte[nx][ny];
		}
	}

	/**
	 * Reads a workspace .map and, unless the name is empty, its .til, through the map and tile
	 * editors' models.
	 */
	void MapLoad(String mapFile, String tileFile)
	{
		synchronized (this) {
			try {
				MapModel mapModel = new MapModel(1, 1);
				if (!mapModel.LoadMap(FindFile(MainFrame.workspace.GetMapFilenames(), mapFile)))
					throw new VMError(VMError.INVALID_MAP_FILE);
				// Cells are copied into the [x][y] layout used here, keeping each tile number's
				// low 8 bits.
				byte[][] cells = new byte[mapModel.GetWidth()][mapModel.GetHeight()];
				for (int y = 0; y < mapModel.GetHeight(); y++)
					for (int x = 0; x < mapModel.GetWidth(); x++)
						cells[x][y] = (byte) mapModel.GetTile(x, y);
				nx = mapModel.GetWidth();
				ny = mapModel.GetHeight();
				map = cells;
			} catch (VMError e) {
				throw e;
			} catch (Exception e) {
				throw new VMError(VMError.INVALID_MAP_FILE, e);
			}

			// Without a tile file the map keeps the earlier tile size and tile slots.
			if (tileFile.length() > 0) {
				try {
					TileModel tileModel = new TileModel();
					if (!tileModel.LoadTiles(FindFile(MainFrame.workspace.GetTileFilenames(), tileFile), true))
						throw new VMError(VMError.INVALID_TILE_FILE);
					tileWidth = tileModel.GetWidth();
					tileHeight = tileModel.GetHeight();
					// Tiles lie side by side in one strip, so with 16-pixel tiles tile 3 starts at
					// x 48. Slots past GetCount keep their earlier images.
					for (int i = 0; i < tileModel.GetCount(); i++)
						tiles[i] = tileModel.tileImages.getSubimage(i * tileWidth, 0, tileWidth, tileHeight);
				} catch (VMError e) {
					throw e;
				} catch (Exception e) {
					throw new VMError(VMError.INVALID_TILE_FILE, e);
				}
			}
		}
	}

	void MapSetCell(int x, int y, int tileIndex)
	{
		if (x < 0 || x >= nx || y < 0 || y >= ny)
			throw new VMError(VMError.INVALID_CELL);
		if (tileIndex < 0 || tileIndex >= tiles.length)
			throw new VMError(VMError.INVALID_TILE);
		map[x][y] = (byte) tileIndex;
	}

	int MapGetCell(int x, int y)
	{
		if (x < 0 || x >= nx || y < 0 || y >= ny)
			throw new VMError(VMError.INVALID_CELL);
		// Masking reads the stored byte as 0 to 255: tile 200 is stored as -56 and comes back as
		// 200.
		return map[x][y] & 255;
	}

	void SetViewport(int x, int y, int w, int h)
	{
		// The rectangle is neither checked nor clamped.
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
	}

	/**
	 * Scrolls the map so that map pixel (x, y) shows at the viewport's left top.
	 */
	void MapMoveTo(int x, int y)
	{
		scrollX = x;
		scrollY = y;
	}

	/**
	 * Column under screen x, or -1 outside the map.
	 */
	int MapX(int x)
	{
		// Needs tileWidth set, since it divides by it. The division rounds toward zero: with
		// 16-pixel tiles an offset of -5 gives column 0.
		int column = (scrollX + x - viewX) / tileWidth;
		return (column < 0 || column >= nx) ? -1 : column;
	}

	int MapY(int y)
	{
		int row = (scrollY + y - viewY) / tileHeight;
		return (row < 0 || row >= ny) ? -1 : row;
	}

	//
	// Painting
	//

	protected void paintComponent(Graphics g)
	{
		// Map and sprites are drawn over the copy on each paint and never into backgroundImage, so
		// they do not persist.
		g.drawImage(backgroundImage, 0, 0, null);
		synchronized (this) {
			if (map != null && tileWidth > 0 && tileHeight > 0) {
				// The clip is restored afterwards so that sprites are not clipped to the viewport.
				Shape clip = g.getClip();
				g.clipRect(viewX, viewY, viewWidth, viewHeight);
				// With 16-pixel tiles, scrollX 40 and viewX 8, column 2 is drawn at x 0, putting
				// map pixel 40 at x 8 as the clip begins.
				int startColumn = scrollX / tileWidth;
				int startX = -(scrollX % tileWidth) + viewX;
				int startRow = scrollY / tileHeight;
				int startY = -(scrollY % tileHeight) + viewY;
				for (int row = startRow, y = startY; y < viewY + viewHeight; row++, y += tileHeight) {
					// Out-of-range rows are skipped but still advance y, so a negative scroll
					// leaves an empty band: scrollX -20 starts at column -1, and column 0 lands at
					// viewX + 20.
					if (row < 0 || row >= ny)
						continue;
					for (int column = startColumn, x = startX; x < viewX + viewWidth; column++, x += tileWidth) {
						if (column < 0 || column >= nx)
							continue;
						Image tile = tiles[map[column][row] & 255];
						// Empty tile slots leave the background showing.
						if (tile != null)
							g.drawImage(tile, x, y, null);
					}
				}
				g.setClip(clip);
			}
			if (sortedSprites != null) {
				for (Enumeration e = sortedSprites.elements(); e.hasMoreElements();) {
					Object[] sprite = (Object[]) e.nextElement();
					int[] position = (int[]) sprite[1];
					// Sprites use screen coordinates, not map coordinates, and ignore the scroll.
					g.drawImage((Image) sprite[0], position[0], position[1], null);
				}
			}
		}
	}

	//
	// Keys: arrows or the numeric pad give the directions, space or pad 5 fire, A to D the game
	// keys.
	//

	public void keyPressed(KeyEvent e)
	{
		char c = e.getKeyChar();
		// inkey is the typed character when the key has one, otherwise the key code, as for arrow
		// keys.
		inkey = (c != KeyEvent.CHAR_UNDEFINED) ? c : e.getKeyCode();
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP:
		case KeyEvent.VK_KP_UP:
		case KeyEvent.VK_NUMPAD8:
			gameActionBits = 0x1;
			break;
		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_KP_DOWN:
		case KeyEvent.VK_NUMPAD2:
			gameActionBits = 0x2;
			break;
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_KP_LEFT:
		case KeyEvent.VK_NUMPAD4:
			gameActionBits = 0x4;
			break;
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_KP_RIGHT:
		case KeyEvent.VK_NUMPAD6:
			gameActionBits = 0x8;
			break;
		case KeyEvent.VK_SPACE:
		case KeyEvent.VK_NUMPAD5:
			gameActionBits = 0x10;
			break;
		case KeyEvent.VK_A:
			gameActionBits = 0x20;
			break;
		case KeyEvent.VK_B:
			gameActionBits = 0x40;
			break;
		case KeyEvent.VK_C:
			gameActionBits = 0x80;
			break;
		case KeyEvent.VK_D:
			gameActionBits = 0x100;
			break;
		}
	}

	public void keyReleased(KeyEvent e)
	{
		// Any release clears both values, even while another key is still held.
		inkey = 0;
		gameActionBits = 0;
	}

	public void keyTyped(KeyEvent e)
	{
	}
}
