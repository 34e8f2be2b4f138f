package com.elrivan.Desktop.GUI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;

/**
 * Model for tilemap in the Map editor.  It stores the tile number at each
 * location.  It can resize the map, load, and save map.
 */
public class MapModel extends Observable {
    /**
     * Written first by SaveMap and checked first by LoadMap. A file whose first int differs is
     * rejected.
     */
    private static final int MAP_MAGIC = 0x4D415000; // "MAP\0"
    private int nx, ny;
    /**
     * Indexed [x][y], column first, and every loop and the file layout follow this. Cells hold
     * tile numbers 0 to 255 kept as signed bytes.
     */
    private byte mapData[][];

    // Map has been modified since last saved
    private boolean modifiedFlag = false;

    /**
     * Allocate map image, and set into initial state.
     */
    public MapModel(int width, int height)
            throws MapModelException {
        New(width, height);
    }

    /**
     * Returns true if the model is in a modified state
     */
    public boolean isModified() {
        return modifiedFlag;
    }

    /**
     * Get width of map
     */
    public int GetWidth() {
        return nx;
    }

    /**
     * Get height of map
     */
    public int GetHeight() {
        return ny;
    }

    /**
     * Start a new map of the specified size
     */
    public void New(int width, int height)
            throws MapModelException {

        if (width < 1 || height < 1)
            throw new MapModelException("Invalid dimensions");

        mapData = new byte[width][height];

        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                mapData[x][y] = 0;

        // Sizes are set before observers are notified, so listeners read the new dimensions.
        nx = width;
        ny = height;
        modifiedFlag = false;
        setChanged();
        notifyObservers();
    }

    /**
     * Resize the map to the specified dimensions.  The existing map
     * data keeps its position and is cut off where it no longer fits,
     * and any space to the right or below will be set to zero.
     * @throws MapModelException if a dimension is less than 1
     */
    public void Resize(int width, int height)
            throws MapModelException {

        // Checked before any allocation, so a rejected call leaves the map unchanged.
        if (width < 1 || height < 1)
            throw new MapModelException("Invalid dimensions");

        // Allocate new map data array
        byte[][] newMapData = new byte[width][height];

        // Copy old map data to new array
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (y < ny && x < nx)
                    newMapData[x][y] = mapData[x][y];
                else
                    newMapData[x][y] = 0;

        // Replace old map data with new
        mapData = newMapData;
        // Example: 10x8 resized to 12x6 keeps columns 0-9 of rows 0-5, zeroes columns 10-11 and
        // drops rows 6-7.
        nx = width;
        ny = height;


        // Unlike New and LoadMap, a resize marks the map as modified.
        modifiedFlag = true;
        setChanged();
        notifyObservers();
    }

    /**
     * Set tile at location x,y to specified tile number
     */
    public void SetTile(int x, int y, int tileNumber)
            throws MapModelException {

        // The range fits one unsigned byte. For example, 200 is stored as byte -56.
        if (tileNumber < 0 || tileNumber >= 256)
            throw new MapModelException("Invalid tile number");

        if (x < 0 || x >= nx || y < 0 || y >= ny)
            throw new MapModelException("Map coordinates out of bounds");


        mapData[x][y] = (byte) tileNumber;

        modifiedFlag = true;
        setChanged();
        notifyObservers();
    }

    public int GetTile(int x, int y)
            throws MapModelException {

        if (x < 0 || x >= nx || y < 0 || y >= ny)
            throw new MapModelException("Map coordinates out of bounds");

        // The mask turns a stored -56 back into 200.
        return mapData[x][y] & 255; // Return as unsigned value
    }

    /**
     * Load specified map file into the map model.  Returns true if
     * the map data was loaded successfully.  Returns false if there was
     * an error in the file format or error reading the file.
     */
    boolean LoadMap(String filename) {

        boolean status = false;

        try (FileInputStream fin = new FileInputStream(filename)) {
            DataInputStream din = new DataInputStream(fin);

            // Layout: int magic, int width, int height, then width*height bytes with y outer and x
            // inner. The ints are big-endian as DataInputStream reads them. This must match
            // SaveMap.
            int magic = din.readInt();
            // On any other magic, a size below 1 or a file that ends early, the model is left as
            // it was and false is returned.
            if (magic == MAP_MAGIC) {
                int width = din.readInt();
                int height = din.readInt();
                if (width < 1 || height < 1)
                    throw new IOException("Invalid dimensions");
                byte[][] newMapData = new byte[width][height];

                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        newMapData[x][y] = din.readByte();

                mapData = newMapData;
                nx = width;
                ny = height;
                // The map now equals its file, so it counts as unmodified.
                modifiedFlag = false;
                setChanged();
                notifyObservers();
                status = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Save map data to specified file.  The filename extension of .map
     * will be added if not already present.  Returns true on success.
     */
    boolean SaveMap(String filename) {

        boolean status = false;

        // The name is replaced before opening, so the adjusted name is the file written.
        filename = Tools.AutoFileExtension(filename, ".map");

        try (FileOutputStream fout = new FileOutputStream(filename)) {
            DataOutputStream dout = new DataOutputStream(fout);

            dout.writeInt(MAP_MAGIC);
            dout.writeInt(nx);
            dout.writeInt(ny);

            // Same y-outer, x-inner order that LoadMap reads.
            for (int y = 0; y < ny; y++)
                for (int x = 0; x < nx; x++)
                    dout.writeByte(mapData[x][y]);

            // Clearing the flag and notifying lets observers show the saved state.
            modifiedFlag = false;
            setChanged();
            notifyObservers();
            status = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }
}
