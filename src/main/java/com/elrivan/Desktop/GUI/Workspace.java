/*
 * Manages a project workspace as a Swing tree of source and resource files grouped into folders by
 * file suffix, and opens each file in a matching editor frame on the shared desktop. Workspaces
 * are read from a binary workspace file (Load) or from a text descriptor (Import), and written
 * back by Save. Compile reads every BASIC file, from its open editor or from disk, and parses it
 * with this object as the error callback. It gives each file a global offset range and links the
 * resulting modules into one byte array. Mouse, menu and internal-frame events keep currentNode,
 * popupFolder and activeFrame in step with what the user is doing.
 */
package com.elrivan.Desktop.GUI;

import com.elrivan.Desktop.BASIC.Parser;
import com.elrivan.Desktop.BASIC.ParserCallbacks;
import com.elrivan.Desktop.BASIC.Token;
import com.elrivan.Desktop.CodeGen.Linker;
import com.elrivan.Desktop.CodeGen.LinkerException;
import com.elrivan.Desktop.CodeGen.Module;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * One instance is the listener for its own tree, its popup menu items and every editor frame it
 * opens. Each event method therefore tells sources apart by identity against its own fields.
 */
class Workspace extends JInternalFrame implements	TreeSelectionListener,
													ActionListener,
													MouseListener,
													InternalFrameListener,
													ParserCallbacks
{
	/**
	 * Workspace file signatures. Load accepts the first three; Save always writes MBW_MAGIC_1.
	 * Only MBW_MAGIC_1 and MBW_MAGIC_TEST_1 carry the extra web text and phone size fields.
	 */
	private static final int MBW_MAGIC = 0x4d425700;
	private static final int MBW_MAGIC_1 = 0x4d425701;
	private static final int MBW_MAGIC_TEST_1 = 0x4d4257fe;
	private static final int MBW_MAGIC_TEST_2 = 0x4d4257ff;

	private JTree tree;
	/**
	 * Built with asksAllowsChildren set, so folder nodes, created with allowsChildren true, show
	 * as folders even when empty, while file nodes, created with false, show as leaves.
	 */
	private DefaultTreeModel treeModel;
	/**
	 * Fixed folder nodes under the root. Insert chooses among them by file suffix, and Save, Close
	 * and GetResources each walk them in this order.
	 */
	private DefaultMutableTreeNode root, basFiles, mapFiles, tilFiles, imgFiles, soundFiles, otherFiles;

	/**
	 * Node under the last mouse press, set in mousePressed; the Remove menu item removes this
	 * node.
	 */
	private DefaultMutableTreeNode currentNode;

	private JPopupMenu filePopupMenu;
	private JPopupMenu rootPopupMenu;
	private JMenuItem newMenuItem;
	private JMenuItem addMenuItem;
	private JMenuItem removeMenuItem;
	private JPopupMenu otherPopupMenu;
	private JMenuItem otherAddMenuItem;
	
	/**
	 * Project settings persisted by Save and Load. Import fills only the name, description,
	 * version, vendor, icon and the two flags, and leaves the rest as they were.
	 */
	String projectName = "";
	String projectDescription = "";
	String projectVersion = "";
	String projectVendor = "";
	String projectIcon = "";
	String wwwTitle = "";
	String wwwKeywords = "";
	String wwwShortDescription = "";
	String wwwLongDescription = "";
	boolean NetworkIOModuleFlag = false;
	boolean GameFlag = false;
    int phonePixelSize = 8;
	/**
	 * Written and read only in the MBW_MAGIC_1 layout; Import ignores the PhoneWidth: and
	 * PhoneHeight: lines and keeps these values.
	 */
	int phoneWidth = 100;
	int phoneHeight = 100;
	
	/**
	 * Editor frame that currently has focus; set when a frame is selected or activated and cleared
	 * on deactivation.
	 */
	WorkspaceFrame activeFrame = null;

	/**
	 * Folder whose popup was last shown. actionPerformed reads it to decide which file filters and
	 * dialog title the chooser gets.
	 */
	Object popupFolder;
	
	/**
	 * Parser of the most recent file compiled; a new one is made for each BASIC file.
	 */
	Parser parser;
	
	Workspace()
	{
		// Title, then resizable, closable, maximizable and iconifiable.
		super("Workspace", true, true, true, true);

		root = new DefaultMutableTreeNode("Workspace", true);
		basFiles = new DefaultMutableTreeNode("BASIC Source Files", true);
		mapFiles = new DefaultMutableTreeNode("Map Files", true);
		tilFiles = new DefaultMutableTreeNode("Tile Files", true);
		imgFiles = new DefaultMutableTreeNode("Image Files", true);
		soundFiles = new DefaultMutableTreeNode("Sound Files", true);
		otherFiles = new DefaultMutableTreeNode("Other Files", true);
		
		root.add(basFiles);
		root.add(mapFiles);
		root.add(tilFiles);
		root.add(imgFiles);
		root.add(soundFiles);
		root.add(otherFiles);

		// The model must exist before the JTree is built on it, and Insert adds every node through
		// it so that the view is told of changes.
		treeModel = new DefaultTreeModel(root, true);
		
		// Leaf files get Remove only, the root and typed folders get New and Add, and the Other
		// folder gets Add only. All items report to actionPerformed.
		filePopupMenu = new JPopupMenu();
		removeMenuItem = new JMenuItem("Remove");
		removeMenuItem.addActionListener(this);
		filePopupMenu.add(removeMenuItem);

		rootPopupMenu = new JPopupMenu();
		newMenuItem = new JMenuItem("New");
		newMenuItem.addActionListener(this);
		rootPopupMenu.add(newMenuItem);
		addMenuItem = new JMenuItem("Add");
		addMenuItem.addActionListener(this);
		rootPopupMenu.add(addMenuItem);
		
		otherPopupMenu = new JPopupMenu();
		otherAddMenuItem = new JMenuItem("Add");
		otherAddMenuItem.addActionListener(this);
		otherPopupMenu.add(otherAddMenuItem);
		
		// The tree listens to mouse presses on itself; mousePressed does the popup and open
		// handling, not the selection listener.
		tree = new JTree(treeModel);
		JScrollPane treeView = new JScrollPane(tree);
		tree.addTreeSelectionListener(this);
		tree.addMouseListener(this);

		Container c = getContentPane();
		c.add(treeView);
		
		InitTreeView();
	}
	
	/**
	 * For each typed folder, builds the path root to folder and collapses it when it has files, or
	 * expands it when empty, so an empty folder still shows as open. Runs at construction and
	 * after a successful Load.
	 */
	private void InitTreeView()
	{
		Object [] nodeList = new Object[2];
		nodeList[0] = root;
		nodeList[1] = basFiles;

		TreePath treePath = new TreePath(nodeList);
		
		if (basFiles.getChildCount() > 0)
		{
			tree.collapsePath(treePath);
		}
		else
		{
			tree.expandPath(treePath);
		}

		nodeList[1] = mapFiles;
		
		treePath = new TreePath(nodeList);
		
		if (mapFiles.getChildCount() > 0)
		{
			tree.collapsePath(treePath);
		}
		else
		{
			tree.expandPath(treePath);
		}
		
		nodeList[1] = tilFiles;
		
		treePath = new TreePath(nodeList);
		
		if (tilFiles.getChildCount() > 0)
		{
			tree.collapsePath(treePath);
		}
		else
		{
			tree.expandPath(treePath);
		}

		nodeList[1] = imgFiles;
		
		treePath = new TreePath(nodeList);
		
		if (imgFiles.getChildCount() > 0)
		{
			tree.collapsePath(treePath);
		}
		else
		{
			tree.expandPath(treePath);
		}

		nodeList[1] = soundFiles;
		
		treePath = new TreePath(nodeList);
		
		if (soundFiles.getChildCount() > 0)
		{
			tree.collapsePath(treePath);
		}
		else
		{
			tree.expandPath(treePath);
		}

		nodeList[1] = otherFiles;
		
		treePath = new TreePath(nodeList);
		
		if (otherFiles.getChildCount() > 0)
		{
			tree.collapsePath(treePath);
		}
		else
		{
			tree.expandPath(treePath);
		}		
	}
	
	/**
	 * Picks the folder from the file name's suffix, opens the matching editor first when openFlag
	 * is set, then appends a leaf at the end of that folder. endsWith is case-sensitive, so a name
	 * ending in ".MB2" or ".PNG" lands in Other Files and is not opened.
	 */
	private void Insert(WorkspaceFile workspaceFile, boolean openFlag)
	{
		DefaultMutableTreeNode parentNode = null;
		
		String fname = workspaceFile.getFilename();
		// Each suffix branch pairs one folder with one Open method; mousePressed and
		// OpenWorkspaceFrame rely on the same pairing by folder.
		if(fname.endsWith(".mb2"))
		{
			// insert any BASIC stuff
			if(openFlag)
			{
				OpenBasic(workspaceFile);
			}
			parentNode = basFiles;
		}
		else if(fname.endsWith(".map"))
		{
			if(openFlag)
			{
				OpenMap(workspaceFile);
			}
			parentNode = mapFiles;
		}
		else if(fname.endsWith(".til"))
		{
			if(openFlag)
			{
				OpenTile(workspaceFile);
			}
			parentNode = tilFiles;
		}
		else if(fname.endsWith(".png") || fname.endsWith(".gif") || fname.endsWith(".jpg"))
		{
			if(openFlag)
			{
				OpenImage(workspaceFile);
			}
			parentNode = imgFiles;
		}
		else if(fname.endsWith(".ott") || fname.endsWith(".wav"))
		{
			if(openFlag)
			{
				OpenOTT(workspaceFile);
			}
			parentNode = soundFiles;
		}
		else
		{
			// unknown file types are only listed, never opened
			parentNode = otherFiles;		
		}
		
		// The new leaf disallows children, so the tree draws it as a file. Reloading only the
		// parent refreshes that folder without collapsing the rest of the tree.
		treeModel.insertNodeInto(new DefaultMutableTreeNode(workspaceFile, false), parentNode, parentNode.getChildCount());
		treeModel.reload(parentNode);
	}
	
	/**
	 * Rebuilds the workspace from a text descriptor of key lines. Known keys set project fields or
	 * are skipped. Resource: lines become workspace files. Every other line is gathered as BASIC
	 * code inside a SUB MAIN block, which opens in a new editor tied to the descriptor file.
	 * Returns true when the file was read, or an EOFException ended it.
	 */
	boolean Import(String filename)
	{
		boolean loadedFlag = false;
		
		// All folders are emptied before reading, so a failed import leaves an empty tree, not the
		// previous workspace.
		basFiles.removeAllChildren();
		mapFiles.removeAllChildren();
		tilFiles.removeAllChildren();
		imgFiles.removeAllChildren();
		soundFiles.removeAllChildren();
		otherFiles.removeAllChildren();
		
		try
		{
			FileReader fileReader = new FileReader(filename);
			
			if(fileReader != null)
			{
				BufferedReader reader = new BufferedReader(fileReader);
				
				String line;
				
				// Collected body lines are appended with a leading newline, so the text reads "SUB
				// MAIN", each unknown line on its own line, then "ENDSUB".
				String code = "SUB MAIN";
				
				while((line = reader.readLine()) != null)
				{
					// process line
					if(line.startsWith("MIDlet-Name:"))
					{
						// The value starts after the first space. For "MIDlet-Name: Demo" the
						// space is at index 12, so the offset is 13 and the name is "Demo". With
						// no space indexOf gives -1, the offset is 0, and the whole line including
						// the key is kept.
						int offset = line.indexOf(' ') + 1;
						projectName = line.substring(offset);
					}
					else
					if(line.startsWith("MIDlet-Description:"))
					{
						int offset = line.indexOf(' ') + 1;
						projectDescription = line.substring(offset);
					}
					else
					if(line.startsWith("MIDlet-Version:"))
					{
						int offset = line.indexOf(' ') + 1;
						projectVersion = line.substring(offset);
					}
					else
					if(line.startsWith("MIDlet-Vendor:"))
					{
						int offset = line.indexOf(' ') + 1;
						projectVendor = line.substring(offset);
					}
					else
					if(line.startsWith("MIDlet-Icon:"))
					{
						int offset = line.indexOf(' ') + 1;
						projectIcon = line.substring(offset);
					}
					else
					if(line.startsWith("Applet-Name:")) {}
					else
					if(line.startsWith("NokiaSoundModule")) {}
					else
					if(line.startsWith("CoreModule")) {}
					else
					if(line.startsWith("IOModule")) {}
					else
					if(line.startsWith("NetworkIOModule"))
					{
						// Presence of the key alone sets the flag; any value after it is not read.
						NetworkIOModuleFlag = true;
					}
					else
					if(line.startsWith("GameFlag"))
					{
						GameFlag = true;
					}
					else
					if(line.startsWith("FormsModule")) {}
					else
					if(line.startsWith("PhoneWidth:")) {}
					else
					if(line.startsWith("PhoneHeight:")) {}
					else
					if(line.startsWith("Resource:"))
					{
						// get file name and insert into workspace
						int offset = line.indexOf(' ') + 1;
						// A value with ':' as its second character, such as a drive-letter path,
						// is used as is. Any other value is joined to MainFrame.currentDirectory
						// with the platform separator.
						String resourceName = line.substring(offset);
						
						if(resourceName.charAt(1) == ':')
						{
							// we have a full path
						}
						else
						{
							// we don't have a full path
							resourceName = MainFrame.currentDirectory + Character.toString(File.separatorChar) + resourceName;
						}
						// Resource entries get zero bounds, so SetInitialPosition decides where
						// their frames first appear. Passing false only lists the file and opens
						// no editor.
						WorkspaceFile workspaceFile = new WorkspaceFile(resourceName);
						workspaceFile.x = 0;
						workspaceFile.y = 0;
						workspaceFile.w = 0;
						workspaceFile.h = 0;
						Insert(workspaceFile, false);
					}
					else
					{
						code += "\n" + line;
					}
				}
				
				// Appended after the loop, so the block is closed even when the descriptor has no
				// body lines, giving just "SUB MAIN" and "ENDSUB".
				code += "\nENDSUB";
				
				// add the imported file and open it in an editor with the collected code
				WorkspaceFile workspaceFile = new WorkspaceFile(filename);
				workspaceFile.x = 0;
				workspaceFile.y = 0;
				workspaceFile.w = 0;
				workspaceFile.h = 0;
				Insert(workspaceFile, false);
				// The editor is filled with the generated code rather than loaded from disk, and
				// is linked to the descriptor's workspace file both ways. Compile will therefore
				// read this text from the open frame, not the descriptor file.
				EditorFrame editorFrame = new EditorFrame();
				editorFrame.setSize(600, 400);
				editorFrame.SetText(code);
				MainFrame.SetInitialPosition(editorFrame, workspaceFile.x, workspaceFile.y, workspaceFile.w, workspaceFile.h);
				editorFrame.addInternalFrameListener(this);
				MainFrame.desktopPane.add(editorFrame);
				editorFrame.setVisible(true);
				workspaceFile.setFrame(editorFrame);
				editorFrame.setWorkspaceFile(workspaceFile);
				try {
					// setSelected can throw when a listener vetoes the change; the veto is ignored
					// and activeFrame then stays as it was.
					editorFrame.setSelected(true);
					activeFrame = editorFrame;
				} catch(Exception e) {}

				loadedFlag = true;
			}
		}
		catch(EOFException e)
		{
			// An EOFException is also counted as a successful read.
			loadedFlag = true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			loadedFlag = false;
		}
		
		if(loadedFlag)
		{
			treeModel.reload(root);
		}
		
		return loadedFlag;
	}

	/**
	 * Reads a binary workspace file: a magic int, the project header, then records each made of a
	 * UTF name and x, y, w, h ints. The record loop has no count. readUTF throws EOFException at
	 * end of file, and that catch marks the load successful. An unknown magic number leaves the
	 * cleared tree and returns false.
	 */
	boolean Load(String filename)
	{
		boolean loadedFlag = false;
		
		basFiles.removeAllChildren();
		mapFiles.removeAllChildren();
		tilFiles.removeAllChildren();
		imgFiles.removeAllChildren();
		soundFiles.removeAllChildren();
		otherFiles.removeAllChildren();
		
		try
		{
			File f = new File(filename);
			// Parent directory of the workspace file; null when the given name has no directory
			// part, in which case record names are used unchanged.
			String workspaceDirectory = f.getParent();
			
			FileInputStream fileInputStream = new FileInputStream(filename);
			DataInputStream dataInputStream = new DataInputStream(fileInputStream);
			int magic = dataInputStream.readInt();
			
			// The base header is the same in all accepted layouts: five UTF strings, then the
			// network and game flags.
			if(magic == MBW_MAGIC || magic == MBW_MAGIC_1 || magic == MBW_MAGIC_TEST_1)
			{
				projectName = dataInputStream.readUTF();
				projectDescription = dataInputStream.readUTF();
				projectVersion = dataInputStream.readUTF();
				projectVendor = dataInputStream.readUTF();
				projectIcon = dataInputStream.readUTF();

				NetworkIOModuleFlag = dataInputStream.readBoolean();
				GameFlag = dataInputStream.readBoolean();
				
				// Only these two layouts carry the web text block and the phone width and height;
				// with MBW_MAGIC those fields keep their current values.
				if(magic == MBW_MAGIC_1 || magic == MBW_MAGIC_TEST_1)
				{
					wwwTitle = dataInputStream.readUTF();
					wwwKeywords = dataInputStream.readUTF();
					wwwShortDescription = dataInputStream.readUTF();
					wwwLongDescription = dataInputStream.readUTF();
					
					phoneWidth = dataInputStream.readInt();
					phoneHeight = dataInputStream.readInt();
				}
				
				String fname;
				
				// readUTF never returns null; the loop ends only when it throws, normally
				// EOFException after the last record.
				while((fname = dataInputStream.readUTF()) != null)
				{
					if(workspaceDirectory == null){}
					else
					{
						// add the full path
						f = new File(fname);
						
						// A bare name, such as one that Save shortened, is resolved against the
						// workspace directory and made absolute. A name that already has a
						// directory part is kept as stored.
						if(f.getParent() == null)
						{
							// we will assume we need to add a path
							f = new File(workspaceDirectory, fname);
							fname = f.getAbsolutePath();
						}
					}
					WorkspaceFile workspaceFile = new WorkspaceFile(fname);
					workspaceFile.x = dataInputStream.readInt();
					workspaceFile.y = dataInputStream.readInt();
					workspaceFile.w = dataInputStream.readInt();
					workspaceFile.h = dataInputStream.readInt();
					// Saved bounds are kept on the file and applied when it is later opened; no
					// editor is opened here.
					Insert(workspaceFile, false);
				}
								
				loadedFlag = true;
			}
		}
		catch(EOFException e)
		{
			loadedFlag = true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			loadedFlag = false;
		}
		
		if(loadedFlag)
		{
			treeModel.reload(root);
			InitTreeView();
		}
		
		return loadedFlag;
	}

	/**
	 * Writes the MBW_MAGIC_1 layout that Load reads, in the same field order, then one record per
	 * file folder by folder. With closeFlag set, open editor frames are also disposed while they
	 * are saved.
	 */
	void Save(String filename, boolean closeFlag)
	{
		try
		{
			filename = Tools.AutoFileExtension(filename, ".mbw");
			// Taken from the name after the extension step, so it is the directory the workspace
			// file is written into, and SaveChildren can shorten names relative to it.
			File f = new File(filename);
			String workspaceDirectory = f.getParent();
			
			FileOutputStream outputStream = new FileOutputStream(filename);
			DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
			
			dataOutputStream.writeInt(MBW_MAGIC_1);
			dataOutputStream.writeUTF(projectName);
			dataOutputStream.writeUTF(projectDescription);
			dataOutputStream.writeUTF(projectVersion);
			dataOutputStream.writeUTF(projectVendor);
			dataOutputStream.writeUTF(projectIcon);

			dataOutputStream.writeBoolean(NetworkIOModuleFlag);
			dataOutputStream.writeBoolean(GameFlag);

			dataOutputStream.writeUTF(wwwTitle);
			dataOutputStream.writeUTF(wwwKeywords);
			dataOutputStream.writeUTF(wwwShortDescription);
			dataOutputStream.writeUTF(wwwLongDescription);
			
			dataOutputStream.writeInt(phoneWidth);
			dataOutputStream.writeInt(phoneHeight);
			
			// Records are written folder by folder, but Load sorts them again by suffix through
			// Insert, so this order is not needed to restore folders.
			SaveChildren(dataOutputStream, basFiles, workspaceDirectory, closeFlag);
			SaveChildren(dataOutputStream, mapFiles, workspaceDirectory, closeFlag);
			SaveChildren(dataOutputStream, tilFiles, workspaceDirectory, closeFlag);
			SaveChildren(dataOutputStream, imgFiles, workspaceDirectory, closeFlag);
			SaveChildren(dataOutputStream, soundFiles, workspaceDirectory, closeFlag);
			SaveChildren(dataOutputStream, otherFiles, workspaceDirectory, closeFlag);
			dataOutputStream.close();
		}
		catch(IOException e)
		{
			// A file that cannot be created (FileNotFoundException) is reported the same way.
			JOptionPane.showInternalMessageDialog(MainFrame.desktopPane, "Error saving workspace file", "Alert", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Writes one record per file leaf of the folder: its name, then x, y, w, h. Open frames first
	 * update those bounds and save their own file when modified, so the workspace and the files
	 * stay consistent.
	 */
	private void SaveChildren(DataOutput dataOutput, DefaultMutableTreeNode parent, String workspaceDirectory, boolean closeFlag) throws IOException
	{
		Enumeration children = parent.children();
		
		while(children.hasMoreElements())
		{
			Object node = children.nextElement();
			
			if(node instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
				Object userObject = treeNode.getUserObject();
				if(userObject instanceof WorkspaceFile)
				{
					WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
					WorkspaceFrame workspaceFrame = workspaceFile.getFrame();
					// A file with no open frame keeps the bounds it was loaded or created with
					// (zero for imported or added files).
					if(workspaceFrame != null)
					{
						workspaceFile.x = workspaceFrame.getX();
						workspaceFile.y = workspaceFrame.getY();
						workspaceFile.w = workspaceFrame.getWidth();
						workspaceFile.h = workspaceFrame.getHeight();
						if(workspaceFrame.isModified())
						{
							workspaceFrame.Save(workspaceFile.getAbsolutePath());
						}
						// The frame is disposed but stays attached to the file, so a later
						// getFrame still returns it.
						if(closeFlag)
						{
							workspaceFrame.dispose();
						}
					}
					
					// A file in the same directory as the workspace is stored by bare name, which
					// Load resolves against its own directory, so the project can move as a whole.
					// For a workspace at /p/game.mbw, /p/main.mb2 is stored as "main.mb2" while
					// /p/gfx/a.png stays absolute.
					String filename = workspaceFile.getAbsolutePath();
					if(workspaceDirectory == null){}
					else
					{
						File f = new File(filename);
						String fileDirectory = f.getParent();
						if(workspaceDirectory.equals(fileDirectory))
						{
							filename = f.getName();
						}
					}
					dataOutput.writeUTF(filename);
					dataOutput.writeInt(workspaceFile.x);
					dataOutput.writeInt(workspaceFile.y);
					dataOutput.writeInt(workspaceFile.w);
					dataOutput.writeInt(workspaceFile.h);
				}
			}
		}
	}
	
	/**
	 * Disposes every open editor frame after copying its position and size into its file, so a
	 * following Save still records the layout. The tree keeps all its nodes.
	 */
	void Close()
	{
		CloseChildren(basFiles);
		CloseChildren(mapFiles);
		CloseChildren(tilFiles);
		CloseChildren(imgFiles);
		CloseChildren(soundFiles);
		CloseChildren(otherFiles);
	}

	private void CloseChildren(DefaultMutableTreeNode parent)
	{
		Enumeration children = parent.children();
		
		while(children.hasMoreElements())
		{
			Object node = children.nextElement();
			
			if(node instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
				Object userObject = treeNode.getUserObject();
				if(userObject instanceof WorkspaceFile)
				{
					WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
					WorkspaceFrame workspaceFrame = workspaceFile.getFrame();
					if(workspaceFrame != null)
					{
						workspaceFile.x = workspaceFrame.getX();
						workspaceFile.y = workspaceFrame.getY();
						workspaceFile.w = workspaceFrame.getWidth();
						workspaceFile.h = workspaceFrame.getHeight();
						workspaceFrame.dispose();
					}
				}
			}
		}
	}
	
	/**
	 * Paths of every non-BASIC file in the order maps, tiles, images, sounds, other files; BASIC
	 * sources are excluded. An empty workspace gives an empty Vector, not null.
	 */
	Vector GetResources()
	{
		Vector v = new Vector();
		
		for(int i=0; i<treeModel.getChildCount(mapFiles); i++)
		{
			Object node = treeModel.getChild(mapFiles, i);
			
			if(node instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
				Object userObject = treeNode.getUserObject();
				if(userObject instanceof WorkspaceFile)
				{
					WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
					v.addElement(workspaceFile.getAbsolutePath());
				}
			}
		}

		for(int i=0; i<treeModel.getChildCount(tilFiles); i++)
		{
			Object node = treeModel.getChild(tilFiles, i);
			
			if(node instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
				Object userObject = treeNode.getUserObject();
				if(userObject instanceof WorkspaceFile)
				{
					WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
					v.addElement(workspaceFile.getAbsolutePath());
				}
			}
		}

		for(int i=0; i<treeModel.getChildCount(imgFiles); i++)
		{
			Object node = treeModel.getChild(imgFiles, i);
			
			if(node instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
				Object userObject = treeNode.getUserObject();
				if(userObject instanceof WorkspaceFile)
				{
					WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
					v.addElement(workspaceFile.getAbsolutePath());
				}
			}
		}

		for(int i=0; i<treeModel.getChildCount(soundFiles); i++)
		{
			Object node = treeModel.getChild(soundFiles, i);
			
			if(node instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
				Object userObject = treeNode.getUserObject();
				if(userObject instanceof WorkspaceFile)
				{
					WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
					v.addElement(workspaceFile.getAbsolutePath());
				}
			}
		}

		for(int i=0; i<treeModel.getChildCount(otherFiles); i++)
		{
			Object node = treeModel.getChild(otherFiles, i);
			
			if(node instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
				Object userObject = treeNode.getUserObject();
				if(userObject instanceof WorkspaceFile)
				{
					WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
					v.addElement(workspaceFile.getAbsolutePath());
				}
			}
		}

		return v;
	}
	
	/**
	 * Returns null, not an empty array, when the map folder is empty, so callers must check.
	 * Otherwise slot i holds the path of the i-th child in tree order.
	 */
	String [] GetMapFilenames()
	{
		String [] filenames = null;
		
		int num = treeModel.getChildCount(mapFiles);

		if(num > 0)
		{
			filenames = new String[num];
			
			for(int i = 0; i < num; i++)
			{
				Object node = treeModel.getChild(mapFiles, i);
				
				if(node instanceof DefaultMutableTreeNode)
				{
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
					Object userObject = treeNode.getUserObject();
					if(userObject instanceof WorkspaceFile)
					{
						WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
						// A child without a WorkspaceFile would leave a null slot; Insert only
						// adds WorkspaceFile leaves.
						filenames[i] = workspaceFile.getAbsolutePath();
					}
				}
			}
		}
		return filenames;
	}
	
	/**
	 * Same contract as GetMapFilenames for the tile folder: null when empty, otherwise paths in
	 * tree order.
	 */
	String [] GetTileFilenames()
	{
		String [] filenames = null;
		
		int num = treeModel.getChildCount(tilFiles);
		
		if(num > 0)
		{
			filenames = new String[num];
			
			for(int i = 0; i < num; i++)
			{
				Object node = treeModel.getChild(tilFiles, i);
				
				if(node instanceof DefaultMutableTreeNode)
				{
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
					Object userObject = treeNode.getUserObject();
					if(userObject instanceof WorkspaceFile)
					{
						WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
						filenames[i] = workspaceFile.getAbsolutePath();
					}
				}
			}
		}
		return filenames;
	}
	
	/**
	 * Same contract for the image folder: null when empty, otherwise paths in tree order.
	 */
	String [] GetImgFilenames()
	{
		String [] filenames = null;
		
		int num = treeModel.getChildCount(imgFiles);
		
		if(num > 0)
		{
			filenames = new String[num];
			
			for(int i = 0; i < num; i++)
			{
				Object node = treeModel.getChild(imgFiles, i);
				
				if(node instanceof DefaultMutableTreeNode)
				{
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
					Object userObject = treeNode.getUserObject();
					if(userObject instanceof WorkspaceFile)
					{
						WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
						filenames[i] = workspaceFile.getAbsolutePath();
					}
				}
			}
		}
		return filenames;
	}
	
	/**
	 * Same contract for the sound folder: null when empty, otherwise paths in tree order.
	 */
	String [] GetSoundFilenames()
	{
		String [] filenames = null;
		
		int num = treeModel.getChildCount(soundFiles);
		
		if(num > 0)
		{
			filenames = new String[num];
			
			for(int i = 0; i < num; i++)
			{
				Object node = treeModel.getChild(soundFiles, i);
				
				if(node instanceof DefaultMutableTreeNode)
				{
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
					Object userObject = treeNode.getUserObject();
					if(userObject instanceof WorkspaceFile)
					{
						WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
						filenames[i] = workspaceFile.getAbsolutePath();
					}
				}
			}
		}
		return filenames;
	}
	
	//===================================
	// BASIC Parser interface methods
	//===================================
	
	int nerrors = 0;
	/**
	 * nerrors counts errors stored for the file being parsed and is reset before each file; ierror
	 * is the index that ShowError last displayed.
	 */
	int ierror = 0;
	
	/**
	 * Fixed capacity of ten; ParseError keeps only the first ten errors of a file.
	 */
	private int [] errorOffset = new int[10];
	private String [] errorMessage = new String[10];
	
	/**
	 * Called by the parser for each error. It stores the message and the token's start offset
	 * while fewer than ten are kept. Later errors are dropped and nerrors stays at 10.
	 */
	public void ParseError(String message, Token token)
	{
		if(nerrors < 10)
		{
			errorMessage[nerrors] = message;
			errorOffset[nerrors] = token.tokenStart;

			nerrors++;
		}
	}
	//===================================
	
	void ShowError(int errnum)
	{
		// Uses the editorFrame field, which Compile sets to the frame of the file whose errors are
		// stored. Callers must keep errnum between 0 and nerrors - 1.
		try {
			editorFrame.setSelected(true);
			activeFrame = editorFrame;
		} catch(Exception e) {}
		editorFrame.HighlightLine(errorOffset[errnum]);
		MainFrame.SetStatusBar(errorMessage[errnum]);
		ierror = errnum;
	}
	
	/**
	 * The four navigation methods step ierror through the stored errors of the last failed file;
	 * Next and Prev move by one from the error shown last.
	 */
	void FirstError()
	{
		ShowError(0);
	}

	void LastError()
	{
		ShowError(nerrors - 1);
	}

	void NextError()
	{
		ShowError(ierror + 1);
	}

	void PrevError()
	{
		ShowError(ierror - 1);
	}

	/**
	 * Maps a global source offset, in the space Compile assigns across all BASIC files, to the
	 * file whose range [debugStartOffset, debugEndOffset) holds it. It opens that file's editor if
	 * needed and highlights at the local offset. With ranges A [0,120) and B [120,200), offset 150
	 * selects B at local offset 30.
	 */
	void HighlightEOL(int startOffset, boolean makeVisible)
	{
		boolean compiledFlag = false;
		boolean foundFlag = false;
	
		try
		{
			// Search basFiles for offset
			Enumeration children = basFiles.children();
			
			while(children.hasMoreElements())
			{
				Object node = children.nextElement();
				
				if(node instanceof DefaultMutableTreeNode)
				{
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
					Object userObject = treeNode.getUserObject();
					if(userObject instanceof WorkspaceFile)
					{
						WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
						// A nonzero end offset on any file shows that a compile has assigned
						// ranges; without one the offset cannot be mapped and the recompile
						// message is shown.
						if(workspaceFile.debugEndOffset != 0)
						{
							compiledFlag = true;
						}
						// The end is exclusive, so an offset equal to one file's end belongs to
						// the next file.
						if(startOffset >= workspaceFile.debugStartOffset && startOffset < workspaceFile.debugEndOffset)
						{
							editorFrame = (EditorFrame) workspaceFile.getFrame();
							if(editorFrame == null)
							{
								OpenBasic(workspaceFile);
								editorFrame = (EditorFrame) workspaceFile.getFrame();
							}
							if(editorFrame != null)
							{
								editorFrame.setSelected(true);
								activeFrame = editorFrame;
								// Subtracting the file's start turns the global offset into an
								// offset within that file's own text.
								editorFrame.HighlightEOL(startOffset - workspaceFile.debugStartOffset, makeVisible);
								foundFlag = true;
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Any exception above, such as a vetoed selection, is printed, and then the same dialogs
		// decide the message from the two flags.
		if(!compiledFlag)
		{
			JOptionPane.showInternalMessageDialog(MainFrame.desktopPane, "Please recompile project and then enter source offset", "Compilation required", JOptionPane.ERROR_MESSAGE);
		}
		else
		if(!foundFlag)
		{
			JOptionPane.showInternalMessageDialog(MainFrame.desktopPane, "Invalid Source Offset", "Invalid Source Offset", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Set during Compile as the OR of what each parsed file reports, and reset at the start of
	 * each compile.
	 */
	private boolean formsModuleRequired = false;
	private boolean IOModuleRequired = false;
	private boolean soundModuleRequired = false;
	
	/**
	 * These accessors report results of the last Compile call, except the network one, which
	 * returns the project flag set by Load or Import.
	 */
	boolean FormsModuleRequired()
	{
		return formsModuleRequired;
	}
	
	boolean IOModuleRequired()
	{
		return IOModuleRequired;
	}

	boolean NetworkModuleRequired()
	{
		return NetworkIOModuleFlag;
	}

	boolean SoundModuleRequired()
	{
		return soundModuleRequired;
	}
	
	/**
	 * Frame of the BASIC file most recently compiled or mapped; ShowError and HighlightEOL use it.
	 */
	private EditorFrame editorFrame;
	
	/**
	 * Links the init module first, then the modules of each BASIC file in tree order, and returns
	 * the linked bytes. A file's source comes from its open editor, unsaved edits included, or
	 * from disk. Returns null when a file cannot be read or has parse errors; later files are then
	 * not compiled and their offset ranges are not updated.
	 */
	byte [] Compile(boolean debugFlag, boolean desktopFlag) throws LinkerException
	{
		Linker linker = new Linker();

		byte [] code = null;
	
		int offsetBase = 0;

		MainFrame.SetStatusBar("Compiling");
		
		// Reset so that module needs from an earlier compile do not carry over; each file's needs
		// are OR-ed in below.
		formsModuleRequired = false;
		IOModuleRequired = false;
		soundModuleRequired = false;
		
		// Linked before any BASIC module, so its code comes first in the output.
		Module init = InitModule.CreateModule(desktopFlag);
		
		linker.LinkModule(init);

		// Compile all BASIC source files
				
		Enumeration children = basFiles.children();
		
		while(children.hasMoreElements())
		{
			Object node = children.nextElement();
			
			if(node instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
				Object userObject = treeNode.getUserObject();
				if(userObject instanceof WorkspaceFile)
				{
					WorkspaceFile workspaceFile = (WorkspaceFile) userObject;
					
					editorFrame = (EditorFrame) workspaceFile.getFrame();
					
					String sourceCode;
					if (editorFrame != null)
					{
						sourceCode = editorFrame.GetSourceCode();
					}
					else
					{
						// Disk text is joined with "\n" after every line, including the last, so
						// line breaks are normalised before parsing.
						sourceCode = null; // load from file
						try
						{
							FileReader fileReader = new FileReader(workspaceFile.getFile());
							BufferedReader reader = new BufferedReader(fileReader);
							StringBuffer sb = new StringBuffer();
							String line;
							while ((line = reader.readLine()) != null)
							{
								sb.append(line);
								sb.append("\n");
							}
							sourceCode = sb.toString();
						}
						catch (IOException e)
						{
							// An unreadable source stops the compile, as a parse error does.
							MainFrame.SetStatusBar("Unable to read " + workspaceFile.getAbsolutePath());
							return null;
						}
					}
					
					// offsetBase makes the parser's offsets global across files; the first file
					// starts at 0.
					parser = new Parser(this, sourceCode, offsetBase, debugFlag, desktopFlag);
					
					// Reset just before parsing, so the stored errors and ShowError always refer
					// to the current file.
					nerrors = 0;
					ierror = 0;
							
					Vector moduleList = parser.Parse();

					// On the first failing file an editor is opened if needed so that ShowError
					// has a frame to highlight, then compilation stops with no code.
					if(nerrors > 0)
					{
						if(editorFrame == null)
						{
							OpenBasic(workspaceFile);
							editorFrame = (EditorFrame) workspaceFile.getFrame();
						}
						ShowError(0);
						return null;
					}

					// The file's range starts where the previous file ended and grows by the
					// parser's reported offset. Two files of 120 and 80 get [0,120) and [120,200),
					// the ranges HighlightEOL searches.
					workspaceFile.debugStartOffset = offsetBase;
					offsetBase += parser.getOffset();
					workspaceFile.debugEndOffset = offsetBase;

					this.formsModuleRequired |= parser.FormsModuleRequired();
					this.IOModuleRequired |= parser.IOModuleRequired();
					this.soundModuleRequired |= parser.SoundModuleRequired();
						
					Enumeration modules = moduleList.elements();

					while(modules.hasMoreElements())
					{
						Module module = (Module) modules.nextElement();
						linker.LinkModule(module);
					}
				}
			}
		}
		
		// Reached only when every BASIC file parsed without errors; an empty BASIC folder still
		// yields the init module's code.
		code = linker.toByteArray();

		MainFrame.SetStatusBar("Compile completed");

		return code;
	}
	
	//=====================================
	// event processing
	//=====================================
	
	public void actionPerformed(ActionEvent e)
	{
		// Dispatches on the menu item that fired. New and Add set up a file chooser from
		// popupFolder and remember the chosen directory in MainFrame.currentDirectory.
		Object source = e.getSource();
		if(source == newMenuItem)
		{
			JFileChooser chooser = new JFileChooser();

			if(MainFrame.currentDirectory == null)
			{
			}
			else
			{
				chooser.setCurrentDirectory(MainFrame.currentDirectory);
			}

			chooser.setMultiSelectionEnabled(false);
			
			// With the root popup every filter is added and each later title replaces the one
			// before; with a typed folder only that folder's filter is added.
			if(popupFolder == basFiles || popupFolder == root)
			{
				chooser.addChoosableFileFilter(MainFrame.mb2FileFilter);
				chooser.setDialogTitle("Create BASIC Source File");
			}

			if(popupFolder == mapFiles || popupFolder == root)
			{
				chooser.addChoosableFileFilter(MainFrame.mapFileFilter);
				chooser.setDialogTitle("Create Map File");
			}

			if(popupFolder == tilFiles || popupFolder == root)
			{
				chooser.addChoosableFileFilter(MainFrame.tilFileFilter);
				chooser.setDialogTitle("Create Tile File");
			}

			if(popupFolder == imgFiles || popupFolder == root)
			{
				chooser.addChoosableFileFilter(MainFrame.pngFileFilter);
				chooser.setDialogTitle("Create Image File");
			}

			if(popupFolder == soundFiles || popupFolder == root)
			{
				chooser.addChoosableFileFilter(MainFrame.ottFileFilter);
				chooser.setDialogTitle("Create Nokia OTT Sound File");
			}
			
			// The filter added last is the default, as its title is.
			FileFilter[] filters = chooser.getChoosableFileFilters();
			chooser.setFileFilter(filters[filters.length - 1]);
			
			// For the root, the BASIC filter is made the default and the title is generic.
			if(popupFolder == root)
			{
				chooser.setFileFilter(MainFrame.mb2FileFilter);
				chooser.setDialogTitle("Create File");
			}
			
			int returnVal = chooser.showDialog(MainFrame.desktopPane, "Create file");
			if(returnVal == JFileChooser.APPROVE_OPTION)
			{
				MainFrame.currentDirectory = chooser.getCurrentDirectory();
				FileFilter filter = chooser.getFileFilter();
				File file = chooser.getSelectedFile();
				
				// The chosen filter's extension is applied to the name, and Insert sorts by
				// suffix. So the extension, not the folder that was clicked, decides where the new
				// file is placed.
				if(filter != null && filter instanceof CustomFileFilter)
				{
					CustomFileFilter customFileFilter = (CustomFileFilter) filter;
					String fname = file.getAbsolutePath();
					fname = Tools.AutoFileExtension(fname, "." + customFileFilter.getExtension());
					file = new File(fname);
				}
				
				WorkspaceFile workspaceFile = new WorkspaceFile(file);

				// New files are opened right away so the user can start editing them.
				Insert(workspaceFile, true);
			}
		}
		else
		if(source == addMenuItem || source == otherAddMenuItem)
		{
			JFileChooser chooser = new JFileChooser();

			if(MainFrame.currentDirectory == null)
			{
			}
			else
			{
				chooser.setCurrentDirectory(MainFrame.currentDirectory);
			}

			// Several files can be added at once; each is inserted but not opened, and each is
			// placed by its own suffix.
			chooser.setMultiSelectionEnabled(true);
			
			if(popupFolder == basFiles || popupFolder == root)
			{
				chooser.addChoosableFileFilter(MainFrame.mb2FileFilter);
				chooser.setDialogTitle("Add BASIC Source File");
			}

			if(popupFolder == mapFiles || popupFolder == root)
			{
				chooser.addChoosableFileFilter(MainFrame.mapFileFilter);
				chooser.setDialogTitle("Add Map File");
			}

			if(popupFolder == tilFiles || popupFolder == root)
			{
				chooser.addChoosableFileFilter(MainFrame.tilFileFilter);
				chooser.setDialogTitle("Add Tile File");
			}

			if(popupFolder == imgFiles || popupFolder == root)
			{
				chooser.addChoosableFileFilter(MainFrame.pngFileFilter);
				chooser.setDialogTitle("Add Image File");
			}

			if(popupFolder == soundFiles || popupFolder == root)
			{
				chooser.addChoosableFileFilter(MainFrame.ottFileFilter);
				chooser.setDialogTitle("Add Nokia OTT Sound File");
			}
			
			// The Other folder's popup adds no filter, so its chooser keeps only the default
			// filter and title.
			if(popupFolder == root)
			{
				chooser.setFileFilter(MainFrame.mb2FileFilter);
				chooser.setDialogTitle("Add File");
			}
			
			int returnVal = chooser.showDialog(MainFrame.desktopPane, "Add file");
			if(returnVal == JFileChooser.APPROVE_OPTION)
			{
				MainFrame.currentDirectory = chooser.getCurrentDirectory();
				File [] files = chooser.getSelectedFiles();
				for(int i = 0; i < files.length; i++)
				{
					File file = files[i];
					WorkspaceFile workspaceFile = new WorkspaceFile(file);
					
					Insert(workspaceFile, false);
				}
			}
		}
		else
		if(source == removeMenuItem)
		{
			// Removes only the node from the tree; the file on disk is not touched.
			treeModel.removeNodeFromParent(currentNode);
		}
	}
	
	/**
	 * Selection changes need no handling; mousePressed selects the row itself and acts on it.
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
	}
	
	public void mouseClicked(MouseEvent e)
	{
	}
	
	public void mouseEntered(MouseEvent e)
	{
	}
	
	public void mouseExited(MouseEvent e)
	{
	}
	
	public void mouseReleased(MouseEvent e)
	{
	}
	
	public void mousePressed(MouseEvent e)
	{
		// Row -1 means the press was not on a node, so nothing is selected and no popup is shown.
		int selRow = tree.getRowForLocation(e.getX(), e.getY());
		tree.getPathForLocation(e.getX(), e.getY());
		
		if(selRow != -1)
		{
			int button = e.getButton();
			int clickCount = e.getClickCount();
			
			// Selecting the row first makes getLastSelectedPathComponent return the node under the
			// pointer, even for a right-click.
			tree.setSelectionRow(selRow);

			currentNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
			if(currentNode != null)
			{
				// Popups open only for the middle or right button; a left press on a folder just
				// selects it.
				if(	currentNode == root ||
					currentNode == basFiles ||
					currentNode == mapFiles ||
					currentNode == tilFiles ||
					currentNode == imgFiles ||
					currentNode == soundFiles)
				{
					// context sensing popup menu for root or directory
					if(button == MouseEvent.BUTTON2 || button == MouseEvent.BUTTON3)
					{
						popupFolder = currentNode;
						rootPopupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
				else
				if(currentNode == otherFiles)
				{
					// popup with just "Add" option
					if(button == MouseEvent.BUTTON2 || button == MouseEvent.BUTTON3)
					{
						popupFolder = currentNode;
						otherPopupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
				else
				{
					// context sensing popup menu for leaf item
					Object userObject = currentNode.getUserObject();
					if(userObject instanceof WorkspaceFile)
					{
						if(button == MouseEvent.BUTTON1)
						{
							// open file if doubleclick
							if(clickCount == 2)
							{
								WorkspaceFile workspaceFile = (WorkspaceFile) currentNode.getUserObject();
								
								// The open action is chosen by the parent folder; leaves under
								// Other Files have no editor and are not opened.
								Object folder = currentNode.getParent();
								if(folder == basFiles)
								{
									OpenBasic(workspaceFile);
								}
								else
								if(folder == mapFiles)
								{
									OpenMap(workspaceFile);
								}
								else
								if(folder == tilFiles)
								{
									OpenTile(workspaceFile);
								}
								else
								if(folder == imgFiles)
								{
									OpenImage(workspaceFile);
								}
								else
								if(folder == soundFiles)
								{
									OpenOTT(workspaceFile);
								}
							}
						}
						else
						if(button == MouseEvent.BUTTON2 || button == MouseEvent.BUTTON3)
						{
							// Remove acts on currentNode, which was set above to this leaf.
							filePopupMenu.show(e.getComponent(), e.getX(), e.getY());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reuses the file's existing frame, making it visible again if hidden, or builds an editor.
	 * The new editor is loaded from the file, placed with the saved bounds, registered with this
	 * listener, added to the desktop and linked both ways with the file. Either way the frame is
	 * selected.
	 */
	void OpenBasic(WorkspaceFile workspaceFile)
	{
		WorkspaceFrame workspaceFrame = workspaceFile.getFrame();

		if(workspaceFrame == null)
		{
			String filename = workspaceFile.getAbsolutePath();

			// Only the BASIC editor gets a default size before SetInitialPosition applies the
			// saved bounds.
			workspaceFrame = new EditorFrame();
			workspaceFrame.setSize(600, 400);
			workspaceFrame.Load(filename);
			MainFrame.SetInitialPosition(workspaceFrame, workspaceFile.x, workspaceFile.y, workspaceFile.w, workspaceFile.h);
			// Registering this object is what lets activation tracking and the save-on-close
			// prompt work for the frame.
			workspaceFrame.addInternalFrameListener(this);
			MainFrame.desktopPane.add(workspaceFrame);
			workspaceFrame.setVisible(true);
			// The two-way link lets SaveChildren find the frame from the file and
			// internalFrameClosing find the file from the frame.
			workspaceFile.setFrame(workspaceFrame);
			workspaceFrame.setWorkspaceFile(workspaceFile);
			SelectWorkspaceFrame(workspaceFrame);
		}
		else
		{
			if(!workspaceFrame.isVisible())
			{
				workspaceFrame.setVisible(true);
			}
			SelectWorkspaceFrame(workspaceFrame);
		}
	}
	
	/**
	 * Same reuse-or-create steps as OpenBasic, with a map editor and no default size.
	 */
	void OpenMap(WorkspaceFile workspaceFile)
	{
		WorkspaceFrame workspaceFrame = workspaceFile.getFrame();
		
		if(workspaceFrame == null)
		{
			String filename = workspaceFile.getAbsolutePath();

			workspaceFrame = new MapEditor();
			workspaceFrame.Load(filename);
			MainFrame.SetInitialPosition(workspaceFrame, workspaceFile.x, workspaceFile.y, workspaceFile.w, workspaceFile.h);
			workspaceFrame.addInternalFrameListener(this);
			MainFrame.desktopPane.add(workspaceFrame);
			workspaceFrame.setVisible(true);
			workspaceFile.setFrame(workspaceFrame);
			workspaceFrame.setWorkspaceFile(workspaceFile);
			SelectWorkspaceFrame(workspaceFrame);
		}
		else
		{
			if(!workspaceFrame.isVisible())
			{
				workspaceFrame.setVisible(true);
			}
			SelectWorkspaceFrame(workspaceFrame);
		}
	}

	/**
	 * Same reuse-or-create steps as OpenBasic, with a tile editor and no default size.
	 */
	void OpenTile(WorkspaceFile workspaceFile)
	{
		WorkspaceFrame workspaceFrame = workspaceFile.getFrame();
		
		if(workspaceFrame == null)
		{
			String filename = workspaceFile.getAbsolutePath();

			workspaceFrame = new TileEditor();
			workspaceFrame.Load(filename);
			MainFrame.SetInitialPosition(workspaceFrame, workspaceFile.x, workspaceFile.y, workspaceFile.w, workspaceFile.h);
			workspaceFrame.addInternalFrameListener(this);
			MainFrame.desktopPane.add(workspaceFrame);
			workspaceFrame.setVisible(true);
			workspaceFile.setFrame(workspaceFrame);
			workspaceFrame.setWorkspaceFile(workspaceFile);
			SelectWorkspaceFrame(workspaceFrame);
		}
		else
		{
			if(!workspaceFrame.isVisible())
			{
				workspaceFrame.setVisible(true);
			}
			SelectWorkspaceFrame(workspaceFrame);
		}
	}

	/**
	 * Same reuse-or-create steps as OpenBasic, with an image editor and no default size.
	 */
	void OpenImage(WorkspaceFile workspaceFile)
	{
		WorkspaceFrame workspaceFrame = workspaceFile.getFrame();
		
		if(workspaceFrame == null)
		{
			String filename = workspaceFile.getAbsolutePath();

			workspaceFrame = new ImageEditor();
			workspaceFrame.Load(filename);
			MainFrame.SetInitialPosition(workspaceFrame, workspaceFile.x, workspaceFile.y, workspaceFile.w, workspaceFile.h);
			workspaceFrame.addInternalFrameListener(this);
			MainFrame.desktopPane.add(workspaceFrame);
			workspaceFrame.setVisible(true);
			workspaceFile.setFrame(workspaceFrame);
			workspaceFrame.setWorkspaceFile(workspaceFile);
			SelectWorkspaceFrame(workspaceFrame);
		}
		else
		{
			if(!workspaceFrame.isVisible())
			{
				workspaceFrame.setVisible(true);
			}
			SelectWorkspaceFrame(workspaceFrame);
		}
	}
	
	/**
	 * Same reuse-or-create steps as OpenBasic, with the OTT sound editor and no default size.
	 */
	void OpenOTT(WorkspaceFile workspaceFile)
	{
		WorkspaceFrame workspaceFrame = workspaceFile.getFrame();

		if(workspaceFrame == null)
		{
			String filename = workspaceFile.getAbsolutePath();

			workspaceFrame = new NokiaRingToneEditor();
			workspaceFrame.Load(filename);
			MainFrame.SetInitialPosition(workspaceFrame, workspaceFile.x, workspaceFile.y, workspaceFile.w, workspaceFile.h);
			workspaceFrame.addInternalFrameListener(this);
			MainFrame.desktopPane.add(workspaceFrame);
			workspaceFrame.setVisible(true);
			workspaceFile.setFrame(workspaceFrame);
			workspaceFrame.setWorkspaceFile(workspaceFile);
			SelectWorkspaceFrame(workspaceFrame);
		}
		else
		{
			if(!workspaceFrame.isVisible())
			{
				workspaceFrame.setVisible(true);
			}
			SelectWorkspaceFrame(workspaceFrame);
		}
	}
	
	/**
	 * A vetoed selection throws and is ignored, leaving activeFrame unchanged; null frames are
	 * skipped.
	 */
	void SelectWorkspaceFrame(WorkspaceFrame workspaceFrame)
	{
		if(workspaceFrame != null)
		{
			try
			{
				workspaceFrame.setSelected(true);
				activeFrame = workspaceFrame;
			}
			catch(Exception e) {
		}
		}
	}
	
	/**
	 * Opens a file by its folder rather than its name. Unlike the Open methods, it also builds a
	 * new frame when the existing one is hidden, then selects whatever frame the file ends up
	 * linked to.
	 */
	void OpenWorkspaceFrame(WorkspaceFile workspaceFile, Object folder)
	{
		WorkspaceFrame workspaceFrame = workspaceFile.getFrame();
		
		if(workspaceFrame == null || !workspaceFrame.isVisible())
		{
			String filename = workspaceFile.getAbsolutePath();
			
			if(folder == basFiles)
			{
				workspaceFrame = new EditorFrame();
				workspaceFrame.setSize(600, 400);
			}
			else
			if(folder == mapFiles)
			{
				workspaceFrame = new MapEditor();
			}
			else
			if(folder == tilFiles)
			{
				workspaceFrame = new TileEditor();
			}
			else
			if(folder == imgFiles)
			{
				workspaceFrame = new ImageEditor();
			}
			else
			if(folder == soundFiles)
			{
				workspaceFrame = new NokiaRingToneEditor();
			}
			if(workspaceFrame != null)
			{
				workspaceFrame.Load(filename);
				MainFrame.SetInitialPosition(workspaceFrame, workspaceFile.x, workspaceFile.y, workspaceFile.w, workspaceFile.h);
				workspaceFrame.addInternalFrameListener(this);
				MainFrame.desktopPane.add(workspaceFrame);
				workspaceFrame.setVisible(true);
				workspaceFile.setFrame(workspaceFrame);
				workspaceFrame.setWorkspaceFile(workspaceFile);
			}
		}
		workspaceFrame = workspaceFile.getFrame();
		if(workspaceFrame != null)
		{
			try
			{
				workspaceFrame.setSelected(true);
				activeFrame = workspaceFrame;
			}
			catch(Exception e) {
		}
		}
	}
	
	//===================================
	// InternalFrameListener interface
	//===================================
	
	public void internalFrameActivated(InternalFrameEvent e)
	{
		// Frames opened by this workspace report here, and activeFrame follows whichever one gains
		// focus.
		JInternalFrame internalFrame = (JInternalFrame)e.getSource();
		if(internalFrame instanceof WorkspaceFrame)
		{
			activeFrame = (WorkspaceFrame) internalFrame;
		}
	}
	
	public void internalFrameClosed(InternalFrameEvent e)
	{
	}
	
	/**
	 * Runs before a workspace editor closes. A modified frame asks to save: Yes writes it to its
	 * file, while No or closing the dialog drops the changes.
	 */
	public void internalFrameClosing(InternalFrameEvent e)
	{
		JInternalFrame internalFrame = (JInternalFrame) e.getSource();
		if(internalFrame instanceof WorkspaceFrame)
		{
			WorkspaceFrame workspaceFrame = (WorkspaceFrame) internalFrame;
			
			WorkspaceFile workspaceFile = workspaceFrame.getWorkspaceFile();
			if(workspaceFrame.isModified())
			{
				int res = JOptionPane.showInternalConfirmDialog(workspaceFrame, "Save now?", "File modified", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				switch(res)
				{
					case JOptionPane.YES_OPTION:
						workspaceFrame.Save(workspaceFile.getAbsolutePath());
						break;
						
				}
			}
				
			// The frame is disposed here, whatever default close operation it has.
			workspaceFrame.dispose();
			// Clearing the link makes the next open build a fresh frame rather than reuse the
			// disposed one.
			workspaceFile.setFrame(null);
		}
	}
	
	public void internalFrameDeactivated(InternalFrameEvent e)
	{
		// Cleared on any workspace frame losing focus; the next activation sets it again.
		JInternalFrame internalFrame = (JInternalFrame) e.getSource();
		if(internalFrame instanceof WorkspaceFrame)
		{
			activeFrame = null;
		}
	}
	
	public void internalFrameDeiconified(InternalFrameEvent e)
	{
	}
	
	public void internalFrameIconified(InternalFrameEvent e)
	{
	}
	
	public void internalFrameOpened(InternalFrameEvent e)
	{
	}
}
