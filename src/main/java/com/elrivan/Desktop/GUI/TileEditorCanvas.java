/*
 * Shows the model's selected tile magnified by a zoom factor over a yellow and red grid. The left
 * button paints pixels, and the middle or right button picks a color and opens a zoom menu.
 * Painting goes through the model, whose notification calls update. Update rebuilds the grid only
 * for notifications without a tile number, then repaints. The grid is cached as an image the size
 * of the component and rebuilt when the size or zoom changes. Colors are read from and written to
 * the color chooser held by MainFrame.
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
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class TileEditorCanvas extends JComponent implements Observer, MouseListener, MouseMotionListener, ActionListener
   {
   /**
    * Screen pixels per tile pixel; the popup menu doubles or halves it within 1 to 64.
    */
   private int zoomFactor = 16;
   /**
    * Size the cached background was built for; -1 forces a build on the first paint.
    */
   private int backgroundWidth = -1;
   private int backgroundHeight = -1;
   private Image backgroundImage = null;
   private TileModel tileModel;
   private JPopupMenu popupMenu;
   private JMenuItem zoomInMenuItem,zoomOutMenuItem;

   public TileEditorCanvas(TileModel tileModel)
      {
      this.tileModel = tileModel;
      tileModel.addObserver(this);
      popupMenu = new JPopupMenu();
      zoomInMenuItem = new JMenuItem("Zoom In");
      zoomInMenuItem.addActionListener(this);
      popupMenu.add(zoomInMenuItem);
      zoomOutMenuItem = new JMenuItem("Zoom Out");
      zoomOutMenuItem.addActionListener(this);
      popupMenu.add(zoomOutMenuItem);
      addMouseListener(this);
      addMouseMotionListener(this);
      }

   public void update(Observable o, Object arg)
      {
      // Without a tile number the size may have changed, so the grid is redrawn for it.
      if (!(arg instanceof Integer))
         {
         CreateBackground();
         }
      revalidate();
      repaint();
      }

   /**
    * Both sizes are the tile at the current zoom, e.g. an 8x8 tile at zoom 16 gives 128x128, so
    * the scroll pane scrolls large zoomed tiles.
    */
   public Dimension preferredSize()
      {
      return minimumSize();
      }

   public Dimension minimumSize()
      {
      return new Dimension(tileModel.GetWidth()*zoomFactor,tileModel.GetHeight()*zoomFactor);
      }

   void CreateBackground()
      {
      backgroundWidth = getWidth();
      backgroundHeight = getHeight();
      // createImage may return null while the component isn't displayable, leaving backgroundImage
      // null, which paint skips.
      backgroundImage = createImage(backgroundWidth,backgroundHeight);
      if (backgroundImage!=null)
         {
         Graphics gc = backgroundImage.getGraphics();
         int width = tileModel.GetWidth()*zoomFactor;
         int height = tileModel.GetHeight()*zoomFactor;
         gc.setColor(Color.YELLOW);
         gc.fillRect(0,0,width,height);
         gc.setColor(Color.RED);
         // Grid lines fall every 4 screen pixels whatever the zoom, and the fill and lines cover
         // only the zoomed tile area.
         for (int x=0; x<width; x+=4)
            {
            gc.drawLine(x,0,x,height);
            }
         for (int y=0; y<height; y+=4)
            {
            gc.drawLine(0,y,width,y);
            }
         gc.dispose();
         }
      }

   public void paint(Graphics g)
      {
      if (getWidth()!=backgroundWidth || getHeight()!=backgroundHeight)
         {
         CreateBackground();
         }

      if (backgroundImage != null)
         {
         g.drawImage(backgroundImage,0,0,this);
         }

      // Scales the selected tile's slice of the strip onto the zoomed area. E.g. with 8x8 tiles,
      // tile 2 selected and zoom 16, source x runs from 16 to 24 and destination x from 0 to 128.
      int dx1 = 0;
      int dy1 = 0;
      int dx2 = tileModel.GetWidth()*zoomFactor;
      int dy2 = tileModel.GetHeight()*zoomFactor;
      int sx1 = tileModel.GetWidth()*tileModel.GetSelectedTile();
      int sy1 = 0;
      int sx2 = sx1 + tileModel.GetWidth();
      int sy2 = tileModel.GetHeight();
      g.drawImage(tileModel.tileImages,dx1,dy1,dx2,dy2,sx1,sy1,sx2,sy2,this);
      }

   /**
    * Converts the mouse position to tile pixel coordinates by integer division by the zoom factor,
    * e.g. x 37 at zoom 16 is pixel 2.
    */
   void DrawPixel(MouseEvent e)
      {
      // Negative positions, which a drag outside the component can produce, are rejected first.
      // Integer division rounds toward zero and would otherwise map e.g. -5 to pixel 0.
      if (e.getX()<0 || e.getY()<0)
         {
         return;
         }
      int x = e.getX() / zoomFactor;
      int y = e.getY() / zoomFactor;
      // Positions right of or below the tile are ignored, which keeps SetPixel inside the selected
      // tile.
      if (x<tileModel.GetWidth() && y<tileModel.GetHeight())
         {
         tileModel.SetPixel(x,y,MainFrame.colorChooser.GetARGB());
         repaint();
         }
      }

   public void actionPerformed(ActionEvent e)
      {
      Object source = e.getSource();
      if (source==zoomInMenuItem)
         {
         if (zoomFactor<64)
            {
            // After a zoom change the grid is rebuilt and the layout revalidated, since the
            // preferred size depends on the zoom.
            zoomFactor <<= 1;
            CreateBackground();
            revalidate();
            repaint();
            }
         }
      else if (source==zoomOutMenuItem)
         {
         if (zoomFactor>1)
            {
            zoomFactor >>= 1;
            CreateBackground();
            revalidate();
            repaint();
            }
         }
      }
   public void mousePressed(MouseEvent event)
      {
      int button = event.getButton();
      // The left button paints at once on press; the middle and right buttons open the zoom menu
      // where pressed.
      if (button==MouseEvent.BUTTON1)
         {
         DrawPixel(event);
         }
      else if (button==MouseEvent.BUTTON2 || button==MouseEvent.BUTTON3)
         {
         popupMenu.show(event.getComponent(),event.getX(),event.getY());
         }
      }

   public void mouseReleased(MouseEvent event)
      {
      }

   public void mouseClicked(MouseEvent event)
      {
      // A middle or right click also copies the clicked pixel's color into the color chooser, on
      // top of the menu opened on press.
      if (event.getButton()==MouseEvent.BUTTON2 || event.getButton()==MouseEvent.BUTTON3)
         {
         int x = event.getX() / zoomFactor;
         int y = event.getY() / zoomFactor;
         // As in DrawPixel, positions past the tile's right or bottom edge are ignored.
         if (x<tileModel.GetWidth() && y<tileModel.GetHeight())
            {
            MainFrame.colorChooser.SetARGB(tileModel.GetPixel(x,y));
            }
         }
      }

   public void mouseEntered(MouseEvent event)
      {
      }

   public void mouseExited(MouseEvent event)
      {
      }

   public void mouseDragged(MouseEvent event)
      {
      // Checks the extended modifier mask so painting continues only while the left button is held
      // during the drag.
      if ((event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK)!=0)
         {
         DrawPixel(event);
         }
      }

   public void mouseMoved(MouseEvent event)
      {
      }
   }
