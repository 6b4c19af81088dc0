import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import cylalio.game.gmm.midp10.GameMapManager;
import cylalio.mobile.sony.k700.GameCanvasBase;

public final class GameScreen extends GameBase {
    Font font;
    static String saveRecord;
    AnimationHelper animator;
    static final short[][][] spriteFrames = {{{0, 1, 2}, {3, 4, 5}}, {{6, 7, 8}, {9, 10, 11}},
            {{12, 16, 18}, {12, 16, 19}}, {{13, 17, 17}, {13, 17, 17}}, {{28, 29, 30}, {31, 32, 33}},
            {{26, 26, 26}, {27, 27, 27}}, {{24, 24, 24}, {25, 25, 25}}};
    static final short[][][] animFrames = {{{1, 1}, {11, 1}}, {{2, 2}, {12, 2}}, {{3, 1}, {13, 1}},
            {{5, 1}, {15, 1}}, {{6, 1}, {16, 1}}, {{7, 1}, {17, 1}}, {{8, 2}, {18, 2}}, {{4, 1}, {14, 1}},
            {{9, 1}, {19, 1}}, {{23, 1}, {24, 1}}, {{2, 2}, {12, 2}}, {{2, 2}, {12, 2}}, {{21, 1}, {22, 1}},
            {{10, 1}, {20, 1}}};
    static final short[][][] animTable = {{{1, 1}, {11, 1}}, {{2, 2}, {12, 2}}, {{3, 1}, {13, 1}},
            {{5, 1}, {15, 1}}, {{6, 1}, {16, 1}}, {{7, 1}, {17, 1}}, {{8, 2}, {18, 2}}, {{4, 1}, {14, 1}},
            {{9, 1}, {19, 1}}, {{23, 1}, {24, 1}}, {{2, 2}, {12, 2}}, {{2, 2}, {12, 2}}, {{21, 1}, {22, 1}},
            {{10, 1}, {20, 1}}};
    static final short[][][] moveTable = {{{1, 1}, {11, 1}}, {{2, 2}, {12, 2}}, {{3, 1}, {13, 1}},
            {{4, 1}, {14, 1}}, {{5, 1}, {15, 1}}, {{6, 1}, {16, 1}}, {{8, 2}, {18, 2}}, {{21, 1}, {22, 1}},
            {{7, 1}, {17, 1}}, {{9, 1}, {19, 1}}, {{10, 1}, {20, 1}}, {{1, 1}, {11, 1}}, {{2, 2}, {12, 2}},
            {{2, 2}, {12, 2}}};
    static final int[][][] layoutTable = {{{1, 1}, {6, 1}}, {{2, 2}, {7, 2}}, {{3, 1}, {8, 1}}, {{4, 1}, {9, 1}},
            {{5, 2}, {10, 2}}, {{1, 1}, {6, 1}}, {{11, 2}, {12, 2}}, {{13, 1}, {13, 1}}};
    static final int[][][] stateTable;
    /**
     * In sprite arrays, index 1 holds map x and index 2 map y, both compared against the camera.
     * For the player, index 25 is the facing flag.
     */
    short[] playerSprite;
    short[] panel;
    short[] targetSprite;
    short[] pendingSprite;
    short[] bannerSprite;
    short selectedIndex = 0;
    // camera position in map pixels
    int pageIndex = 0;
    int cameraY = 0;
    // map size in pixels
    int cooldown = 0;
    int frameCount = 0;
    short[][] tiles;
    short[] coinSprite;
    short[] cursor;
    short[] statusSprite;
    short[] bossState;
    int viewScrollThreshold = 0;
    // shake: remaining frames, camera x, camera y
    int[] pending = new int[3];
    int[] stages = {0, 0, 0, 0};
    static final int[] bonusTable;
    int[] counters = {0, 0, 0, 0, 0};
    static final int[] costs;
    int elapsed = 0;
    int phase = 0;
    boolean finished = false;
    Vector backSprites = new Vector();
    int[][] grid;
    int scaleX;
    int scaleY;
    int tileWidth;
    int tileHeight;
    int[][][] objectTable;
    Vector objects = new Vector();
    Vector effects = new Vector();
    Vector pickups = new Vector();
    byte[] layerBytes;
    short[] layerSprite;
    String title;
    Vector messages = new Vector();
    static final int[][][] constants;
    int menuIndex = 0;
    int menuOffset = 0;
    short[] menuSprite;
    String label;
    int bonusTimer = 0;
    boolean fone = false;
    static final int[][][] actionTable;
    int actionIndex = 0;
    short[] actionSprite;
    short actionState = 0;
    int[][] actionData;
    int actionCount;
    final int[] scoreSteps = {50, 100, 150, 200, 300, 400, 600, 800, 1000, 1500};
    int scoreLevel = 0;
    short[] scoreSprite;
    Vector alSprites;
    boolean shown = false;
    short[] popupSprite;
    int popupX;
    int popupY;
    int popupWidth;
    int popupHeight;
    int popupTimer = 0;
    boolean linkedLevel = false;
    short[] helpSprite;
    int[] helpOffsets;
    int[] helpSizes;
    private Vector handles = new Vector();
    private int selectedHandle = -1;
    private int lastHandle = -1;
    short[] handleSprite;
    int handleCount;
    String[] menuItems;
    String[] menuHints;
    short[] menuCursor;
    static final short[][] characterData;
    short[] characterSprite;
    int[] highScores = {42, 41, 40, 42, 41, 40, 42, 41, 40, 42};
    short[] scoreboardSprite;
    String[] names;
    String[] texts;
    String[] captions;
    String[] descriptions;
    int[] values;
    short[] iconSprite;
    int iconIndex;
    short[] logoSprite;
    String message;
    int dirty;
    static final byte[] levelFlags;
    boolean soundOn;
    int scrollPos;
    int fadeStep;
    Random random;
    int itemCount;

    static {
        int[][][] layoutCopy = {{{1, 1}, {6, 1}}, {{2, 2}, {7, 2}}, {{3, 1}, {8, 1}}, {{4, 1}, {9, 1}},
                {{5, 2}, {10, 2}}, {{1, 1}, {6, 1}}, {{11, 2}, {12, 2}}, {{13, 1}, {13, 1}}};
        stateTable = new int[][][]{{{100, 1, 2, 4, 0, 0}, {300, 2, 20, 0, 0, 20}, {0, 10, 0, 10, 100, 50}, {500, 0, 3, 0, 30, 0}},
                {{150, 1, 2, 4, 0, 0}, {100, 8, 5, 0, 0, 20}, {0, 10, 0, 10, 100, 50}, {150, 0, 3, 0, 30, 0}},
                {{100, 1, 2, 4, 0, 0}, {100, 8, 5, 0, 0, 20}, {0, 10, 0, 10, 100, 50}, {150, 0, 3, 0, 30, 0}},
                {{50, 1, 20, 4, 0, 0}, {100, 8, 5, 0, 0, 20}, {0, 10, 10, 10, 100, 50}, {100, 0, 3, 0, 30, 0}},
                {{30, 1, 2, 4, 0, 0}, {100, 8, 5, 0, 0, 20}, {0, 10, 0, 10, 100, 50}, {150, 0, 3, 0, 30, 0}},
                {{100, 1, 2, 4, 0, 0}, {40, 8, 5, 0, 0, 20}, {0, 10, 0, 10, 100, 50}, {50, 0, 3, 0, 30, 0}},
                {{100, 1, 2, 4, 0, 0}, {200, 8, 5, 0, 0, 20}, {0, 10, 0, 10, 100, 50}, {50, 0, 3, 0, 30, 0}},
                {{100, 1, 2, 4, 0, 0}, {30, 8, 5, 0, 0, 20}, {0, 10, 0, 10, 100, 50}, {100, 0, 3, 0, 30, 0}},
                new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][],
                new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][],
                new int[0][], new int[0][], new int[0][],
                {{100, 1, 2, 4, 0, 0}, {100, 8, 5, 0, 0, 20}, {0, 10, 0, 10, 100, 50}, {150, 0, 3, 0, 30, 0}},
                {{100, 1, 2, 4, 0, 0}, {100, 8, 5, 0, 0, 20}, {0, 10, 0, 10, 100, 50}, {150, 0, 3, 0, 30, 0}},
                {{100, 1, 2, 4, 0, 0}}, {{100, 1, 2, 4, 0, 0}}};
        int[][] bonusGrid = {{100, 3}, {60, 2}, {200, 4}};
        // One entry per stage, indexed by stages[0], 42 in all. levelFlags below has the same
        // length.
        bonusTable = new int[]{1, 1, 1, 0, 2, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 0, 0, 2, 1, 1, 1,
                1, 1, 1, 2, 0, 0, 1, 1, 1, 1, 1, 2, 0};
        costs = new int[]{6, 10, 8, 18, 9, 30};
        constants = new int[][][]{{{0, 1, 2}},
                {{3, 4, 5}, {6, 7, 8, 9}, {10, 11, 12, 13}, {14, 15, 16, 17}, {18, 19, 20, 21}, {22}},
                {{23, 24, 25}, {26, 27, 28}, {29, 30, 31}, {32, 33, 34, 35, 36}, {37, 38, 39}, {40, 41}}};
        actionTable = new int[][][]{{{4, 0, 0}, {6, 0, 5}, {2, 1, 0}, {9, 0, 0}, {0, 11, 1}, {2, 1, 6}, {18, 0, 0},
                {2, 2, 0}, {10, 0, 0}, {8, 0, 0}},
                {{4, 0, 0}, {6, 0, 5}, {2, 1, 0}, {9, 0, 0}, {0, 11, 1}, {2, 1, 6}, {18, 0, 0}, {2, 3, 0}, {10, 0, 0},
                {8, 0, 0}},
                {{4, 0, 0}, {6, 0, 5}, {2, 1, 0}, {9, 0, 0}, {0, 11, 1}, {2, 1, 6}, {18, 0, 0}, {2, 2, 0}, {10, 0, 0},
                {8, 0, 0}}, {{4, 0, 0}, {6, 0, 5}, {2, 1, 6}, {9, 0, 0}, {10, 0, 0}, {0, 12, 2}, {14, 2, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 13, 8}, {0, 15, 0}, {0, 16, 4}, {19, 0, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 7}, {9, 0, 0}, {10, 0, 0}, {0, 14, 2}, {14, 1, 2}, {0, 15, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 16, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 21, 6}, {14, 0, 2}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 17, 6}, {14, 2, 2}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 18, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 20, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 21, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 7}, {9, 0, 0}, {10, 0, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 22, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 23, 0}, {0, 24, 2}},
                {{4, 0, 0}, {6, 0, 0}, {2, 0, 0}, {9, 0, 0}, {10, 0, 0}, {0, 25, 6}, {14, 1, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 0, 0}, {9, 0, 0}, {10, 0, 0}, {0, 26, 6}, {14, 3, 11}, {0, 27, 12},
                {2, 2, 0}, {0, 28, 10}, {19, 0, 0}, {2, 1, 0}, {14, 0, 2}},
                {{4, 0, 0}, {6, 0, 5}, {2, 1, 6}, {9, 0, 0}, {10, 0, 0}, {0, 12, 2}, {14, 2, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 13, 8}, {0, 15, 0}, {0, 16, 4}, {19, 0, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 29, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 29, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 30, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 30, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 31, 6}, {14, 2, 2}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 32, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 33, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 33, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 33, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 33, 4}, {14, 2, 2}},
                {{4, 0, 0}, {6, 0, 0}, {2, 2, 7}, {9, 0, 0}, {10, 0, 0}, {0, 34, 2}, {14, 1, 8}, {0, 35, 6}, {0, 36, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 33, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 37, 2}, {0, 38, 0}, {2, 2, 6}, {0, 39, 9},
                {2, 3, 0}}, {{4, 0, 0}, {6, 0, 0}, {2, 1, 0}, {9, 0, 0}, {10, 0, 0}, {0, 40, 4}},
                {{4, 0, 0}, {6, 0, 0}, {2, 2, 6}, {9, 0, 0}, {10, 0, 0}, {0, 41, 2}, {14, 1, 0}, {0, 42, 0}, {2, 3, 0},
                {0, 43, 10}, {19, 0, 0}},
                {{4, 0, 0}, {6, 0, 0}, {2, 2, 7}, {9, 0, 0}, {10, 0, 0}, {0, 44, 2}, {14, 3, 8}, {0, 45, 6}, {2, 1, 0},
                {0, 49, 4}}};
        characterData = new short[][]{{25, 18, 2000, 1000, 6}, {28, 16, 2300, 800, 7}, {32, 27, 2800, 1000, 5}};
        levelFlags = new byte[]{0, 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1, 1, 0, 1, 1, 1,
                1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 1, 1, 0};
    }

    public GameScreen(MIDlet dlet) {
        super(dlet);
        int[][] scoreTable = {{1000, 0}, {900, 2}, {800, 1}, {700, 0}, {600, 2}, {500, 1}, {400, 0}, {300, 2},
                {200, 1}, {100, 0}};
        dirty = 0;
        scrollPos = -110;
        fadeStep = 0;
        random = new Random();
        itemCount = 0;
    }

    // Centers the 176x179 view on the sprite, clamped to the map bounds.
    private void updateCamera(short[] sprite) {
        // 88 and 89 are half the view width and height, rounded down. Example on a 400 px high
        // map: y 300 gives 211; y 350 would give 261, past the 221 limit, so it becomes 221; y 50
        // gives 0.
        cameraY = sprite[2] - 89;
        pageIndex = sprite[1] - 88;
        if (cameraY < frameCount - 179 && sprite[2] <= frameCount - 89) {
            if (sprite[2] < 89) {
                cameraY = 0;
            }
        } else {
            cameraY = frameCount - 179;
        }
        // With viewScrollThreshold at 117 each side band is 59 px wide. On a 500 px wide map, a
        // sprite at x 441 or more pins pageIndex to 324, and one at x 59 or less pins it to 0.
        // Between those, x 200 gives 112.
        if (sprite[1] >= cooldown - (176 - viewScrollThreshold)) {
            pageIndex = cooldown - 176;
        }
        if (pageIndex > cooldown - 176) {
            pageIndex = cooldown - 176;
        } else if (sprite[1] <= 176 - viewScrollThreshold) {
            pageIndex = 0;
        }
        // Applied last so that a map narrower than 176 px, where cooldown - 176 is negative, still
        // ends at 0.
        if (pageIndex < 0) {
            pageIndex = 0;
        }
    }

    // Scrolls the view toward the sprite's facing side and runs a pending camera shake.
    private void updatePlayer(short[] sprite) {
        short spriteX = sprite[1];
        // Facing 0 pans left and any other value pans right, 5 px per call, clamped to the map.
        // With a threshold of 117, the sprite is pushed back to screen x 117 or more when panning
        // left and to 59 or less when panning right. That leaves 117 px of view ahead of it.
        if (sprite[25] == 0) {
            if (spriteX - pageIndex < viewScrollThreshold) {
                pageIndex -= 5;
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
            }
        } else if (spriteX - pageIndex > 176 - viewScrollThreshold) {
            pageIndex += 5;
            if (pageIndex + 176 > cooldown) {
                pageIndex = cooldown - 176;
            }
        }
        // Runs after the facing pan, so while frames remain the pan's change to pageIndex is
        // overridden. Each frame the view either jitters by nextRandom(10) - 5 from the stored x
        // and y or snaps back to them, so it shakes around a fixed point.
        if (pending[0] > 0) {
            pending[0]--;
            if (pending[1] == pageIndex) {
                pageIndex += nextRandom(10) - 5;
            } else {
                pageIndex = pending[1];
            }
            if (pending[2] == cameraY) {
                cameraY += nextRandom(10) - 5;
            } else {
                cameraY = pending[2];
            }
            // On the frame the count reaches zero the exact stored position is restored and
            // runAction(4) fires once. It cannot fire again until pending[0] is set above zero.
            if (pending[0] <= 0) {
                pageIndex = pending[1];
                cameraY = pending[2];
                runAction(4);
            }
        }
    }

    /**
     * Builds the stage named by stages[0]. It loads map and sprites, derives grid scale and map
     * size, places the camera on playerSprite and picks the display state from bonusTable. State 1
     * is set first and replaced at the end.
     */
    private void loadLevel() {
        ((GameCanvasBase) this).setState(1);
        alSprites = null;
        // Set before the camera is placed, because updateCamera and updatePlayer both read it. At
        // its initial 0 the player would have to leave the view before panning starts.
        viewScrollThreshold = 117;
        // Exactly three slots, filled by the tiles[0] to tiles[2] lookups below.
        tiles = new short[3][];
        backSprites.removeAllElements();
        super.resourceManager.loadStage("/res/176x208.jMef", stages[0], 0);
        super.resourceManager.loadSprites(animator.spriteData);
        ((GameCanvasBase) this).setBusy(false);
        // A linked level keeps playerSprite from the previous stage and only zeroes counters.
        // Otherwise the sprite is dropped and counters carry over unchanged.
        if (linkedLevel) {
            counters = new int[]{0, 0, 0, 0, 0};
        } else {
            playerSprite = null;
        }
        // Integer division drops any remainder. For example, a 500 px map over a grid of 16 gives
        // 31.
        scaleX = super.resourceManager.mapPixelSize[0] / GameMapManager.gridSize[0];
        scaleY = super.resourceManager.mapPixelSize[1] / GameMapManager.gridSize[1];
        tileWidth = GameMapManager.gridSize[0];
        tileHeight = GameMapManager.gridSize[1];
        cooldown = super.resourceManager.mapPixelSize[0];
        frameCount = super.resourceManager.mapPixelSize[1];
        loadLayers();
        loadLevel2();
        super.resourceManager.freeOffscreen();
        super.resourceManager.releaseLayer(0);
        super.resourceManager.releaseLayer(1);
        super.resourceManager.releaseLayer(2);
        super.resourceManager.releaseLayer(3);
        super.resourceManager.releaseLayer(4);
        animator.prepareLayers(layerBytes);
        // updateCamera dereferences playerSprite and reads cooldown and frameCount, so all three
        // must be set by now. For a level that is not linked, playerSprite was set to null above
        // and must be assigned again before this call.
        updateCamera(playerSprite);
        fone = false;
        pendingSprite = null;
        tiles[0] = animator.getSprite(0, 0, 20, 14, 1, 0, -1, 0);
        tiles[1] = animator.getSprite(0, 0, 20, 20, 1, 0, -1, 0);
        tiles[2] = animator.getSprite(0, 0, 20, 22, 1, 0, -1, 0);
        syncStatusSprite(playerSprite);
        int slot = 0;
        // bonusTable has 42 entries, so stages[0] must be 0..41. Its values 0..2 give state 1..3
        // and also pick the panel sprite. Stages 2, 22 and 41 force state 4 but still use their
        // bonus value for the panel. Example: stage 4 has bonus 2, giving state 3.
        int bonus = bonusTable[stages[0]];
        if (stages[0] != 2 && stages[0] != 22 && stages[0] != 41) {
            ((GameCanvasBase) this).setState(bonus + 1);
        } else {
            ((GameCanvasBase) this).setState(4);
        }
        panel = animator.getSprite(0, 0, 25, bonus, 2, 0, -1, 0);
        animator.getSprite(0, 0, 26, 1, 1, 0, -1, 0);
        animator.getSprite(0, 0, 26, 2, 1, 0, -1, 0);
        coinSprite = animator.getSprite(0, 0, 30, 13, 1, 0, -1, 0);
        bannerSprite = animator.getSprite(0, 0, 26, 3, 1, 0, -1, 0);
        cursor = animator.getSprite(0, 0, 30, 4, 1, 0, -1, 0);
        statusSprite = animator.getSprite(0, 0, 26, 6, 1, 0, -1, 0);
        bossState = animator.getSprite(0, 0, 26, 7, 1, 0, -1, 0);
    }
}
