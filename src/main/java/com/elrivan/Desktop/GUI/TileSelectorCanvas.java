/*
 * Lays out every tile of the shared TileModel as a grid of zoomed thumbnails that wraps to the
 * component's width. The selected tile gets a white outline, and a left click selects a tile. All
 * drawing goes into a cached background image that paint copies to the screen, and the cache is
 * rebuilt when the size or zoom changes. A model notification with a tile number repaints that
 * cell, and any other notification repaints every cell before the cache is rebuilt. PaintTiles,
 * minimumSize and mouseClicked share one cell geometry: the zoomed tile plus a one-pixel border on
 * each side.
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
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class TileSelectorCanvas extends JComponent implements Observer, MouseListener, ActionListener
   {
   /**
    * Thumbnail zoom; the popup menu doubles or halves it within 1 to 16.
    */
   private int zoomFactor = 4;
   private int backgroundWidth = -1;
   private int backgroundHeight = -1;
   private Image backgroundImage = null;
   private JPopupMenu popupMenu;
   private JMenuItem zoomInMenuItem,zoomOutMenuItem;
   private TileModel tileModel;

   TileSelectorCanvas(TileModel tileModel)
      {
      this.tileModel = tileModel;
      popupMenu = new JPopupMenu();
      zoomInMenuItem = new JMenuItem("Zoom In");
      zoomInMenuItem.addActionListener(this);
      popupMenu.add(zoomInMenuItem);
      zoomOutMenuItem = new JMenuItem("Zoom Out");
      zoomOutMenuItem.addActionListener(this);
      popupMenu.add(zoomOutMenuItem);
      tileModel.addObserver(this);
      addMouseListener(this);
      }

   public void update(Observable o, Object arg)
      {
      // Does nothing until the cache exists.
      if (backgroundImage!=null)
         {
         Graphics gc = backgroundImage.getGraphics();
         if (arg!=null && arg instanceof Integer)
            {
            int firstTile = ((Integer)arg).intValue();
            int lastTile = ((Integer)arg).intValue();
            PaintTiles(gc, firstTile, lastTile);
            }
         else
            {
            PaintTiles(gc, 0, 256);
            }
         gc.dispose();
         Refresh();
         revalidate();
         repaint();
         }
      }

   public Dimension preferredSize()
      {
      return minimumSize();
      }

   /**
    * The width asks for one cell, and the height for as many rows as the tiles need at the current
    * width. E.g. 8x8 tiles at zoom 4 give 34x34 cells; at width 100 two fit per row, so 5 tiles
    * need 3 rows and 102 pixels. When narrower than one cell, it counts one row per tile.
    */
   public Dimension minimumSize()
      {
      int sq=1;
      int minimumWidth=100;
      int minimumHeight=100;
      while (sq*sq<tileModel.GetCount()) sq++;
      minimumWidth = (tileModel.GetWidth()*zoomFactor + xBorder*2) * sq;
      minimumHeight = (tileModel.GetHeight()*zoomFactor + yBorder*2) * sq;

      int dw = tileModel.GetWidth()*zoomFactor + xBorder*2;
      int dh = tileModel.GetHeight()*zoomFactor + yBorder*2;

      minimumWidth = dw;

      int nx = getWidth()/dw;
      int ny;

      if (nx>0)
         {
         ny = tileModel.GetCount() / nx;
         if (tileModel.GetCount() % nx != 0)
            {
            ny++;
            }
         }
      else
         {
         ny = tileModel.GetCount();
         }

      minimumHeight = dh * ny;

      return new Dimension(minimumWidth,minimumHeight);
      }

   /**
    * Rebuilds the cache at the current size and paints every cell, since 256 is the largest tile
    * count. createImage may return null while the component isn't displayable, leaving nothing
    * cached.
    */
   void Refresh()
      {
      backgroundWidth = getWidth();
      backgroundHeight = getHeight();
      backgroundImage = createImage(backgroundWidth,backgroundHeight);
      if (backgroundImage!=null)
         {
         Graphics gc = backgroundImage.getGraphics();
         PaintTiles(gc, 0, 256);
         gc.dispose();
         }
      }

   private int xBorder=1;
   private int yBorder=1;

   /**
    * Places cells left to right and starts a new row when the next cell would pass the component's
    * width. It draws only tiles from firstTile to lastTile inclusive, but advances the position
    * for every tile so each cell keeps its place.
    */
   private void PaintTiles(Graphics g, int firstTile, int lastTile)
      {
      int dx = 0;
      int dy = 0;
      int dw = tileModel.GetWidth()*zoomFactor;
      int dh = tileModel.GetHeight()*zoomFactor;

      int sx1 = 0;
      int sy1 = 0;
      int sx2 = tileModel.GetWidth();
      int sy2 = tileModel.GetHeight();

      for (int i=0; i<tileModel.GetCount(); i++)
         {
         if (i>=firstTile && i<=lastTile)
            {
            g.setColor(Color.YELLOW);
            g.fillRect(dx,dy,dw,dh);

            g.setColor(Color.RED);

            // Grid lines fall where the component coordinate is a multiple of 4, so where they sit
            // within a cell depends on the cell's position.
            for (int x=dx; x<dx+dw; x++)
               {
               if ((x & 3)==0)
                  {
                  g.drawLine(x,dy,x,dy+dh);
                  }
               }

            for (int y=dy; y<dy+dh; y++)
               {
               if ((y & 3)==0)
                  {
                  g.drawLine(dx,y,dx+dw,y);
                  }
               }

            // The tile is drawn one border pixel in from the cell's left and top, scaled to fill
            // the rest of the cell; sx1 and sx2 step one tile width along the strip on each pass.
            g.drawImage(tileModel.tileImages,dx+xBorder,dy+yBorder, dx+dw, dy+dh, sx1, sy1, sx2, sy2,this);

            if (i==tileModel.GetSelectedTile())
               {
               g.setColor(Color.WHITE);
               }
            else
               {
               g.setColor(Color.BLACK);
               }
            // drawRect spans dw+1 by dh+1 pixels, so the outline reaches the cell's right and
            // bottom edges.
            g.drawRect(dx,dy,dw,dh);
            }
         dx = dx + dw + xBorder*2;

         // Wrapping when the next cell won't fit gives floor(width / cell width) cells per row,
         // the same count mouseClicked uses. E.g. at width 100 with 34-pixel cells, after two
         // cells dx is 68, and 68+32+2 passes 100.
         if (dx+dw+xBorder*2 > getWidth())
            {
            dx = 0;
            dy = dy + dh + yBorder*2;
            }

         sx1 += tileModel.GetWidth();
         sx2 += tileModel.GetWidth();
         }
      }

   public void paint(Graphics g)
      {
      if (getWidth()!=backgroundWidth || getHeight()!=backgroundHeight)
         {
         Refresh();
         }

      // Copies the cached grid of thumbnails to the screen.
      g.drawImage(backgroundImage,0,0,this);
      }

   public void actionPerformed(ActionEvent e)
      {
      Object source = e.getSource();
      if (source==zoomInMenuItem)
         {
         if (zoomFactor<16)
            {
            // After a zoom change the cache is rebuilt and the layout revalidated, since the cell
            // size and minimum size depend on the zoom.
            zoomFactor <<= 1;
            Refresh();
            revalidate();
            repaint();
            }
         }
      else if (source==zoomOutMenuItem)
         {
         if (zoomFactor>1)
            {
            zoomFactor >>= 1;
            Refresh();
            revalidate();
            repaint();
            }
         }
      }
   public void mousePressed(MouseEvent event)
      {
      int button = event.getButton();
      if (button==MouseEvent.BUTTON2 || button==MouseEvent.BUTTON3)
         {
         popupMenu.show(event.getComponent(),event.getX(),event.getY());
         }
      }

   public void mouseReleased(MouseEvent event)
      {
      }

   public void mouseClicked(MouseEvent event)
      {
      // Maps the click to a column and row by cell size. E.g. 34-pixel cells at width 100 give two
      // columns, so a click at (40, 70) is column 1, row 2 and tile 5. Clicks right of the last
      // full column, or past the last tile, select nothing.
      if (event.getButton()==MouseEvent.BUTTON1)
         {
         int xpos = event.getX();
         int ypos = event.getY();
         int dw = tileModel.GetWidth()*zoomFactor + xBorder*2;
         int nx = getWidth()/dw;
         int x = xpos / dw;
         if (x<nx)
            {
            int dh = tileModel.GetHeight()*zoomFactor + yBorder*2;
            int y = ypos / dh;

            int tileNumber = y * nx + x;

            if (tileNumber<tileModel.GetCount())
               {
               try
                  {
                  // SetSelectedTile notifies observers, which repaints every cell and moves the
                  // white outline.
                  tileModel.SetSelectedTile(tileNumber);
                  repaint();
                  }
               catch (TileModelException e)
                  {
                  }
               }
            }
         } 
      }

   public void mouseEntered(MouseEvent event)
      {
      }

   public void mouseExited(MouseEvent event)
      {
      }
   }
