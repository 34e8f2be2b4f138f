/*
 * Stand-in for com.sixlegs.image.png.PngImage, the PNG decoder the applet (GelCanvas) uses as an
 * ImageProducer for Toolkit.createImage. It hands the decoding on to javax.imageio and produces the
 * decoded pixels.
 */
package com.sixlegs.image.png;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

public class PngImage implements ImageProducer {
	private BufferedImage image;
	private Vector consumers = new Vector();

	/**
	 * Decodes the PNG data at the stream's position. Bad or missing data is reported to the
	 * consumers as an image error.
	 */
	public PngImage(InputStream in) {
		try {
			image = ImageIO.read(in);
		}
		catch (Exception e) {
			image = null;
		}
	}

	public synchronized void addConsumer(ImageConsumer ic) {
		if (!consumers.contains(ic)) {
			consumers.addElement(ic);
		}
	}

	public synchronized boolean isConsumer(ImageConsumer ic) {
		return consumers.contains(ic);
	}

	public synchronized void removeConsumer(ImageConsumer ic) {
		consumers.removeElement(ic);
	}

	/**
	 * Sends the whole image, top-down, to every consumer, then removes them.
	 */
	public void startProduction(ImageConsumer ic) {
		addConsumer(ic);
		Vector list;
		synchronized (this) {
			list = (Vector)consumers.clone();
			consumers.removeAllElements();
		}
		for (int i = 0; i < list.size(); i++) {
			ImageConsumer c = (ImageConsumer)list.elementAt(i);
			if (image == null) {
				c.imageComplete(ImageConsumer.IMAGEERROR);
				continue;
			}
			int w = image.getWidth();
			int h = image.getHeight();
			c.setDimensions(w, h);
			c.setColorModel(ColorModel.getRGBdefault());
			c.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
					| ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
			c.setPixels(0, 0, w, h, ColorModel.getRGBdefault(),
					image.getRGB(0, 0, w, h, null, 0, w), 0, w);
			c.imageComplete(ImageConsumer.STATICIMAGEDONE);
		}
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		startProduction(ic);
	}
}
