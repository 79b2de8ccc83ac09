/*
 * Builds a level from two bundled binary resources and hands the results to static fields of
 * CowGameCanvas. The constructor slices the tile sheet once into TileLayer's shared tile images
 * and then drops the sheet. loadLevel reads a map file of three byte planes into temporary grids
 * and calls loadDefinitions to read the start position, objects and tile definitions. It then
 * copies the grids into three new TileLayers and frees the grids. Each call to loadLevel replaces
 * the canvas layers and arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
* Object to load levels and layers.
*/
public final class LevelLoader {

    /**
     * Map file number per level; loadLevel picks entry levelNum % 7, so levels 7 and 14 reuse the
     * map of level 0.
     */
    private static final int[] bgmapIds = { 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7 };
    /**
     * Definition file number per level, indexed by levelNum directly, so only levels 0 to 20 have
     * an entry.
     */
    private static final int[] defIds = { 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15};

    /**
     * Temporary grids indexed [column][row]; they only hold data between reading the map and
     * filling the layers.
     */
    private static int[][] foregroundGrid = new int[0][];
    private static int[][] backgroundGrid = new int[0][];
    private static int[][] overlayGrid = new int[0][];
    private static int tileWidth = 16;
    private static int tileHeight = 16;
    public static int mapWidth = 1;
    private static int mapHeight = 1;
    private String tileSheetPath = "/rohr.png";
    private static Image tileSheet = null;

    public LevelLoader (int width, int height) {
      if (tileSheet == null) {
        try {
          // Loaded only when no sheet is held; the constructor clears the field again at its end,
          // so each construction reloads the image.
          tileSheet = Image.createImage(tileSheetPath);
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }      

      // slices the shared tile images once
      new TileLayer(1, 1, tileSheet, tileWidth, tileHeight);
      // TileLayer keeps its slices in static fields, so the sheet is released here; loadLevel
      // later passes this null field, and TileLayer then skips slicing and reuses the stored tiles
      // and tile count.
      tileSheet = null;

      System.gc();
    }
    
    /**
    * Loads the definitions from a given level.
    * File has: a 12 byte header starting with Martha's start x and y, Objects, Tiles, Bricks
    */
    private final void loadDefinitions(int defId) {
            
            int l=0, i=0, j=0;
            
            // Opens the resource named def plus the id plus .bin, for example def3.bin for id 3.
            DataInputStream binaryInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("def").append (defId).append (".bin").toString()));
            // An IOException anywhere below is swallowed, leaving the canvas fields filled only up
            // to the failing read.
            try {
                    byte[] buffer = new byte[20];
                    int value = 0;
                    
                    // Read level header (w, h, ...)
                    binaryInputStream.readFully(buffer, 0, 12);
                    l = 0;
                    
                    // start x
                    value = buffer[l++] << 8 & 0xffff | buffer[l++] & 0xff;
                    // The two bytes above are read high byte first: bytes 0x01, 0x2C give 0x012C =
                    // 300, and the & 0xffff removes the sign extension of the high byte, so 0x80,
                    // 0x00 give 32768 rather than a negative value.
                    CowGameCanvas.cowX = value;
                    // The doc starts 20 px behind Martha and waits out his head start.
                    CowGameCanvas.docX = value-20;
                    CowGameCanvas.docDelay = 40;

                    // start y
                    value = buffer[l++] << 8 & 0xffff | buffer[l++] & 0xff;
                    CowGameCanvas.cowY = value;
                
                    CowGameCanvas.docY = value;
                    
                    // Load game objects
                    binaryInputStream.readFully(buffer, 0, 2);
                    l = 0;
                    
                    int objectCount = buffer[l++] << 8 & 0xffff | buffer[l++] & 0xff;
                    // Each object takes six ints: the five 16-bit values from its 10-byte record,
                    // then a 1 written at slot 5 for every object; object 2 occupies indices 12 to
                    // 17.
                    CowGameCanvas.objects = new int[objectCount*6];
                    for (i=0; i < objectCount; i++) {
                        binaryInputStream.readFully(buffer, 0, 10);
                        l = 0;
                        for (j=0; j < 5; j++) {
                            value = buffer[l++] << 8 & 0xffff | buffer[l++] & 0xff;
                            CowGameCanvas.objects[i*6+j] = value;
                        }
                        CowGameCanvas.objects[i*6+5] = 1; 
                    }    
                    
                    // Load tiles
                    binaryInputStream.readFully(buffer, 0, 2);
                    l = 0;
                    
                    int tileCount = buffer[l++] << 8 & 0xffff | buffer[l++] & 0xff;
                    // Each tile definition is eight 16-bit values from a 16-byte record, stored
                    // flat so that definition i starts at index i*8.
                    CowGameCanvas.tileDefinitions = new int[tileCount*8];
                    for (i=0; i < tileCount; i++) {
                        binaryInputStream.readFully(buffer, 0, 16);
                        l = 0;
                        for (j=0; j < 8; j++) {
                            value = buffer[l++] << 8 & 0xffff | buffer[l++] & 0xff;
                            CowGameCanvas.tileDefinitions[i*8+j] = value;
                        }
                    }    

                    // Skip bricks
                    binaryInputStream.readFully(buffer, 0, 2);
                    l = 0;
                    
                    int brickCount = buffer[l++] << 8 & 0xffff | buffer[l++] & 0xff;
                    // Brick records are 14 bytes each and are read only to move through the
                    // stream; nothing follows them.
                    for (i=0; i < brickCount; i++) {
                        binaryInputStream.readFully(buffer, 0, 14);
                    }    
                    binaryInputStream.close();
                                         
            } catch (IOException ex) {
            } 
     }
     
    /**
     * Loads the map layers and the definitions of a level.
     */
    public final void loadLevel(int levelNum) {

        CowGameCanvas.frameCounter = 12;

        // Load the background, foreground and overlay data from the map file
        int levelIndex = levelNum % 7;
        int bgMap = bgmapIds[levelIndex];

        // Map data
        DataInputStream binaryInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("bgmap").append (bgMap).append (".bin").toString()));
        try {
            byte[] buffer = new byte[20];
                    
            // Read map w and h (low byte first)
            binaryInputStream.readFully(buffer, 0, 4);

            // Width and height are read low byte first, unlike the definitions file: bytes 0x40,
            // 0x00 give a width of 64.
            int w = buffer[1] << 8 & 0xffff | buffer[0] & 0xff;
            int h = buffer[3] << 8 & 0xffff | buffer[2] & 0xff;
            backgroundGrid = new int[w][h];
            foregroundGrid = new int[w][h];
            overlayGrid = new int[w][h];

            int i = 0, j = 0;
            // The file holds three planes of w*h bytes, background, foreground and overlay, each
            // stored row by row; for w=64 and h=10, cell (5,2) sits at 2*64+5 = 133 in the
            // background plane, 773 in the foreground and 1413 in the overlay.
            byte[] mapBuffer = new byte[w*h*3];
            binaryInputStream.readFully(mapBuffer, 0, w*h*3);
            for (i=0; i<h; i++) {
                for (j=0; j<w; j++) {
                    // Bytes are sign-extended, so stored tile values must stay within 0 to 127;
                    // anything higher arrives negative and setCell rejects it.
                    backgroundGrid[j][i] = mapBuffer[i*w+j];
                    foregroundGrid[j][i] = mapBuffer[i*w+j+w*h];
                    overlayGrid[j][i] = mapBuffer[i*w+j+2*w*h];
                }
            }
            binaryInputStream.close();
        } catch (IOException ex) {
        } 
                    
        // Load level info, objects definitions, tiles, bricks
        loadDefinitions(defIds[levelNum]);
        
        // The foreground grid is indexed [column][row], so its length is the column count and the
        // length of its first column is the row count.
        mapWidth = foregroundGrid.length;
        mapHeight = foregroundGrid[0].length;
        CowGameCanvas.mainLayer = new TileLayer(mapWidth, mapHeight, tileSheet, tileWidth, tileHeight);
        CowGameCanvas.backLayer = new TileLayer(mapWidth, mapHeight, tileSheet, tileWidth, tileHeight);
        CowGameCanvas.frontLayer = new TileLayer(mapWidth, mapHeight, tileSheet, tileWidth, tileHeight);
        
        // setCell throws IndexOutOfBoundsException for a tile value at or above TileLayer's
        // maxTileIndex, which is the sheet's tile count plus one.
        for (int i = 0; i < mapHeight; i++) {
            for (int k = 0; k < mapWidth; k++) {
                CowGameCanvas.mainLayer.setCell(k, i, foregroundGrid[k][i]);
                CowGameCanvas.backLayer.setCell(k, i, backgroundGrid[k][i]);
                CowGameCanvas.frontLayer.setCell(k, i, overlayGrid[k][i]);
            }
        }
        
        // The grids are dropped once copied, so only the layers hold map data when the collection
        // is requested.
        foregroundGrid = null;
        backgroundGrid = null;
        overlayGrid = null;
        System.gc();

        CowGameCanvas.resetCamera(0, 0);
    }

}
