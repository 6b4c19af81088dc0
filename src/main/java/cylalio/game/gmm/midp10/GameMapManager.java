package cylalio.game.gmm.midp10;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cylalio.mobile.GameDataLoader;

/**
 * Loads one stage of a tiled map from a resource and keeps a grid-aligned offscreen covering the
 * view. setup must run before loadStage and load: loadStage calls the owner and sizes layers with
 * extraLayers, and load draws into the offscreen setup creates.
 */
public final class GameMapManager {

    private Image[] images;
    private GameDataLoader owner;
    private Image offscreen;

    /**
     * Size of map unit
     */
    public static int[] gridSize = new int[2];
    /**
     * Size of game window
     */
    public int[] viewSize = new int[2];
    /**
     * Pixels size of map
     */
    public int[] mapPixelSize = new int[2];
    /**
     * Left top point(base 0) of view rectangle
     */
    public int[] viewOrigin = new int[2];
    /**
     * Count of grids of the offscreen in width and height
     */
    public int[] gridCount = new int[2];
    /**
     * x & y offset for the view window
     */
    private int[] scrollOffset = new int[2];
    /**
     * The position of stage related to the left top point(base 0) of map
     */
    public int[] stageOrigin = new int[2];
    /**
     * The position of stage related to the left top point(base 0) of map, in pixels
     */
    public int[] stageOffsetPx = new int[2];
    /**
     * Count of layers
     */
    public int layerCount;
    /**
     * Count of grids in width and height of map
     */
    public int gridXCount;
    public int gridYCount;
    /**
     * Specify extra layers
     */
    public int extraLayers;
    /**
     * Count of stages
     */
    public int stageCount;
    /**
     * Index of image for every layer
     */
    public int[] imageIndexes;
    /**
     * Tile count for every layer
     */
    private int[] unitCounts;
    /**
     * Scroll offset
     */
    private int[] scrollPos = new int[2];
    /**
     * Left top draw point
     */
    private int[] drawPos = new int[2];
    /**
     * Tile offset of top left position for every layer, layerCount x tileCount x 2 (x, y)
     */
    private int[][][] cellOffsets;
    /**
     * Image's horizontal tile count for every layer
     */
    public static int[] columns;
    /**
     * Count of grids in width after which the background image repeats
     */
    private int bgRepeatWidth;
    /**
     * Count of grids in height after which the background image repeats
     */
    private int bgRepeatHeight;
    /**
     * Layer Tiles Ref,layerCount x iHeightCount x iWidthCount
     */
    private byte[][][] layerData;
    /**
     * Layer Types(1 - drawn tile layer, 4 - dynamic)
     */
    private byte[] layerType;
    /**
     * The background image index of images
     */
    private int bgIndex = -1;
    /**
     * If data is OK
     */
    private boolean ready;
    /**
     * If the last stage was loaded
     */
    private boolean loaded;
    /**
     * Other game data loaded ok?
     */
    private boolean globalLoaded = false;
    /**
     * Global sprite data, one short[] per sprite type
     */
    public static short[][] spriteGlobalData;
    /**
     * Data read for the current stage
     */
    public static short[][] stageData;

    /**
     * Set the view, grid and layer parameters and create the offscreen.
     * @param owner
     * @param view_originX Left position of the view
     * @param view_originY Top position of the view
     * @param view_width Width of the view
     * @param view_height Height of the view
     * @param grid_width Width of Grid - the basic unit
     * @param grid_height Height of Grid
     * @param iUnitCounts Level item counts of every layer
     * @param columns Level item image columns of every layer
     * @param extraLayers Specify extra layers
     * @param bgIndex Specify the index of image for background, or -1
     * @param bgRepeatWidth Count of grids in width after which the background repeats
     * @param bgRepeatHeight Count of grids in height after which the background repeats
     */
    public final void setup( GameDataLoader owner, int view_originX, int view_originY, int view_width, int view_height, int grid_width, int grid_height,
            int[] iUnitCounts, int[] columns, int extraLayers, int bgIndex, int bgRepeatWidth, int bgRepeatHeight ) {
        this.owner = owner;

        this.viewOrigin[0] = view_originX;
        this.viewOrigin[1] = view_originY;
        this.viewSize[0] = view_width;
        this.viewSize[1] = view_height;

        this.unitCounts = iUnitCounts;
        // columns and gridSize are static, so setup on any manager replaces them for every
        // instance.
        this.columns = columns;
        this.extraLayers = extraLayers;
        this.bgIndex = bgIndex;
        this.bgRepeatWidth = bgRepeatWidth;
        this.bgRepeatHeight = bgRepeatHeight;
        this.gridSize[0] = grid_width;
        this.gridSize[1] = grid_height;

        // Needs viewSize and gridSize set above. It also fixes stageOffsetPx from the stageOrigin
        // current at this moment.
        createOffscreen();
    }

    /**
     * Tile value t of a type 1 layer maps to cell t - 1 of its image, counted left to right, then
     * top to bottom. With 4 columns and 16-pixel grids, cell 5 sits at (16, 16). Layers of other
     * types keep a null entry. A zero column count, or a unitCounts array shorter than layerCount,
     * ends in false.
     */
    private boolean buildCellOffsets() {
        try {
            cellOffsets = new int[layerCount][][];
            // Scan all layers need cell offset
            for ( int i = 0; i < layerCount; i++ ) {
                if ( layerType[i] == 1 ) {
                    // create array for every layer
                    cellOffsets[i] = new int[unitCounts[i]][2];
                    for ( int iCell = 0; iCell < unitCounts[i]; iCell++ ) {
                        // calculate the cell offset
                        cellOffsets[i][iCell][0] = gridSize[0] * ( iCell % columns[i] );
                        cellOffsets[i][iCell][1] = gridSize[1] * ( iCell / columns[i] );
                    }
                }
            }
            return true;
        } catch ( Exception e ) {
            return false;
        }
    }

    /**
     * Free the offscreen for saving some memory
     */
    public final void freeOffscreen() {
        // Any later draw into the offscreen throws NullPointerException until setup creates a new
        // one.
        offscreen = null;
        System.out.println( "GMM INFORMATION:offscreen has freed" );
    }

    public final void load( Image[] iImgs ) {
        try {
            drawPos[0] = 0;
            drawPos[1] = 0;
            this.images = iImgs;
            // cellOffsets must be built before drawing, since drawLayerTiles indexes it. With
            // ready false nothing is drawn.
            ready = checkImages() && buildCellOffsets();
            if ( ready ) {
                drawInitOffScreen();
            }
        } catch ( Exception e ) {
            System.out.println( "GMM FATAL:GMM stage load meet exception ,initialized failure!" );
            ready = false;
        }
    }

    /**
     * Check if the images exists
     * @return true if exists
     */
    private boolean checkImages() {
        // Fails when a type 1 layer's image is null or its index is out of range, or when bgIndex
        // points past the array or at a null image. A bgIndex of -1 means no background. The
        // bgIndex checks only run once all layer images are present.
        if ( images == null ) {
            System.out.println( "GMM FATAL:GMM Images is null,GMM stage initialized failure!" );
            return false;
        }
        boolean isAllLayerImageLoaded = true;
        try {
            //GMM will load the layer image
            for ( int i = 0; i < layerCount; i++ ) {
                if ( layerType[i] == 1 ) {
                    // Image indexes come from a signed byte, so a negative index also lands in the
                    // catch below.
                    isAllLayerImageLoaded = isAllLayerImageLoaded && images[imageIndexes[i]] != null;
                }
            }
        } catch ( Exception e ) {
            System.out.println( "GMM FATAL:GMM Images loaded error,Image index out of JPA boundary,GMM stage initialized failure!" );
            return false;
        }
        if ( !isAllLayerImageLoaded ) {
            System.out.println( "GMM FATAL:GMM Images loaded error,Image is null,GMM stage initialized failure!" );
        } else {
            if ( bgIndex >= images.length ) {
                System.out.println( "GMM FATAL:GMM Images loaded error,Background image index out of JPA boundary,GMM stage initialized failure!" );
                return false;
            }
            if ( bgIndex >= 0 && images[bgIndex] == null ) {
                System.out.println( "GMM FATAL:GMM Images loaded error,Background image is null,GMM stage initialized failure!" );
                return false;
            }
        }
        return isAllLayerImageLoaded;
    }

    /**
     * Draw the background and the tiles of a width x height grid block into the offscreen
     * @param offScreen
     * @param offscreenX
     * @param offscreenY
     * @param x
     * @param y
     * @param width
     * @param height
     * @throws Exception
     */
    private void drawBackgroundGrid( Image offScreen, int offscreenX, int offscreenY, int x, int y, int width, int height ) throws Exception {
        // An empty block returns before the null check, so a zero size never throws, even without
        // an offscreen.
        if ( width == 0 || height == 0 ) {
            return;
        }
        if ( offScreen == null ) {
            System.out.println( "GMM ERROR:offscreen  is null. error in method[drawMutiLayerGridImage],Please check initialized data!" );
            throw new java.lang.NullPointerException();
        }
        //->offscreen
        Graphics graphic = offScreen.getGraphics();
        if ( bgIndex >= 0 ) {
            try {
                // The clip keeps the single background draw inside this block. The image is
                // shifted by the block's position modulo the repeat size: with bgRepeatWidth 10 and
                // 16-pixel grids, x 23 shifts it 48 pixels left.
                graphic.setClip( offscreenX, offscreenY, gridSize[0] * width, gridSize[1] * height );
                graphic.drawImage( images[bgIndex], offscreenX - this.toCellIndex( x, y )[0] * gridSize[0],
                        offscreenY - this.toCellIndex( x, y )[1] * gridSize[1], Graphics.LEFT | Graphics.TOP );
            } catch ( java.lang.NullPointerException e ) {
                System.out.println( "GMM ERROR:You used background png,but the png is not loaded!" );
                throw e;
            } catch ( java.lang.Exception e ) {
                System.out.println( "GMM ERROR:GMM meet an unexpected error when draw background png!" );
                throw e;
            }
        }
        //->each layer in grid
        for ( int i = 0; i < height; i++ ) {
            for ( int j = 0; j < width; j++ ) {
                // Each grid gets its own map position and an offscreen spot gridSize pixels from
                // its neighbour.
                drawLayerTiles( offScreen, x + j, y + i, offscreenX + gridSize[0] * j, offscreenY + gridSize[1] * i );
            }//for cols
        }//for rows

    }

    private int[] toCellIndex( int x, int y ) {
        int[] cellIndex = new int[2];
        // bgRepeatWidth and bgRepeatHeight must be non-zero, or this throws ArithmeticException. A
        // negative x or y gives a negative remainder.
        cellIndex[0] = x % bgRepeatWidth;
        cellIndex[1] = y % bgRepeatHeight;
        return cellIndex;
    }

    private void drawLayerTiles( Image offscreen, int x, int y, int offscreenX, int offscreenY ) throws Exception {
        if ( offscreen == null ) {
            System.out.println( "GMM ERROR:offscreen  is null. error in method[drawMutiLayerGridImage],Please check initialized data!" );
            throw new java.lang.NullPointerException();
        }
        Graphics g = offscreen.getGraphics();
        try {
            // Layers are drawn in index order, so higher layers cover lower ones. Tile 0 means
            // empty and -127 means outside the map or an unread layer type. Only type 1 layers are
            // drawn; type 0 is readable but skipped.
            for ( int i = 0; i < layerCount; i++ ) {
                //draw if exists
                if ( !(getTile( i, x, y ) == 0 || getTile( i, x, y ) == -127 ||
                        (layerType[i] != 1) ) ) {
                    //->each grid
                    g.setClip( offscreenX, offscreenY, gridSize[0], gridSize[1] );

                    // A missing image ends the whole grid, so the layers above it are not drawn
                    // there.
                    if ( images[imageIndexes[i]] == null ) {
                        System.out.println( "GMM ERROR:You used background png,but the png is not loaded!" );
                        return;
                    }
                    // Tile bytes are signed, so a stored value above 127 becomes negative. That,
                    // like a value above the layer's unit count, throws
                    // ArrayIndexOutOfBoundsException, which is logged and rethrown.
                    g.drawImage( images[imageIndexes[i]],
                            offscreenX - this.cellOffsets[i][this.getTile( i, x, y ) - 1][0],
                            offscreenY - this.cellOffsets[i][this.getTile( i, x, y ) - 1][1], Graphics.LEFT | Graphics.TOP );
                }
            }//for every layer
        } catch ( java.lang.ArrayIndexOutOfBoundsException e ) {
            System.out.println( "GMM FALTAL:GMM can't do anything in method [drawMutiLayerGridImage],you initialized map png index counter errro!" );
            throw e;
        } catch ( java.lang.Exception e ) {
            System.out.println( "GMM ERROR:GMM meet an unexpect error in methord drawMutiLayerGridImage()!" );
            throw e;
        }
    }

    private void createOffscreen() {
        try {
            //->1.offscreen
            gridCount[0] = viewSize[0] / gridSize[0];
            gridCount[1] = viewSize[1] / gridSize[1];
            if ( gridSize[0] * gridCount[0] < viewSize[0] ) {
                gridCount[0] += 2;
            } else {
                gridCount[0] += 1;
            }
            if ( gridSize[1] * gridCount[1] < viewSize[1] ) {
                gridCount[1] += 2;
            } else {
                gridCount[1] += 1;
            }
            scrollOffset[0] = 0;
            scrollOffset[1] = 0;
            scrollPos[0] = 0;
            scrollPos[1] = 0;
            // loadStage changes stageOrigin but not these, so they keep the values from the last
            // setup.
            stageOffsetPx[0] = stageOrigin[0] * gridSize[0];
            stageOffsetPx[1] = stageOrigin[1] * gridSize[1];
            //->2.create
            offscreen = Image.createImage( gridCount[0] * gridSize[0], gridCount[1] * gridSize[1] );
        } catch ( java.lang.ArithmeticException e ) {
            System.out.println( "GMM ERROR: GMM gridlen error!" );
        } catch ( java.lang.Exception e ) {
            System.out.println( "GMM FATAL: GMM create OffScreen error! Please check initialized data! " );
        }
        System.out.println( "GMM INFORMATION: GMM create OffScreen Success!" );
    }//end method createOffscreen

    private void drawInitOffScreen() {
        drawPos[0] = 0;
        drawPos[1] = 0;
        scrollPos[0] = 0;
        scrollPos[1] = 0;
        try {
            //->(gridCount[0]-1)*(gridCount[1]-1)
            drawBackgroundGrid( offscreen, 0, 0, stageOrigin[0], stageOrigin[1], this.gridCount[0] - 1, this.gridCount[1] - 1 );
        } catch ( Exception e ) {
            System.out.println( "GMM ERROR:error method[drawInitOffScreen()]" );
        }
    }


    /**
     * Get the image index of the dynamic layer
     * @param layerIndex
     * @return the image index, or -1
     */
    public final int getImageIndex( int layerIndex ) {

        // Only type 4 layers are dynamic, and a released one reads as absent.
        if ( layerType[layerIndex] == 4 && layerData[layerIndex] != null ) {
            return imageIndexes[layerIndex];
        }
        return -1;
    }

    /**
     * Get the length of the dynamic layer
     * @param layerIndex
     * @return
     */
    public final int getLayerLength( int layerIndex ) {
        if ( layerType[layerIndex] == 4 && layerData[layerIndex] != null ) {
            return layerData[layerIndex].length;
        }
        return 0;
    }

    /**
     * Get the position value of the dynamic layer
     * @param layerIndex
     * @param y
     * @param x
     * @return
     */
    public final int getLayerValue( int layerIndex, int y, int x ) {
        if ( layerType[layerIndex] == 4 && layerData[layerIndex] != null ) {
            // The mask returns the stored byte as 0 to 255, so -1 only means "not available".
            // Indexes go row first, then column.
            return layerData[layerIndex][y][x] & 0x00FF;
        }
        return -1;
    }

    /**
     * Release a dynamic layer
     * @param layerIndex
     */
    public final void releaseLayer( int layerIndex ) {
        if ( layerType[layerIndex] == 4 ) {
            // Other layer types are kept. After release, the image index reads -1 and the length
            // reads 0.
            layerData[layerIndex] = null;
        }
    }

    /**
     * Get the tile of a layer at a grid position, or -127 if there is none
     * @param layer
     * @param x
     * @param y
     * @return
     */
    private byte getTile( int layer, int x, int y ) {
        // A stored -127 cannot be told apart from "no tile".
        if ( layer < layerCount && x < this.gridXCount && y < this.gridYCount && x >  - 1 && y >  - 1 && (layerType[layer] == 0 || layerType[layer] == 1) ) {
            return layerData[layer][y][x];
        } else {
            return  -127;
        }
    }

    /**
     * Read a short[][] of level 2 data from a DataInputStream
     * @param dis
     * @return the data read
     * @throws Exception if error happen
     */
    private static short[][] readSpriteData( DataInputStream dis ) throws Exception {
        // Format: a short item count, then for each item a short length followed by that many
        // shorts. A negative count or length throws NegativeArraySizeException.
        short data[][] = null;
        short level2Count = dis.readShort();  //Level 2 item count
        System.out.println( "   Level 2 Item Count =" + level2Count );
        data = new short[level2Count][];
        for ( int idx2 = 0; idx2 < level2Count; idx2++ ) {
            short level1Count = dis.readShort();
            System.out.println( "    Level 1 Item Count =" + level1Count );
            data[idx2] = new short[level1Count];
            for ( int idx1 = 0; idx1 < level1Count; idx1++ )
                data[idx2][idx1] = dis.readShort();
        }
        return data;
    }


    /**
     * Read a string array from a DataInputStream
     * @param dis
     * @return a string array of the stream data
     * @throws IOException if error
     */
    public static String[] readStrings( DataInputStream dis ) throws IOException {

        // Format: a short count, followed by that many readUTF strings, each carrying its own
        // two-byte length.
        short iStringCount = dis.readShort();
        String[] strings = new String[iStringCount];
        for ( int idx = 0; idx < iStringCount; idx++ ) {
            strings[idx] = dis.readUTF();
            System.out.println( "GMM INFO: String " + (idx) + " of " + iStringCount + " readed = " + strings[idx] );
        }
        return strings;
    }

    /**
     * Load various game data from the map file (.jMef)
     * @param mfName
     * @param iStageIndex
     * @param iSubStageIndex
     * @return true if OK
     */
    public final boolean loadStage( String mfName, int iStageIndex, int iSubStageIndex ) {
        loaded = false;
        System.out.println( "GMM INFO: GameMapManager.LoadStage FileName=" + mfName + " Stage=" + iStageIndex );
        // A missing resource gives a null stream. The first read then throws, and the method
        // returns false.
        InputStream is = getClass().getResourceAsStream( mfName );
        DataInputStream dis = new DataInputStream( is );
        try {
            // File layout: an int size of the global block, the global block, a short stage count,
            // then the stage offset table.
            int globalDataSize = dis.readInt();
            // The global block is parsed only on the first call per manager; later calls skip
            // globalDataSize bytes. That size must therefore cover the sprite data, the owner's
            // data and the trailing short.
            if ( !globalLoaded ) {
                spriteGlobalData = null;
                System.out.println( "GMM INFO: Load SPRITEGLOBALDATA" );
                spriteGlobalData = readSpriteData( dis );
                System.out.println( "GMM INFO: call loadGameData" );
                owner.loadGameData( dis );
                System.out.println( dis.readShort() );
                globalLoaded = true;
            } else {
                dis.readFully( new byte[globalDataSize] );  // read, as one skip() may stop short
                System.out.println( "GMM INFO: Skip Global Data for " + globalDataSize + " bytes" );
            }

            // Clean stagedatas to free space
            layerData = null;
            // Clearing these first means a failed load leaves them null instead of holding the
            // previous stage.
            layerType = null;
            imageIndexes = null;
            stageData = null;

            System.gc();
            // Load index section
            this.stageCount = dis.readShort();		//iStageCount
            System.out.println( "GMM INFO: Stage Count =" + this.stageCount );
            if ( iStageIndex >= this.stageCount ) {
                System.out.println( "GMM WARRING : iStageIndex =" + iStageIndex + ">= m_iStage=" + this.stageCount );
            } else {

                // Reads iStageIndex + 1 table entries and skips by the last one, so each offset
                // counts bytes from the end of its own entry. Stage 2 reads three ints and skips
                // by the third. An offset of zero means the data follows directly.
                for ( int s = 0, iFileOffset; ; s++ ) {
                    iFileOffset = dis.readInt();
                    if ( --iStageIndex < 0 ) {
                        if ( iFileOffset > 0 ) {
                            dis.readFully( new byte[iFileOffset] );  // skip to the stage offset
                        }
                        break;
                    }
                }
                // Load data section
                short subStageCount = dis.readShort();		//iSubStageCount
                System.out.println( "GMM INFO: Sub Stage Count Count =" + subStageCount );
                if ( iSubStageIndex >= subStageCount ) {
                    System.out.println( "GMM ERROR: iSubStageIndex =" + iSubStageIndex + ">= iSubStageCount=" + subStageCount );
                } else {
                    // Sub-stages use the same table scheme as stages.
                    for ( int s = 0, iFileOffset; ; s++ ) {
                        iFileOffset = dis.readInt();
                        if ( --iSubStageIndex < 0 ) {
                            if ( iFileOffset > 0 ) {
                                dis.readFully( new byte[iFileOffset] );  // skip to the sub stage offset
                            }
                            break;
                        }
                    }
                    // Sub-stage data: the stage's top-left grid, layer count, and map width and
                    // height in grids, then one record per layer.
                    stageOrigin[0] = dis.readShort();
                    stageOrigin[1] = dis.readShort();
                    System.out.println( "GMM INFO: Stage Left Top Axis is (" + this.stageOrigin[0] + "," + this.stageOrigin[1] + ")" );
                    layerCount = dis.readShort();
                    this.gridXCount = dis.readShort();
                    gridYCount = dis.readShort();
                    System.out.println( "GMM INFO: LayerCount=" + layerCount + " MapGridXCount=" + this.gridXCount + " MapGridYCount=" + gridYCount );
                    // The extraLayers slots past layerCount are left null here.
                    layerData = new byte[layerCount + extraLayers][][];
                    layerType = new byte[layerCount];
                    imageIndexes = new int[layerCount];
                    for ( int l = 0; l < layerCount; l++ ) {
                        // Per layer: a type byte, a signed image index byte, width and height
                        // shorts, then height rows of width bytes.
                        layerType[l] = dis.readByte();
                        imageIndexes[l] = dis.readByte();
                        short W = dis.readShort();
                        short H = dis.readShort();
                        layerData[l] = new byte[H][];
                        for ( int iRow = 0; iRow < H; iRow++ ) {
                            layerData[l][iRow] = new byte[W];
                            for ( int iColumn = 0; iColumn < W; iColumn++ ) {
                                layerData[l][iRow][iColumn] = dis.readByte();
                            }
                        }
                    }
                    // Three sprite data blocks follow. Only the first is kept; the others are read
                    // to advance the stream and then dropped.
                    stageData = readSpriteData( dis );
                    readSpriteData( dis );
                    readSpriteData( dis );
                    loaded = true;
                }
            }
        }
        catch ( Exception e ) {
            System.out.println( "GMM ERROR: " + e.toString() );
        } finally {
            try {
                dis.close();
            } catch ( Exception e ) {
                System.out.println( "GMM ERROR: " + e.toString() );
            }
        }

        System.out.println( "GMM INFO: Loading " + ( loaded ? "Success" : "Fail" ) );
        System.gc();

        // Runs even after a failed load, using whatever gridXCount and gridYCount hold.
        mapPixelSize[0] = gridXCount * gridSize[0];
        mapPixelSize[1] = gridYCount * gridSize[1];
        return loaded;
    }
}
