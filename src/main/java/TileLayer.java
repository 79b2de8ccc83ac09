import javax.microedition.lcdui.Image;

/**
 * Simple class to display a scrollable grid of tiles within a GameCanvas
 */

public final class TileLayer {

  
    /**
     * These fields are static, so each new layer overwrites the sizes of all the others.
     */
    public static int pixelWidth, pixelHeight;

    protected static int scrollX, scrollY;
  
    private int visibleCols, visibleRows;
    /**
     * The sheet geometry is static too and changes only when a non-null image is passed.
     */
    private static int tileCount, tilesPerRow, tileRows;
    private static Image[] tileImages;
    private int rowCount, colCount;
    private int[] cells;

    private int maxTileIndex;

    /**
     * Create a grid of tiles of the given size.
     */
    public TileLayer(int numCols, int numRows, Image image, int tilePixelWidth, int tilePixelHeight) {

        // Determine the pixel dimensions of this layer based on the tile and
        // map sizes.

        this.pixelWidth = numCols < 1
                || tilePixelWidth < 1 ? -1 : numCols
                        * tilePixelWidth;
        this.pixelHeight = numRows < 1
                || tilePixelHeight < 1 ? -1 : numRows
                        * tilePixelHeight;

        // Determine the number of 16 pixel columns and rows that fit within the
        // game canvas screen. Add 1 to handle partial tiles on the left, right,
        // top, and bottom sides.
        this.visibleCols = (CowGameCanvas.screenWidth + 16) >> 4;
        this.visibleRows = (CowGameCanvas.screenHeight + 16) >> 4;

        this.colCount = numCols;
        this.rowCount = numRows;

        // One extra cell beyond numCols*numRows.
        this.cells = new int[numCols * numRows + 1];
        if(image != null) {
	  this.tilesPerRow = image.getWidth()/tilePixelWidth;
	  this.tileRows = image.getHeight()/tilePixelHeight;
	  this.tileCount = (image.getWidth()/tilePixelWidth)*(image.getHeight()/tilePixelHeight);
	}
        // Tile indices run from 1 to tileCount; 0 means empty, so the limit is tileCount+1.
        this.sliceTiles(image, this.tileCount + 1, tilePixelWidth, tilePixelHeight, true);
    }

    /**
     * Sets the top-left pixel offset shared by all layers.
     *
     * @param x
     *            the new left-most pixel position
     * @param y
     *            the new top-most pixel position
     */
    public static void setScroll(int x, int y) {
          scrollX = x;
          scrollY = y;
    }

    /**
     * Sets the tile to draw in the indicated cell.
     */
    public final void setCell(int col, int row, int tileIndex) {
        
        // check the col/row
        if( col < 0 || col >= this.colCount || row < 0 || row >= this.rowCount )
        {
          throw new IndexOutOfBoundsException();
        }
        else
        {
            // check the tile
            if( tileIndex > 0  )
            {
                // Valid indices are 0 to maxTileIndex-1; 0 is allowed and is never drawn.
                if( tileIndex >= this.maxTileIndex )
                {
                  throw new IndexOutOfBoundsException();
                }
            }
            else if( tileIndex < 0 )
            {
                throw new IndexOutOfBoundsException();
            }
        }

        this.cells[row * this.colCount + col] = tileIndex;
    }

    /**
     * Retrieves the tile index at a specified cell.
     */
    public final int getCell(int col, int row) {
        if (col < 0 || col >= this.colCount
                || row < 0 || row >= this.rowCount) {
            // Out-of-range cells read as empty instead of throwing.
            return 0;
        } else {
            return this.cells[row * this.colCount + col];
        }
    }

    /**
     * Draws the visible part of the map, skipping empty cells.
     */
    public final void paint(javax.microedition.lcdui.Graphics g) {
        int x0 = -scrollX;
        // Scroll values are negative pixel offsets, and the low four bits give the offset inside a
        // tile: scrollX of -37 gives x0 of -5.
        x0 = -(x0 & 15);
        int y0 = -scrollY;
        y0 = -(y0 & 15);
        int x1 = 0;
        int y1 = 0;

        int drawCols = this.visibleCols;
        int drawRows = this.visibleRows;
        int colCount = this.colCount;
        int[] cells = this.cells;
        Image[] tileImages = this.tileImages;

        // The shift divides by 16, giving the first tile column on screen.
        int firstCol = -scrollX >> 4;
        int firstRow = -scrollY >> 4;
                    
        if (firstCol + drawCols > colCount) {
            drawCols = colCount - firstCol;
        }

        if (firstRow + drawRows > this.rowCount) {
            drawRows = this.rowCount - firstRow;
        }
        // Starts one row past the last visible row; each loop pass steps back one row before
        // drawing it.
        int offset = (firstRow + drawRows) * colCount;
        int tile = 0;

        x1 = x0;
        y1 = y0;
	// Rows are drawn from bottom to top, and the loop stops before reaching the two topmost
	// visible rows.
	while (--drawRows > 1) { //only draw tiles on screen
	  offset = offset - colCount;
	  y1 = y0 + (drawRows<<4);
	  x1 = x0;
	  int drawColCount = drawCols;
	  while (--drawColCount >= 0) {
	    if ((tile = offset+firstCol+drawColCount) >= 0) {
	          if ((tile = cells[tile]) > 0) {
  		      g.drawImage(tileImages[tile], x1+(drawColCount<<4), y1, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
		  }
	    }
	  }

	}
    }

    /**
     * Cuts the tile sheet into 16x16 tile images once for all layers.
     */
    private void sliceTiles(Image tiles, int maxTileIndex, int tileWidth, int tileHeight, boolean createImages) {
        this.maxTileIndex = maxTileIndex;
        
        if (this.tileImages == null && tiles != null) {
            // Slot 0 is left null so a tile index can be used directly as an array index.
            this.tileImages = new Image[(tileRows + 1) * tilesPerRow];

            for (int j=0; j < tileRows; j++) {
                for (int i=0; i < tilesPerRow; i++) {
                    // Source offsets shift by 4, which assumes 16x16 tiles whatever sizes are
                    // passed in.
                    tileImages[i + j * tilesPerRow + 1] = Image.createImage(tiles, i<<4, j<<4, 16, 16, 0);
                }
            }
        }        
        
    }
}
