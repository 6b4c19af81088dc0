/*
 * Abstract game canvas that joins the canvas base to a map manager. The constructor hands the
 * sound resource paths to the inherited sounds field, and subclasses supply the frame, layer and
 * sprite drawing and the game data loading.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import cylalio.game.gmm.midp10.GameMapManager;
import cylalio.mobile.GameDataLoader;
import cylalio.mobile.sony.k700.GameCanvasBase;

public abstract class GameBase extends GameCanvasBase implements GameDataLoader {
    /**
     * Setup must run before load, since setup stores the owner and view sizes and creates the
     * offscreen.
     */
    GameMapManager mapManager = new GameMapManager();
    public static int baseX = 100;
    public static int baseY = 150;
    /** 是否正在使用音乐的标识 */
    public boolean soundOn = false;

    final static int[] stateFlags = { 0, 0, 8 };

    // Resource paths of the sounds
    public static final String[] soundPaths = { "/snd/copyright", "/snd/bg1", "/snd/bg2", "/snd/bg3", "/snd/bg4" };

    static final byte[][] dataBuffers = { null, null };

    public GameBase( MIDlet midlet ) {
        super( midlet );
        sounds = soundPaths;
    }

    public abstract void drawFrame( Graphics graphics, short[] element, int originX, int originY, int x, int y, int width, int height, int style, int styleArg, int textColor, int backColor, int param, int type );

    public abstract void drawLayer( Graphics graphics, short[] sprite, int partIndex, int posX, int posY, int offsetX, int offsetY, int width, int height, int type, int part );

    public abstract void drawSprite( Graphics graphics, short[] sprite, int posX, int posY, int adjustX, int adjustY, int drawRef, int drawOpt );

    /**
     * If this object is the map manager's owner, loadStage calls this only on the first load, with
     * the stream just past the global sprite data, then reads one short.
     */
    public abstract boolean loadGameData( DataInputStream dis ) throws Exception;

}
