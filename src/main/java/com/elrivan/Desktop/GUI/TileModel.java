/*
 * Holds 1 to 256 tiles of one size as a single ARGB image in which tile n occupies columns n*width
 * to (n+1)*width-1. It also keeps the selected tile number and a modified flag. Pixel edits and
 * Paste notify observers with the selected tile number as an Integer. Structural changes, loading
 * and selection notify with no argument, which the views treat as a full redraw. Files hold a
 * 16-byte header of four ints (the marker, count, width and height) followed by PNG data, and a
 * plain image can also be loaded into the current layout.
 */
package com.elrivan.Desktop.GUI;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;

import javax.imageio.ImageIO;

public class TileModel extends Observable
{    
    /**
     * Written first by SaveTiles and compared against the first int by LoadTiles.
     */
    private static final int TILE_MAGIC = 0x54494C00;
    private String currentTilesFilename = null;
    /**
     * Set by edits, AddTile and Resize; cleared by New, a successful load and a successful save.
     */
    private boolean modifiedFlag=false;
    /**
     * Index of the tile being edited; SetSelectedTile only stores 0 to 255, and Resize pulls it
     * below the new count.
     */
    private int selectedTile=0;
    private int tileCount=1;
    private int tileWidth = 8;
    private int tileHeight = 8;

    /**
     * Public so the canvases can draw slices directly. New, AddTile, Resize and loading replace
     * the image rather than resize it, so readers should fetch the field each time.
     */
    public BufferedImage tileImages;

    public TileModel() throws TileModelException
    {
        // Valid values, so New cannot throw here even though the exception is declared.
        New(1,8,8);
    }
    
    public boolean isModified()
    {
        return modifiedFlag;
    }
    public int GetCount()
    {
        return tileCount;
    }
    public int GetWidth()
    {
        return tileWidth;
    }
    public int GetHeight()
    {
        return tileHeight;
    }
    public int GetSelectedTile()
    {
        // The mask keeps the result within 0 to 255.
        return selectedTile & 255;
    }
    public void SetSelectedTile(int tileNumber) throws TileModelException
    {
        // Selection leaves the modified flag alone, and observers get no argument, so the selector
        // repaints every cell to move the highlight.
        if ( tileNumber>=0 && tileNumber<256 )
        {
            selectedTile = tileNumber & 255;
            setChanged();
            notifyObservers();
        }
        else
        {
            throw new TileModelException("Invalid Tile Number");
        }
    }
    public void Paste(BufferedImage image)
    {
        Graphics g = tileImages.getGraphics();
        // The image is drawn at its own size with its top-left corner at the selected tile's left
        // edge.
        int x = tileWidth * selectedTile;
        g.drawImage(image,x,0, null);
        modifiedFlag = true;
        setChanged();
        notifyObservers(new Integer(selectedTile));
    }
    public void SetPixel(int x, int y, int argb)
    {
        // x and y are relative to the selected tile, and the tile's offset along the strip is
        // added here. BufferedImage.setRGB may throw for coordinates outside the image, so callers
        // check bounds first.
        int sx1 = tileWidth*selectedTile;
        int sy1 = 0;
        tileImages.setRGB(sx1+x,sy1+y,argb);
        modifiedFlag = true;
        setChanged();
        // Passing the tile number lets the selector redraw just that cell.
        notifyObservers(new Integer(selectedTile));
    }
    public int GetPixel(int x,int y)
    {
        int sx1 = tileWidth*selectedTile;
        int sy1 = 0;
        return tileImages.getRGB(sx1+x,sy1+y);
    }
    public void New(int count, int width, int height) throws TileModelException
    {
        if ( count > 0 && count<=256 )
        {
            if (width>0 && height>0)
            {
                // Replaces the whole strip, then writes 0, fully transparent in ARGB, into every
                // pixel of the first tile.
                tileImages = new BufferedImage(count*width,height,BufferedImage.TYPE_INT_ARGB);

                for (int y=0; y<height; y++)
                {
                    for (int x=0; x<width; x++)
                    {
                        tileImages.setRGB(x,y,0);
                    }
                }

                // State changes only after both checks pass, so a rejected call leaves the model
                // as it was.
                tileCount = count;
                tileWidth = width;
                tileHeight = height;
                selectedTile = 0;
                modifiedFlag = false;
                setChanged();
                notifyObservers();
            }
            else
            {
                throw new TileModelException("Invalid tile size");
            }
        }
        else
        {
            throw new TileModelException("Invalid number of tiles");
        }
    }
    public void AddTile() throws TileModelException
    {
        if (tileCount<256)
        {
            int newTileCount = tileCount + 1;
            // A fresh strip one tile wider receives the old strip at its origin, leaving the new
            // last tile transparent.
            BufferedImage newTileImages = new BufferedImage(newTileCount*tileWidth,tileHeight,BufferedImage.TYPE_INT_ARGB);
            Graphics g = newTileImages.getGraphics();
            g.drawImage(tileImages,0,0,null);
            tileImages = newTileImages;
            tileCount = newTileCount;
            modifiedFlag = true;
            setChanged();
            notifyObservers();
        }
        else
        {
            throw new TileModelException("Too many tiles");
        }
    }
    public void Resize(int count, int width, int height) throws TileModelException
    {
        if (count>0 && count<=256)
        {
            if (width>0 && height>0)
            {
                // Each kept tile is scaled from its old cell into its new one, e.g. going from 8x8
                // to 16x16 maps tile 1 from x 8..16 to x 16..32. New tiles past the old count stay
                // transparent, and tiles at or past the new count are dropped.
                BufferedImage newTileImages = new BufferedImage(count*width,height,BufferedImage.TYPE_INT_ARGB);
                Graphics g = newTileImages.getGraphics();
                for (int tileNumber=0; tileNumber<count; tileNumber++)
                {
                    if (tileNumber<tileCount)
                    {
                        int sx1 = tileWidth*tileNumber;
                        int sy1 = 0;
                        int sx2 = tileWidth*(tileNumber+1);
                        int sy2 = tileHeight;
                        int dx1 = width*tileNumber;
                        int dy1 = 0;
                        int dx2 = width*(tileNumber+1);
                        int dy2 = height;
                        g.drawImage(tileImages,dx1,dy1,dx2,dy2,sx1,sy1,sx2,sy2,null);
                    }
                }
                tileImages = newTileImages;
                tileCount = count;
                tileWidth = width;
                tileHeight = height;
                // Keeps the selection on a tile that still exists after shrinking.
                if (selectedTile >= tileCount)
                {
                    selectedTile = tileCount-1;
                }
                modifiedFlag = true;
                setChanged();
                notifyObservers();
            }
            else
            {
                throw new TileModelException("Invalid tile size");
            }
        }
        else
        {
            throw new TileModelException("Invalid number of tiles");
        }
    }
    /**
     * newFormat expects four big-endian ints (magic, count, width, height) followed by an image. A
     * wrong magic number or an unreadable image returns false and changes nothing. Otherwise the
     * file is read as a plain image, and the tile count and size are left as they are; an image
     * smaller than the tiles is padded with transparent pixels.
     */
    boolean LoadTiles(String filename, boolean newFormat)
    {
        boolean status = false;
        try (FileInputStream fin = new FileInputStream(filename))
        {
            if (newFormat)
            {
                DataInputStream din = new DataInputStream(fin);
                int tileMagic = din.readInt();
                if (tileMagic==TILE_MAGIC)
                {
                    int count = din.readInt();
                    int width = din.readInt();
                    int height = din.readInt();
                    // DataInputStream reads the header straight from fin without a buffer of its
                    // own, so the image read from fin starts right after the 16 header bytes.
                    BufferedImage tmp = ImageIO.read(fin);
                    if (tmp!=null)
                    {
                        tileCount = count;
                        tileWidth = width;
                        tileHeight = height;
                        tileImages = tmp;
                        modifiedFlag = false;
                        setChanged();
                        notifyObservers();
                        status = true;
                    }
                }
            }
            else
            {
                BufferedImage tmp = ImageIO.read(fin);
                if (tmp!=null)
                {
                    int width = tmp.getWidth();
                    int height = tmp.getHeight();
                    // The new strip is at least as large as the current layout, e.g. 4 tiles of
                    // 8x8 (32x8) and a 20x10 image give 32x10, with the image copied into the
                    // top-left corner.
                    tileImages = new BufferedImage(Math.max(width,tileCount*tileWidth),Math.max(height,tileHeight),BufferedImage.TYPE_INT_ARGB);
                    int[] intArray = tmp.getRGB(0,0,width,height,null,0,width);
                    tileImages.setRGB(0,0,width,height,intArray,0,width);
                    modifiedFlag = false;
                    setChanged();
                    notifyObservers();
                    status = true;
                }
            }
        }
        catch (IOException e)
        {
            // Any I/O error, including a file shorter than the 16-byte header, ends with status
            // false.
            e.printStackTrace();
        }
        return status;
    }

    boolean SaveTiles(String filename)
    {
        boolean status = false;
        // The name changes only when it has no extension, so a name like tiles.png is written as
        // is in the tile format.
        filename = Tools.AutoFileExtension(filename,".til");
        try (FileOutputStream fout = new FileOutputStream(filename))
        {
            DataOutputStream dout = new DataOutputStream(fout);
            dout.writeInt(TILE_MAGIC);
            dout.writeInt(tileCount);
            dout.writeInt(tileWidth);
            dout.writeInt(tileHeight);
            // DataOutputStream passes its writes straight to fout, so the PNG data follows the
            // header directly. Observers aren't notified, since only the modified flag changes.
            ImageIO.write(tileImages,"png",fout);
            modifiedFlag = false;
            status = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return status;
    }

}
