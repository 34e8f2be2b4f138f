/*
 * Shows one image in an internal frame, lets the user resize its canvas, and reads and writes it
 * through ImageIO. Load, Save and the resize menu action each replace bufferedImage, then hand it
 * to imageCanvas, reapply zoomValue and revalidate the scroll pane. bufferedImage is the single
 * image that the canvas shows and that Save writes. modifiedFlag records whether that image
 * differs from its file: a resize sets it, while construction, Load and a successful Save clear
 * it.
 */
package com.elrivan.Desktop.GUI;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class ImageEditor extends WorkspaceFrame implements ActionListener, InternalFrameListener, ProjectModifiedListener
{
	/**
	 * Always TYPE_INT_ARGB, because the constructor, readImage and resizeImage each build an image
	 * of that type.
	 */
	private BufferedImage bufferedImage;
	private String currentFilename = null;
	private JMenuBar menuBar;
	private JMenu imageMenu;
	private JMenuItem resizeMenuItem;
	/**
	 * Reapplied after every image swap, because each swap sets a new image on the canvas.
	 */
	private int zoomValue = 8;

	private ImageCanvas imageCanvas;
	private JScrollPane canvasScrollPane;
	private CardLayout cardLayout;
	private JPanel cardPanel;
    /**
     * Changed only through ProjectModified.
     */
    private boolean modifiedFlag;

	/**
	 * Constructor
	 */
	public ImageEditor()
	{
		super("Image Editor");

		menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		// Image Menu
		{
			imageMenu = new JMenu("Image");
			imageMenu.setMnemonic('I');
			menuBar.add(imageMenu);

			{
				resizeMenuItem = new JMenuItem("Resize");
				resizeMenuItem.setMnemonic('R');
				resizeMenuItem.addActionListener(this);
				imageMenu.add(resizeMenuItem);
			}
		}

		// Create an empty Image
		bufferedImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

		imageCanvas = new ImageCanvas(this.bufferedImage, this);
		canvasScrollPane = new JScrollPane(imageCanvas);
		canvasScrollPane.setPreferredSize(new Dimension(400, 300));
		imageCanvas.SetZoom(zoomValue);

		Container contentPane = getContentPane();
		contentPane.add(canvasScrollPane);

        addInternalFrameListener(this);

		// Sizes the frame from the scroll pane's 400x300 preferred size plus the menu bar.
		pack();
		// A new editor starts unmodified, even though its blank 16x16 image has no file.
		this.ProjectModified(false);
	}

	boolean isModified() {
        return modifiedFlag;
    }
	
	/**
	 * 
	 * @param filename
	 *            The filename to load
	 */
	boolean Load(String filename)
	{
		boolean status = false;
        // Set before reading, so it names the requested file even when reading fails.
        currentFilename = filename;
        BufferedImage image = readImage(currentFilename);
        // A file that cannot be read leaves the image the editor had, after readImage's error
        // message.
        if (image != null)
            bufferedImage = image;
        imageCanvas.setBufferedImage(bufferedImage);
        imageCanvas.SetZoom(zoomValue);
        canvasScrollPane.revalidate();
        canvasScrollPane.repaint();
        // The flag and the title change even when readImage returned null.
        ProjectModified(false);
        setTitle(filename);
		
		return status;
	}

	/**
	 * 
	 * @param filename
	 *            The filename to write to
	 */
	boolean Save(String filename)
	{
		boolean status = false;
		currentFilename = filename;
		// The modified flag and the title depend on this result.
		status = writeImage(currentFilename, bufferedImage);
		// After a failed write the image still differs from its file.
		if (status)
			ProjectModified(false);
		setTitle(filename);
		return status;
	}

	public void ProjectModified(boolean modified)
	{
		modifiedFlag = modified;
	}

	/**
	 * Respond to menubar events
	 * 
	 * @param e
	 *            The Event
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		if (source == resizeMenuItem) {
			int width = bufferedImage.getWidth();
			int height = bufferedImage.getHeight();

			JPanel panel = new JPanel();
			panel.setLayout(new GridLayout(0, 2));

			JTextField widthTextField = new JTextField();
			widthTextField.setText(Integer.toString(width));

			JTextField heightTextField = new JTextField();
			heightTextField.setText(Integer.toString(height));

			panel.add(new JLabel("Width"));
			panel.add(widthTextField);
			panel.add(new JLabel("Height"));
			panel.add(heightTextField);

			int res = JOptionPane.CANCEL_OPTION;
			// The same panel is shown again each time, so the fields keep what the user typed.
			// Only a non-OK result or two positive integers end the loop. For example, a width of
			// "0" or "abc" shows the error and reopens the dialog.
			for (;;) {
				res = JOptionPane.showInternalConfirmDialog(this, panel, "Image Size", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE);
				if (res != JOptionPane.OK_OPTION)
					break;
				try {
					width = Integer.parseInt(widthTextField.getText());
					height = Integer.parseInt(heightTextField.getText());
					if (width <= 0 || height <= 0) {
						JOptionPane.showInternalMessageDialog(this, "Invalid width or height", "Image size error", JOptionPane.ERROR_MESSAGE);
						continue;
					}
				} catch (NumberFormatException ex) {
					JOptionPane.showInternalMessageDialog(this, "Invalid width or height", "Image size error", JOptionPane.ERROR_MESSAGE);
					continue;
				}
				break;
			}
			// res equals OK_OPTION only when the loop ended on a valid width and height.
			if (res == JOptionPane.OK_OPTION) {
				// The old image is replaced by a cropped or padded copy, not a scaled one.
				bufferedImage = resizeImage(bufferedImage, width, height);
				imageCanvas.setBufferedImage(bufferedImage);
				imageCanvas.SetZoom(zoomValue);
				canvasScrollPane.revalidate();
				canvasScrollPane.repaint();
				ProjectModified(true);				
			}
			return;
		}
	}

	public void internalFrameActivated(InternalFrameEvent e) {}

	public void internalFrameClosed(InternalFrameEvent e) {}

	public void internalFrameClosing(InternalFrameEvent e) {
        // Disposes the frame as soon as closing starts, without consulting modifiedFlag.
        dispose();
	}

	public void internalFrameDeactivated(InternalFrameEvent e) {}

	public void internalFrameDeiconified(InternalFrameEvent e) {}

	public void internalFrameIconified(InternalFrameEvent e) {}

	public void internalFrameOpened(InternalFrameEvent e) {}
	
	/**
	 * 
	 * @param strPath
	 *            The path of the image to write
	 * @param bi
	 *            The BufferedImage to write
	 * @return true if the image was written
	 */
	boolean writeImage(String strPath, BufferedImage bi)
	{
		// Passes the path through Tools.AutoFileExtension with ".png" before the extension is
		// taken.
		strPath = Tools.AutoFileExtension(strPath, ".png");

		String extension;
		// Takes the text after the last dot as the extension. For "sprite.gif", offset is 6 and
		// the extension is "gif". A path with no dot gets "png".
		int offset = strPath.lastIndexOf('.');
		if (offset != -1)
			extension = strPath.substring(offset + 1);
		else
			extension = "png";

		System.out.println("writeImage> extension=" + extension);

		try {
			File f = new File(strPath);
			// The format passed to ImageIO.write is always png. The extension only feeds the log
			// line and the NoSuchElementException message. ImageIO.write returns false when no
			// writer handles the format.
			return ImageIO.write(bi, "png", f);
		} catch (NoSuchElementException e) {
			JOptionPane.showInternalMessageDialog(this, extension + " not supported", "Alert", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} catch (IOException e) {
			JOptionPane.showInternalMessageDialog(this, "Error writing Image (file type not supported)", "Alert",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads a BufferedImage located on the user's hard drive.
	 * 
	 * @param strPath
	 *            The path of the image to read
	 * @return The BufferedImage object
	 */
	BufferedImage readImage(String strPath)
	{
		BufferedImage bi = null;

		String extension;
		// Same extension rule as writeImage, but here the extension chooses the reader.
		int offset = strPath.lastIndexOf('.');
		if (offset != -1)
			extension = strPath.substring(offset + 1);
		else
			extension = "png";

		System.out.println("readImage> extension=" + extension);

		File f = new File(strPath);
		// try-with-resources closes the stream on every path. If createImageInputStream returns
		// null, the method yields a blank 16x16 image instead of null.
		try (ImageInputStream iis = ImageIO.createImageInputStream(f)) {
			if (iis != null) {
				// When no reader is registered for the extension, next() throws
				// NoSuchElementException. The outer catch shows "not supported", and the method
				// returns null.
				Iterator readers = ImageIO.getImageReadersByFormatName(extension);
				ImageReader reader = (ImageReader) readers.next();
				reader.setInput(iis);
				try {
					BufferedImage tmp = reader.read(0);
					int width = tmp.getWidth();
					int height = tmp.getHeight();
					// Convert it to a type we know we can work with.
					bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
					// Copying through getRGB and setRGB converts any source pixel format to ARGB.
					// For a 10x16 image this is a 160-int array with a scanline stride of 10.
					int[] intArray = tmp.getRGB(0, 0, width, height, null, 0, width);
					bi.setRGB(0, 0, width, height, intArray, 0, width);
				} catch (IllegalArgumentException e) {
					// Fall back to loading through the AWT toolkit
					Toolkit toolkit = Toolkit.getDefaultToolkit();
					// The MediaTracker blocks until the toolkit has loaded the image, so that the
					// width and height read below come from loaded data. An interrupt just ends
					// the wait.
					MediaTracker tracker = new MediaTracker(this);
					Image image = toolkit.getImage(strPath);

					tracker.addImage(image, 0);
					try {
						tracker.waitForAll();
					} catch (InterruptedException ie) {
					}
					int width = image.getWidth(this);
					int height = image.getHeight(this);
					bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
					Graphics big = bi.getGraphics();
					big.drawImage(image, 0, 0, this);
				} finally {
					// Releases the reader after both the normal path and the fallback path.
					reader.dispose();
				}
			} else {
				// No image
				bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			}
		} catch (java.util.NoSuchElementException e) {
			JOptionPane.showInternalMessageDialog(this, extension + " not supported", "Alert", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} catch (java.io.IOException e) {
			JOptionPane.showInternalMessageDialog(this, "Error reading Image (file type not supported)", "Alert",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}

		return bi;
	}

	/**
	 * Draws the input at the top-left of a new width x height ARGB image, without scaling. Going
	 * from 16x16 to 32x8 keeps the top 8 rows and leaves columns 16 to 31 fully transparent,
	 * because a new ARGB image starts with every pixel zero.
	 */
	BufferedImage resizeImage(BufferedImage in, int width, int height)
	{
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = out.getGraphics();
		g.drawImage(in, 0, 0, this);
		return out;
	}
}
