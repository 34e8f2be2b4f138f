package com.elrivan.Desktop.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The image, tile and map editors as the workspace opens them: paint with the mouse, change the
 * size, save and load again. Needs a display (xvfb-run in CI) for the tile selector's drawing.
 */
public class EditorsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void Press(JComponent canvas, int x, int y)
	{
		MouseEvent e = new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
		((java.awt.event.MouseListener) canvas).mousePressed(e);
	}

	private static void Click(JComponent canvas, int x, int y)
	{
		MouseEvent e = new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
		((java.awt.event.MouseListener) canvas).mouseClicked(e);
	}

	private static JComponent View(Object scrollPane)
	{
		return (JComponent) ((JScrollPane) scrollPane).getViewport().getView();
	}

	/**
	 * What the component paints at this size, in a frame that lays nothing out and is never shown.
	 */
	private static BufferedImage Drawn(JComponent component, int width, int height)
	{
		JFrame frame = new JFrame();
		frame.getContentPane().setLayout(null);
		frame.add(component);
		frame.pack();
		component.setSize(width, height);
		BufferedImage drawn = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		component.paint(drawn.getGraphics());
		frame.dispose();
		return drawn;
	}

	/**
	 * How many of this process's open file handles point at the file (Linux).
	 */
	private static int OpenHandles(File file) throws IOException
	{
		int count = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			try
			{
				if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath()))
					count++;
			}
			catch (IOException e)
			{
				// A handle closed while the list was read.
			}
		}
		return count;
	}

	@Test
	public void imageIsPaintedInTheChosenColourAndKeptBySave() throws Exception
	{
		MainFrame.colorChooser = new ColorChooser();
		MainFrame.colorChooser.SetARGB(0x80ff0000);
		ImageEditor editor = new ImageEditor();
		ImageCanvas canvas = (ImageCanvas) View(editor.getContentPane().getComponent(0));
		// Zoom 8 at first, so (25,17) is pixel (3,2); at zoom 16, (81,81) is pixel (5,5).
		Press(canvas, 25, 17);
		canvas.SetZoom(16);
		Press(canvas, 81, 81);
		assertTrue(editor.isModified());

		String png = new File(folder.getRoot(), "pic.png").getPath();
		assertTrue(editor.Save(png));
		assertFalse(editor.isModified());

		BufferedImage image = editor.readImage(png);
		assertEquals(0x80ff0000, image.getRGB(3, 2));
		assertEquals(0x80ff0000, image.getRGB(5, 5));
		assertEquals(0, image.getRGB(4, 4));
		BufferedImage bigger = editor.resizeImage(image, 32, 24);
		assertEquals(24, bigger.getHeight());
		assertEquals(0x80ff0000, bigger.getRGB(5, 5));
	}

	/**
	 * Runs a load or save on the event thread, presses OK on the modal message it shows, and
	 * returns its result (false if it ended with an exception and no message).
	 */
	private static boolean PressOKDuring(Callable<Boolean> call) throws Exception
	{
		boolean[] result = new boolean[2];
		SwingUtilities.invokeLater(() -> {
			try
			{
				result[0] = call.call();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			finally
			{
				result[1] = true;
			}
		});
		JOptionPane pane = null;
		while (pane == null)
		{
			if (result[1])
				return result[0];
			Thread.sleep(20);
			for (Window window : Window.getWindows())
				if (window.isVisible() && window instanceof JDialog)
					pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
		}
		JOptionPane shown = pane;
		SwingUtilities.invokeAndWait(() -> shown.setValue(JOptionPane.OK_OPTION));
		// The call has returned once the event queue reaches this.
		SwingUtilities.invokeAndWait(() -> {});
		return result[0];
	}

	@Test(timeout = 20000)
	public void imageThatCannotBeReadOrWrittenStaysInTheEditor() throws Exception
	{
		MainFrame.colorChooser = new ColorChooser();
		File bad = new File(folder.getRoot(), "bad.png");
		FileWriter writer = new FileWriter(bad);
		writer.write("not an image");
		writer.close();
		ImageEditor[] editor = new ImageEditor[1];
		SwingUtilities.invokeAndWait(() -> editor[0] = new ImageEditor());
		PressOKDuring(() -> editor[0].Load(bad.getPath()));
		Press((JComponent) View(editor[0].getContentPane().getComponent(0)), 9, 9);

		String nowhere = new File(folder.getRoot(), "none/pic.png").getPath();
		assertFalse(PressOKDuring(() -> editor[0].Save(nowhere)));
		assertTrue(editor[0].isModified());
		String png = new File(folder.getRoot(), "pic.png").getPath();
		assertTrue(editor[0].Save(png));
		assertEquals(16, editor[0].readImage(png).getWidth());
	}

	@Test
	public void tilesArePaintedAddedResizedAndLoadedBack() throws Exception
	{
		MainFrame.colorChooser = new ColorChooser();
		MainFrame.colorChooser.SetARGB(0xff00ff00);
		TileEditor editor = new TileEditor();
		TileModel model = editor.GetModel();
		model.AddTile();
		model.SetSelectedTile(1);
		// Zoom 16: (33,49) is pixel (2,3) of the selected tile.
		Press(new TileEditorCanvas(model), 33, 49);
		model.Resize(3, 16, 16);

		String til = new File(folder.getRoot(), "tiles.til").getPath();
		assertTrue(editor.Save(til));
		TileEditor opened = new TileEditor();
		assertTrue(opened.Load(til));
		TileModel loaded = opened.GetModel();
		assertEquals(3, loaded.GetCount());
		assertEquals(16, loaded.GetWidth());
		loaded.SetSelectedTile(1);
		assertEquals(0xff00ff00, loaded.GetPixel(5, 7));
		loaded.SetSelectedTile(0);
		assertEquals(0, loaded.GetPixel(5, 7));
	}

	@Test
	public void tilesFromASmallPlainImageCanBePaintedWhole() throws Exception
	{
		BufferedImage small = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		small.setRGB(1, 2, 0xff0000ff);
		File til = new File(folder.getRoot(), "small.til");
		ImageIO.write(small, "png", til);
		// The editor's one 8 by 8 tile takes the image without a header.
		TileEditor editor = new TileEditor();
		assertTrue(editor.Load(til.getPath()));
		TileModel model = editor.GetModel();
		assertEquals(0xff0000ff, model.GetPixel(1, 2));
		model.SetPixel(7, 7, 0xff00ff00);
		assertEquals(0xff00ff00, model.GetPixel(7, 7));
	}

	@Test
	public void tileSelectorPicksTheTileDrawnUnderTheClick() throws Exception
	{
		TileModel model = new TileModel();
		model.New(8, 8, 8);
		for (int t = 0; t < 8; t++)
		{
			model.SetSelectedTile(t);
			model.SetPixel(0, 0, 0xff000000 | t);
		}
		TileSelectorCanvas selector = new TileSelectorCanvas(model);
		// Cells are 34 pixels (8 at zoom 4, and a border); this width holds exactly two.
		BufferedImage drawn = Drawn(selector, 68, 200);

		for (int x = 2; x < 68; x += 34)
		{
			Click(selector, x, 36);
			assertEquals(drawn.getRGB(x, 36) & 0xff, model.GetSelectedTile());
		}
	}

	@Test
	public void mapIsPaintedWithTheSelectedTileResizedAndLoadedBack() throws Exception
	{
		File dir = folder.getRoot();
		TileModel tiles = new TileModel();
		tiles.New(3, 8, 8);
		tiles.SaveTiles(new File(dir, "tiles.til").getPath());
		// The map editor takes the workspace's first tile set.
		File program = new File(dir, "prog.mb2");
		FileWriter writer = new FileWriter(program);
		writer.write("Resource: tiles.til\n");
		writer.close();
		// The IDE's frame, never shown: the workspace opens its editors on its desktop.
		Constructor<MainFrame> constructor = MainFrame.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		constructor.newInstance();
		MainFrame.currentDirectory = dir;
		MainFrame.workspace = new Workspace();
		try
		{
			// Import opens an editor on the desktop: on the event thread, as in the IDE.
			SwingUtilities.invokeAndWait(() -> MainFrame.workspace.Import(program.getPath()));
			MapEditor editor = new MapEditor();
			JSplitPane split = (JSplitPane) editor.getContentPane().getComponent(0);
			JComponent selector = View(split.getLeftComponent());
			selector.setSize(34, 200);
			Click(selector, 1, 69);
			Press(View(split.getRightComponent()), 33, 9);
			editor.GetModel().Resize(30, 12);

			String map = new File(dir, "level.map").getPath();
			editor.Save(map);
			MapEditor opened = new MapEditor();
			assertTrue(opened.Load(map));
			assertEquals(30, opened.GetModel().GetWidth());
			assertEquals(2, opened.GetModel().GetTile(4, 1));
			assertEquals(0, opened.GetModel().GetTile(29, 11));
		}
		finally
		{
			MainFrame.workspace = null;
		}
	}

	@Test
	public void mapCanvasDrawsTilesThatChangedBeforeItWasShown() throws Exception
	{
		TileModel tiles = new TileModel();
		MapCanvas canvas = new MapCanvas(new MapModel(2, 1), tiles);
		// Not displayable yet, as while an editor is being built.
		tiles.New(2, 8, 8);
		BufferedImage drawn = Drawn(canvas, 16, 8);
		// Yellow between the red grid lines, under the transparent tile.
		assertEquals(0xffffff00, drawn.getRGB(1, 1));
	}

	@Test
	public void mapFileThatEndsEarlyOrHasANegativeSizeLeavesTheMap() throws Exception
	{
		MapModel map = new MapModel(3, 2);
		map.SetTile(2, 1, 7);
		File file = new File(folder.getRoot(), "level.map");
		new MapModel(4, 4).SaveMap(file.getPath());
		RandomAccessFile cut = new RandomAccessFile(file, "rw");
		cut.setLength(20);
		cut.close();
		assertFalse(map.LoadMap(file.getPath()));
		assertEquals(3, map.GetWidth());
		assertEquals(7, map.GetTile(2, 1));

		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(0x4D415000);
		out.writeInt(-4);
		out.writeInt(4);
		out.close();
		assertFalse(map.LoadMap(file.getPath()));
		assertEquals(2, map.GetHeight());
	}

	@Test
	public void ringToneIsSavedAndLoadedWithoutKeepingItsFileOpen() throws Exception
	{
		File ott = new File(folder.getRoot(), "tune.ott");
		NokiaRingToneEditor editor = new NokiaRingToneEditor();
		Container panel = (Container) editor.getContentPane().getComponent(0);
		((JTextPane) View(panel.getComponent(1))).setText("TEMPO 10 D E F# P");
		assertTrue(editor.Save(ott.getPath()));
		assertEquals(0, OpenHandles(ott));

		NokiaRingToneEditor opened = new NokiaRingToneEditor();
		assertTrue(opened.Load(ott.getPath()));
		assertEquals(0, OpenHandles(ott));
		Container openedPanel = (Container) opened.getContentPane().getComponent(0);
		assertEquals("TEMPO 10 D E F# P", ((JTextPane) View(openedPanel.getComponent(1))).getText());
	}
}
