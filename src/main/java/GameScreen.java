/*
 * Runs a scrolling action game as a state machine on GameCanvasBase.gameState, where update and
 * render pass each frame to the current screen's handlers, from menus and selection screens
 * through play and dialogue to results and ranking. Actors, weapons, projectiles and status boxes
 * are short[] arrays with fixed slots for position, tile cell, type, facing, state, health, energy
 * and side, advanced by per-type update methods and moved against collisionGrid. A stage is built
 * from the map file and stageData; gamePlay then updates the actors and runs the stage's
 * actionTable script, queueing dialogues in a list linked by integer handles. Progress, hero
 * slots, sound, unlocks and ranking persist through Storage.
 */
import cylalio.game.gmm.midp10.GameMapManager;
import cylalio.mobile.Storage;
import cylalio.mobile.sony.k700.GameCanvasBase;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Extends GameBase, from which mapManager, dataBuffers and calls such as playTune, setBusy and
 * flushGraphics come. Game state lives in this class's fields, and several screens reuse the same
 * ones (panel, hero, selectIndex, logoSprite), so opening one screen overwrites what another left
 * there.
 */
public final class GameScreen extends GameBase {
    /**
     * Built on the first render call from GameBase.fontSpec and kept afterwards; wrapText,
     * createLayout, drawLines and the text cases of drawFrame measure with it, so it has to be set
     * before any of them runs.
     */
    Font font;
    /**
     * Storage record string shared by the persisted settings: flag 0 holds the sound switch, flag
     * 1 marks that a save exists, and int slot 51 holds unlockCount. Writers replace the field
     * with the string Storage returns and then call Storage.commit.
     */
    static String saveRecord;
    /**
     * Created in initialize before other use; stage sprites, effects and status boxes are created,
     * animated and drawn through it.
     */
    AnimationHelper animator;
    /**
     * Frame sets for the weapon sprite paired with an actor, indexed by weapon kind (slot 27, rows
     * 0 to 6), facing (slot 25) and a step: step 0 on creation and in updateEnemyAnimation, step 1
     * at the state-6 wind-up in updateWalker, and drawOpt in drawSprite. With no row for kind 7,
     * createStageSprites gives a kind-7 actor no weapon and updateEnemyAnimation skips it.
     */
    static final short[][][] weaponFrames = {{{0, 1, 2}, {3, 4, 5}}, {{6, 7, 8}, {9, 10, 11}},
            {{12, 16, 18}, {12, 16, 19}}, {{13, 17, 17}, {13, 17, 17}}, {{28, 29, 30}, {31, 32, 33}},
            {{26, 26, 26}, {27, 27, 27}}, {{24, 24, 24}, {25, 25, 25}}};
    /**
     * Animation per state (slot 26, rows 0 to 13) and facing (slot 25) for type-6 actors, read by
     * applyStateSprite; each pair is the frame set compared with slot 4 and the second argument
     * given to setAnimation. A state above 13 would index past the table.
     */
    static final short[][][] animFrames = {{{1, 1}, {11, 1}}, {{2, 2}, {12, 2}}, {{3, 1}, {13, 1}},
            {{5, 1}, {15, 1}}, {{6, 1}, {16, 1}}, {{7, 1}, {17, 1}}, {{8, 2}, {18, 2}}, {{4, 1}, {14, 1}},
            {{9, 1}, {19, 1}}, {{23, 1}, {24, 1}}, {{2, 2}, {12, 2}}, {{2, 2}, {12, 2}}, {{21, 1}, {22, 1}},
            {{10, 1}, {20, 1}}};
    /**
     * Holds the same pairs as animFrames row for row. doActorUpdateAlt reads it for type-7 actors
     * through applyStateSpriteAlt and in its state-2 chain while also calling applyStateSprite, so
     * changing one table alone would make the two calls disagree and restart the animation on
     * every call.
     */
    static final short[][][] animTable = {{{1, 1}, {11, 1}}, {{2, 2}, {12, 2}}, {{3, 1}, {13, 1}},
            {{5, 1}, {15, 1}}, {{6, 1}, {16, 1}}, {{7, 1}, {17, 1}}, {{8, 2}, {18, 2}}, {{4, 1}, {14, 1}},
            {{9, 1}, {19, 1}}, {{23, 1}, {24, 1}}, {{2, 2}, {12, 2}}, {{2, 2}, {12, 2}}, {{21, 1}, {22, 1}},
            {{10, 1}, {20, 1}}};
    /**
     * Per-state animation for type-5 actors, read by updateFighterAnimation. Its order differs
     * from animFrames: state 7 here holds the 21/22 pair that animFrames keeps at state 12, in
     * line with deathStateOf giving type 5 state 7 and types 6 and 7 state 12.
     */
    static final short[][][] fighterStateAnims = {{{1, 1}, {11, 1}}, {{2, 2}, {12, 2}}, {{3, 1}, {13, 1}},
            {{4, 1}, {14, 1}}, {{5, 1}, {15, 1}}, {{6, 1}, {16, 1}}, {{8, 2}, {18, 2}}, {{21, 1}, {22, 1}},
            {{7, 1}, {17, 1}}, {{9, 1}, {19, 1}}, {{10, 1}, {20, 1}}, {{1, 1}, {11, 1}}, {{2, 2}, {12, 2}},
            {{2, 2}, {12, 2}}};
    /**
     * Per-state animation for walker and runner types 0 to 4, read by updateEnemyAnimation; it has
     * rows for states 0 to 7, the range updateWalker, updateRunner, acceptsHit and stunStateOf
     * keep those types within.
     */
    static final int[][][] enemyStateAnims = {{{1, 1}, {6, 1}}, {{2, 2}, {7, 2}}, {{3, 1}, {8, 1}}, {{4, 1}, {9, 1}},
            {{5, 2}, {10, 2}}, {{1, 1}, {6, 1}}, {{11, 2}, {12, 2}}, {{13, 1}, {13, 1}}};
    /**
     * Combat figures per actor type (slot 24) and attack level (slot 54), six columns each: 0 base
     * damage for computeDamage, 1 cooldown copied to slot 33, 2 knockback distance for
     * applyKnockback, 3 stun length copied to slot 35, 4 energy taken from slot 34 when a move
     * ends, 5 percent stun chance for rollAttackChance. Types 8 to 24 have empty rows, and types
     * 27 and 28 have level 0 alone.
     */
    static final int[][][] attackTable;
    /**
     * The player's actor: replaced by createStageSprites for each stage, read back by loadGame, or
     * built by openCharacterSelect. loadLevel sets it to null when keepHero is false, and many
     * methods dereference it, so it has to be assigned again before play.
     */
    short[] hero;
    /**
     * Background sprite: its frame set comes from stageBackgrounds during stage loading, and
     * openStory replaces it with a story screen; drawWorld, drawPanel and paintState16 draw it.
     */
    short[] panel;
    /**
     * Status sprite for the hero, created on its first syncStatusSprite and reused after that;
     * drawSprite draws it for drawRef 4, option 1.
     */
    short[] heroStatus;
    /**
     * Status sprite for the last non-hero actor synced. Null hides the enemy bars (drawLayer type
     * 3), the figures (drawFrame types 7 and 8) and the enemy box and icon; stage loading and an
     * enemy's death clear it.
     */
    short[] enemyStatus;
    /**
     * Created at stage load and drawn by drawWorld above the world layers and effects.
     */
    short[] hudSprite;
    short selectedIndex = 0;
    // camera position in map pixels
    int cameraX = 0;
    int cameraY = 0;
    // map size in pixels
    int mapWidth = 0;
    int mapHeight = 0;
    /**
     * The three sprites behind drawRef 3: an actor's slot 57 of 1 to 3 picks tiles[0] to tiles[2],
     * and 0 draws none.
     */
    short[][] tiles;
    /**
     * Indicator drawn 45 px above the hero; doActorUpdate, doActorUpdateAlt and updateFighter
     * switch its frame set to 13, 12 or 11 by the tile kind under the player.
     */
    short[] tileKindIcon;
    /**
     * Drawn for drawRef 5 over map objects whose slot 48 still holds an unclaimed value.
     */
    short[] itemMarker;
    /**
     * Icons drawn for drawRef 13: option 1 draws heroStatusIcon, option 2 draws enemyStatusIcon
     * while enemyStatus is set.
     */
    short[] heroStatusIcon;
    short[] enemyStatusIcon;
    /**
     * Width in pixels of the zone the camera logic measures against; 0 until a stage loads and 117
     * afterwards. updateCamera, panCamera and moveSprite compare positions with it and with 176
     * minus it.
     */
    int viewScrollThreshold = 0;
    // shake: remaining frames, camera x, camera y
    int[] cameraShake = new int[3];
    /**
     * Position in the campaign: [0] the stage id that indexes stageBackgrounds, actionTable and
     * the map file; [1] the group in stageIds; [2] the row and [3] the position within that row.
     * nextStage moves [3] and [2] and reads [0] from stageIds, and saveGame writes all four.
     */
    int[] progress = {0, 0, 0, 0};
    static final int[] stageBackgrounds;
    /**
     * Run statistics, zeroed when a run starts: [0] calls of nextStage (the kill multiplier minus
     * one), [1] score, [2] enemies killed, [3] hit reactions the player finished, [4] frames
     * played. They change only while started is true, and openResult reads [1].
     */
    int[] counters = {0, 0, 0, 0, 0};
    /**
     * Points per kill, indexed by actor type; entries exist for types 0 to 5, the types whose
     * deaths updateWalker, updateRunner and updateFighter score.
     */
    static final int[] killScores;
    /**
     * One counter shared by the regenerating actors; because it resets as soon as it reaches 1,
     * every call adds one health point and leaves the counter at 0.
     */
    int regenTick = 0;
    /**
     * Countdown behind the blinking pause text; drawWorld runs the colour cycle.
     */
    int pauseBlink = 0;
    boolean paused = false;
    /**
     * Item sprites made by dropItem in map coordinates; collectItems removes them on contact with
     * the player and drawDroppedItems draws them.
     */
    Vector droppedItems = new Vector();
    /**
     * Tile map indexed [column][row], built from layer 1 by loadLayers: -1 free, 1 solid, and for
     * stairs the action value (6 to 13) at the anchor cell and its negative at the far top corner.
     * isBlockedTile, getTileKind, reachedFloor and measureClearance read it.
     */
    int[][] collisionGrid;
    int gridColumns;
    int gridRows;
    int tileWidth;
    int tileHeight;
    /**
     * Drawable objects per layer, [layer][index] = {column, row + 1, animation index, zero-based
     * action}; sized to the longest of the four layers, so shorter layers end in zero rows.
     */
    int[][][] layerObjects;
    /**
     * Actors updated and drawn during play. The update and combat loops run backward so an element
     * removed inside the loop does not make the next one be skipped, and projectiles appended
     * during a frame are first updated in the next one.
     */
    Vector actors = new Vector();
    /**
     * Weapon sprites paired with actors by position; an actor's slot 58 holds its index here, so
     * within a stage entries are only appended, and createStageSprites clears the list as a whole.
     */
    Vector weaponSprites = new Vector();
    /**
     * Actors waiting to enter play (slot 47 of 0 at creation); activateQueued moves a group of
     * them to actors, and the counting methods include them.
     */
    Vector inactiveSprites = new Vector();
    /**
     * Bit flags of the images that stage sprites use, passed through markUsedImages and handed to
     * animator.loadImages.
     */
    byte[] usedImages;
    /**
     * Pickup effect drawn at the hero; set by collectItems and collectItem, cleared by drawWorld
     * once its animation finishes.
     */
    short[] pickupSprite;
    String title;
    /**
     * Hit effects created by attackNearby; drawWorld draws them in map coordinates and removes
     * each one once its animation finishes.
     */
    Vector hitEffects = new Vector();
    /**
     * Campaign order: [group][row] lists stage ids in play order. Group 0 has one row of three
     * stages; groups 1 and 2 have six rows, whose row 5 holds the last stages (22, and 40 and 41).
     */
    static final int[][][] stageIds;
    /**
     * Countdown and follow-up selector for tickWave in state 15: menuIndex counts down, and
     * menuOffset picks text 47, text 48 or entry 4 once it reaches zero.
     */
    int menuIndex = 0;
    int menuOffset = 0;
    short[] menuSprite;
    String caption;
    int selectIndex = 0;
    boolean monsterImagesLoaded = false;
    /**
     * Per-stage script for runAction, indexed [stage id][entry] = {op, a, b}; its 42 rows line up
     * with stageBackgrounds.
     */
    static final int[][][] actionTable;
    int actionIndex = 0;
    short[] actionSprite;
    short actionState = 0;
    int[][] actionData;
    int finalScore;
    /**
     * Thresholds of the ten titles; rankTitleIndex picks the last one reached, and texts[5] holds
     * the title names in the same order.
     */
    final int[] scoreSteps = {50, 100, 150, 200, 300, 400, 600, 800, 1000, 1500};
    int scoreLevel = 0;
    short[] scoreSprite;
    /**
     * Labels of the open menu; openGameMenu and exitToTitle rebuild it, handleMenuInput compares
     * its entries with texts[0] to identify the choice, and drawFrame type 2 shows the entry at
     * menuChoice.
     */
    Vector menuLabels;
    /**
     * True for the in-game menu, where the first label returns to play; false for the title menu.
     */
    boolean inGameMenu = false;
    short[] popupSprite;
    /**
     * Cursor and window of the open menu: menuChoice is the selected label, menuTop the first
     * visible row, menuRows the rows shown and menuSize the label count. openChoices resets them.
     */
    int menuChoice;
    int menuRows;
    int menuTop;
    int menuSize;
    /**
     * Highest character and level index unlocked, 0 to 2, kept in int slot 51 of saveRecord;
     * updateGame raises it when a story level is finished.
     */
    int unlockCount = 0;
    /**
     * Set by character select and by loading a save, cleared by difficulty select; loadLevel reads
     * it to decide between keeping hero and dropping it.
     */
    boolean keepHero = false;
    short[] pageSprite;
    /**
     * Scroll layouts built lazily by drawFrame type 4: pageLayout for the text page (3) and the
     * about page (7), helpLayout for help (4); openTextPage and openAboutPage clear pageLayout so
     * it is rebuilt for the other text.
     */
    int[] pageLayout;
    int[] helpLayout;
    /**
     * Handle table: storeObject puts an object in the first free slot and returns its index,
     * freeObject clears the slot and lookupObject reads it. Queue nodes, dialogue texts and their
     * layouts are referred to by these indices.
     */
    private Vector handles = new Vector();
    /**
     * Handles of the first and last queued node, or -1 while the queue is empty; pushNode and
     * popNode keep both in step.
     */
    private int firstHandle = -1;
    private int lastHandle = -1;
    short[] textBoxSprite;
    int nextTextLine;
    String[] textBoxPage;
    String[] textBoxLines;
    short[] characterSelectSprite;
    static final short[][] characterData;
    short[] levelSelectSprite;
    int[] highScores = {42, 41, 40, 42, 41, 40, 42, 41, 40, 42};
    short[] scoreboardSprite;
    String[] rankNumbers;
    String[] rankTitles;
    String[] rankScores;
    String[] rankLevels;
    int[] rankLayout;
    short[] introSprite;
    int promptKind;
    short[] logoSprite;
    String message;
    int countdown;
    static final byte[] levelFlags;
    int scrollPos;
    int highlightedRank;
    Random random;
    int loadingFrames;

    static {
        attackTable = new int[][][]{{{100, 1, 2, 4, 0, 0}, {300, 2, 20, 0, 0, 20}, {0, 10, 0, 10, 100, 50}, {500, 0, 3, 0, 30, 0}},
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
        // One entry per stage, indexed by progress[0], 42 in all. levelFlags below has the same
        // length.
        stageBackgrounds = new int[]{1, 1, 1, 0, 2, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 0, 0, 2, 1, 1, 1,
                1, 1, 1, 2, 0, 0, 1, 1, 1, 1, 1, 2, 0};
        killScores = new int[]{6, 10, 8, 18, 9, 30};
        stageIds = new int[][][]{{{0, 1, 2}},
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
        countdown = 0;
        scrollPos = -110;
        highlightedRank = 0;
        random = new Random();
        loadingFrames = 0;
    }

    // Centers the 176x179 view on the sprite, clamped to the map bounds.
    private void updateCamera(short[] sprite) {
        cameraY = sprite[2] - 89;
        cameraX = sprite[1] - 88;
        if (cameraY < mapHeight - 179 && sprite[2] <= mapHeight - 89) {
            if (sprite[2] < 89) {
                cameraY = 0;
            }
        } else {
            cameraY = mapHeight - 179;
        }
        // With viewScrollThreshold at 117 each side band is 59 px wide. On a 500 px wide map, a
        // sprite at x 441 or more pins cameraX to 324, and one at x 59 or less pins it to 0.
        // Between those, x 200 gives 112.
        if (sprite[1] >= mapWidth - (176 - viewScrollThreshold)) {
            cameraX = mapWidth - 176;
        }
        if (cameraX > mapWidth - 176) {
            cameraX = mapWidth - 176;
        } else if (sprite[1] <= 176 - viewScrollThreshold) {
            cameraX = 0;
        }
        // Applied last so that a map narrower than 176 px, where mapWidth - 176 is negative, still
        // ends at 0.
        if (cameraX < 0) {
            cameraX = 0;
        }
    }

    // Scrolls the view toward the sprite's facing side and runs a pending camera shake.
    private void panCamera(short[] sprite) {
        short spriteX = sprite[1];
        if (sprite[25] == 0) {
            if (spriteX - cameraX < viewScrollThreshold) {
                cameraX -= 5;
                if (cameraX < 0) {
                    cameraX = 0;
                }
            }
        } else if (spriteX - cameraX > 176 - viewScrollThreshold) {
            cameraX += 5;
            if (cameraX + 176 > mapWidth) {
                cameraX = mapWidth - 176;
            }
        }
        // Runs after the facing pan, so while frames remain the pan's change to cameraX is
        // overridden. Each frame the view either jitters by randomInt(10) - 5 from the stored x
        // and y or snaps back to them, so it shakes around a fixed point.
        if (cameraShake[0] > 0) {
            cameraShake[0]--;
            if (cameraShake[1] == cameraX) {
                cameraX += randomInt(10) - 5;
            } else {
                cameraX = cameraShake[1];
            }
            if (cameraShake[2] == cameraY) {
                cameraY += randomInt(10) - 5;
            } else {
                cameraY = cameraShake[2];
            }
            // On the frame the count reaches zero the exact stored position is restored and
            // runAction(4) fires once. It cannot fire again until cameraShake[0] is set above zero.
            if (cameraShake[0] <= 0) {
                cameraX = cameraShake[1];
                cameraY = cameraShake[2];
                runAction(4);
            }
        }
    }

    /**
     * Builds the stage named by progress[0]. It loads map and sprites, derives grid scale and map
     * size, places the camera on hero and picks the tune from stageBackgrounds. Tune 1 is played
     * first and replaced at the end.
     */
    private void loadLevel() {
        playTune(1);
        menuLabels = null;
        // Set before the camera is placed, because updateCamera and panCamera both read it. At
        // its initial 0 the player would have to leave the view before panning starts.
        viewScrollThreshold = 117;
        // Exactly three slots, filled by the tiles[0] to tiles[2] createSprite calls below.
        tiles = new short[3][];
        droppedItems.removeAllElements();
        mapManager.loadStage("/res/176x208.jMef", progress[0], 0);
        mapManager.load(animator.images);
        setBusy(false);
        // With keepHero set, hero stays from the previous stage and only counters are zeroed.
        // Otherwise the sprite is dropped and counters carry over unchanged.
        if (keepHero) {
            counters = new int[]{0, 0, 0, 0, 0};
        } else {
            hero = null;
        }
        gridColumns = mapManager.mapPixelSize[0] / GameMapManager.gridSize[0];
        gridRows = mapManager.mapPixelSize[1] / GameMapManager.gridSize[1];
        tileWidth = GameMapManager.gridSize[0];
        tileHeight = GameMapManager.gridSize[1];
        mapWidth = mapManager.mapPixelSize[0];
        mapHeight = mapManager.mapPixelSize[1];
        loadLayers();
        createStageSprites();
        mapManager.freeOffscreen();
        mapManager.releaseLayer(0);
        mapManager.releaseLayer(1);
        mapManager.releaseLayer(2);
        mapManager.releaseLayer(3);
        mapManager.releaseLayer(4);
        animator.loadImages(usedImages);
        // updateCamera dereferences hero and reads mapWidth and mapHeight, so all three
        // must be set by now. Without keepHero, hero was set to null above
        // and must be assigned again before this call.
        updateCamera(hero);
        monsterImagesLoaded = false;
        enemyStatus = null;
        tiles[0] = animator.createSprite(0, 0, 20, 14, 1, 0, -1, 0);
        tiles[1] = animator.createSprite(0, 0, 20, 20, 1, 0, -1, 0);
        tiles[2] = animator.createSprite(0, 0, 20, 22, 1, 0, -1, 0);
        syncStatusSprite(hero);
        // stageBackgrounds has 42 entries, so progress[0] must be 0..41. Its values 0..2 give tune 1..3
        // and also pick the panel sprite. Stages 2, 22 and 41 force tune 4 but still use their
        // background for the panel. Example: stage 4 has background 2, giving tune 3.
        int bg = stageBackgrounds[progress[0]];
        if (progress[0] != 2 && progress[0] != 22 && progress[0] != 41) {
            playTune(bg + 1);
        } else {
            playTune(4);
        }
        panel = animator.createSprite(0, 0, 25, bg, 2, 0, -1, 0);
        animator.createSprite(0, 0, 26, 1, 1, 0, -1, 0);
        animator.createSprite(0, 0, 26, 2, 1, 0, -1, 0);
        tileKindIcon = animator.createSprite(0, 0, 30, 13, 1, 0, -1, 0);
        hudSprite = animator.createSprite(0, 0, 26, 3, 1, 0, -1, 0);
        itemMarker = animator.createSprite(0, 0, 30, 4, 1, 0, -1, 0);
        heroStatusIcon = animator.createSprite(0, 0, 26, 6, 1, 0, -1, 0);
        enemyStatusIcon = animator.createSprite(0, 0, 26, 7, 1, 0, -1, 0);
    }

    boolean started = false;

    private void initLevel() {
        playTune(1);
        droppedItems.removeAllElements();
        viewScrollThreshold = 117;
        mapManager.loadStage("/res/176x208.jMef", progress[0], 0);
        mapManager.load(animator.images);
        setBusy(false);
        gridColumns = mapManager.mapPixelSize[0] / GameMapManager.gridSize[0];
        gridRows = mapManager.mapPixelSize[1] / GameMapManager.gridSize[1];
        tileWidth = GameMapManager.gridSize[0];
        tileHeight = GameMapManager.gridSize[1];
        mapWidth = mapManager.mapPixelSize[0];
        mapHeight = mapManager.mapPixelSize[1];

        // Layers are read here, before layers 0 to 4 and the offscreen buffer are released.
        // animator.loadImages is then given usedImages.
        loadLayers();
        createStageSprites();

        mapManager.freeOffscreen();
        mapManager.releaseLayer(0);
        mapManager.releaseLayer(1);
        mapManager.releaseLayer(2);
        mapManager.releaseLayer(3);
        mapManager.releaseLayer(4);
        animator.loadImages(usedImages);
        updateCamera(hero);

        monsterImagesLoaded = false;

        enemyStatus = null;
        tiles = new short[3][];
        tiles[0] = animator.createSprite(0, 0, 20, 14, 1, 0, -1, 0);
        tiles[1] = animator.createSprite(0, 0, 20, 20, 1, 0, -1, 0);
        tiles[2] = animator.createSprite(0, 0, 20, 22, 1, 0, -1, 0);
        syncStatusSprite(hero);


        // stageBackgrounds needs an entry for every stage id progress[0] can hold.
        int bg = stageBackgrounds[progress[0]];

        // Stages 2, 22 and 41 always use theme 4, and any other stage uses its background index
        // plus one. The resume path in updatePlay repeats this rule and must stay in step.
        if (progress[0] != 2 && progress[0] != 22 && progress[0] != 41) {
            playTune(bg + 1);
        } else {
            playTune(4);
        }

        panel = animator.createSprite(0, 0, 25, bg, 2, 0, -1, 0);
        animator.createSprite(0, 0, 26, 1, 1, 0, -1, 0);
        animator.createSprite(0, 0, 26, 2, 1, 0, -1, 0);
        tileKindIcon = animator.createSprite(0, 0, 30, 13, 1, 0, -1, 0);
        hudSprite = animator.createSprite(0, 0, 26, 3, 1, 0, -1, 0);
        itemMarker = animator.createSprite(0, 0, 30, 4, 1, 0, -1, 0);
        heroStatusIcon = animator.createSprite(0, 0, 26, 6, 1, 0, -1, 0);
        enemyStatusIcon = animator.createSprite(0, 0, 26, 7, 1, 0, -1, 0);
    }

    private void nextStage() {
        if (started) {
            counters[0]++;
        }
        if (progress[3] < stageIds[progress[1]][progress[2]].length - 1) {
            progress[3]++;
            progress[0] = stageIds[progress[1]][progress[2]][progress[3]];
        } else {
            progress[2]++;
            progress[3] = 0;
            // In layout groups 1 and 2 the row index may pass 5. Then progress[0] keeps the
            // previous stage id while row and position still move on.
            if ((progress[2] <= 5 || progress[1] != 1)
                    && (progress[2] <= 5 || progress[1] != 2)) {
                progress[0] = stageIds[progress[1]][progress[2]][progress[3]];
            }
            // Reaching the stage at stageIds[2][5][1] on a row change refills sprite[36] to its
            // maximum. Stages 41, 22 and 20 refill both sprite[36] and sprite[34].
            if (progress[0] == stageIds[2][5][1]) {
                hero[36] = hero[37];
            }
        }
        if (progress[0] == 41 || progress[0] == 22 || progress[0] == 20) {
            hero[36] = hero[37];
            hero[34] = hero[67];
        }

        startGameScreen();
    }

    private void updatePlay() {
        if (runLastNode()) {
            return;
        }

        if (paused) {
            // While paused only key 17 is checked: a new press resumes (the press that paused
            // may still be held). Resuming also clears AnimationHelper.suspended and reapplies the
            // stage theme.
            if (GameCanvasBase.isKeyPressed(17)) {
                paused = false;
                AnimationHelper.suspended = false;


                int bg = stageBackgrounds[progress[0]];

                if (progress[0] != 2 && progress[0] != 22 && progress[0] != 41) {
                    playTune(bg + 1);
                    return;
                }
                playTune(4);
                return;
            }
        } else {
            if (started) {
                counters[4]++;
            }
            gamePlay();
        }
    }

    // Looks up the entity whose id (slot 64) matches.
    private short[] findEntity(int id) {
        for (int index = 0; index < actors.size(); index++) {
            short[] entity;
            if ((entity = (short[]) actors.elementAt(index))[64] == id) {
                return entity;
            }
        }
        return null;
    }

    private void updateEnemyRandomMovement(short[] actor) {
        if (actor[26] == deathStateOf(actor)) {
            return;
        }
        if (actor[65] <= 0 && actor[29] <= 0) {
            if (actor[26] != 4 && isTargetInRange(actor, actor[41]) && actor[26] != 2 && actor[26] != 7) {
                actor[26] = 2;
                actor[54] = 0;
                actor[65] = 4;
            } else if (isTargetInRange(actor, actor[38])) {
                actor[42] = 50;
                actor[26] = 1;
                if (!isTargetInRange(actor, 11 * actor[31] + 10) && randomInt(100) < 5 && actor[34] > 100) {
                    actor[26] = 4;
                    actor[65] = 1;
                }
            }
        }
        if (actor[42] > 0) {
            actor[42]--;
            if (actor[42] <= 0) {
                if (actor[1] < actor[40]) {
                    if (actor[25] != 1) {
                        actor[25] = 1;
                        actor[26] = 1;
                    }
                } else if (actor[25] != 0) {
                    actor[25] = 0;
                    actor[26] = 1;
                }
            }
        } else if (actor[39] != 0) {
            actor[26] = 1;
        }
        if (actor[26] != 4 && actor[42] > 0 && actor[26] != 2 && actor[26] != 7 && actor[26] != 5) {
            if (actor[63] == -1) {
                return;
            }
            short[] target = findEntity(actor[63]);
            if (actor[52] <= 0 && target != null) {
                if (target[1] > actor[1]) {
                    if (actor[25] != 1) {
                        actor[52] = 5;
                        actor[26] = 0;
                    } else {
                        actor[26] = 1;
                    }
                } else if (actor[25] != 0) {
                    actor[52] = 5;
                    actor[26] = 0;
                } else {
                    actor[26] = 1;
                }
            }
        } else if (actor[42] <= 0 && actor[26] != 12 && actor[26] != 3 && actor[26] != 6) {
            if (actor[1] - actor[40] > actor[39]) {
                actor[25] = 0;
                actor[26] = 1;
            } else if (actor[1] - actor[40] < -actor[39]) {
                actor[25] = 1;
                actor[26] = 1;
            }
        }
        if (actor[52] > 0) {
            actor[52]--;
            if (actor[52] <= 0) {
                toggleFacing(actor);
                actor[26] = 1;
            }
        }
        if (actor[26] != 4 && actor[26] != 2 && actor[26] != 7 && actor[26] != 5) {
            actor[65] = 0;
        }
    }

    private void doActorUpdate(short[] sprite) {
        if (sprite[61] == 0) {
            pickUpItems(sprite);
        }
        applyStateSprite(sprite);

        if (sprite[33] > 0 && sprite[26] != 3) {
            sprite[33]--;
        }

        if (sprite[61] == 0) {
            // tileKindIcon shows the kind of tile at sprite[22], sprite[23]: frame set 13 for kind 0,
            // 11 for kinds 1 and 3, 12 for any other.
            if (getTileKind(sprite[22], sprite[23]) == 0) {
                animator.setAnimation(tileKindIcon, 13, 1, 0, -1, 0);
            } else if (getTileKind(sprite[22], sprite[23]) != 1
                    && getTileKind(sprite[22], sprite[23]) != 3) {
                animator.setAnimation(tileKindIcon, 12, 1, 0, -1, 0);
            } else {
                animator.setAnimation(tileKindIcon, 11, 1, 0, -1, 0);
            }
        }

        if (sprite[26] != 12 && sprite[26] != 9 && sprite[26] != 10) {
            if (isAirborne(sprite) && sprite[32] == 0) {
                sprite[26] = 9;
            }

            if (sprite[34] < sprite[67]) {
                sprite[34]++;
            }

            if (sprite[36] < sprite[37]) {
                regenTick++;
                if (regenTick >= 1) {
                    regenTick = 0;
                    sprite[36]++;
                }
            }
        }

        applyStateSprite(sprite);

        // state transition
        if (sprite[26] == 2) {
            sprite[54] = 0;
            if (AnimationHelper.isFinished(sprite)) {
                sprite[30]++;
                sprite[65]--;
                if (sprite[65] > 0 && sprite[30] <= 2) {
                    sprite[54] = 0;
                    animator.setAnimation(sprite, animFrames[sprite[26]][sprite[25]][0],
                            animFrames[sprite[26]][sprite[25]][1], 0, -1, 0);
                } else if (sprite[65] > 0 && sprite[30] > 2) {
                    sprite[26] = 7;
                    sprite[54] = 1;
                    animator.setAnimation(sprite, animFrames[sprite[26]][sprite[25]][0],
                            animFrames[sprite[26]][sprite[25]][1], 0, -1, 0);
                } else {
                    sprite[26] = 0;
                    // Leaving the chain starts the cooldown and spends sprite[34], both taken from
                    // the attackTable row for sprite[24] and sprite[54].
                    sprite[33] = (short) attackTable[sprite[24]][sprite[54]][1];
                    sprite[34] -= attackTable[sprite[24]][sprite[54]][4];
                    sprite[65] = 0;
                    sprite[30] = 0;
                }
            }
        } else if (sprite[26] == 7) {
            sprite[54] = 1;
            if (AnimationHelper.isFinished(sprite)) {
                sprite[26] = 0;
                sprite[33] = (short) attackTable[sprite[24]][sprite[54]][1];
                sprite[34] -= attackTable[sprite[24]][sprite[54]][4];
                sprite[65] = 0;
                sprite[30] = 0;
            }
        } else if (sprite[26] == 3) {
            if (AnimationHelper.isFinished(sprite)) {
                sprite[65] = 0;
                sprite[30] = 0;

                if (started && sprite[61] == 0) {
                    counters[3]++;
                }

                if (sprite[61] == 1) {
                    sprite[42] = 50;
                }

                sprite[26] = 0;
            }
        } else if (sprite[26] == 12) {
            if (AnimationHelper.isFinished(sprite) && sprite[61] != 0) {
                actors.removeElement(sprite);
            }
        } else if (sprite[26] == 6) {
            sprite[30] = 0;
            sprite[65] = 0;

            if (sprite[35] > 0) {
                sprite[35]--;
            } else {
                sprite[26] = 0;
            }
        } else if (sprite[26] == 1) {
            if (sprite[11] == 0) {
                if (sprite[61] == 0) {
                    tryMoveSprite(sprite, sprite[31], 0, true);
                } else if (sprite[39] == 0) {
                    if (Math.abs(sprite[1] - sprite[40]) <= sprite[31]
                            && sprite[42] <= 0) {
                        tryMoveSprite(sprite, Math.abs(sprite[1] - sprite[40]), 0,
                                true);
                        sprite[25] = sprite[45];
                        sprite[26] = 0;
                    } else if (!tryMoveSprite(sprite, sprite[31], 0, true)) {
                        toggleFacing(sprite);
                    }
                } else {
                    if (!tryMoveSprite(sprite, sprite[31], 0, true)) {
                        toggleFacing(sprite);
                    }

                    if (isAirborne(sprite)) {
                        toggleFacing(sprite);
                        tryMoveSprite(sprite, sprite[31], 0, true);
                    }
                }
            }
        } else if (sprite[26] == 9) {
            tryMoveSprite(sprite, 0, -measureClearance(sprite, 10),
                    true);

            sprite[59]++;
        } else if (sprite[26] == 10 && sprite[32] != 0) {
            if (sprite[11] == 0) {
                tryMoveSprite(sprite, sprite[31], sprite[31], true);
                // Moves diagonally by sprite[31] each frame until reachedFloor holds, then lands and
                // shifts down by sprite[21].
                if (reachedFloor(sprite, sprite[22], sprite[23])) {
                    sprite[26] = 0;
                    sprite[32] = 0;
                    GameCanvasBase.clearKeys();
                    tryMoveSprite(sprite, 0, sprite[21], true);
                }
            }
        } else if (sprite[26] == 11 && sprite[32] != 0) {
            if (sprite[11] == 0) {
                if (reachedFloor(sprite, sprite[22], sprite[23])) {
                    sprite[26] = 0;
                    sprite[32] = 0;
                    GameCanvasBase.clearKeys();
                    tryMoveSprite(sprite, 0,
                            -(tileHeight - sprite[21]), true);
                } else {
                    tryMoveSprite(sprite, sprite[31],
                            -sprite[31], true);
                }
            }
        } else if (sprite[26] == 4) {
            if (sprite[32] == 0) {
                tryMoveSprite(sprite, 4 * sprite[31], 0, true);
            }

            if (AnimationHelper.isFinished(sprite)) {
                sprite[34] -= 50;
                if (sprite[65] > 0 && sprite[34] >= 50) {
                    sprite[34] -= 50;
                    sprite[26] = 5;
                    sprite[54] = 3;
                    sprite[60] = (short) (4 * sprite[31]);
                    sprite[65] = 0;
                } else {
                    sprite[26] = 0;
                    sprite[65] = 0;
                }
            } else if (sprite[61] == 0 && GameCanvasBase.isKeyHeld(16)) {
                sprite[65]++;
            }
        } else if (sprite[26] == 5) {
            sprite[54] = 3;
            sprite[60] -= 3;

            if (sprite[32] == 0) {
                tryMoveSprite(sprite, sprite[60], 0, true);
            }
            if (sprite[60] <= 3) {
                sprite[26] = 0;
                sprite[60] = 0;
            }
        } else if (sprite[26] == 0) {
            sprite[65] = 0;
            sprite[30] = 0;
        }

        applyStateSprite(sprite);
        if (sprite[26] != 4 && sprite[26] != 5 && sprite[26] != 12 && sprite[26] != 6
                && sprite[26] != 9 && sprite[26] != 3) {
            if (sprite[61] == 0) {
                handlePlayerInput(sprite);
            } else if (sprite[61] == 1) {
                updateEnemyRandomMovement(sprite);
            }
        }

        applyStateSprite(sprite);
    }

    // Switches the sprite to its state's animation when the frame set changed.
    private void applyStateSprite(short[] sprite) {
        if (animFrames[sprite[26]][sprite[25]][0] != sprite[4]) {
            animator.setAnimation(sprite, animFrames[sprite[26]][sprite[25]][0],
                    animFrames[sprite[26]][sprite[25]][1], 0, -1, 0);
        }
    }

    private void updateEnemyAlt(short[] actor) {
        if (actor[26] == deathStateOf(actor)) {
            return;
        }
        if (actor[65] <= 0 && actor[29] <= 0) {
            if (actor[26] != 4 && isTargetInRange(actor, actor[41]) && actor[26] != 2 && actor[26] != 7) {
                actor[26] = 2;
                actor[54] = 0;
                actor[65] = 4;
            } else if (isTargetInRange(actor, actor[38])) {
                actor[42] = 50;
                actor[26] = 1;
            }
        }
        if (actor[42] > 0) {
            actor[42]--;
            if (actor[42] <= 0) {
                if (actor[1] < actor[40]) {
                    if (actor[25] != 1) {
                        actor[25] = 1;
                        actor[26] = 1;
                    }
                } else if (actor[25] != 0) {
                    actor[25] = 0;
                    actor[26] = 1;
                }
            }
        } else if (actor[39] != 0) {
            actor[26] = 1;
        }
        if (actor[26] != 4 && actor[42] > 0 && actor[26] != 2 && actor[26] != 7 && actor[26] != 5) {
            if (actor[63] == -1) {
                return;
            }
            short[] target = findEntity(actor[63]);
            if (actor[52] <= 0 && target != null) {
                if (target[1] > actor[1]) {
                    if (actor[25] != 1) {
                        actor[52] = 5;
                        actor[26] = 0;
                    } else {
                        actor[26] = 1;
                    }
                } else if (actor[25] != 0) {
                    actor[52] = 5;
                    actor[26] = 0;
                } else {
                    actor[26] = 1;
                }
            }
        } else if (actor[42] <= 0 && actor[26] != 12 && actor[26] != 3 && actor[26] != 6) {
            if (actor[1] - actor[40] > actor[39]) {
                actor[25] = 0;
                actor[26] = 1;
            } else if (actor[1] - actor[40] < -actor[39]) {
                actor[25] = 1;
                actor[26] = 1;
            }
        }
        if (actor[52] > 0) {
            actor[52]--;
            if (actor[52] <= 0) {
                toggleFacing(actor);
                actor[26] = 1;
            }
        }
        if (actor[26] != 4 && actor[26] != 2 && actor[26] != 7 && actor[26] != 5) {
            actor[65] = 0;
        }
    }

    private void doActorUpdateAlt(short[] sprite) {
        if (sprite[61] == 0) {
            pickUpItems(sprite);
        }
        applyStateSprite(sprite);

        if (sprite[33] > 0 && sprite[26] != 3) {
            sprite[33]--;
        }

        if (sprite[61] == 0) {
            if (getTileKind(sprite[22], sprite[23]) == 0) {
                animator.setAnimation(tileKindIcon, 13, 1, 0, -1, 0);
            } else if (getTileKind(sprite[22], sprite[23]) != 1
                    && getTileKind(sprite[22], sprite[23]) != 3) {
                animator.setAnimation(tileKindIcon, 12, 1, 0, -1, 0);
            } else {
                animator.setAnimation(tileKindIcon, 11, 1, 0, -1, 0);
            }
        }

        if (sprite[26] != 12 && sprite[26] != 9 && sprite[26] != 10) {
            if (isAirborne(sprite) && sprite[32] == 0) {
                sprite[26] = 9;
            }

            if (sprite[34] < sprite[67]) {
                sprite[34]++;
            }

            if (sprite[36] < sprite[37]) {
                regenTick++;
                if (regenTick >= 1) {
                    regenTick = 0;
                    // regenerates faster while in state 5
                    int regen = sprite[26] == 5 ? 10 : 1;
                    sprite[36] += regen;
                    if (sprite[36] >= sprite[37]) {
                        sprite[36] = sprite[37];
                    }
                }
            }
        }

        applyStateSprite(sprite);

        if (sprite[26] == 2) {
            if (AnimationHelper.isFinished(sprite)) {
                sprite[30]++;
                sprite[65]--;
                if (sprite[65] > 0 && sprite[30] <= 2) {
                    sprite[54] = 0;
                    animator.setAnimation(sprite, animTable[sprite[26]][sprite[25]][0],
                            animTable[sprite[26]][sprite[25]][1], 0, -1, 0);
                } else if (sprite[65] > 0 && sprite[30] > 2) {
                    sprite[26] = 7;
                    sprite[54] = 1;
                    sprite[60] = 0;
                    animator.setAnimation(sprite, animTable[sprite[26]][sprite[25]][0],
                            animTable[sprite[26]][sprite[25]][1], 0, -1, 0);
                } else {
                    sprite[26] = 0;
                    sprite[33] = (short) attackTable[sprite[24]][sprite[54]][1];
                    sprite[34] -= attackTable[sprite[24]][sprite[54]][4];
                    sprite[65] = 0;
                    sprite[30] = 0;
                }
            }
        } else if (sprite[26] == 7) {
            sprite[54] = 1;
            if (sprite[13] == 4) {
                sprite[60] = (short) (3 * sprite[31]);
            }
            if (sprite[60] >= 4) {
                sprite[60] -= 2;
            } else if (sprite[60] < 4) {
                sprite[60] = 0;
            }
            if (sprite[32] == 0) {
                tryMoveSprite(sprite, sprite[60], 0, true);
            }
            if (AnimationHelper.isFinished(sprite)) {
                sprite[26] = 0;
                sprite[33] = (short) attackTable[sprite[24]][sprite[54]][1];
                sprite[34] -= attackTable[sprite[24]][sprite[54]][4];
                sprite[65] = 0;
                sprite[30] = 0;
                sprite[60] = 0;
            }
        } else if (sprite[26] == 3) {
            if (AnimationHelper.isFinished(sprite)) {
                sprite[65] = 0;
                sprite[30] = 0;

                if (started && sprite[61] == 0) {
                    counters[3]++;
                }

                if (sprite[61] == 1) {
                    sprite[42] = 50;
                }

                sprite[26] = 0;
            }
        } else if (sprite[26] == 12) {
            if (AnimationHelper.isFinished(sprite) && sprite[61] != 0) {
                actors.removeElement(sprite);
            }
        } else if (sprite[26] == 6) {
            sprite[65] = 0;
            sprite[30] = 0;

            if (sprite[35] > 0) {
                sprite[35]--;
            } else {
                sprite[26] = 0;
            }
        } else if (sprite[26] == 1) {
            if (sprite[11] == 0) {
                if (sprite[61] == 0) {
                    tryMoveSprite(sprite, sprite[31], 0, true);
                } else if (sprite[39] == 0) {
                    if (Math.abs(sprite[1] - sprite[40]) <= sprite[31]
                            && sprite[42] <= 0) {
                        tryMoveSprite(sprite, Math.abs(sprite[1] - sprite[40]), 0,
                                true);
                        sprite[25] = sprite[45];
                        sprite[26] = 0;
                    } else if (!tryMoveSprite(sprite, sprite[31], 0, true)) {
                        toggleFacing(sprite);
                    }
                } else {
                    if (!tryMoveSprite(sprite, sprite[31], 0, true)) {
                        toggleFacing(sprite);
                    }

                    if (isAirborne(sprite)) {
                        toggleFacing(sprite);
                        tryMoveSprite(sprite, sprite[31], 0, true);
                    }
                }
            }
        } else if (sprite[26] == 9) {
            tryMoveSprite(sprite, 0, -measureClearance(sprite, 10),
                    true);

            sprite[59]++;
        } else if (sprite[26] == 10 && sprite[32] != 0) {
            if (sprite[11] == 0) {
                tryMoveSprite(sprite, sprite[31], sprite[31], true);
                if (reachedFloor(sprite, sprite[22], sprite[23])) {
                    sprite[26] = 0;
                    sprite[32] = 0;
                    GameCanvasBase.clearKeys();
                    tryMoveSprite(sprite, 0, sprite[21], true);
                }
            }
        } else if (sprite[26] == 11 && sprite[32] != 0) {
            if (sprite[11] == 0) {
                if (reachedFloor(sprite, sprite[22], sprite[23])) {
                    sprite[26] = 0;
                    sprite[32] = 0;
                    GameCanvasBase.clearKeys();
                    tryMoveSprite(sprite, 0,
                            -(tileHeight - sprite[21]), true);
                } else {
                    tryMoveSprite(sprite, sprite[31],
                            -sprite[31], true);
                }
            }
        } else if (sprite[26] == 4) {
            sprite[51]--;
            if (sprite[51] <= 0) {
                sprite[26] = 0;
                sprite[65] = 0;
            } else if (sprite[61] == 0 && sprite[34] >= 100 && GameCanvasBase.isKeyHeld(16)) {
                sprite[26] = 5;
                sprite[34] -= 100;
                sprite[54] = 3;
                sprite[65] = 0;
            }
        } else if (sprite[26] == 5) {
            sprite[54] = 3;
            if (AnimationHelper.isFinished(sprite)) {
                sprite[26] = 0;
            }
        }

        applyStateSprite(sprite);
        if (sprite[26] != 5 && sprite[26] != 12 && sprite[26] != 6
                && sprite[26] != 9 && sprite[26] != 3) {
            if (sprite[61] == 0) {
                handlePlayerInput(sprite);
            } else if (sprite[61] == 1) {
                updateEnemyAlt(sprite);
            }
        }

        applyStateSpriteAlt(sprite);
    }

    // Switches the sprite to its state's animation from the alternate table when the frame set changed.
    private void applyStateSpriteAlt(short[] sprite) {
        if (animTable[sprite[26]][sprite[25]][0] != sprite[4]) {
            animator.setAnimation(sprite, animTable[sprite[26]][sprite[25]][0],
                    animTable[sprite[26]][sprite[25]][1], 0, -1, 0);
        }
    }


	// ---按键处理：类型5精灵
	private void handleType5Input(short[] sprite) {
		// This handles everything except a press of key 16 while sprite[32] is 0, which the final
		// else branch handles.
		if ((sprite[32] != 0) || (!GameCanvasBase.isKeyPressed(16))) {
			if (GameCanvasBase.getKeyState(12) != 0) {
				if (getTileKind(sprite[22], sprite[23]) == 1) {
					sprite[32] = 12;
					sprite[25] = 1;
					sprite[26] = 12;

					moveSprite(sprite, -sprite[20], 0);
				} else if (getTileKind(sprite[22], sprite[23]) == 3) {
					sprite[32] = 12;
					sprite[25] = 0;
					sprite[26] = 12;

					moveSprite(sprite, -(tileWidth - 1 - sprite[20]), 0);
				} else {
					sprite[26] = 0;
				}
				if (sprite[32] == 12) {
					sprite[26] = 12;
				} else if (sprite[32] == 13) {
					if (sprite[25] == 0) {
						sprite[25] = 1;
						sprite[26] = 12;
						sprite[32] = 12;

						return;
					}
					if (sprite[25] == 1) {
						sprite[25] = 0;
						sprite[26] = 12;
						sprite[32] = 12;

						return;
					}
				}
			} else if (GameCanvasBase.getKeyState(13) != 0) {
				if ((getTileKind(sprite[22], sprite[23]) == 2) && (sprite[32] == 0)) {
					sprite[32] = 13;
					sprite[26] = 13;
					sprite[25] = 0;

					moveSprite(sprite, -(tileWidth - sprite[20] - 1), 0);
				} else if ((getTileKind(sprite[22], sprite[23]) == 4)
						&& (sprite[32] == 0)) {
					sprite[32] = 13;
					sprite[26] = 13;
					sprite[25] = 1;

					moveSprite(sprite, -sprite[20], 0);
				} else {
					sprite[26] = 0;
				}
				if (sprite[32] == 13) {
					sprite[26] = 13;
				} else if (sprite[32] == 12) {
					if (sprite[25] == 0) {
						sprite[25] = 1;
						sprite[26] = 13;
						sprite[32] = 13;

						return;
					}
					if (sprite[25] == 1) {
						sprite[25] = 0;
						sprite[26] = 13;
						sprite[32] = 13;

						return;
					}
				}
			} else {
				if ((GameCanvasBase.getKeyState(14) != 0) && (sprite[32] == 0)) {
					sprite[65] = 0;
					sprite[30] = 0;
					if (sprite[25] != 0) {
						sprite[25] = 0;
						return;
					}
					sprite[26] = 1;
					return;
				}
				if ((GameCanvasBase.getKeyState(15) != 0) && (sprite[32] == 0)) {
					sprite[65] = 0;
					sprite[30] = 0;

					if (sprite[25] != 1) {
						sprite[25] = 1;

						return;
					}
					sprite[26] = 1;
					return;
				}
				if (GameCanvasBase.isKeyPressed(11)) {
					if (sprite[34] >= 50) {
						sprite[34] = (short) (sprite[34] - 50);
						sprite[26] = 9;
					}
				} else if (GameCanvasBase.isKeyPressed(10)) {
					if (sprite[34] >= 25) {
						sprite[34] = (short) (sprite[34] - 25);
						sprite[26] = 5;

						sprite[51] = 20;
					}
				} else if (sprite[26] != 4) {
					if ((sprite[26] != 5) && (sprite[26] != 2)
							&& (sprite[26] != 3) && (sprite[26] != 8)) {
						sprite[26] = 0;
						sprite[65] = 0;
					}
				}
			}
		} else {
			// Each press of key 16 adds one to sprite[65]. On the first press state 2 starts
			// unless the sprite is already in state 2 or 7.
			if ((sprite[65] == 0) && (sprite[26] != 2) && (sprite[26] != 7)) {
				sprite[26] = 2;
				sprite[54] = 0;
			}
			if (sprite[26] == 1) {
				sprite[26] = 2;
				sprite[54] = 0;
				sprite[65] = 0;
			}
			sprite[65]++;
		}
	}

	// ---渲染层：分别渲染地图/精灵/UI
	private void drawWorld(Graphics g) {
		animator.drawSprite(g, panel);

		drawLayer(g, 0);
		drawLayer(g, 1);
		drawLayer(g, 2);

		drawDroppedItems(g);
		drawForeSprites(g);

		animator.drawSprite(g, tileKindIcon, hero[1] - cameraX, hero[2]
				- cameraY - 45);

		if (hitEffects.size() > 0) {
			for (int i = hitEffects.size() - 1; i >= 0; i--) {
				short[] effect = (short[]) hitEffects.elementAt(i);
				animator.drawSprite(g, effect, -cameraX, -cameraY);
				if (AnimationHelper.isFinished(effect)) {
					hitEffects.removeElementAt(i);
				}
			}
		}

		drawLayer(g, 3);

		if (pickupSprite != null) {
			animator.drawSprite(g, pickupSprite, hero[1] - cameraX, hero[2]
					- cameraY);
			if (AnimationHelper.isFinished(pickupSprite)) {
				pickupSprite = null;
			}
		}

		animator.drawSprite(g, hudSprite);

		if (paused) {
			g.setClip(0, 0, 176, 220);

			pauseBlink -= 1;
			if (pauseBlink > 0) {
				g.setColor(255, 0, 0);
			} else if ((pauseBlink <= 0) && (pauseBlink > -5)) {
				g.setColor(0, 255, 0);
			} else {
				pauseBlink = 5;
				g.setColor(255, 0, 0);
			}

			g.drawString(texts[0][10], 88, 89, Graphics.BOTTOM | Graphics.HCENTER);
		}

		drawNodes(g);
	}

	private void drawDroppedItems(Graphics g) {
		for (int i = 0; i < droppedItems.size(); i++) {
			short[] item = (short[]) droppedItems.elementAt(i);
			animator.drawSprite(g, item, -cameraX, -cameraY);
		}
	}

	private void drawForeSprites(Graphics g) {
		for (int i = 0; i < actors.size(); i++) {
			short[] actor;
			if ((((actor = (short[]) actors.elementAt(i))[1] >= cameraX)
					&& (actor[1] <= cameraX + 176)
					&& (actor[2] >= cameraY) && (actor[2] <= cameraY + 179))
					|| ((actor[26] != 1) && (actor[26] != 0))) {
				animator.drawSprite(g, actor, -cameraX, -cameraY);

				if ((actor[27] == 1)
						&& (animator.animationState(actor) == 1)
						&& (actor[46] > 0)) {
					actor[46] -= 1;
					animator.setAnimation(actor, actor[4], 1, 1, -1, 0);
				}
			}
		}
	}

	private void drawLayer(Graphics g, int layer) {
		for (int i = 0; i < layerObjects[layer].length; i++) {
			int x = layerObjects[layer][i][0] * tileWidth - cameraX;
			int y = layerObjects[layer][i][1] * tileHeight - cameraY;

			if ((x <= 176 + 4 * tileWidth) && (y <= 895) && (x >= -4
					* tileWidth)
					&& (y >= 0)) {
				int animIndex;
				if ((animIndex = layerObjects[layer][i][2]) != 0) {
					int action = layerObjects[layer][i][3];
					animator.drawFrame(g, null, x, y, animIndex, action, 0);
				}
			}
		}
	}

	boolean cameraLocked = false;

	// ---按精灵类型分派按键处理

	private void handlePlayerInput(short[] sprite) {
		// While cameraShake[0] is positive no input is handled, including pause and the in-game menu.
		if (cameraShake[0] > 0) {
			return;
		}
		if (sprite[24] == 6) {
			handleType6Input(sprite);
		} else if (sprite[24] == 7) {
			handleType7Input(sprite);
		} else if (sprite[24] == 5) {
			handleType5Input(sprite);
		}
		if (GameCanvasBase.isKeyPressed(18)) {
			openGameMenu();
		} else if (GameCanvasBase.isKeyPressed(17)) {
			if (!paused) {
				paused = true;
				AnimationHelper.suspended = true;
				onPause();
			}
		} else {
			GameCanvasBase.isKeyPressed(3);
			GameCanvasBase.isKeyPressed(1);
		}
	}

	// ---按键处理：类型6精灵
	private void handleType6Input(short[] sprite) {
		if ((sprite[32] != 0) || (!GameCanvasBase.isKeyPressed(16))) {
			if (GameCanvasBase.getKeyState(12) != 0) {
				if (getTileKind(sprite[22], sprite[23]) == 1) {
					sprite[32] = 10;
					sprite[25] = 1;
					sprite[26] = 10;

					moveSprite(sprite, -sprite[20], 0);
				} else if (getTileKind(sprite[22], sprite[23]) == 3) {
					sprite[32] = 10;
					sprite[25] = 0;
					sprite[26] = 10;

					moveSprite(sprite, -(tileWidth - 1 - sprite[20]), 0);
				} else {
					sprite[26] = 0;
				}
				if (sprite[32] == 10) {
					sprite[26] = 10;
				} else if (sprite[32] == 11) {
					if (sprite[25] == 0) {
						sprite[25] = 1;
						sprite[26] = 10;
						sprite[32] = 10;

						return;
					}
					if (sprite[25] == 1) {
						sprite[25] = 0;
						sprite[26] = 10;
						sprite[32] = 10;

						return;
					}
				}
			} else if (GameCanvasBase.getKeyState(13) != 0) {
				if ((getTileKind(sprite[22], sprite[23]) == 2) && (sprite[32] == 0)) {
					sprite[32] = 11;
					sprite[26] = 11;
					sprite[25] = 0;

					moveSprite(sprite, -(tileWidth - sprite[20] - 1), 0);
				} else if ((getTileKind(sprite[22], sprite[23]) == 4)
						&& (sprite[32] == 0)) {
					sprite[32] = 11;
					sprite[26] = 11;
					sprite[25] = 1;

					moveSprite(sprite, -sprite[20], 0);
				} else {
					sprite[26] = 0;
				}
				if (sprite[32] == 11) {
					sprite[26] = 11;
				} else if (sprite[32] == 10) {
					if (sprite[25] == 0) {
						sprite[25] = 1;
						sprite[26] = 11;
						sprite[32] = 11;

						return;
					}
					if (sprite[25] == 1) {
						sprite[25] = 0;
						sprite[26] = 11;
						sprite[32] = 11;

						return;
					}
				}
			} else {
				if ((GameCanvasBase.getKeyState(14) != 0) && (sprite[32] == 0)) {
					sprite[65] = 0;
					sprite[30] = 0;
					if (sprite[25] != 0) {
						sprite[25] = 0;
						return;
					}
					sprite[26] = 1;
					return;
				}
				if ((GameCanvasBase.getKeyState(15) != 0) && (sprite[32] == 0)) {
					sprite[65] = 0;
					sprite[30] = 0;

					if (sprite[25] != 1) {
						sprite[25] = 1;

						return;
					}
					sprite[26] = 1;
					return;
				}
				if (GameCanvasBase.isKeyPressed(10)) {
					if (sprite[34] >= 50) {
						sprite[26] = 4;
						sprite[65] = 0;
					}
				} else if (sprite[26] != 3) {
					if ((sprite[26] != 2) && (sprite[26] != 7) && (sprite[26] != 5)) {
						sprite[26] = 0;
						sprite[65] = 0;
					}
				}
			}
		} else {
			if ((sprite[65] == 0) && (sprite[26] != 2) && (sprite[26] != 7)) {
				sprite[26] = 2;
				sprite[54] = 0;
			}
			if (sprite[26] == 1) {
				sprite[26] = 2;
				sprite[54] = 0;
				sprite[65] = 0;
			}
			sprite[65]++;
		}
	}

	// ---移动精灵并让镜头跟随
	private void moveSprite(short[] sprite, int offsetX, int offsetY) {
		if (offsetX != 0) {
			if (sprite[25] == 0) {
				if ((sprite[1] - offsetX - cameraX >= 176)
						|| (sprite[1] - offsetX - cameraX <= 0)) {
					return;
				}

				sprite[1] = (short) (sprite[1] - offsetX);
				sprite[20] = (short) (sprite[20] - offsetX);

				// The camera follows only while cameraLocked is false. cameraX stays between 0
				// and mapWidth - 176.
				if (!cameraLocked) {
					cameraX -= offsetX;
					if (cameraX < 0) {
						cameraX = 0;
					} else if (sprite[1] >= mapWidth - (176 - viewScrollThreshold)) {
						cameraX = mapWidth - 176;
					}
				}
			} else if (sprite[25] == 1) {
				if ((sprite[1] + offsetX - cameraX >= 176)
						|| (sprite[1] + offsetX - cameraX <= 0)) {
					return;
				}

				sprite[1] = (short) (sprite[1] + offsetX);
				sprite[20] = (short) (sprite[20] + offsetX);
				if (!cameraLocked) {
					cameraX += offsetX;
					if (cameraX > mapWidth - 176) {
						cameraX = mapWidth - 176;
					} else if (sprite[1] <= 176 - viewScrollThreshold) {
						cameraX = 0;
					}
				}
			}
			for (; sprite[20] >= tileWidth; sprite[20] = (short) (sprite[20] - tileWidth)) {
				sprite[22] = (short) (sprite[22] + 1);
			}
			for (; sprite[20] < 0; sprite[20] = (short) (sprite[20] + tileWidth)) {
				sprite[22] = (short) (sprite[22] - 1);
			}
		}
		if (offsetY != 0) {
			if (offsetY > 0) {
				sprite[2] = (short) (sprite[2] - offsetY);
				sprite[21] = (short) (sprite[21] - offsetY);
				if (!cameraLocked) {
					cameraY -= offsetY;
					if (cameraY < 0) {
						cameraY = 0;
					}
				}
			} else {
				sprite[2] = (short) (sprite[2] - offsetY);
				sprite[21] = (short) (sprite[21] - offsetY);
				if (!cameraLocked) {
					cameraY -= offsetY;
				}
			}
		}
		for (; sprite[21] >= tileHeight; sprite[21] = (short) (sprite[21] - tileHeight)) {
			sprite[23] = (short) (sprite[23] + 1);
		}
		for (; sprite[21] < 0; sprite[21] = (short) (sprite[21] + tileHeight)) {
			sprite[23] = (short) (sprite[23] - 1);
		}
		if (!cameraLocked) {
			// The view is 179 pixels high. Within 89 pixels of mapHeight the camera pins to the
			// bottom, and above y 89 it pins to the top.
			if ((cameraY >= mapHeight - 179)
					|| (sprite[2] > mapHeight - 89)) {
				cameraY = mapHeight - 179;
			} else if (sprite[2] < 89) {
				cameraY = 0;
			}
		}
	}

	// ---读取地图层，并由第1层生成碰撞网格
	private void loadLayers() {
		int maxCount = 0;
		for (int layer = 0; layer < 4; layer++) {
			int count;
			if ((count = mapManager.getLayerLength(layer)) > maxCount) {
				maxCount = count;
			}
		}
		layerObjects = new int[4][maxCount][4];
		for (int layer = 0; layer < 4; layer++) {
			if (layer != 0) {
				if (layer == 1) {
					collisionGrid = new int[gridColumns][gridRows];
					for (int x = 0; x < gridColumns; x++) {
						for (int y = 0; y < gridRows; y++) {
							collisionGrid[x][y] = -1;
						}
					}
					int animIndex = mapManager.getImageIndex(layer);
					for (int index = 0; index < mapManager.getLayerLength(layer); index++) {
						int column = mapManager.getLayerValue(layer, index, 0);
						int row = mapManager.getLayerValue(layer, index, 1) + 1;
						int action = mapManager.getLayerValue(layer, index, 2) - 1;

						short[] part = animator.getPart(animIndex, action, 0, 0);
						short width = animator.getValue(part, 3);
						short height = animator.getValue(part, 4);
						// Actions 10, 11, 6 and 7 mark the anchor cell with the action and the
						// opposite top corner with its negative. A 32x32 object at (3, 8) with
						// 16-pixel tiles marks (4, 6).
						if ((action == 10) || (action == 11) || (action == 6) || (action == 7)) {
							collisionGrid[column][row] = action;
							collisionGrid[(column + width / tileWidth - 1)][(row - height
									/ tileHeight)] = (-action);
						} else if ((action == 12) || (action == 13) || (action == 8)
								|| (action == 9)) {
							// These mirrored actions step one column left first, so the corner is
							// marked to the left.
							collisionGrid[(--column)][row] = action;
							collisionGrid[(column - width / tileWidth + 1)][(row - height
									/ tileHeight)] = (-action);
						} else {
							// Other actions fill their whole tile footprint upward with 1, but a
							// stair mark (6 and up, or below -1) stays. Cells past the grid edge
							// are skipped through the caught exception.
							for (int dx = 0; dx < width / tileWidth; dx++) {
								for (int dy = 0; dy < height / tileHeight; dy++) {
									try {
										if ((row - dy >= 0)
												&& ((collisionGrid[(column + dx)][(row - dy)] >= -1) && (collisionGrid[(column
														+ dx)][(row - dy)] < 6))) {
											collisionGrid[(column + dx)][(row - dy)] = 1;
										}
									} catch (Exception e) {
									}
								}
							}
						}
					}
					for (int x = 0; x < collisionGrid.length; x++) {
						System.out.println("");
						for (int y = 0; y < collisionGrid[x].length; y++) {
							System.out
									.print("\t" + collisionGrid[x][y] + "");
						}
					}
				}
			}
			// Every layer, including layer 1, is stored for drawing as x, y + 1, animation and
			// zero-based action.
			int animIndex = mapManager.getImageIndex(layer);
			for (int index = 0; index < mapManager.getLayerLength(layer); index++) {
				int action = mapManager.getLayerValue(layer, index, 2) - 1;
				int column = mapManager.getLayerValue(layer, index, 0);
				int row = mapManager.getLayerValue(layer, index, 1);
				layerObjects[layer][index][0] = column;
				layerObjects[layer][index][1] = (row + 1);
				layerObjects[layer][index][2] = animIndex;
				layerObjects[layer][index][3] = action;
			}
		}
	}

	// ---按关卡数据生成精灵
	private void createStageSprites() {
		short[] sprite = null;
		short animIndex;
		short column;
		int row;
		actors.removeAllElements();
		inactiveSprites.removeAllElements();
		weaponSprites.removeAllElements();
		enemyStatus = null;
		shownEntries = -1;

		for (int k = 0; k < GameMapManager.stageData.length; k++) {
			animIndex = GameMapManager.spriteGlobalData[GameMapManager.stageData[k][17]][0];
			column = GameMapManager.stageData[k][15];
			row = GameMapManager.stageData[k][16] + 1;

			usedImages = GameBase.dataBuffers[1];
			usedImages = markUsedImages(usedImages, animIndex);

			sprite = animator.createSprite(column * tileWidth, row * tileHeight, animIndex, 1, 2,
					0, -1, 0, 53);

			sprite[20] = 0;
			sprite[21] = 0;
			sprite[22] = column;
			sprite[23] = (short) row;

			sprite[47] = GameMapManager.stageData[k][13];
			sprite[24] = GameMapManager.stageData[k][17];
			sprite[48] = GameMapManager.stageData[k][14];
			sprite[49] = GameMapManager.stageData[k][12];

			sprite[28] = animIndex;
			sprite[63] = -1;
			sprite[64] = ((short) nextFreeId());

			sprite[66] = GameMapManager.stageData[k][10];
			sprite[27] = GameMapManager.stageData[k][0];

			sprite[61] = GameMapManager.stageData[k][19];
			sprite[62] = GameMapManager.stageData[k][20];

			sprite[57] = GameMapManager.stageData[k][1];

			sprite[25] = GameMapManager.stageData[k][2];
			sprite[45] = sprite[25];

			sprite[31] = GameMapManager.stageData[k][11];
			sprite[42] = 0;
			sprite[43] = 20;
			sprite[38] = GameMapManager.stageData[k][3];
			sprite[37] = GameMapManager.stageData[k][7];
			sprite[67] = GameMapManager.stageData[k][8];
			sprite[34] = sprite[67];
			sprite[36] = sprite[37];
			sprite[39] = GameMapManager.stageData[k][4];

			sprite[46] = 0;
			sprite[33] = sprite[66];
			sprite[44] = 0;
			sprite[40] = ((short) (column * tileWidth));
			sprite[35] = 0;
			sprite[32] = 0;
			sprite[30] = 0;
			// Adds a random percentage: a value of 40 with randomInt returning 10 gives 44.
			// sprite[55] and sprite[56] each use a separate draw.
			sprite[55] = ((short) (GameMapManager.stageData[k][5] * (100 + randomInt(GameMapManager.stageData[k][9])) / 100));
			sprite[56] = ((short) (GameMapManager.stageData[k][6] * (100 + randomInt(GameMapManager.stageData[k][9])) / 100));

			if (sprite[24] <= 7) {
				if (sprite[24] == 0) {
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}
					sprite[41] = 35;
				} else if (sprite[24] == 1) {
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}
					sprite[41] = 80;
				} else if (sprite[24] == 4) {
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}
					sprite[41] = 100;
				} else if (sprite[24] == 2) {
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}
					sprite[41] = 100;
				} else if (sprite[24] == 3) {
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}
					sprite[41] = 40;
				} else if (sprite[24] == 5) {
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}
					sprite[41] = 40;
				} else if (sprite[24] == 6) {
					sprite[41] = 40;
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}

					tryMoveSprite(sprite, 0, 0, true);
					applyStateSprite(sprite);
				} else if (sprite[24] == 7) {
					sprite[41] = 40;
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}

					tryMoveSprite(sprite, 0, 0, true);
					applyStateSprite(sprite);
				}
				// Every sprite except those with sprite[27] == 7 gets a companion in weaponSprites, and
				// sprite[58] holds its index. That index stays valid only while weaponSprites is
				// appended to.
				if (sprite[27] != 7) {
					short[] weapon = animator.createSprite(0, 0, 20,
							weaponFrames[sprite[27]][sprite[25]][0], 2, 0, -1, 0,
							53);

					weapon[62] = sprite[62];
					weapon[27] = sprite[27];
					weapon[55] = sprite[55];
					weapon[25] = sprite[25];
					weaponSprites.addElement(weapon);
					sprite[58] = ((short) (weaponSprites.size() - 1));
					weapon[64] = sprite[64];
				}
			} else {
				animator.setAnimation(sprite, sprite[25] + 1, 1, 0, -1, 0);
			}

			if (sprite[61] == 0) {
				if ((progress[0] == stageIds[1][0][0])
						|| (progress[0] == stageIds[2][0][0])) {
					sprite[55] = GameMapManager.stageData[k][5];
					sprite[56] = GameMapManager.stageData[k][6];
				} else {
					sprite[3] = hero[3];
					sprite[55] = hero[55];
					sprite[56] = hero[56];

					sprite[37] = hero[37];
					sprite[67] = hero[67];
					// For stageIds[0][0][0], sprite[34] and sprite[36] are refilled from
					// sprite[67] and sprite[37]. Otherwise the previous hero's values are kept.
					if (progress[0] == stageIds[0][0][0]) {
						sprite[34] = sprite[67];
						sprite[36] = sprite[37];
					} else {
						sprite[34] = hero[34];
						sprite[36] = hero[36];
					}
					sprite[24] = hero[24];

					short action = 11;
					if (sprite[25] == 0) {
						action = 1;
					}

					animator.setAnimation(sprite, action, 1, 0, -1, 0);
				}

				hero = sprite;
			}
			if (sprite[47] == 0) {
				inactiveSprites.addElement(sprite);
			} else {
				actors.addElement(sprite);
			}
		}
	}

	boolean inputLocked = false;

	/**
	 * 标记动画中用到的图片
	 */
	private byte[] markUsedImages(byte[] flags, int animIndex) {
		int actionCount = animator.lastAction(animIndex) + 1;
		for (int action = 0; action < actionCount; action++) {
			int frameCount = animator.lastFrame(animIndex, action) + 1;
			for (int frame = 0; frame < frameCount; frame++) {
				int partCount = animator.partCount(animIndex, action, frame);
				for (int part = 0; part < partCount; part++) {
					short[] partData;
					short partType;
					if ((partData = animator.getPart(animIndex, action, frame, part)) != null
							&& ((partType = animator.getValue(partData, 0)) == 1 || partType == 2 || partType == 3)) {
						flags = animator.setBit(flags, animator.getValue(partData, 1), true);
					}
				}
			}
		}
		return flags;
	}

	/**
	 * 查找未被使用的最小编号
	 */
	private int nextFreeId() {
		int id = 1;
		if (actors == null) {
			return 1;
		}
		for (int n = 0; n < actors.size(); n++) {
			short[] entity;
			if ((entity = (short[]) actors.elementAt(n)) != null && entity[64] == id) {
				id++;
				// 重新从头检查
				n = -1;
			}
		}
		return id;
	}

	private boolean rollAttackChance(int type, int attack) {
		if (randomInt(100) < attackTable[type][attack][5]) {
			return true;
		}
		return false;
	}

	private void updateEntities() {
		// A hero in its dead state stops the update only when hero[4] is 21 or 22 and
		// checkGameOver agrees. Otherwise it stops whenever checkGameOver is true.
		if (hero[26] == deathStateOf(hero)) {
			if ((hero[4] == 21 || hero[4] == 22) && checkGameOver(hero)) {
				return;
			}
		} else if (checkGameOver(hero)) {
			return;
		}
		int item;
		if ((item = collectNearbyObject(hero)) != -1) {
			collectItem(item);
		}
		for (int n = actors.size() - 1; n >= 0; n--) {
			short[] entity;
			if ((entity = (short[]) actors.elementAt(n))[61] == 0 && !inputLocked) {
				updateView(entity);
			}
			if (entity[24] == 0) {
				updateWalker(entity);
			} else if (entity[24] == 1) {
				updateWalker(entity);
			} else if (entity[24] == 2) {
				updateRunner(entity);
			} else if (entity[24] == 3) {
				updateWalker(entity);
			} else if (entity[24] == 4) {
				updateRunner(entity);
			} else if (entity[24] == 5) {
				updateFighter(entity);
			} else if (entity[24] == 6) {
				doActorUpdate(entity);
			} else if (entity[24] == 7) {
				doActorUpdateAlt(entity);
			} else if (entity[24] == 25) {
				updateArrow(entity);
			} else if (entity[24] == 26) {
				updateThrownObject(entity);
			} else if (entity[24] == 27) {
				updateThrownObject(entity);
			} else if (entity[24] == 28) {
				updateBullet(entity);
			}
		}
	}

	private void updateBullet(short[] entity) {
		if (!tryMoveSprite(entity, entity[31], 0, true)) {
			actors.removeElement(entity);
		}
	}

	private void updateArrow(short[] entity) {
		if (!tryMoveSprite(entity, entity[31], 0, true)) {
			actors.removeElement(entity);
		}
	}

	private void updateThrownObject(short[] entity) {
		if (entity == null) {
			return;
		}
		if (entity[29] > 0) {
			entity[29]--;
		}
		if (!tryMoveSprite(entity, entity[29] > 0 ? entity[31] : entity[31] / 2, entity[29] > 0 ? 0 : -entity[31] / 2, true)) {
			actors.removeElement(entity);
			return;
		}
		// A solid tile at the object's cell removes it. So does a cell outside collisionGrid, because
		// the index exception is caught.
		try {
			if (isBlockedTile(collisionGrid[entity[22]][entity[23]])) {
				actors.removeElement(entity);
			}
		} catch (Exception e) {
			actors.removeElement(entity);
		}
	}

	/**
	 * 击退目标
	 */
	private void applyKnockback(short[] attacker, short[] target) {
		int pushX = attackTable[attacker[24]][attacker[54]][2];
		int pushY = 0;
		if (target[32] == 10 && target[24] == 7 || target[32] == 10 && target[24] == 6 || target[32] == 12 && target[24] == 5) {
			if (target[25] == 1) {
				if (attacker[1] < target[1]) {
					pushY = pushX;
				} else {
					pushY = -pushX;
				}
			} else if (attacker[1] < target[1]) {
				pushY = -pushX;
			} else {
				pushY = pushX;
			}
		} else if (target[32] == 11 && target[24] == 7 || target[32] == 11 && target[24] == 6 || target[32] == 13 && target[24] == 5) {
			if (target[25] == 1) {
				if (attacker[25] == 1) {
					pushY = -pushX;
				} else {
					pushY = pushX;
				}
			} else if (attacker[25] == 1) {
				pushY = pushX;
			} else {
				pushY = -pushX;
			}
		}
		int tileBelow = getTileBelow(target);
		if (target[25] != attacker[25]) {
			if (tileBelow > 0 && pushY < 0) {
				pushY = 0;
				target[32] = 0;
			}
			tryMoveSprite(target, -pushX, pushY, true);
		} else {
			if (tileBelow > 0 && pushY < 0) {
				pushY = 0;
				target[32] = 0;
			}
			tryMoveSprite(target, pushX, pushY, true);
		}
		if (isBlockedTile(getTileBelow(target)) && pushY > 0) {
			target[32] = 0;
		}
	}

	private int getTileBelow(short[] entity) {
		int tile;
		try {
			// Reads the cell one step along the second index. Any index outside collisionGrid returns -1
			// instead of throwing, so callers must accept -1.
			tile = collisionGrid[entity[22]][entity[23] + 1];
		} catch (Exception e) {
			tile = -1;
		}
		return tile;
	}

	private void updateWalker(short[] entity) {
		if (isAirborne(entity)) {
			entity[26] = 5;
		}
		if (entity[29] > 0 && entity[26] != deathStateOf(entity)) {
			entity[29]--;
			if (entity[29] <= 0) {
				if (entity[24] == 1) {
					entity[26] = 6;
					entity[44] = 10;
				} else {
					entity[26] = 2;
					if (entity[27] == 1) {
						entity[46] = 1;
					}
				}
			}
		}
		updateWalkerAi(entity);
		updateEnemyAnimation(entity);
		if (entity[26] == 2) {
			if (entity[24] == 3) {
				if (entity[13] == 3) {
					entity[60] = (short) (3 * entity[31]);
				}
				if (entity[60] >= 4) {
					entity[60] -= 4;
				} else if (entity[60] < 4) {
					entity[60] = 0;
				}
				if (entity[32] == 0) {
					tryMoveSprite(entity, entity[60], 0, true);
				}
			}
			if (AnimationHelper.isFinished(entity)) {
				entity[26] = 1;
				if (entity[27] == 2 || entity[27] == 3) {
					spawnProjectile(entity, 100, entity[27]);
				}
				entity[33] = (short) attackTable[entity[24]][entity[54]][1];
			}
		} else if (entity[26] == 6) {
			if (entity[44] > 0) {
				entity[44]--;
				if (entity[44] == 5) {
					short[] sprite = (short[]) weaponSprites.elementAt(entity[58]);
					animator.setAnimation(sprite, weaponFrames[entity[27]][entity[25]][1], 2, 0, -1, 0);
				}
			} else {
				entity[44] = 0;
				entity[26] = 2;
				entity[54] = 0;
			}
		} else if (entity[26] == 3) {
			if (AnimationHelper.isFinished(entity)) {
				if (entity[24] == 1 && randomInt(2) == 0) {
					dropItem(entity);
				}
				entity[26] = 0;
				entity[42] = 30;
			}
		} else if (entity[26] == 4) {
			if (entity[35] > 0) {
				entity[35]--;
			} else {
				entity[26] = 0;
				entity[42] = 30;
			}
		} else if (entity[26] == 7) {
			if (AnimationHelper.isFinished(entity)) {
				onEntityDeath(entity);
				if (started) {
					// The kill score is scaled by counters[0]+1, so a score of 50 at
					// counters[0]=2 adds 150.
					counters[1] += killScores[entity[24]] * (counters[0] + 1);
				}
				actors.removeElement(entity);
				// Cleared on any death, whichever entity enemyStatus held.
				enemyStatus = null;
			}
		} else if (entity[26] == 1) {
			if (entity[24] != 0 && entity[24] != 3) {
				if (entity[24] == 1 && entity[11] == 0) {
					if (entity[39] == 0) {
						if (Math.abs(entity[1] - entity[40]) <= entity[31] && entity[42] <= 0) {
							tryMoveSprite(entity, Math.abs(entity[1] - entity[40]), 0, true);
							entity[25] = entity[45];
							entity[26] = 0;
						} else if (!tryMoveSprite(entity, entity[31], 0, true)) {
							toggleFacing(entity);
						}
					} else {
						if (!tryMoveSprite(entity, entity[31], 0, true)) {
							toggleFacing(entity);
						}
						if (isAirborne(entity)) {
							toggleFacing(entity);
							tryMoveSprite(entity, entity[31], 0, true);
						}
					}
				}
			} else if (entity[11] == 0) {
				if (entity[39] == 0) {
					if (Math.abs(entity[1] - entity[40]) <= entity[31] && entity[42] <= 0) {
						tryMoveSprite(entity, Math.abs(entity[1] - entity[40]), 0, true);
						entity[25] = entity[45];
						entity[26] = 0;
					} else if (!tryMoveSprite(entity, entity[31], 0, true)) {
						toggleFacing(entity);
					}
				} else {
					if (!tryMoveSprite(entity, entity[31], 0, true)) {
						toggleFacing(entity);
					}
					if (isAirborne(entity)) {
						toggleFacing(entity);
						tryMoveSprite(entity, entity[31], 0, true);
					}
				}
			}
			if (isAirborne(entity)) {
				tryMoveSprite(entity, -entity[31], 0, true);
				entity[26] = 0;
			}
		} else if (entity[26] == 5) {
			tryMoveSprite(entity, 0, -measureClearance(entity, 10), true);
		}
		// 超出巡逻范围时掉头
		if (entity[26] != 7 && entity[42] <= 0 && entity[26] != 3 && entity[26] != 4) {
			if (entity[1] - entity[40] > entity[39]) {
				entity[25] = 0;
				entity[26] = 1;
			} else if (entity[1] - entity[40] < -entity[39]) {
				entity[25] = 1;
				entity[26] = 1;
			}
		}
		updateEnemyAnimation(entity);
	}

	private void updateWalkerAi(short[] entity) {
		if (entity[26] == deathStateOf(entity)) {
			return;
		}
		short[] target = null;
		if (entity[63] != -1) {
			target = findEntity(entity[63]);
		}
		if (entity[26] != 7 && entity[26] != 3 && entity[26] != 6 && entity[26] != 4 && entity[26] != 5 && entity[26] != 2) {
			if (isTargetInRange(entity, entity[38]) && entity[42] <= 0) {
				entity[42] = 20;
				entity[26] = 1;
			}
			if (entity[42] > 0 && entity[29] <= 0) {
				if (isTargetInRange(entity, entity[38])) {
					entity[42] = 20;
				}
				if (isTargetInRange(entity, entity[41])) {
					if (entity[29] <= 0) {
						entity[26] = 0;
						entity[29] = entity[33];
						entity[54] = 0;
						entity[42] = 20;
					} else if (entity[26] != 3) {
						entity[26] = 1;
						entity[42] = 20;
					}
				} else if (entity[52] > 0) {
					entity[52]--;
					if (entity[52] <= 0) {
						toggleFacing(entity);
						entity[26] = 1;
					}
				} else if (target != null) {
					if (entity[1] >= target[1]) {
						if (entity[25] != 0) {
							entity[26] = 0;
							entity[52] = 3;
						} else {
							entity[26] = 1;
						}
					} else if (entity[25] != 1) {
						entity[26] = 0;
						entity[52] = 3;
					} else {
						entity[26] = 1;
					}
				}
				entity[42]--;
			}
		}
	}

	private void updateRunner(short[] entity) {
		if (isAirborne(entity)) {
			entity[26] = 5;
		}
		updateRunnerAi(entity);
		updateEnemyAnimation(entity);
		if (entity[26] == 2) {
			if (AnimationHelper.isFinished(entity)) {
				entity[26] = 0;
			}
		} else if (entity[26] == 3) {
			if (AnimationHelper.isFinished(entity)) {
				entity[26] = 0;
				entity[42] = 0;
				entity[68] = (short) (20 + randomInt(10));
			}
		} else if (entity[26] == 4) {
			if (entity[35] > 0) {
				entity[35]--;
			} else {
				entity[26] = 0;
				entity[42] = 30;
			}
		} else if (entity[26] == 7) {
			if (AnimationHelper.isFinished(entity)) {
				onEntityDeath(entity);
				if (started) {
					counters[1] += killScores[entity[24]] * (counters[0] + 1);
				}
				actors.removeElement(entity);
				enemyStatus = null;
			}
		} else if (entity[26] == 1) {
			if (entity[11] == 0) {
				if (entity[39] == 0) {
					if (Math.abs(entity[1] - entity[40]) <= entity[31] && entity[42] <= 0) {
						tryMoveSprite(entity, Math.abs(entity[1] - entity[40]), 0, true);
						entity[25] = entity[45];
						entity[26] = 0;
					} else if (!tryMoveSprite(entity, entity[31], 0, true)) {
						toggleFacing(entity);
					}
				} else {
					if (!tryMoveSprite(entity, entity[68] <= 0 ? entity[31] : entity[31] * 3 / 2, 0, true)) {
						toggleFacing(entity);
						entity[68] = 0;
					}
					if (isAirborne(entity)) {
						toggleFacing(entity);
						entity[68] = 0;
						tryMoveSprite(entity, entity[68] <= 0 ? entity[31] : entity[31] * 3 / 2, 0, true);
					}
				}
			}
			if (isAirborne(entity)) {
				tryMoveSprite(entity, -entity[31], 0, true);
				entity[26] = 0;
			}
		} else if (entity[26] == 5) {
			tryMoveSprite(entity, 0, -measureClearance(entity, 10), true);
		}
		if (entity[26] != 7 && entity[42] <= 0 && entity[26] != 3 && entity[26] != 4 && entity[68] <= 0) {
			if (entity[1] - entity[40] > entity[39]) {
				entity[25] = 0;
				entity[26] = 1;
			} else if (entity[1] - entity[40] < -entity[39]) {
				entity[25] = 1;
				entity[26] = 1;
			}
		}
		updateEnemyAnimation(entity);
	}

	private void updateRunnerAi(short[] entity) {
		if (entity[26] == deathStateOf(entity)) {
			return;
		}
		short[] target = null;
		if (entity[63] != -1) {
			target = findEntity(entity[63]);
		}
		if (entity[26] != 7 && entity[26] != 3 && entity[26] != 6 && entity[26] != 4 && entity[26] != 5 && entity[26] != 2) {
			if (entity[29] > 0) {
				entity[29]--;
				if (entity[29] <= 0) {
					entity[26] = 2;
					return;
				}
			}
			if (isTargetInRange(entity, entity[38]) && entity[42] <= 0 && entity[68] <= 0) {
				entity[42] = 20;
				entity[26] = 1;
			}
			if (entity[42] > 0 && entity[29] <= 0) {
				if (isTargetInRange(entity, entity[38])) {
					entity[42] = 20;
				}
				if (isTargetInRange(entity, entity[41])) {
					if (entity[29] <= 0) {
						entity[26] = 0;
						entity[29] = entity[33];
						entity[54] = 0;
						entity[42] = 20;
					} else if (entity[26] != 3) {
						entity[26] = 1;
						entity[42] = 20;
					}
				} else if (entity[52] > 0) {
					entity[52]--;
					if (entity[52] <= 0) {
						toggleFacing(entity);
						entity[26] = 1;
					}
				} else if (target != null) {
					if (entity[1] >= target[1]) {
						if (entity[25] != 0) {
							entity[26] = 0;
							entity[52] = 3;
						} else {
							entity[26] = 1;
						}
					} else if (entity[25] != 1) {
						entity[26] = 0;
						entity[52] = 3;
					} else {
						entity[26] = 1;
					}
				}
				entity[42]--;
				if (entity[42] <= 0) {
					entity[26] = 1;
					return;
				}
			} else if (entity[68] > 0) {
				// 逃跑计时
				entity[29] = 0;
				entity[68]--;
				if (entity[68] <= 0) {
					entity[42] = 20;
				}
				if (target != null) {
					entity[26] = 1;
					if (entity[1] >= target[1]) {
						entity[25] = 1;
						return;
					}
					entity[25] = 0;
				}
			}
		}
	}

	private void updateFighter(short[] entity) {
		if (entity[61] == 0) {
			pickUpItems(entity);
		}
		updateFighterAnimation(entity);
		if (entity[33] > 0 && entity[26] != 3) {
			entity[33]--;
		}
		if (entity[61] == 0) {
			if (getTileKind(entity[22], entity[23]) == 0) {
				animator.setAnimation(tileKindIcon, 13, 1, 0, -1, 0);
			} else if (getTileKind(entity[22], entity[23]) != 1 && getTileKind(entity[22], entity[23]) != 3) {
				animator.setAnimation(tileKindIcon, 12, 1, 0, -1, 0);
			} else {
				animator.setAnimation(tileKindIcon, 11, 1, 0, -1, 0);
			}
		}
		if (entity[32] == 0 && entity[26] != 7 && entity[26] != 11 && entity[26] != 12) {
			if (isAirborne(entity)) {
				entity[26] = 11;
			}
			if (entity[34] < entity[67]) {
				entity[34]++;
			}
			if (entity[36] < entity[37]) {
				regenTick++;
				if (regenTick >= 1) {
					regenTick = 0;
					entity[36]++;
				}
			}
		}
		updateFighterAnimation(entity);
		if (entity[26] == 2) {
			entity[54] = 0;
			if (AnimationHelper.isFinished(entity)) {
				entity[30]++;
				entity[65]--;
				if (entity[65] > 0 && entity[30] <= 1) {
					entity[54] = 0;
					animator.setAnimation(entity, fighterStateAnims[entity[26]][entity[25]][0], fighterStateAnims[entity[26]][entity[25]][1], 0, -1, 0);
				} else if (entity[65] > 0 && entity[30] > 1) {
					entity[26] = 3;
					entity[54] = 1;
					entity[30] = 0;
					animator.setAnimation(entity, fighterStateAnims[entity[26]][entity[25]][0], fighterStateAnims[entity[26]][entity[25]][1], 0, -1, 0);
				} else {
					entity[26] = 0;
					entity[33] = (short) attackTable[entity[24]][entity[54]][1];
					entity[34] -= attackTable[entity[24]][entity[54]][4];
					entity[65] = 0;
					entity[30] = 0;
				}
			}
		} else if (entity[26] == 3) {
			entity[54] = 1;
			if (AnimationHelper.isFinished(entity)) {
				entity[26] = 0;
				entity[33] = (short) attackTable[entity[24]][entity[54]][1];
				entity[34] -= attackTable[entity[24]][entity[54]][4];
				entity[65] = 0;
				entity[30] = 0;
			}
		} else if (entity[26] == 4) {
			if (AnimationHelper.isFinished(entity)) {
				entity[30] = 0;
				entity[65] = 0;
				// Only the player counts finished state-4 animations in counters[3]. Enemies
				// instead get a 50-tick alert.
				if (started && entity[61] == 0) {
					counters[3]++;
				}
				if (entity[61] == 1) {
					entity[42] = 50;
				}
				entity[26] = 0;
			}
		} else if (entity[26] == 7) {
			if (AnimationHelper.isFinished(entity) && entity[61] != 0) {
				onEntityDeath(entity);
				if (started) {
					counters[1] += killScores[entity[24]] * (counters[0] + 1);
				}
				actors.removeElement(entity);
				enemyStatus = null;
			}
		} else if (entity[26] == 6) {
			entity[30] = 0;
			entity[65] = 0;
			if (entity[35] > 0) {
				entity[35]--;
			} else {
				entity[26] = 0;
			}
		} else if (entity[26] == 1) {
			if (entity[11] == 0) {
				if (entity[61] == 0) {
					tryMoveSprite(entity, entity[31], 0, true);
				} else if (entity[39] == 0) {
					if (Math.abs(entity[1] - entity[40]) <= entity[31] && entity[42] <= 0) {
						tryMoveSprite(entity, Math.abs(entity[1] - entity[40]), 0, true);
						entity[25] = entity[45];
						entity[26] = 0;
					} else if (!tryMoveSprite(entity, entity[31], 0, true)) {
						toggleFacing(entity);
					}
				} else {
					if (!tryMoveSprite(entity, entity[31], 0, true)) {
						toggleFacing(entity);
					}
					if (isAirborne(entity)) {
						toggleFacing(entity);
						tryMoveSprite(entity, entity[31], 0, true);
					}
				}
			}
		} else if (entity[26] == 11) {
			tryMoveSprite(entity, 0, -measureClearance(entity, 10), true);
			entity[59]++;
		} else if (entity[26] == 9) {
			if (AnimationHelper.isFinished(entity)) {
				entity[26] = 10;
			}
		} else if (entity[26] == 10) {
			if (AnimationHelper.isFinished(entity)) {
				entity[26] = 1;
			}
		} else if (entity[26] == 12 && entity[32] != 0) {
			if (entity[11] == 0) {
				tryMoveSprite(entity, entity[31], entity[31], true);
				if (reachedFloor(entity, entity[22], entity[23])) {
					entity[26] = 0;
					entity[32] = 0;
					GameCanvasBase.clearKeys();
					tryMoveSprite(entity, 0, entity[21], true);
				}
			}
		} else if (entity[26] == 13 && entity[32] != 0) {
			if (entity[11] == 0) {
				if (reachedFloor(entity, entity[22], entity[23])) {
					entity[26] = 0;
					entity[32] = 0;
					GameCanvasBase.clearKeys();
					// The correction moves by the distance between [21] and tileHeight.
					tryMoveSprite(entity, 0, -(tileHeight - entity[21]), true);
				} else {
					tryMoveSprite(entity, entity[31], -entity[31], true);
				}
			}
		} else if (entity[26] == 5) {
			entity[51]--;
			if (entity[51] <= 0) {
				entity[26] = 0;
				entity[65] = 0;
			} else if (entity[61] == 0 && entity[34] >= 100 && GameCanvasBase.isKeyPressed(16)) {
				// 消耗能量发动必杀技
				entity[26] = 8;
				entity[34] -= 100;
				entity[54] = 3;
				entity[65] = 0;
			}
		} else if (entity[26] == 8) {
			entity[54] = 3;
			if (AnimationHelper.isFinished(entity)) {
				entity[26] = 0;
			}
		}
		updateFighterAnimation(entity);
		if (entity[26] == 5 || entity[26] == 3 || entity[26] == 2 || entity[26] == 1 || entity[26] == 0 || entity[26] == 12 || entity[26] == 13) {
			if (entity[61] == 0) {
				handlePlayerInput(entity);
			} else if (entity[61] == 1 && entity[26] != 5) {
				updateFighterAi(entity);
			}
		}
		updateFighterAnimation(entity);
	}


    private static void setStunState(short[] sprite) {
        switch (sprite[24]) {
            case 0:
                sprite[26] = 4;
                return;
            case 1:
                sprite[26] = 4;
                return;
            case 5:
                sprite[26] = 6;
                return;
            case 6:
                sprite[26] = 6;
        }
    }

    private boolean acceptsHit(short[] target, short[] attacker) {
        boolean result = false;
        switch (target[24]) {
            case 0:
                result = true;
                target[26] = 3;
                break;
            case 1:
                result = true;
                target[26] = 3;
                break;
            case 2:
                result = true;
                target[26] = 3;
                break;
            case 3:
                result = true;
                target[26] = 3;
                break;
            case 4:
                result = true;
                target[26] = 3;
                break;
            case 5:
                if (target[25] == attacker[25] || (target[26] != 5 && target[26] != 8)) {
                    if (target[25] != attacker[25] && target[61] != 0) {
                        if (randomInt(100) < 30 && target[34] >= 25) {
                            result = false;
                            target[34] -= 25;
                            if (randomInt(100) < 30 && target[34] >= 100) {
                                target[34] -= 100;
                                target[26] = 8;
                                target[54] = 3;
                                break;
                            }
                            else {
                                target[26] = 5;
                                target[51] = 20;
                            }
                        } else {
                            result = true;
                            target[26] = 4;
                        }
                    } else {
                        result = true;
                        target[26] = 4;
                    }
                } else {
                    return false;
                }
                break;
            case 6:
                if (target[61] == 1) {
                    if (randomInt(100) < 30 && target[34] >= 50) {
                        target[26] = 4;
                        target[65] = 0;
                        result = false;
                    } else {
                        target[26] = 3;
                        result = true;
                    }
                    target[42] = 50;
                } else {
                    target[26] = 3;
                    result = true;
                }
                break;
            case 7:
                if (target[25] == attacker[25] || (target[26] != 4 && target[26] != 5)) {
                    if (target[25] != attacker[25] && target[61] != 0) {
                        if (randomInt(100) < 30 && target[34] >= 25) {
                            target[34] -= 25;
                            result = false;
                            if (randomInt(100) < 30 && target[34] >= 100) {
                                target[34] -= 100;
                                target[26] = 5;
                                target[54] = 3;
                                break;
                            }
                            else {
                                target[26] = 4;
                                target[51] = 20;
                            }
                        } else {
                            result = true;
                            target[26] = 3;
                        }
                    } else {
                        result = true;
                        target[26] = 3;
                    }
                } else {
                    return false;
                }
                break;
            default:
                return false;
        }
        return result;
    }
    /**
     * Hits the first opposing actor within range in the facing direction,
     * spawns a hit effect and applies damage.
     */
    private void attackNearby(short[] sprite, int range, int dir) {
        for (int idx = actors.size() - 1; idx >= 0; idx--) {
            short[] other;
            if ((other = (short[]) actors.elementAt(idx)) == null || other[62] == sprite[62] || (other[26] == 4 && other[24] == 6)) {
                continue;
            }
            {
                short attackReach = animator.getValue(animator.getPart(5, 1, 0, 0), 4);
                short otherReach = animator.getValue(animator.getPart(other[3], other[4], 0, 0), 4);
                int minX;
                int maxX;
                if (sprite[25] == 0) {
                    minX = sprite[1] - range;
                    maxX = sprite[1];
                } else {
                    minX = sprite[1];
                    maxX = sprite[1] + range;
                }
                short bottom = sprite[2];
                int top = sprite[2] - attackReach;
                int inside = 0;
                short otherY = other[2];
                short otherX;
                if ((otherX = other[1]) >= minX && otherX <= maxX) {
                    if ((otherY >= top && otherY <= bottom) || (otherY - otherReach >= top && otherY - otherReach <= bottom)) {
                        inside = 1;
                    }
                }
                if (inside != 0) {
                    other[63] = sprite[64];
                    applyKnockback(sprite, other);
                    if (other[24] == 5 && (other[26] == 8 || other[26] == 5) && other[25] != sprite[25]) {
                        return;
                    }
                    if (other[24] == 7 && other[26] == 4 && other[25] != sprite[25]) {
                        return;
                    }
                    if (rollAttackChance(sprite[24], sprite[54])) {
                        other[26] = stunStateOf(other);
                        other[35] = (short) attackTable[sprite[24]][sprite[54]][3];
                    }
                    if (!acceptsHit(sprite, other)) {
                        return;
                    }
                    short[] effect;
                    if (dir == 2) {
                        effect = animator.createSprite(other[1], -20 + other[2], 20, 16, 1, 0, -1, 0);
                    } else {
                        effect = animator.createSprite(other[1], -20 + other[2], 20, 17, 1, 0, -1, 0);
                    }
                    hitEffects.addElement(effect);
                    acceptsHit(other, sprite);
                    applyDamage(other, computeDamage(sprite, other, sprite[54]));
                    return;
                }
            }
        }
    }

    private static short stunStateOf(short[] sprite) {
        sprite[35] = 20;
        switch (sprite[24]) {
            case 0:
                return 4;
            case 1:
                return 4;
            case 2:
                return 4;
            case 3:
                return 4;
            case 4:
                return 4;
            case 5:
                return 6;
            case 6:
                return 6;
            case 7:
                return 6;
        }

        return 0;
    }

    private boolean isAirborne(short[] sprite) {
        try {
            if (isBlockedTile(collisionGrid[sprite[22]][sprite[23]])) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private static boolean isBlockedTile(int tile) {
        if (tile != 1 && tile < 6 && tile >= -1) {
            return false;
        }
        return true;
    }

    /**
     * Negative columns give kind 0 without touching the grid. A column past the end or a bad row
     * throws. Tile values not listed also give kind 0.
     */
    private int getTileKind(int tileX, int tileY) {
        if (tileX < 0) {
            return 0;
        }
        int kind = 0;
        if (collisionGrid[tileX][tileY] != -6 && collisionGrid[tileX][tileY] != -7 && collisionGrid[tileX][tileY] != -10 && collisionGrid[tileX][tileY] != -11) {
            if (collisionGrid[tileX][tileY] == -12 || collisionGrid[tileX][tileY] == -13 || collisionGrid[tileX][tileY] == -8 || collisionGrid[tileX][tileY] == -9) {
                kind = 4;
            } else if (collisionGrid[tileX][tileY] == 10 || collisionGrid[tileX][tileY] == 11 || collisionGrid[tileX][tileY] == 6 || collisionGrid[tileX][tileY] == 7) {
                kind = 1;
            } else if (collisionGrid[tileX][tileY] == 12 || collisionGrid[tileX][tileY] == 13 || collisionGrid[tileX][tileY] == 8 || collisionGrid[tileX][tileY] == 9) {
                kind = 3;
            }
        } else {
            kind = 2;
        }
        return kind;
    }

    /**
     * Three type/state pairs test the tile itself for values below -1 or equal to 1, using [21]
     * directly. All others test the tile one row below for values of 6 and up or 1,
     * measuring [21] from tileHeight. Indices off the grid give false.
     */
    private boolean reachedFloor(short[] sprite, int tileX, int tileY) {
        try {
            if ((sprite[26] == 10 && sprite[24] == 7)
             || (sprite[26] == 10 && sprite[24] == 6)
             || (sprite[26] == 12 && sprite[24] == 5)) {
                if ((collisionGrid[tileX][tileY] < -1 || collisionGrid[tileX][tileY] == 1)
                        && sprite[21] <= sprite[31]) {
                    return true;
                }
            } else if ((collisionGrid[tileX][tileY + 1] >= 6 || collisionGrid[tileX][tileY + 1] == 1)
                    && tileHeight - sprite[21] <= sprite[31]) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }
    /**
     * Move all sprites in {@code inactiveSprites} whose [49] field matches the
     * given tag into {@code actors}.
     */
    private void activateQueued(int group) {
        for (int idx = inactiveSprites.size() - 1; idx >= 0; idx--) {
            short[] sprite;
            if ((sprite = (short[]) inactiveSprites.elementAt(idx))[49] == group) {
                // Each activation gets a fresh serial. For types 0 and 1, [58] must be a valid
                // index into weaponSprites, and that entry receives the same serial.
                sprite[64] = (short) nextFreeId();
                if (sprite[24] == 0 || sprite[24] == 1)
                    ((short[]) weaponSprites.elementAt(sprite[58]))[64] = sprite[64];
                actors.addElement(sprite);
                inactiveSprites.removeElementAt(idx);
            }
        }
    }
    /** Count alive actors (active + queued) of types below 8. */
    private int countRemaining() {
        int count = 0;
        int idx;
        for (idx = inactiveSprites.size() - 1; idx >= 0; idx--) {
            short[] sprite;
            if ((sprite = (short[]) inactiveSprites.elementAt(idx))[61] != 0 && sprite[24] < 8) {
                count++;
            }
        }
        for (idx = 0; idx < actors.size(); idx++) {
            short[] sprite;
            if ((sprite = (short[]) actors.elementAt(idx))[61] != 0
                    && sprite[24] < 8) {
                count++;
            }
        }
        return count;
    }
    /** Counts down and, once expired, runs the pending follow-up chosen by {@code menuOffset}. */
    private void tickWave() {
        // On expiry, menuOffset values other than 0, 1 and 2 do nothing. updatePlay runs on every
        // call.
        menuIndex--;
        if (menuIndex <= 0) {
            if (menuOffset == 0) {
                openTextPages(47);
            } else if (menuOffset == 1) {
                openTextPages(48);
            } else if (menuOffset == 2) {
                runAction(4);
            }
        }
        updatePlay();
    }

    private void paintState1(Graphics graphics) {
        drawWorld(graphics);
    }

    /**
     * Runs the scripted check for the stage in progress[0], and only while the canvas is shown.
     * Stages with empty branches, and stages not listed, do nothing and return false. A true result
     * always comes right after text 48, action 7 or action 9 in the same call.
     */
    private boolean runStageScript(short[] sprite) {
        if (GameCanvasBase.canvasShown != 1) {
            return false;
        }
        if (progress[0] == 0) {
            if ((sprite[61] == 0 && sprite[24] == 7 && sprite[26] == 12) || (sprite[24] == 6 && sprite[26] == 12) || (sprite[24] == 5 && sprite[26] == 7)) {
                if (AnimationHelper.isFinished(sprite)) {
                    runAction(6);
                }
            } else if (countRemaining() == 0) {
                if (sprite[61] == 0 && AnimationHelper.isFinished(sprite)) {
                    runAction(8);
                }
            } else if (countRemainingInGroup(1) == 0) {
                runAction(7);
            } else if (countRemainingInGroup(0) == 0) {
                runAction(2);
            }
        } else if (progress[0] == 1) {
            if ((sprite[61] == 0 && sprite[24] == 7 && sprite[26] == 12) || (sprite[24] == 6 && sprite[26] == 12) || (sprite[24] == 5 && sprite[26] == 7)) {
                if (AnimationHelper.isFinished(sprite)) {
                    runAction(6);
                }
            } else if (countActiveGroup(2) == 0) {
                if (sprite[61] == 0 && AnimationHelper.isFinished(sprite)) {
                    runAction(8);
                    return false;
                }
            } else if (countActiveGroup(1) == 0) {
                runAction(2);
            }
            if (countActiveGroup(0) == 0) {
                runAction(7);
            }
        } else if (progress[0] == 2) {
            if ((sprite[61] == 0 && sprite[24] == 7 && sprite[26] == 12) || (sprite[24] == 6 && sprite[26] == 12) || (sprite[24] == 5 && sprite[26] == 7)) {
                if (AnimationHelper.isFinished(sprite)) {
                    runAction(6);
                }
            } else if (countRemaining() == 0) {
                if (sprite[61] == 0 && AnimationHelper.isFinished(sprite)) {
                    runAction(6);
                }
            } else if (countRemainingInGroup(1) == 0) {
                runAction(7);
            } else if (countRemainingInGroup(0) == 0) {
                runAction(2);
            }
        } else if (progress[0] == 3) {
            if (countRemainingInGroup(1) <= 1) {
                runAction(4);
            }
            // When [26] equals deathStateOf(sprite) and the animation has finished, the stage ends
            // through text 48. Most stages below close with the same check.
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                this.openTextPages(48);
                return true;
            }
        } else if (progress[0] == 4 || progress[0] == 5) {
        } else if (progress[0] == 6) {
            // Fires once [1] is within 20 of mapWidth. With mapWidth at 240, that means [1] of 220
            // or more.
            if (sprite[1] >= mapWidth - 20) {
                runAction(4);
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 7) {
            if (sprite[1] >= mapWidth - 20) {
                runAction(4);
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 8) {
            if (countRemaining() == 0) {
                if (sprite[1] >= mapWidth - 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 10) {
            if (countRemaining() == 0) {
                if (sprite[1] <= 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 11) {
            if (countRemaining() == 0) {
                if (sprite[1] <= 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 12) {
            if (countRemaining() <= 1) {
                runAction(4);
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 13 || progress[0] == 14) {
        } else if (progress[0] == 15) {
            if (countRemaining() == 0) {
                if (sprite[1] <= 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 16) {
            if (countRemaining() == 0) {
                if (sprite[1] <= 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 17) {
        } else if (progress[0] == 18) {
            if (sprite[1] <= 20) {
                runAction(4);
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 19) {
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 20) {
            if (countRemainingInGroup(2) == 0 && countActiveGroup(1) == 0) {
                runAction(6);
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                if (countActiveGroup(1) == 0) {
                    openTextPages(48);
                } else {
                    runAction(4);
                    sprite[36] = sprite[37];
                }
            }
        } else if (progress[0] == 21) {
        } else if (progress[0] == 22) {
            if (countRemainingInGroup(1) == 0 && countRemainingInGroup(0) != 0 && countActiveGroup(0) == 0) {
                hero[36] = hero[37];
                runAction(7);
            }
            if (countRemainingInGroup(0) == 0 && cameraShake[0] <= 0) {
                runAction(9);
                return true;
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
            if (countRemainingInGroup(1) != 0 || hero[36] > hero[37] >> 1) {
                for (int i = 0; i < actors.size(); i++) {
                    short[] other;
                    if ((other = (short[]) actors.elementAt(i))[24] == 7 && other[36] < (other[37] >> 1)) {
                        runAction(8);
                    }
                }
            } else {
                runAction(8);
            }
        } else if (progress[0] == 23) {
            if (countRemainingInGroup(1) <= 1) {
                runAction(4);
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 24) {
            if (countRemaining() == 0) {
                if (sprite[1] >= mapWidth - 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 25 || progress[0] == 26) {
        } else if (progress[0] == 27) {
            if (sprite[1] >= mapWidth - 20) {
                runAction(4);
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 28) {
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 29) {
            if (countRemaining() == 0) {
                if (sprite[1] >= mapWidth - 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 30) {
            if (countRemainingInGroup(0) == 0 && hero[26] == 0) {
                runAction(4);
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 31 || progress[0] == 32) {
        } else if (progress[0] == 33) {
            if (countRemaining() == 0) {
                if (sprite[1] >= mapWidth - 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 34) {
            if (countRemaining() == 0) {
                if (sprite[1] >= mapWidth - 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 35) {
            if (countRemaining() == 0) {
                if (sprite[1] >= mapWidth - 20) {
                    runAction(4);
                }
            } else if (sprite[1] >= (mapWidth >> 1)) {
                runAction(6);
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 36) {
        } else if (progress[0] == 37) {
            if (countRemaining() == 0) {
                if (sprite[1] >= mapWidth - 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 38) {
            // Together with the same test further down, action 4 can run twice in one call while
            // group 2 has no members left, queued or active.
            if (countRemainingInGroup(2) == 0) {
                if (sprite[1] >= mapWidth - 20) {
                    runAction(4);
                }
            }
            if (countRemainingInGroup(1) == 0 && (countActiveGroup(2) == 0) && (countRemainingInGroup(2) != 0)) {
                runAction(7);
            }
            if (countActiveGroup(2) != 0 && countActiveGroup(3) == 0) {
                for (int i = 0; i < actors.size(); i++) {
                    short[] other;
                    if ((other = (short[]) actors.elementAt(i))[49] == 2 && other[36] <= (other[37] >> 1)) {
                        runAction(8);
                    }
                }
            }
            if (countRemainingInGroup(2) == 0) {
                runAction(4);
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        } else if (progress[0] == 39) {
        } else if (progress[0] == 40) {
            if (countRemainingInGroup(2) == 0 && countRemainingInGroup(0) >= 1) {
                for (int i = 0; i < actors.size(); i++) {
                    short[] other;
                    if ((other = (short[]) actors.elementAt(i))[24] == 6) {
                        if (other[62] != 1) {
                            other[62] = 1;
                            other[36] = other[37];
                            runAction(7);
                            return true;
                        } else if (other[36] <= other[37] >> 1) {
                            runAction(8);
                        }
                    }
                }
            }
            // Text 48 may be opened here and again below within the same call.
            if (countRemainingInGroup(0) <= 0) {
                openTextPages(48);
            }
            if (sprite[61] == 0 && sprite[36] <= 0 && AnimationHelper.isFinished(sprite) && cameraShake[0] <= 0) {
                if (countActiveGroup(3) > 0) {
                    runAction(9);
                } else {
                    openTextPages(48);
                }
            }
        } else if (progress[0] == 41) {
            if (countRemainingInGroup(2) == 0) {
                runAction(9);
            }
            if (sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite)) {
                openTextPages(48);
                return true;
            }
        }
        return false;
    }

    private int countRemainingInGroup(int group) {
        int count = 0;
        for (int idx = inactiveSprites.size() - 1; idx >= 0; idx--) {
            short[] sprite;
            if ((sprite = (short[]) inactiveSprites.elementAt(idx))[24] < 8 && sprite[61] != 0 && sprite[49] == group) {
                count++;
            }
        }
        for (int idx = 0; idx < actors.size(); idx++) {
            short[] sprite;
            if ((sprite = (short[]) actors.elementAt(idx))[24] < 8 && sprite[61] != 0 && sprite[49] == group) {
                count++;
            }
        }
        return count;
    }

    private int countActiveGroup(int group) {
        int count = 0;
        for (int idx = 0; idx < actors.size(); idx++) {
            short[] sprite;
            if ((sprite = (short[]) actors.elementAt(idx))[24] < 8 && sprite[61] != 0 && sprite[49] == group) {
                count++;
            }
        }
        return count;
    }

    /** 移除最后一个节点, 返回其前一个节点 */
    private int[] popNode() {
        int[] previous = null;
        if (lastHandle != -1) {
            int[] current = (int[]) lookupObject(lastHandle);
            if ((previous = (int[]) lookupObject(current[2])) == null) {
                lastHandle = -1;
                firstHandle = -1;
            } else {
                lastHandle = previous[1];
                previous[3] = -1;
            }
            freeObject(current[1]);
            freeObject(current[4]);
        }
        return previous;
    }

    private boolean runLastNode() {
        if (lastHandle == -1) {
            return false;
        }
        int[] node = (int[]) lookupObject(lastHandle);
        Object o = lookupObject(node[4]);
        runNode(node[0], o);
        return true;
    }

    private void drawNodes(Graphics graphics) {
        int[] node;
        for (int index = this.firstHandle; index != -1; index = node[3]) {
            node = (int[]) lookupObject(index);
            Object o = lookupObject(node[4]);
            drawNode(graphics, node[0], o);
        }
    }

    /** 打开文字菜单 */
    private void openTextPages(int descTextId) {
        textBoxSprite = animator.createSprite(0, 0, 2, 6, 1, 0, -1, 0);
        textBoxLines = GameScreen.texts[descTextId];
        nextTextLine = 0;
        readNextPage();
        GameCanvasBase.gameState = 17;
    }

    /** 读取下一段文字, 以 "--" 分段 */
    private boolean readNextPage() {
        // False once every line has been consumed. updateTextPages treats this as the end of the text.
        if (nextTextLine >= textBoxLines.length) {
            return false;
        }
        Vector lines = new Vector();
        while (nextTextLine < textBoxLines.length) {
            String line = textBoxLines[nextTextLine];
            nextTextLine++;
            if (line.equals("--")) {
                break;
            }
            lines.addElement(line);
        }
        textBoxPage = toStringArray(lines);
        return true;
    }

    private void updateTextPages() {
        if (AnimationHelper.isFinished(textBoxSprite)) {
            if (textBoxSprite[12] == 1) {
                animator.setAnimation(textBoxSprite, textBoxSprite[4], -1, 0, -1, 0);
                return;
            }
            // Only after the current page has finished does the next one load. When none is left,
            // the run's result follows.
            if (!readNextPage()) {
                openResult();
                return;
            }
            animator.setAnimation(textBoxSprite, textBoxSprite[4], 1, 0, -1, 0);
        }
    }

    private void drawTextPages(Graphics graphics) {
        animator.drawSprite(graphics, textBoxSprite);
    }

    private void updateMenu() {
        handleMenuInput();
    }

    private void handleMenuInput() {
        if (!GameCanvasBase.isKeyPressed(12) && !GameCanvasBase.isKeyPressed(14)) {
            if (!GameCanvasBase.isKeyPressed(13) && !GameCanvasBase.isKeyPressed(15)) {
                if (GameCanvasBase.isKeyPressed(18) || GameCanvasBase.isKeyPressed(19)) {
                    GameCanvasBase.gameState = 1;
                    return;
                }
                if (!GameCanvasBase.isKeyPressed(16) && !GameCanvasBase.isKeyPressed(17)) {
                    if (GameCanvasBase.isKeyPressed(18) || GameCanvasBase.isKeyPressed(19)) {
                        GameCanvasBase.gameState = 2;
                    }
                } else {
                    String s;
                    if ((s = (String) menuLabels.elementAt(menuChoice)).equals(GameScreen.texts[0][25])) {
                        exitToTitle();
                        return;
                    }
                    if (s.equals(GameScreen.texts[0][2])) {
                        openSaveLoadPrompt(0);
                        return;
                    }
                    if (s.equals(GameScreen.texts[0][0]) && inGameMenu) {
                        GameCanvasBase.gameState = 1;
                        return;
                    }
                    if (s.equals(GameScreen.texts[0][24])) {
                        return;
                    }
                    // 切换音乐开关并保存
                    if (s.substring(0, GameScreen.texts[0][4].length()).equals(GameScreen.texts[0][4])) {
                        soundOn = !soundOn;
                        setMusicOn(soundOn);
                        saveRecord = Storage.writeFlag(saveRecord, 0, soundOn);
                        Storage.commit(saveRecord);
                        menuLabels.setElementAt(labelWithState(GameScreen.texts[0][4], soundOn), menuChoice);
                        return;
                    }
                }
            } else {
                if (menuChoice < menuSize - 1) {
                    menuChoice++;
                }
                // Scrolling starts when the selection reaches the last visible row. It stops when
                // the view shows the final items, so menuTop never exceeds menuSize - menuRows.
                // Example: 8 items, 5 rows, menuTop tops out at 3.
                if (menuChoice >= menuTop + menuRows - 1 && menuTop < menuSize - menuRows) {
                    menuTop++;
                    return;
                }
            }
        } else {
            if (menuChoice > 0) {
                menuChoice--;
            }
            if (menuChoice <= menuTop - 1 && menuTop > 0) {
                menuTop--;
                return;
            }
        }
    }

    private void drawMenu(Graphics graphics) {
        animator.drawSprite(graphics, popupSprite);
        graphics.setColor(255, 255, 255);
    }

    /** 打开角色选择画面 */
    private void openCharacterSelect() {
        GameCanvasBase.gameState = 13;
        keepHero = true;
        characterSelectSprite = animator.createSprite(0, 0, 28, 5, 1, 0, -1, 0);
        hero = animator.createSprite(0, 0, 3, 1, 1, 0, -1, 0, 53);
        hero[55] = characterData[0][0];
        hero[56] = characterData[0][1];
        hero[37] = characterData[0][2];
        hero[67] = characterData[0][3];
        hero[24] = characterData[0][4];
        selectIndex = 0;
    }

    private void updateCharacterSelect() {
        handleCharacterSelectInput();
    }

    private void drawCharacterSelect(Graphics graphics) {
        if (AnimationHelper.isFinished(hero)) {
            int action = 2;
            if (hero[4] == 2) {
                action = 3;
            } else if (hero[4] == 3) {
                action = 4;
            } else if (hero[4] == 4) {
                action = 6;
            } else if (hero[4] == 6) {
                action = 2;
            }
            animator.setAnimation(hero, action, 1, 0, -1, 0);
        }
        animator.drawSprite(graphics, characterSelectSprite);
    }

    private void handleCharacterSelectInput() {
        if (!GameCanvasBase.isKeyPressed(13) && !GameCanvasBase.isKeyPressed(15)) {
            if (GameCanvasBase.isKeyPressed(12) | GameCanvasBase.isKeyPressed(14)) {
                selectIndex--;
                // Moving up from the first character wraps to the highest unlocked one, which is
                // unlockCount.
                if (selectIndex < 0) {
                    selectIndex = unlockCount;
                }
                short[] ss = characterFrame(selectIndex);
                hero[3] = ss[0];
                hero[55] = ss[1];
                hero[56] = ss[2];
                hero[37] = ss[3];
                hero[67] = ss[4];
                hero[24] = ss[5];
                animator.setAnimation(hero, 2, 1, 0, -1, 0);
                return;
            }
            if (!GameCanvasBase.isKeyPressed(17) && !GameCanvasBase.isKeyPressed(16)) {
                if (GameCanvasBase.isKeyPressed(18) || GameCanvasBase.isKeyPressed(19)) {
                    GameCanvasBase.gameState = 2;
                }
                return;
            }
            startGameScreen();
            return;
        }
        selectIndex++;
        if (selectIndex > unlockCount || selectIndex > 2) {
            selectIndex = 0;
        }
        short[] ss = characterFrame(selectIndex);
        hero[3] = ss[0];
        hero[55] = ss[1];
        hero[56] = ss[2];
        hero[37] = ss[3];
        hero[67] = ss[4];
        hero[24] = ss[5];
        animator.setAnimation(hero, 2, 1, 0, -1, 0);
    }

    /** 角色的图片编号和数据 */
    private static short[] characterFrame(int index) {
        int image = 0;
        if (index == 0) {
            image = 3;
        } else if (index == 1) {
            image = 4;
        } else if (index == 2) {
            image = 7;
        }
        return new short[]{(short) image, characterData[index][0], characterData[index][1],
                characterData[index][2], characterData[index][3], characterData[index][4]};
    }

    /** 打开难度选择画面 */
    private void openDifficultySelect() {
        GameCanvasBase.gameState = 14;
        keepHero = false;
        levelSelectSprite = animator.createSprite(0, 0, 28, 4, 1, 0, -1, 0);
        selectIndex = 0;
    }

    private void updateDifficultySelect() {
        handleDifficultySelectInput();
    }

    private void handleDifficultySelectInput() {
        if (unlockCount >= 1 && (GameCanvasBase.isKeyPressed(13) || GameCanvasBase.isKeyPressed(15)
                || GameCanvasBase.isKeyPressed(12) || GameCanvasBase.isKeyPressed(14))) {
            selectIndex = selectIndex == 0 ? 1 : 0;
            return;
        }
        if (!GameCanvasBase.isKeyPressed(17) && !GameCanvasBase.isKeyPressed(16)) {
            if (GameCanvasBase.isKeyPressed(18) || GameCanvasBase.isKeyPressed(19)) {
                GameCanvasBase.gameState = 2;
            }
            return;
        }
        progress = new int[]{stageIds[selectIndex + 1][0][0], selectIndex + 1, 0, 0};
        openStory();
    }

    private void drawDifficultySelect(Graphics graphics) {
        animator.drawSprite(graphics, levelSelectSprite);
    }

    private void openAboutPage() {
        GameCanvasBase.gameState = 7;
        pageLayout = null;
        pageSprite = animator.createSprite(0, 0, 1, 1, 1, 0, -1, 0);
        if (pageLayout != null) {
            resetLayout(pageLayout);
        }
    }

    private void openHelpPage() {
        GameCanvasBase.gameState = 4;
        pageLayout = null;
        pageSprite = animator.createSprite(0, 0, 1, 1, 1, 0, -1, 0);
        if (pageLayout != null) {
            resetLayout(pageLayout);
        }
    }

    private void updatePage() {
        handlePageInput();
        flushGraphics();
    }

    private void handlePageInput() {
        if (AnimationHelper.isFinished(pageSprite)) {
            if (GameCanvasBase.isKeyPressed(18) || GameCanvasBase.isKeyPressed(16) || GameCanvasBase.isKeyPressed(19)) {
                GameCanvasBase.gameState = 2;
                return;
            }
            // Help (4) lays out in helpLayout, the text page (3) and about (7) in pageLayout.
            if (GameCanvasBase.isKeyRepeat(12, 0)) {
                scrollUp(GameCanvasBase.gameState == 4 ? helpLayout : pageLayout);
                return;
            }
            if (GameCanvasBase.isKeyRepeat(13, 0)) {
                scrollDown(GameCanvasBase.gameState == 4 ? helpLayout : pageLayout);
            }
        }
    }

    private void drawPage(Graphics graphics) {
        animator.drawSprite(graphics, pageSprite);
    }

    /**
     * 保存游戏
     */
    private boolean saveGame() {
        ByteArrayOutputStream output = null;
        DataOutputStream dos = null;
        try {
            output = new ByteArrayOutputStream();
            dos = new DataOutputStream(output);

            // - 游戏数据
            for (int i = 0; i < progress.length; i++) {
                // Record layout: the four progress values, then one short per hero entry. Each value
                // is cut to 16 bits.
                dos.writeShort(progress[i]);
            }
            // - 角色数据
            for (int i = 0; i < hero.length; i++) {
                dos.writeShort(hero[i]);
            }

            Storage.writeRecord("mygame", output.toByteArray());

            // 存档标志
            saveRecord = Storage.writeFlag(saveRecord, 1, true);
            Storage.commit(saveRecord);

            return true;

        } catch (Exception ex) {
            System.out.println(ex);

        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (output != null) {
                    output.close();
                }

            } catch (Exception e) {}
        }

        return false;
    }

    /**
     * 读取游戏
     */
    private boolean loadGame() {
        boolean saveFlag = Storage.readFlag(saveRecord, 1, false);
        if (!saveFlag) {
            return false;
        }
        ByteArrayInputStream input = null;
        DataInputStream dis = null;
        try {
            byte[] b = Storage.readRecord("mygame");
            input = new ByteArrayInputStream(b);
            dis = new DataInputStream(input);

            // Exactly 69 shorts are read back, so a save only round-trips when hero had that
            // length. On a read error, progress may already be partly overwritten.
            hero = new short[69];
            // - 游戏数据
            for (int i = 0; i < progress.length; i++) {
                progress[i] = dis.readShort();
            }
            // - 角色数据
            for (int i = 0; i < hero.length; i++) {
                hero[i] = dis.readShort();
            }

            return true;

        } catch (Exception ex) {
            System.out.println(ex);

        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {}
        }

        return false;
    }

    /** 把新成绩插入排名, 返回是否进入排名 */
    private boolean insertScore(int score, int level) {
        int entry = (score << 2) + level;
        boolean inserted = false;
        for (int i = 0; i < highScores.length; i++) {
            if (highScores[i] < entry) {
                int swap = entry;
                entry = highScores[i];
                highScores[i] = swap;
                inserted = true;
            }
        }
        return inserted;
    }

    private boolean saveRanking() {
        String s = "";
        for (int i = 0; i < highScores.length; i++) {
            s = Storage.writeInt(s, i, highScores[i]);
        }
        return Storage.writeRecord("RANK", s.getBytes());
    }

    private boolean loadRanking() {
        byte[] bs;
        if ((bs = Storage.readRecord("RANK")) != null) {
            String s = new String(bs);
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = Storage.readInt(s, i, highScores[i]);
            }
            return true;
        }
        return true;
    }

    /** 打开排名画面 */
    private void openRanking() {
        GameCanvasBase.gameState = 5;
        rankNumbers = new String[highScores.length];
        rankTitles = new String[highScores.length];
        rankScores = new String[highScores.length];
        rankLevels = new String[highScores.length];
        for (int i = 0; i < highScores.length; i++) {
            int score = highScores[i] >> 2;
            int level = highScores[i] - (score << 2);
            rankNumbers[i] = (i + 1) + ".";
            rankTitles[i] = GameScreen.texts[5][rankTitleIndex(score)];
            rankScores[i] = String.valueOf(score);
            // Level 3 marks an arena run (see openResult). A level shows its name up to the space.
            String levelName = level < GameScreen.texts[9].length ? GameScreen.texts[9][level] : "\u7ade\u6280\u6a21\u5f0f";
            rankLevels[i] = levelName.indexOf(' ') > 0 ? levelName.substring(0, levelName.indexOf(' ')) : levelName;
        }
        scoreboardSprite = animator.createSprite(0, 0, 28, 10, 1, 0, -1, 0);
        animator.drawSprite(null, scoreboardSprite);
    }

    private void updateRanking() {
        handleRankingInput();
    }

    private void handleRankingInput() {
        if (AnimationHelper.isFinished(scoreboardSprite)) {
            if (GameCanvasBase.isKeyPressed(18) || GameCanvasBase.isKeyPressed(16) || GameCanvasBase.isKeyPressed(19)) {
                GameCanvasBase.gameState = 2;
                return;
            }
            if (GameCanvasBase.isKeyRepeat(12, 0)) {
                scrollUp(rankLayout);
                return;
            }
            if (GameCanvasBase.isKeyRepeat(13, 0)) {
                scrollDown(rankLayout);
            }
        }
    }

    private void drawRanking(Graphics graphics) {
        animator.drawSprite(graphics, scoreboardSprite);
    }

    /** 进入游戏开始画面 */
    private void startGameScreen() {
        GameCanvasBase.gameState = 10;
        introSprite = animator.createSprite(0, 0, 2, 1, 1, 0, -1, 0);
    }

    private void updateGame() {
        if (introSprite[12] == 1) {
            if (AnimationHelper.isFinished(introSprite)) {
                if (progress[1] == 0) {
                    if (progress[2] == 0) {
                        if (progress[3] == 0) {
                            loadLevel();
                        } else {
                            initLevel();
                        }
                    }
                } else if (progress[1] == 1) {
                    if (progress[2] == 6) {
                        if (unlockCount == 0) {
                            unlockCount = 1;
                            // Slot 51 of the record holds the unlock count, and it is read back as
                            // unlockCount.
                            saveRecord = Storage.writeInt(saveRecord, 51, unlockCount);
                            Storage.commit(saveRecord);
                        }
                        openTextPages(47);
                        return;
                    }
                    if (progress[2] == 0 && progress[3] == 0) {
                        loadLevel();
                    } else {
                        initLevel();
                    }
                } else if (progress[1] == 2) {
                    if (progress[2] == 6) {
                        unlockCount = 2;
                        saveRecord = Storage.writeInt(saveRecord, 51, unlockCount);
                        Storage.commit(saveRecord);
                        openTextPages(47);
                        return;
                    }
                    if (progress[2] == 0 && progress[3] == 0) {
                        loadLevel();
                    } else {
                        initLevel();
                    }
                }
                if (progress[3] == 0) {
                    animator.setAnimation(introSprite, 4, -1, 0, -1, 0);
                } else {
                    animator.setAnimation(introSprite, 1, -1, 0, -1, 0);
                }
            }
        } else if (AnimationHelper.isFinished(introSprite)) {
            GameCanvasBase.gameState = 1;
        }
        updateGameButtons();
    }

    private void updateGameButtons() {
        if (!GameCanvasBase.isKeyPressed(17)) {
            GameCanvasBase.isKeyPressed(16);
        }
    }

    private void drawGame(Graphics graphics) {
        if (introSprite[12] == -1) {
            AnimationHelper.suspended = true;
            drawWorld(graphics);
            AnimationHelper.suspended = false;
        }
        animator.drawSprite(graphics, introSprite);
    }

    private void updatePanel() {
        handlePanelInput();
    }

    private void drawPanel(Graphics graphics) {
        animator.drawSprite(graphics, panel);
    }

    private void handlePanelInput() {
        if (GameCanvasBase.isKeyPressed(17) || GameCanvasBase.isKeyPressed(16)) {
            startGameScreen();
        }
    }

    /**
     * 切换提示画面
     *
     * @param promptKind 画面种类
     */
    private void openSaveLoadPrompt(int promptKind) {
        GameCanvasBase.gameState = 9;
        this.promptKind = promptKind;
        if (promptKind == 7) {
            logoSprite = animator.createSprite(0, 0, 28, 11, 1, 0, -1, 0);
            return;
        }
        if (promptKind == 1) {
            logoSprite = animator.createSprite(0, 0, 28, 12, 1, 0, -1, 0);
            return;
        }
        if (promptKind == 2) {
            // Countdown for the after-save screen. updateSaveLoadPrompt returns to play after 20
            // updates unless a key does so first.
            countdown = 20;
            logoSprite = animator.createSprite(0, 0, 28, 14, 1, 0, -1, 0);
            return;
        }
        if (promptKind == 0) {
            logoSprite = animator.createSprite(0, 0, 28, 13, 1, 0, -1, 0);
        }
    }

    private void updateSaveLoadPrompt() {
        if (promptKind == 1) {
            if (AnimationHelper.isFinished(logoSprite)) {
                saveGame();
                openSaveLoadPrompt(2);
            }
        } else if (promptKind == 0) {
            if (AnimationHelper.isFinished(logoSprite)) {
                loadGame();
                nextStage();
            }
        } else if (promptKind == 2) {
            countdown--;
            if (countdown <= 0) {
                GameCanvasBase.gameState = 1;
                nextStage();
                return;
            }
        }
        handleSaveLoadPromptInput();
    }

    private void drawSaveLoadPrompt(Graphics graphics) {
        if (promptKind != 0) {
            AnimationHelper.suspended = true;
            drawWorld(graphics);
            AnimationHelper.suspended = false;
        }
        animator.drawSprite(graphics, logoSprite);
    }

    private void handleSaveLoadPromptInput() {
        if (promptKind == 7) {
            if (GameCanvasBase.isKeyPressed(17) || GameCanvasBase.isKeyPressed(16)) {
                openSaveLoadPrompt(1);
                return;
            }
            if (GameCanvasBase.isKeyPressed(18) || GameCanvasBase.isKeyPressed(19)) {
                GameCanvasBase.gameState = 1;
                nextStage();
                return;
            }
        } else if (promptKind == 2 && (GameCanvasBase.isKeyPressed(17) || GameCanvasBase.isKeyPressed(16))) {
            GameCanvasBase.gameState = 1;
            nextStage();
        }
    }

    /** 初始化 */
    public final void initialize() {
        GameCanvasBase.gameState = 0;
        animator = new AnimationHelper(this);
        mapManager.setup(this, 0, 0, 176, 179, 24, 24, new int[]{8}, new int[]{8}, 0, -1, 6, 6);
        animator.loadAnimation("/res/game.jAni");
        setScreenMode(GameBase.DRAWING_DOUBLE_BUFFER);
        saveRecord = Storage.openStore();
        loadRanking();
        setLayoutMode(GameBase.COORDINATE_ALIGNMENT);
        soundOn = Storage.readFlag(saveRecord, 0, true);
        setMusicOn(soundOn);
        animator.loadAnimation("/res/game.jAni");
        animator.setBounds(0, 0, 176, 220);
        setScreenMode(GameBase.COORDINATE_ABSOLUTE);
    }

    /** 游戏中暂停 */
    public final void onPause() {
        if (GameCanvasBase.gameState == 1) {
            stopMusic();
            paused = true;
            AnimationHelper.suspended = true;
        }
    }

    public final void onResume() {
        if (GameCanvasBase.gameState == 0) {
            initialize();
        }
    }

	
	// Runs one frame of logic for the current game state.
	public final void update() {
		// States 3, 4 and 7 share one handler. A state not listed here does nothing.
		if(GameCanvasBase.gameState == 0) {
			updateState0();
			return;
		}
		if(GameCanvasBase.gameState == 1) {
			updatePlay();
			return;
		}
		if(GameCanvasBase.gameState == 2) {
			updateState2();
			return;
		}
		if(GameCanvasBase.gameState == 6) {
			updateMenu();
			return;
		}
		if(GameCanvasBase.gameState == 3) {
			updatePage();
			return;
		}
		if(GameCanvasBase.gameState == 4) {
			updatePage();
			return;
		}
		if(GameCanvasBase.gameState == 9) {
			updateSaveLoadPrompt();
			return;
		}
		if(GameCanvasBase.gameState == 10) {
			updateGame();
			return;
		}
		if(GameCanvasBase.gameState == 11) {
			updateState11();
			return;
		}
		if(GameCanvasBase.gameState == 7) {
			updatePage();
			return;
		}
		if(GameCanvasBase.gameState == 12) {
			updatePanel();
			return;
		}
		if(GameCanvasBase.gameState == 15) {
			tickWave();
			return;
		}
		if(GameCanvasBase.gameState == 16) {
			updateState16();
			return;
		}
		if(GameCanvasBase.gameState == 13) {
			updateCharacterSelect();
			return;
		}
		if(GameCanvasBase.gameState == 14) {
			updateDifficultySelect();
			return;
		}
		if(GameCanvasBase.gameState == 5) {
			updateRanking();
			return;
		}
		if(GameCanvasBase.gameState == 17) {
			updateTextPages();
			return;
		}
		if(GameCanvasBase.gameState == 8) {
			updateResult();
		}
	}
	
	// Draws the current game state; state 0 draws nothing.
	public final void render(Graphics g) {
		if(font == null) {
			font = Font.getFont(GameBase.fontSpec[0], GameBase.fontSpec[1], GameBase.fontSpec[2]);
		}
		if(font != null) {
			g.setFont(font);
		}
		if(GameCanvasBase.gameState == 0) {
			return;
		}
		if(GameCanvasBase.gameState == 1) {
			paintState1(g);
			return;
		}
		if(GameCanvasBase.gameState == 6) {
			drawMenu(g);
			return;
		}
		if(GameCanvasBase.gameState == 2) {
			paintState2(g);
			return;
		}
		if(GameCanvasBase.gameState == 3) {
			drawPage(g);
			return;
		}
		if(GameCanvasBase.gameState == 4) {
			drawPage(g);
			return;
		}
		if(GameCanvasBase.gameState == 9) {
			drawSaveLoadPrompt(g);
			return;
		}
		if(GameCanvasBase.gameState == 10) {
			drawGame(g);
			return;
		}
		if(GameCanvasBase.gameState == 11) {
			paintState11(g);
			return;
		}
		if(GameCanvasBase.gameState == 7) {
			drawPage(g);
			return;
		}
		if(GameCanvasBase.gameState == 12) {
			drawPanel(g);
			return;
		}
		if(GameCanvasBase.gameState == 15) {
			paintState1(g);
			return;
		}
		if(GameCanvasBase.gameState == 16) {
			paintState16(g);
			return;
		}
		if(GameCanvasBase.gameState == 13) {
			drawCharacterSelect(g);
			return;
		}
		if(GameCanvasBase.gameState == 14) {
			drawDifficultySelect(g);
			return;
		}
		if(GameCanvasBase.gameState == 5) {
			drawRanking(g);
			return;
		}
		if(GameCanvasBase.gameState == 17) {
			drawTextPages(g);
			return;
		}
		if(GameCanvasBase.gameState == 8) {
			animator.drawSprite(g, scoreSprite);
		}
	}
	
	// Reads the text tables: their count, one unused short, then each table.
	public final boolean loadGameData(DataInputStream stream) throws Exception {
		texts = new String[stream.readShort()][];
		stream.readShort();
		for (int i = 0; i < texts.length; i++) texts[i] = GameMapManager.readStrings(stream);
		return true;
	}
	
	// White.
	public final int getBackgroundColor() {
		return 0xFFFFFF;
	}
	
	private void spawnThrownObject(short[] weapon, int dx, int dy, short[] thrower) {
		// Only kinds 5 and 6 spawn; they differ in the frame pair and the value at index 24. The
		// copy is made element by element, so the new unit shares no array with the weapon.
		if(weapon[27] == 5) {
			short[] unit = new short[weapon.length];
			for(int i=0;i<weapon.length;i++) {
				unit[i] = weapon[i];
			}
			unit[1] = thrower[1];
			unit[2] = thrower[2];
			unit[3] = 27;
			unit[25] = thrower[25];
			animator.setAnimation(unit,  unit[25] == 0 ? 8 : 9,  1, 0, -1, 0);
			unit[24] = 26;
			unit[54] = 0;
			unit[20] = thrower[20];
			unit[21] = thrower[21];
			unit[22] = thrower[22];
			unit[23] = thrower[23];
			unit[31] = 20;
			unit[61] = 1;
			unit[29] = 10;
			// Moves by |dx| and -dy. Only then is a fresh
			// serial taken.
			tryMoveSprite(unit, Math.abs(dx), -dy, false);
			unit[64] = (short)nextFreeId();
			actors.addElement(unit);
		}
		else if(weapon[27] == 6) {
			short[] unit = new short[weapon.length];
			for(int i=0;i<weapon.length;i++) {
				unit[i] = weapon[i];
			}
			unit[1] = thrower[1];
			unit[2] = thrower[2];
			unit[3] = 27;
			unit[25] = thrower[25];
			animator.setAnimation(unit,  unit[25] == 0 ? 10 : 11,  1, 0, -1, 0);
			unit[24] = 27;
			unit[54] = 0;
			unit[20] = thrower[20];
			unit[21] = thrower[21];
			unit[22] = thrower[22];
			unit[23] = thrower[23];
			unit[31] = 20;
			unit[61] = 1;
			unit[29] = 10;
			tryMoveSprite(unit, Math.abs(dx), -dy, false);
			unit[64] = (short)nextFreeId();
			actors.addElement(unit);
		}
	}
	
	private void spawnBullet(short[] shooter, int dx, int dy) {
		short[] bullet = animator.createSprite(0, 0, 27, shooter[25] == 0 ? 12 : 13, 1, 0, -1, 0, 53);
		bullet[24] = 28;
		bullet[1] = shooter[1];
		bullet[2] = shooter[2];
		bullet[25] = shooter[25];
		bullet[55] = shooter[55];
		bullet[54] = 0;
		bullet[20] = shooter[20];
		bullet[21] = shooter[21];
		bullet[22] = shooter[22];
		bullet[23] = shooter[23];
		bullet[31] = 20;
		bullet[62] = shooter[62];
		bullet[61] = 1;
		// Same move and serial order as spawnThrownObject. The facing and group come from the shooter.
		tryMoveSprite(bullet, Math.abs(dx), -dy, false);
		bullet[64] = (short)nextFreeId();
		actors.addElement(bullet);
	}
	
	public final void drawSprite(Graphics g, short[] sprite, int posX, int posY, int adjustX, int adjustY, int drawRef, int drawOpt) {
		if(drawRef == 2) {
			// Index 58 picks the weapon and must be a valid position in weaponSprites.
			short[] weapon = (short[])weaponSprites.elementAt(sprite[58]);
			// The frame is looked up by kind, facing and drawOpt. This happens only in state 2 at
			// index 26, and only when the weapon's kind at index 27 is neither 5 nor 6.
			if(sprite[26] == 2 && weapon[27] != 5 && weapon[27] != 6) {
				animator.setAnimation(weapon,  weaponFrames[sprite[27]][sprite[25]][drawOpt],  1,  0, -1, 0);
			}
			int newPosX = posX + adjustX;
			if((sprite[27] == 2 || sprite[27] == 3) && sprite[26] == 2) {
				if(sprite[25] == 0) {
					newPosX -= 10;
				}
				else {
					newPosX += 10;
				}
			}
			animator.drawSprite(g, weapon,  newPosX,  posY + adjustY);
			if(drawOpt == 3) {
				// This sprite is the thrower. spawnThrownObject does nothing unless the weapon's kind
				// is 5 or 6.
				spawnThrownObject(weapon, adjustX, adjustY, sprite);
			}
			return;
		}
		if(drawRef == 3) {
			if(sprite[57] == 0) {
				return;
			}
			animator.drawSprite(g, tiles[sprite[57]-1], posX + adjustX, posY + adjustY);
			return;
		}
		if(drawRef == 4) {
			if(drawOpt == 1) {
				animator.drawFlipped(g, heroStatus,  posX + adjustX,  posY + adjustY, heroStatus[3],  heroStatus[4],  0);
				return;
			}
			if(drawOpt == 2) {
				if(enemyStatus == null) {
					return;
				}
				else {
					animator.drawSprite(g, enemyStatus,  posX + adjustX,  posY + adjustY);
					return;
				}
			}
		}
		else if(drawRef == 5) {
			if(sprite[48] < 0) {
				return;
			}
			animator.drawSprite(g, itemMarker,  posX + adjustX,  posY + adjustY);
			return;
		}
		else {
			if(drawRef == 11) {
				animator.drawSprite(g, menuSprite, adjustX + posX,  posY + adjustY);
				return;
			}
			if(drawRef == 12) {
				short[] arrow = null;
				if(drawOpt == 0) {
					arrow = animator.createSprite(sprite[1], sprite[2], 27, 2, 2, 0, -1, 0, 53);
					arrow[25] = 0;
				}
				else if(drawOpt == 1) {
					arrow = animator.createSprite(sprite[1], sprite[2], 27, 2, 2, 0, -1, 0, 53);
					arrow[25] = 1;
				}
				arrow[20] = sprite[20];
				arrow[21] = sprite[21];
				arrow[22] = sprite[22];
				arrow[23] = sprite[23];
				arrow[55] = sprite[55];
				arrow[31] = 15;
				arrow[24] = 25;
				arrow[54] = 0;
				arrow[62] = sprite[62];
				arrow[61] = 1;
				tryMoveSprite(arrow, Math.abs(adjustX), -adjustY, false);
				arrow[64] = (short)nextFreeId();
				actors.addElement(arrow);
				return;
			}
			if(drawRef == 13) {
				if(drawOpt == 1) {
					animator.drawSprite(g, heroStatusIcon,  posX + adjustX,  posY + adjustY);
					return;
				}
				if(drawOpt == 2) {
					if(enemyStatus == null) {
						return;
					}
					animator.drawSprite(g, enemyStatusIcon,  posX + adjustX,  posY + adjustY);
					return;
				}
			}
			else {
				if(drawRef == 8) {
					spawnBullet(sprite, adjustX, adjustY);
					return;
				}
				if(drawRef == 9) {
					short[] clipBox = animator.getPart(0, 0, 0, 0);
					short w = animator.getValue(clipBox, 3);
					short h = animator.getValue(clipBox, 4);
					short x = animator.getValue(clipBox, 1);
					short y = animator.getValue(clipBox, 2);
					animator.setClip(x,  y,  w, h);
					animator.drawSprite(g, hero,  adjustX,  adjustY);
					animator.setClip(0, 0, 176, 220);
					return;
				}
				if(drawRef == 14) {
					short[] clipBox = animator.getPart(0, 1, 0, 0);
					short w = animator.getValue(clipBox, 3);
					short h = animator.getValue(clipBox, 4);
					short x = animator.getValue(clipBox, 1);
					short y = animator.getValue(clipBox, 2);
					animator.setClip(x,  y,  w, h);
					animator.drawSprite(g, hero,  adjustX,  adjustY);
					animator.setClip(0, 0, 176, 220);
					return;
				}
			}
		}
	}
	
	public final void drawLayer(Graphics g, short[] sprite, int partIndex, int posX, int posY, int offsetX, int offsetY, int width, int height, int type, int part) {
		if(type == -1) {
			if(g == null) {
				return;
			}
			// Parts -1, 2, 4 and -4 draw nothing. Right labels end at the box edge.
			g.setColor(0, 0, 0);
			// Soft-key labels: back, confirm, or cancel while in state 9.
			if(part == -1 || part == 1) {
				if(part == 1) {
					g.drawString("返回",  posX + offsetX + width,  posY + offsetY, Graphics.TOP | Graphics.RIGHT);
					return;
				}
			}
			else if(part == -2 || part == 2) {
				if(part == -2) {
					g.drawString("确认",  posX + offsetX,  posY + offsetY, Graphics.TOP | Graphics.LEFT);
					return;
				}
			}
			else if(part == -3 || part == 3) {
				if(part == 3) {
					g.drawString(GameCanvasBase.gameState == 9 ? "取消" : "返回",  posX + offsetX + width,  posY + offsetY, Graphics.TOP | Graphics.RIGHT);
					return;
				}
				g.drawString("确认",  posX + offsetX,  posY + offsetY, Graphics.TOP | Graphics.LEFT);
				return;
			}
			else if(part == -4 || part == 4) {
				return;
			}
		}
		else {
			if(type == 2) {
				if(part == 1) {
					int barWidth = width * hero[36] / hero[37];
					animator.setClip(offsetX + posX,  offsetY + posY,  barWidth, height);
					short[] filled = animator.createSprite(0, 0, 26, 4, 1, 0, -1, 0);
					animator.drawSprite(g, filled,  offsetX + posX,  offsetY + posY);
					animator.setClip(0, 0, 176, 220);
					return;
				}
				if(part == 2) {
					int barWidth = width * hero[34] / hero[67];
					animator.setClip(offsetX + posX,  offsetY + posY,  barWidth, height);
					short[] filled = animator.createSprite(0, 0, 26, 5, 1, 0, -1, 0);
					animator.drawSprite(g, filled,  offsetX + posX,  offsetY + posY);
					animator.setClip(0, 0, 176, 220);
					return;
				}
			}
			else {
				if(type == 3) {
					// These bars draw only in state 1, with an enemy status whose index 3 is
					// below 11.
					if(!(GameCanvasBase.gameState == 1 && enemyStatus != null && enemyStatus[3] < 11)) {
						return;
					}
					if(part == 1) {
						try {
							int fillw = width * enemyStatus[16] / enemyStatus[17];
							animator.setClip(offsetX + posX + (width - fillw),  offsetY + posY,  fillw, height);
							short[] filledHp = animator.createSprite(0, 0, 26, 4, 1, 0, -1, 0);
							animator.drawSprite(g, filledHp,  offsetX + posX,  offsetY + posY);
							animator.setClip(0, 0, 176, 220);
							return;
						}
						catch (Exception e) {}
						return;
					}
					if(part == 2) {
						try {
							int barw = width * enemyStatus[18] / enemyStatus[19];
							animator.setClip(offsetX + posX + (width - barw),  offsetY + posY,  barw, height);
							short[] filledMp = animator.createSprite(0, 0, 26, 5, 1, 0, -1, 0);
							animator.drawSprite(g, filledMp,  offsetX + posX,  offsetY + posY);
							animator.setClip(0, 0, 176, 220);
							return;
						}
						catch (Exception e) {}
						return;
					}
				}
				else {
					if(type == 9) {
						int newPosX = sprite[25] == 1 ? (width + offsetX + sprite[1]) : (sprite[1] + offsetX);
						// Within 20 px of the left edge, or of the map width, the position
						// becomes -1.
						if(sprite[1] <= 20 || mapWidth - sprite[1] <= 20) {
							newPosX = -1;
						}
						if(sprite[26] == 5) {
							pushNeighbors(sprite, partIndex, newPosX);
							return;
						}
						updateCombat(sprite, partIndex);
						return;
					}
					if(type == 10) {
						if(sprite[24] == 26) {
							// A type 26 or 27 sprite whose facing and frame at index 4 match these
							// pairs skips combat.
							if(sprite[25] == 0 && sprite[4] == 9) {
								return;
							}
							if(sprite[25] == 1 && sprite[4] == 8) {
								return;
							}
						}
						else if((sprite[24] == 27) && (sprite[25] == 0 && sprite[4] == 11 || sprite[25] == 1 && sprite[4] == 10)) {
							return;
						}
						updateCombat(sprite, partIndex);
						return;
					}
					if(type == 11) {
						for(int i = actors.size() - 1;i>=0;i--) {
							short[] s;
							if((s = (short[])actors.elementAt(i)) != null && s[24] <= 7 && (s[24] != 6 || s[26] != 4)
									&& s[62] != sprite[62]) {
								updateHitBox(sprite, partIndex, posX + cameraX,  posY + cameraY, true);
								updateHitBox(s, 0, 0, 0, true);
								if(boxesOverlap(sprite, s)) {
									s[63] = sprite[64];
									applyKnockback(sprite, s);
									if(s[24] == 7 && (s[26] == 4 || s[26] == 5)
											|| s[24] == 5 && (s[26] == 5 || s[26] == 8)) {
										continue;
									}
									if(rollAttackChance(1, 0)) {
										setStunState(s);
										s[35] = (short)attackTable[1][0][3];
									}
									else {
										acceptsHit(s, sprite);
									}
									applyDamage(s, computeDamage(sprite, s, 0));
								}
							}
						}
						return;
					}
					if(type == 12) {
						int newPosX = sprite[25] == 1 ? width + offsetX + sprite[1] : sprite[1] + offsetX;
						if(sprite[1] <= 20 || mapWidth - sprite[1] <= 20) {
							newPosX = -1;
						}
						pushNeighbors(sprite, partIndex, newPosX);
					}
				}
			}
		}
	}

    String playerName;
    
    public final void drawFrame(final Graphics graphics, final short[] element, int originX, int originY, int x, int y, final int width, final int height, final int style, final int styleArg, final int textColor, final int backColor, final int param, int type) {
        if (type == 1) {
            final String[] lines = this.wrapText(this.font, new String[] { this.caption }, width, false);
            for (int i = 0; i < lines.length; ++i) {
                AnimationHelper.drawText(graphics, lines[i], originX + x, originY + y + i * this.font.getHeight(), style, styleArg, textColor, backColor, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (type == 4) {
            // The wrapped text replaces texts[1] and its layout is cached, so wrapping happens
            // only on the first draw. State 7 shares pageLayout; each page's opener clears it.
            if (GameCanvasBase.gameState == 3) {
                if (this.pageLayout == null) {
                    GameScreen.texts[1] = this.wrapText(this.font, GameScreen.texts[1], width, true);
                    this.pageLayout = createLayout(this.font, GameScreen.texts[1], height);
                }
                this.drawLines(graphics, GameScreen.texts[1], this.pageLayout, x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                return;
            }
            if (GameCanvasBase.gameState == 4) {
                if (this.helpLayout == null) {
                    GameScreen.texts[2] = this.wrapText(this.font, GameScreen.texts[2], width, true);
                    this.helpLayout = createLayout(this.font, GameScreen.texts[2], height);
                }
                this.drawLines(graphics, GameScreen.texts[2], this.helpLayout, x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                return;
            }
            if (GameCanvasBase.gameState == 7) {
                if (this.pageLayout == null) {
                    GameScreen.texts[3] = this.wrapText(this.font, GameScreen.texts[3], width, true);
                    this.pageLayout = createLayout(this.font, GameScreen.texts[3], height);
                }
                this.drawLines(graphics, GameScreen.texts[3], this.pageLayout, x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                return;
            }
            // A call with null graphics builds rankLayout from rankTitles. Types 9, 10 and 11
            // draw with that same layout, so their arrays need at least as many lines as it
            // covers.
            if (GameCanvasBase.gameState == 5) {
                if (graphics == null) {
                    this.rankLayout = createLayout(this.font, this.rankTitles, height);
                    return;
                }
                this.drawLines(graphics, this.rankTitles, this.rankLayout, x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                return;
            }
        }
        else if (type == 11) {
            if (graphics != null) {
                this.drawLines(graphics, this.rankNumbers, this.rankLayout, x, y, width, height, false, true, style, styleArg, textColor, backColor, true);
                return;
            }
        }
        else if (type == 9) {
            if (graphics != null) {
                this.drawLines(graphics, this.rankScores, this.rankLayout, x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                return;
            }
        }
        else if (type == 10) {
            if (graphics != null) {
                this.drawLines(graphics, this.rankLevels, this.rankLayout, x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                return;
            }
        }
        else if (type == 3) {
            if (GameCanvasBase.gameState == 3) {
                AnimationHelper.drawText(graphics, GameScreen.texts[0][5], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            if (GameCanvasBase.gameState == 4) {
                AnimationHelper.drawText(graphics, GameScreen.texts[0][6], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            if (GameCanvasBase.gameState == 7) {
                AnimationHelper.drawText(graphics, GameScreen.texts[0][11], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            // Ranking (5), level select (14) and character select (13) head their lists too.
            String title = GameCanvasBase.gameState == 5 ? GameScreen.texts[0][7] : GameCanvasBase.gameState == 14 ? GameScreen.texts[0][9] : GameScreen.texts[0][8];
            AnimationHelper.drawText(graphics, title, originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        else {
            if (type == 2 && this.menuLabels != null) {
                AnimationHelper.drawText(graphics, (String)this.menuLabels.elementAt(this.menuChoice), originX + x + (width - this.font.stringWidth((String)this.menuLabels.elementAt(this.menuChoice)) >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (type == 5) {
                AnimationHelper.drawText(graphics, "" + this.hero[55], originX + x, originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (type == 6) {
                AnimationHelper.drawText(graphics, "" + this.hero[56], originX + x, originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (type == 7) {
                if (this.enemyStatus != null) {
                    try {
                        AnimationHelper.drawText(graphics, "" + this.enemyStatus[20], originX + width + x, originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.RIGHT);
                    }
                    catch (Exception ex) {}
                    return;
                }
            }
            else if (type == 8) {
                if (this.enemyStatus != null) {
                    try {
                        AnimationHelper.drawText(graphics, "" + this.enemyStatus[21], originX + width + x, originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.RIGHT);
                    }
                    catch (Exception ex) {}
                    return;
                }
            }
            else {
                if (type == 13) {
                    final String[] lines = this.wrapText(this.font, new String[] { this.playerName }, width, true);
                    for (int i = 0; i < lines.length; ++i) {
                        AnimationHelper.drawText(graphics, lines[i], originX + x + (width >> 1), originY + y + (height >> 1) + i * this.font.getHeight(), style, styleArg, textColor, backColor, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    return;
                }
                if (type == 14) {
                    // A caption is drawn only while progress[2] and progress[0] are both zero.
                    if (this.progress[2] == 0 && this.progress[0] == 0) {
                        AnimationHelper.drawText(graphics, "\u5e8f\u5e55", originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                }
                else if (type == 15) {
                    if (this.progress[1] == 0) {
                        AnimationHelper.drawText(graphics, "\u7ade\u6280\u6a21\u5f0f", originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    if (this.progress[1] == 1) {
                        AnimationHelper.drawText(graphics, GameScreen.texts[6][this.progress[2]], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    if (this.progress[1] == 2) {
                        AnimationHelper.drawText(graphics, GameScreen.texts[6][this.progress[2] + 6], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                }
                else {
                    if (type == 16) {
                        ++this.scrollPos;
                        final String[] lines = this.wrapText(this.font, GameScreen.texts[4], width, true);
                        if (this.scrollPos > this.font.getHeight() * lines.length + 30) {
                            this.startGameScreen();
                        }
                        graphics.setClip(originX + x, originY + y, width, height);
                        for (int i = 0; i < lines.length; ++i) {
                            AnimationHelper.drawText(graphics, lines[i], originX + x, originY + y + i * this.font.getHeight() - this.scrollPos, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.setClip(0, 0, 176, 220);
                        return;
                    }
                    if (type == 17) {
                        if (graphics == null) {
                            final String[] source = (String[])this.lookupObject(element[17]);
                            final int[] layout = createLayout(this.font, source, height);
                            layout[7] = 1;
                            layout[8] = 255;
                            element[16] = (short)this.storeObject(layout);
                            return;
                        }
                        this.drawLines(graphics, (String[])this.lookupObject(element[17]), (int[])this.lookupObject(element[16]), x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                        return;
                    }
                    if (type == 24) {
                        if (graphics == null) {
                            final String[] source = (String[])this.lookupObject(element[17]);
                            final String[] wrapped = this.wrapText(this.font, source, width, true);
                            this.setSlotObject(wrapped, element[17]);
                            element[16] = (short)this.storeObject(createLayout(this.font, wrapped, height));
                            return;
                        }
                        this.drawLines(graphics, (String[])this.lookupObject(element[17]), (int[])this.lookupObject(element[16]), x, y, width, height, false, false, style, styleArg, textColor, backColor, false);
                        return;
                    }
                    if (type == 25) {
                        if (graphics == null) {
                            final String[] source = (String[])this.lookupObject(element[17]);
                            final String[] wrapped = this.wrapText(this.font, source, width, true);
                            this.setSlotObject(wrapped, element[17]);
                            element[16] = (short)this.storeObject(createLayout(this.font, wrapped, height));
                            return;
                        }
                        this.drawLines(graphics, (String[])this.lookupObject(element[17]), (int[])this.lookupObject(element[16]), x, y, width, height, false, false, style, styleArg, textColor, backColor, false);
                        return;
                    }
                    if (type == 26) {
                        drawEntries(graphics, this.textBoxPage, x, y, width, height, 0, -1, style, styleArg, textColor, backColor, param);
                        return;
                    }
                    if (type == 18) {
                        ++this.scrollPos;
                        final String[] lines = this.wrapText(this.font, GameScreen.texts[35], width, true);
                        if (this.scrollPos > this.font.getHeight() * lines.length + 30) {
                            animator.setAnimation(this.panel, 3, 2, 0, -1, 0);
                        }
                        graphics.setClip(originX + x, originY + y, width, height);
                        for (int i = 0; i < lines.length; ++i) {
                            AnimationHelper.drawText(graphics, lines[i], originX + x, originY + y + i * this.font.getHeight() - this.scrollPos, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.setClip(0, 0, 176, 220);
                        return;
                    }
                    if (type == 19) {
                        AnimationHelper.drawText(graphics, "\u672a\u5b8c\u5f85\u7eed......", originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    if (type == 20) {
                        AnimationHelper.drawText(graphics, "\u5f97\u5206\uff1a" + this.finalScore, originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    if (type == 21) {
                        AnimationHelper.drawText(graphics, "\u79f0\u53f7\uff1a" + GameScreen.texts[5][this.scoreLevel], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    if (type == 22) {
                        for (int i = 0; i < GameScreen.texts[9].length; ++i) {
                            int color;
                            String s;
                            // The selection check comes first, so the selected row shows its real
                            // text on an orange bar in white (0xFFFFFF) even when it is beyond
                            // unlockCount. Rows above unlockCount are shown as a placeholder in grey
                            // (0x7F7F7F).
                            if (i == this.selectIndex) {
                                graphics.setColor(255, 128, 0);
                                graphics.fillRect(originX + x, originY + y + this.font.getHeight() * i, width, this.font.getHeight());
                                color = 0xFFFFFF;
                                s = GameScreen.texts[9][i];
                            }
                            else if (i > this.unlockCount) {
                                color = 0x7F7F7F;
                                s = "\uff1f\uff1f\uff1f";
                            }
                            else {
                                color = 0;
                                s = GameScreen.texts[9][i];
                            }
                            AnimationHelper.drawText(graphics, s, originX + x, originY + y + this.font.getHeight() * i, style, styleArg, color, backColor, Graphics.TOP | Graphics.LEFT);
                        }
                        return;
                    }
                    if (type == 23) {
                        for (int i = 0; i < GameScreen.texts[10].length; ++i) {
                            int color;
                            String s;
                            if (i == this.selectIndex) {
                                graphics.setColor(255, 128, 0);
                                graphics.fillRect(originX + x, originY + y + this.font.getHeight() * i, width, this.font.getHeight());
                                color = 0xFFFFFF;
                                s = GameScreen.texts[10][i];
                            }
                            else if (i > this.unlockCount) {
                                color = 0x7F7F7F;
                                s = "\uff1f\uff1f\uff1f\uff1f";
                            }
                            else {
                                color = 0;
                                s = GameScreen.texts[10][i];
                            }
                            AnimationHelper.drawText(graphics, s, originX + x, originY + y + this.font.getHeight() * i, style, styleArg, color, backColor, Graphics.TOP | Graphics.LEFT);
                            graphics.setColor(0, 0, 0);
                        }
                        return;
                    }
                    // The save and load prompts (openSaveLoadPrompt) name what they do.
                    if (type == 27) {
                        AnimationHelper.drawText(graphics, GameScreen.texts[0][this.promptKind == 0 ? 2 : 3], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    if (type == 12 && this.message != null) {
                        AnimationHelper.drawText(graphics, this.message, originX + x, originY + y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }
    
    public final void paintLoading(final Graphics graphics) {
        if (this.animator != null) {
            if (this.loadingFrames++ > 4) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(255, 255, 255);
                AnimationHelper.drawText(graphics, "\u5904\u7406\u4e2d", 88, 110, 0, 0, 32767, 0, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
        else {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(255, 255, 255);
            graphics.drawString("\u8f7d\u5165\u4e2d", 88, 110, Graphics.BASELINE | Graphics.HCENTER);
        }
    }
    
    // Splits the texts into lines no wider than maxWidth; optionally keeps punctuation from starting a line.
    private static String[] wrapText(final Font font, final String[] texts, final int maxWidth, boolean avoidLeadingPunctuation) {
        final Vector vector = new Vector();
        for (int i = 0; i < texts.length; ++i) {
            final String s = texts[i];
            int j = 0;
            while (j < s.length()) {
                int lineWidth = 0;
                String line = "";
                while (j < s.length()) {
                    final char ch = s.charAt(j);
                    final int charWidth;
                    if ((charWidth = font.charWidth(ch)) + lineWidth > maxWidth) {
                        break;
                    }
                    lineWidth += charWidth;
                    line += ch;
                    ++j;
                }
                if (avoidLeadingPunctuation && j > 0 && j < s.length()) {
                    for (String punctuation = ".,!?;\uff0c\uff1a\u3001\uff1f\uff01\u3002\u201d\u300b\uff1b"; j > 0 && punctuation.indexOf(s.charAt(j)) != -1; line = line.substring(0, line.length() - 1)) {
                        --j;
                    }
                }
                vector.addElement(line);
            }
        }
        final String[] result = new String[vector.size()];
        for (int k = 0; k < result.length; ++k) {
            result[k] = (String)vector.elementAt(k);
        }
        return result;
    }
    
    // Layout slots: 0 selected line, 1 first line, 2 last line, 3 first visible, 4 last visible,
    // 5 line height, 6 visible line count, 7 highlight flag, 8 highlight color.
    private static int[] createLayout(final Font font, final String[] lines, final int height) {
        final int[] layout = new int[9];
        layout[1] = 0;
        layout[2] = lines.length - 1;
        layout[3] = 0;
        layout[6] = height / font.getHeight();
        layout[4] = ((layout[6] - 1 > layout[2]) ? layout[2] : (layout[6] - 1));
        layout[5] = font.getHeight();
        layout[0] = 0;
        return layout;
    }
    
    private static void resetLayout(final int[] layout) {
        layout[3] = 0;
        layout[4] = ((layout[6] - 1 > layout[2]) ? layout[2] : (layout[6] - 1));
        layout[0] = 0;
    }
    
    private void drawLines(final Graphics graphics, final String[] lines, final int[] layout, int x, int y, final int width, final int height, final boolean centered, final boolean rightAligned, final int style, final int styleArg, final int textColor, final int backColor, final boolean spread) {
        graphics.setClip(x, y, width, height);
        int lineStep;
        if (layout[6] > lines.length && spread) {
            final int spare = height - layout[5] * lines.length;
            lineStep = layout[5] + spare / lines.length - 1;
        }
        else {
            lineStep = layout[5];
        }
        for (int i = layout[3]; i <= layout[4]; ++i) {
            if (layout[7] == 1 && i == layout[0]) {
                AnimationHelper.drawHighlight(graphics, x, y, width, this.font.getHeight(), layout[8]);
            }
            if (centered) {
                // In state 5 the line at highlightedRank swaps text and back colors.
                if (GameCanvasBase.gameState == 5 && i == this.highlightedRank) {
                    AnimationHelper.drawText(graphics, lines[i], x + (width - this.font.stringWidth(lines[i])) / 2, y, style, styleArg, backColor, textColor, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    AnimationHelper.drawText(graphics, lines[i], x + (width - this.font.stringWidth(lines[i])) / 2, y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (rightAligned) {
                if (GameCanvasBase.gameState == 5 && i == this.highlightedRank) {
                    AnimationHelper.drawText(graphics, lines[i], x + width - this.font.stringWidth(lines[i]), y, style, styleArg, backColor, textColor, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    AnimationHelper.drawText(graphics, lines[i], x + width - this.font.stringWidth(lines[i]), y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (GameCanvasBase.gameState == 5 && i == this.highlightedRank) {
                AnimationHelper.drawText(graphics, lines[i], x, y, style, styleArg, backColor, textColor, Graphics.TOP | Graphics.LEFT);
            }
            else {
                AnimationHelper.drawText(graphics, lines[i], x, y, style, styleArg, textColor, backColor, Graphics.TOP | Graphics.LEFT);
            }
            y += lineStep;
        }
    }
    
    private static void scrollUp(final int[] layout) {
        if (layout[3] > layout[1]) {
            --layout[3];
            --layout[4];
        }
    }
    
    private static boolean scrollDown(final int[] layout) {
        if (layout[4] < layout[2]) {
            ++layout[3];
            ++layout[4];
            return true;
        }
        return false;
    }
    
    private static void selectPrevious(final int[] layout) {
        if (layout[0] > layout[3] && layout[0] <= layout[4]) {
            --layout[0];
        }
        else if (layout[0] == layout[3] && layout[3] > layout[1]) {
            --layout[0];
            --layout[3];
            --layout[4];
        }
        else if (layout[0] == layout[3] && layout[3] == layout[1]) {
            layout[0] = layout[2];
            layout[3] = layout[2] - layout[6] + 1;
            if (layout[3] < 0) {
                layout[3] = 0;
            }
            layout[4] = layout[2];
        }
    }
    
    private void selectNext(final int[] layout) {
        if (layout[0] >= layout[3] && layout[0] < layout[4]) {
            ++layout[0];
        }
        else {
            if (layout[0] == layout[4] && layout[4] < layout[2]) {
                ++layout[0];
                ++layout[3];
                ++layout[4];
                return;
            }
            if (layout[0] == layout[4] && layout[4] == layout[2]) {
                resetLayout(layout);
            }
        }
    }
    
    private int randomInt(final int bound) {
        if (bound <= 0) {
            return 0;
        }
        int value;
        if ((value = this.random.nextInt() % bound) < 0) {
            value = -value;
        }
        return value;
    }
    
    // Sets slots 16..19 to the element's hit box, or to an empty box when the frame has none.
    private boolean updateHitBox(final short[] element, final int partIndex, final int offsetX, final int offsetY, final boolean useDrawnFrame) {
        final short frameId;
        if ((frameId = (useDrawnFrame ? element[8] : element[7])) != -1) {
            final short frameStart = AnimationHelper.framePartStart[frameId];
            final short[] part = AnimationHelper.partTable[frameStart + partIndex];
            if (animator.getValue(part, 0) == 17) {
                element[16] = (short)(element[1] + animator.getValue(part, 1) + offsetX);
                element[17] = (short)(element[16] + animator.getValue(part, 3));
                element[18] = (short)(element[2] + animator.getValue(part, 2) + offsetY);
                element[19] = (short)(element[18] + animator.getValue(part, 4));
                return true;
            }
        }
        element[16] = Short.MAX_VALUE;
        element[17] = Short.MIN_VALUE;
        element[18] = Short.MAX_VALUE;
        element[19] = Short.MIN_VALUE;
        return false;
    }
    
    private static boolean boxesOverlap(final short[] first, final short[] second) {
        return first[16] <= second[17] && first[17] >= second[16] && first[18] <= second[19] && first[19] >= second[18];
    }


	private void handleType7Input(short[] sprite){
		// Slot 65 counts successive presses of key 16, and it is reset when another
		// action starts.
		if (sprite[32]==0 && GameCanvasBase.isKeyPressed(16)) {
			if (sprite[65]==0 && sprite[26]!=2 && sprite[26]!=7) {
				sprite[26]=2;
				sprite[54]=0;
			}
			if (sprite[26]==1) {
				sprite[26]=2;
				sprite[54]=0;
				sprite[65]=0;
			}
			sprite[65]++;
			return;
		}
		if (GameCanvasBase.getKeyState(12)!=0) {
			if (getTileKind(sprite[22],sprite[23])==1) {
				sprite[32]=10;
				sprite[25]=1;
				sprite[26]=10;
				moveSprite(sprite,-sprite[20],0);
			}
			else if (getTileKind(sprite[22],sprite[23])==3) {
				sprite[32]=10;
				sprite[25]=0;
				sprite[26]=10;
				moveSprite(sprite,-(tileWidth-1-sprite[20]),0);
			}
			else {
				sprite[26]=0;
			}

			if (sprite[32]==10) {
				sprite[26]=10;
				return;
			}
			if(sprite[32]==11){
				if(sprite[25]==0){
					sprite[25]=1;
					sprite[26]=10;
					sprite[32]=10;
					return;
				}
				if(sprite[25]==1) {
					sprite[25]=0;
					sprite[26]=10;
					sprite[32]=10;
					return;
				}
			}
		}
		else if (GameCanvasBase.getKeyState(13)!=0) {
			if (getTileKind(sprite[22],sprite[23])==2
					&& sprite[32]==0) {
				sprite[32]=11;
				sprite[26]=11;
				sprite[25]=0;
				moveSprite(sprite,-(tileWidth-sprite[20]-1),0);
			}
			else if (getTileKind(sprite[22],sprite[23])==4
					&& sprite[32]==0) {
				sprite[32]=11;
				sprite[26]=11;
				sprite[25]=1;
				moveSprite(sprite,-sprite[20],0);
			}
			else {
				sprite[26]=0;
			}
			if (sprite[32]==11) {
				sprite[26]=11;
				return;
			}
			if (sprite[32]==10) {
				if (sprite[25]==0) {
					sprite[25]=1;
					sprite[26]=11;
					sprite[32]=11;
					return;
				}
				if(sprite[25]==1) {
					sprite[25]=0;
					sprite[26]=11;
					sprite[32]=11;
					return;
				}
			}
		}
		else {
			if (GameCanvasBase.getKeyState(14)!=0 && sprite[32]==0) {
				sprite[65]=0;
				sprite[30]=0;
				if (sprite[25]!=0) {
					sprite[25]=0;
					return;
				}
				sprite[26]=1;
				return;
			}
			if (GameCanvasBase.getKeyState(15)!=0 && sprite[32]==0) {
				sprite[65]=0;
				sprite[30]=0;
				if (sprite[25]!=1) {
					sprite[25]=1;
					return;
				}
				sprite[26]=1;
				return;
			}
			if(GameCanvasBase.isKeyPressed(11)) {
				if (sprite[34]>=50) {
					sprite[34]-=50;
					sprite[26]=8;
					return;
				}
			}
			else if(GameCanvasBase.isKeyPressed(10)) {
				if (sprite[34]>=25) {
					sprite[34]-=25;
					sprite[26]=4;
					sprite[51]=20;
					return;
				}
			}
			else{
				if (sprite[26]==3) {
					return;
				}
				if (sprite[26]!=4
						&&sprite[26]!=2
						&&sprite[26]!=7
						&&sprite[26]!=5) {
					sprite[26]=0;
					sprite[65]=0;
				}
			}
		}
	}

	private void updateFighterAi(short[] sprite) {
		if (sprite[26]==deathStateOf(sprite)) {
			return;
		}
		if (sprite[65]<=0 && sprite[29]<=0) {
			if (sprite[26]!=8 && sprite[26]!=5
					&&isTargetInRange(sprite, sprite[41])
					&& sprite[26]!=2
					&& sprite[26]!=3) {
				sprite[26]=2;
				sprite[65]=3;
			}
			else if(isTargetInRange(sprite,sprite[38])
					&&sprite[26]!=9
					&&sprite[26]!=10) {
				sprite[42]=50;
				sprite[26]=1;
				if(randomInt(100)<3) {
					sprite[26]=9;
				}
			}
		}

		if(sprite[42]>0) {
			sprite[42]--;

			if(sprite[42]<=0) {
				if(sprite[1]<sprite[40]) {
					if(sprite[25]!=1) {
						sprite[25]=1;
						sprite[26]=1;
					}
				}
				else if (sprite[25]!=0) {
					sprite[25]=0;
					sprite[26]=1;
				}
			}
		}

		if (sprite[26]!=9
				&&sprite[26]!=10
				&&sprite[26]!=5
				&&sprite[42]>0
				&&sprite[26]!=2
				&&sprite[26]!=3
				&&sprite[26]!=8) {
			if (sprite[63]==-1) {
				return;
			}
			short[] foeSprite=findEntity(sprite[63]);
			if (sprite[52]<=0 && foeSprite!=null) {
				if (foeSprite[1]>sprite[1]) {
					if(sprite[25]!=1) {
						sprite[52]=5;
						sprite[26]=0;
					}
					else {
						sprite[26]=1;
					}
				}
				else if (sprite[25]!=0) {
					sprite[52]=5;
					sprite[26]=0;
				}
				else {
					sprite[26]=1;
				}
			}
		}
		else if(sprite[42]<=0
				&&sprite[26]!=7
				&&sprite[26]!=4
				&&sprite[26]!=6) {
			if (sprite[1]-sprite[40]>sprite[39]) {
				sprite[25]=0;
				sprite[26]=1;
			}
			else if(sprite[1]-sprite[40]<-sprite[39]) {
				sprite[25]=1;
				sprite[26]=1;
			}
		}

		if (sprite[52]>0) {
			sprite[52]--;
			if(sprite[52]<=0) {
				toggleFacing(sprite);
				sprite[26]=1;
			}
		}

		if(sprite[26]!=5&&sprite[26]!=2
				&&sprite[26]!=3&&sprite[26]!=8)
			sprite[65]=0;
	}

	private void applyDamage(short[] sprite,int d) {
		sprite[36]-=d;
		if (sprite[36]<=0) {
			sprite[36]=0;
			sprite[26]=deathStateOf(sprite);
		}
		syncStatusSprite(sprite);
	}

	// copies health, magic and attack/defence values into the status sprite of the hero or of the last other actor hit
	private void syncStatusSprite(short[] sprite) {
		if (sprite[61]==0) {
			// The status sprite is created on first use and reused afterwards. Slot 61 at 0
			// selects the hero's, and any other value the enemy's.
			if (heroStatus==null) {
				heroStatus=animator.createSprite(0,0,sprite[3],0,1,0,-1,0,6);
			}
			else {
				heroStatus[3]=sprite[3];
				animator.setAnimation(heroStatus,0,1,0,-1,0);
			}
			heroStatus[16]=sprite[36];
			heroStatus[17]=sprite[37];
			heroStatus[18]=sprite[34];
			heroStatus[19]=sprite[67];
			heroStatus[20]=sprite[55];
			heroStatus[21]=sprite[56];
			return;
		}
		if (enemyStatus==null) {
			enemyStatus=animator.createSprite(0,0,sprite[3],0,1,0,-1,0,6);
		}
		else {
			enemyStatus[3]=sprite[3];
			animator.setAnimation(enemyStatus,0,1,0,-1,0);
		}
		enemyStatus[16]=sprite[36];
		enemyStatus[17]=sprite[37];
		enemyStatus[18]=sprite[34];
		enemyStatus[19]=sprite[67];
		enemyStatus[20]=sprite[55];
		enemyStatus[21]=sprite[56];
	}

	private static void toggleFacing(short[] sprite) {
		if (sprite[25]==0) {
			sprite[25]=1;
			return;
		}
		if (sprite[25]==1) {
			sprite[25]=0;
		}
	}

	// moves the sprite to a random spot 24..79 pixels left or right of its anchor actor
	private void relocateRandomly(short[] sprite) {
		short[] anchor=findEntity(sprite[64]);
		boolean moved;
		do {
			int distance=randomInt(56)+24;
			int side=randomInt(2);
			int targetX;
			if (side==0) {
				targetX=anchor[1]-distance;
			}
			else {
				targetX=anchor[1]+distance;
			}
			if (sprite[25]==0) {
				moved=tryMoveSprite(sprite,-(targetX-sprite[1]),0,true);
			}
			else {
				moved=tryMoveSprite(sprite,targetX-sprite[1],0,true);
			}
		} while (!moved || isBlockedPosition(sprite));
	}

	private void updateEnemyAnimation(short[] sprite) {
		if (enemyStateAnims[sprite[26]][sprite[25]][0]!=sprite[4]) {
			int loopMode=0;
			if (sprite[27]==2 && sprite[26]==2) {
				loopMode=1;
			}
			animator.setAnimation(sprite,enemyStateAnims[sprite[26]][sprite[25]][0],
					enemyStateAnims[sprite[26]][sprite[25]][1],loopMode,-1,0);
			// Weapon animations exist only for slot 27 below 7. Slot 58 must index
			// weaponSprites.
			if (sprite[27]<7) {
				animator.setAnimation((short[]) weaponSprites.elementAt(sprite[58]),
						weaponFrames[sprite[27]][sprite[25]][0],2,0,-1,0);
			}
		}
	}

	private void updateFighterAnimation(short[] sprite) {
		if (fighterStateAnims[sprite[26]][sprite[25]][0]!=sprite[4]) {
			animator.setAnimation(sprite,fighterStateAnims[sprite[26]][sprite[25]][0],
					fighterStateAnims[sprite[26]][sprite[25]][1],0,-1,0);
		}
	}

	// looks for an opposing actor within range in front; remembers it as the target
	private boolean isTargetInRange(short[] sprite,int range) {
		for (int i=actors.size()-1;i>=0;i--) {
			short[] target=(short[]) actors.elementAt(i);
			if (target!=null && sprite[62]!=target[62] && target[24]<=7) {
				short targetX=target[1];
				short targetY=target[2];
				short height=animator.getValue(animator.getPart(sprite[3],sprite[4],0,0),4);
				short targetHeight=animator.getValue(animator.getPart(target[3],target[4],0,0),4);
				int left;
				int right;
				if (sprite[25]==0) {
					left=sprite[1]-range;
					right=sprite[1];
				}
				else {
					left=sprite[1];
					right=sprite[1]+range;
				}
				int bottom=sprite[2]-16;
				int top=sprite[2]-height;
				if (targetX>=left && targetX<=right && targetY>=top && targetY-targetHeight<=bottom) {
					sprite[63]=target[64];
					return true;
				}
			}
		}
		return false;
	}

	// returns the value stored in a nearby object (and clears it), or -1
	private int collectNearbyObject(short[] sprite) {
		if (sprite[32]!=0) {
			return -1;
		}
		if (sprite[26]!=4 && sprite[26]!=5) {
			for (int i=actors.size()-1;i>=0;i--) {
				short[] object=(short[]) actors.elementAt(i);
				if (object!=null && object[24]>7) {
					short range=object[38];
					short objectX=object[1];
					short objectY=object[2];
					short height=animator.getValue(animator.getPart(sprite[3],sprite[4],0,0),4);
					short objectHeight=animator.getValue(animator.getPart(object[3],object[4],0,0),4);
					int left;
					int right;
					if (sprite[25]==0) {
						left=sprite[1]-range;
						right=sprite[1];
					}
					else {
						left=sprite[1];
						right=sprite[1]+range;
					}
					int bottom=sprite[2]-6;
					int top=sprite[2]-height;
					if (objectX>=left && objectX<=right && objectY>=top && objectY-objectHeight<=bottom) {
						short value=object[48];
						object[48]=-1;
						if (value>=0) {
							return value;
						}
					}
				}
			}
		}
		return -1;
	}

	private boolean tryMoveSprite(short[] sprite,int dx,int dy,boolean checkBounds) {
		if (sprite[61]==0) {
			moveSprite(sprite,dx,dy);
			return true;
		}
		if (dx!=0) {
			if (sprite[25]==0) {
				// A positive dx moves left when facing 0 and right when facing 1. Any other facing
				// leaves x unchanged. Bounds 0..mapWidth are enforced only when checkBounds is set.
				if ((sprite[1]-dx<0 || sprite[1]-dx>mapWidth) && checkBounds) {
					return false;
				}
				sprite[1]-=dx;
				sprite[20]-=dx;
			}
			else if (sprite[25]==1) {
				if ((sprite[1]+dx<0 || sprite[1]+dx>mapWidth) && checkBounds) {
					return false;
				}
				sprite[1]+=dx;
				sprite[20]+=dx;
			}
			while (sprite[20]>=tileWidth) {
				sprite[22]++;
				sprite[20]-=tileWidth;
			}
			while (sprite[20]<0) {
				sprite[22]--;
				sprite[20]+=tileWidth;
			}
		}
		if (dy!=0) {
			sprite[2]-=dy;
			sprite[21]-=dy;
		}
		while (sprite[21]>=tileHeight) {
			sprite[23]++;
			sprite[21]-=tileHeight;
		}
		while (sprite[21]<0) {
			sprite[23]--;
			sprite[21]+=tileHeight;
		}
		return true;
	}

	private int measureClearance(short[] sprite, int ydist) {
		int yl=1;
		if (ydist<tileHeight&&isBlockedTile(collisionGrid[sprite[22]][sprite[23]+1])) {
			int bottomDist=tileHeight-sprite[21];
			if (bottomDist<=ydist) {
				sprite[26]=0;
				applyDamage(sprite,15*sprite[59]);
				sprite[59]=0;
				return bottomDist;
			}
			return ydist;
		}
		while (yl*tileHeight<ydist) {
			if (isBlockedTile(collisionGrid[sprite[22]][sprite[23]+yl])) {
				return (yl-1)*tileHeight+tileHeight-sprite[21];
			}
			yl++;
		}
		return ydist;
	}

	private void collectItems(short[] sprite) {
		if (droppedItems!=null) {
			updateHitBox(sprite,0,0,0,false);
			for (int i=droppedItems.size()-1;i>=0;i--) {
				short[] item=(short[]) droppedItems.elementAt(i);
				updateHitBox(item,0,0,0,false);
				if (boxesOverlap(sprite,item)) {
					applyItem(item[4],sprite);
					pickupSprite=animator.createSprite(0,0,27,18,1,0,-1,0);
					droppedItems.removeElementAt(i);
				}
			}
		}
	}

	// applies a picked-up item's bonus and sets the text shown for it
	private void applyItem(int kind,short[] sprite) {
		switch (kind) {
		case 0:
			sprite[36]+=250;
			if (sprite[36]>=sprite[37]) {
				sprite[36]=sprite[37];
			}
			message="\u751f\u547d+250";
			return;
		case 1:
			sprite[36]+=800;
			if (sprite[36]>=sprite[37]) {
				sprite[36]=sprite[37];
			}
			message="\u751f\u547d+800";
			return;
		case 2:
			sprite[34]+=200;
			if (sprite[34]>=sprite[67]) {
				sprite[34]=sprite[67];
			}
			message="\u9b54\u6cd5+200";
			return;
		case 3:
			sprite[34]+=500;
			if (sprite[34]>=sprite[67]) {
				sprite[34]=sprite[67];
			}
			message="\u9b54\u6cd5+500";
			return;
		case 4:
			sprite[55]++;
			message="\u653b\u51fb\u529b+1";
			return;
		case 5:
			sprite[55]+=2;
			message="\u653b\u51fb\u529b+2";
			return;
		case 6:
			sprite[56]++;
			message="\u9632\u5fa1\u529b+1";
			return;
		case 7:
			sprite[56]+=2;
			message="\u9632\u5fa1\u529b+2";
			return;
		case 8:
			sprite[37]+=100;
			message="\u751f\u547d\u4e0a\u9650+100";
			return;
		case 9:
			sprite[67]+=100;
			message="\u9b54\u6cd5\u4e0a\u9650+100";
			return;
		// An unknown kind changes nothing, and message keeps its previous value.
		default:
			return;
		}
	}

	// with a 7 in 10 chance drops a random item where the sprite stands
	private void dropItem(short[] sprite) {
		int chance=randomInt(10);
		int kind=0;
		if (chance<7) {
			short x=sprite[1];
			short y=sprite[2];
			try {
				int roll=randomInt(100);
				if (roll<20) {
					kind=0;
				}
				else if (roll<25) {
					kind=1;
				}
				else if (roll<45) {
					kind=2;
				}
				else if (roll<50) {
					kind=3;
				}
				else if (roll<60) {
					kind=4;
				}
				else if (roll<65) {
					kind=5;
				}
				else if (roll<75) {
					kind=6;
				}
				else if (roll<80) {
					kind=7;
				}
				else if (roll<90) {
					kind=8;
				}
				else if (roll<100) {
					kind=9;
				}
				short[] item=animator.createSprite(x,y,24,kind,1,0,-1,0,4);
				droppedItems.addElement(item);
			}
			catch (Exception e) {
			}
		}
	}

	private void updateCombat(short[] attacker,int partIndex) {
		if (GameCanvasBase.gameState!=1) {
			return;
		}
		updateHitBox(attacker,partIndex,0,0,true);
		for (int i=actors.size()-1;i>=0;i--) {
			short[] target=(short[]) actors.elementAt(i);
			if (target!=null && target[24]<=7
					&& target[62]!=attacker[62]
					&& (target[24]!=6||target[26]!=4)
					&& target[24]!=25 && target[24]!=26
					&& target[24]!=28){
				updateHitBox(target,0,0,0,true);
				if (boxesOverlap(target, attacker)){
					if(acceptsHit(target, attacker))
						applyDamage(target, computeDamage(attacker, target, attacker[54]));
					target[63]=attacker[64];
					syncStatusSprite(target);
					if (target[36]<=0) {
						target[26]=deathStateOf(target);
						return;
					}
					applyKnockback(attacker, target);
					if (target[24]==7) {
						if (target[26]==4 || target[26]==5) {
							if (attacker[24]==25) {
								actors.removeElement(attacker);
								return;
							}
							if (attacker[24]!=26 && attacker[24]!=27) {
								if (attacker[24]==28) {
									actors.removeElement(attacker);
								}
								return;
							}
							attacker[25]=attacker[25]==0?(short)1:(short)0;
							attacker[29]=0;
							return;
						}
					}
					else if (target[24]==6){
						if (target[26]==4) {
							continue;
						}
					}
					else if (target[24]==5 && (target[26]==5||target[26]==8)) {
						if (attacker[24]==25) {
							actors.removeElement(attacker);
							return;
						}
						if (attacker[24]!=26 && attacker[24]!=27) {
							if (attacker[24]==28) {
								actors.removeElement(attacker);
							}
							return;
						}
						attacker[25]=attacker[25]==0?(short)1:(short)0;
						attacker[29]=0;
						return;
					}

					// When the roll succeeds, slot 35 takes column 3 of attackTable for this
					// attacker type and level.
					if (rollAttackChance(attacker[24], attacker[54])) {
						target[26]=stunStateOf(target);
						target[35]=(short) attackTable[attacker[24]][attacker[54]][3];
					}
					else if (target[24]==6) {
						if (target[26]!=4)
							target[26]=3;
					}
					else if (target[24]==7) {
						target[26]=3;
					}
					else if (target[24]!=5) {
						target[26]=3;
					}
					if (attacker[24]==28
							||attacker[24]==25
							||attacker[24]==26
							||attacker[24]==27) {
						actors.removeElement(attacker);
						return;
					}
				}
			}
		}
	}

	private static int computeDamage(short[] attacker,short[] defender,int attackLevel) {
		int base=attackTable[attacker[24]][attackLevel][0];
		return base*(attacker[55]+20)/(defender[56]+20);
	}

	private static short deathStateOf(short[] sprite) {
		int state=0;
		switch (sprite[24]) {
		case 0:state=7;break;
		case 1:state=7;break;
		case 2:state=7;break;
		case 3:state=7;break;
		case 4:state=7;break;
		case 5:state=7;break;
		case 6:state=12;break;
		case 7:state=12;break;
		default:break;
		}
		return (short)state;
	}

	private void pushNeighbors(short[] sprite,int partIndex,int edgeX){
		if (GameCanvasBase.gameState!=1) {
			return;
		}
		updateHitBox(sprite,partIndex,0,0,true);
		for (int i=actors.size()-1;i>=0;i--) {
			short[] target=(short[]) actors.elementAt(i);
			if (target!=null && target[24]<=7
					&& target[62]!=sprite[62]
					&&(target[24]!=6||target[26]!=4)){
				updateHitBox(target,0,0,0,true);
				if (boxesOverlap(target, sprite)) {
					if(acceptsHit(target, sprite))
						applyDamage(target, computeDamage(sprite, target, sprite[54]));
					target[63]=sprite[64];
					syncStatusSprite(target);
					if (target[36]<=0) {
						target[26]=deathStateOf(target);
						return;
					}
					// An edgeX of -1 deals damage only and never pushes.
					if(edgeX!=-1){
						if (target[32]==0) {
							int sourceDx=target[1]-edgeX;
							if (sprite[25]==1) {
								if (sourceDx>0 || target[1]<sprite[1]) {
									return;
								}
								if (target[25]==1) {
									sourceDx=-sourceDx;
								}
								tryMoveSprite(target,sourceDx,0,true);
							}
							else {
								if (sourceDx<0 || target[1]>sprite[1]) {
									return;
								}
								if (target[25]==0) {
									sourceDx=-sourceDx;
								}
								tryMoveSprite(target,-sourceDx,0,true);
							}
						}
						else {
							applyKnockback(sprite, target);
						}
					}
				}
			}
		}
	}

    /** The text tables, read from the map file by loadGameData. */
    static String[][] texts;

    /**
     * Runs entry n of the current stage's script, actionTable[progress[0]][n] = {op, a, b}; an entry
     * of 0 stands for nothing. Op 6 (entry 1 of every stage, which gamePlay runs when a story
     * stage begins) opens the stage with entry b; op 0 shows dialogue texts[a], once a stage, and
     * runs entry b when it is closed; op 2 brings in group a, then runs entry b; op 14 goes on
     * with entry b (a is not read); op 10 moves to the next stage, through its save prompt; op 18
     * ends the run and op 19 the level. Ops 4, 8 and 9 do nothing.
     */
    private void runAction(int n) {
        if (n <= 0 || n >= actionTable[progress[0]].length) {
            return;
        }
        int[] action = actionTable[progress[0]][n];
        if (action[0] == 0) {
            // runStageScript asks again each frame while its condition holds: a dialogue shows only once.
            if ((shownEntries & 1 << n) != 0) {
                return;
            }
            shownEntries |= 1 << n;
            short[] box = animator.createSprite(0, 0, 2, 7, 1, 0, -1, 0, 2);
            box[17] = (short) storeObject(texts[action[1]]);
            animator.drawSprite(null, box);
            pushNode(0, box);
            nextEntry = action[2];
        } else if (action[0] == 2) {
            activateQueued(action[1]);
            runAction(action[2]);
        } else if (action[0] == 6 || action[0] == 14) {
            runAction(action[2]);
        } else if (action[0] == 10) {
            openSaveLoadPrompt(7);
        } else if (action[0] == 18) {
            openTextPages(48);
        } else if (action[0] == 19) {
            progress[2] = 6;
            startGameScreen();
        }
    }

    /** Bit n is set once entry n's dialogue has shown in this stage; -1 until its script begins. */
    int shownEntries = -1;

    /** The script entry to run once the queued dialogue is closed. */
    int nextEntry;

    /** Puts a task at the end of the queue that runLastNode and drawNodes walk. */
    private void pushNode(int kind, Object data) {
        int[] node = {kind, 0, lastHandle, -1, storeObject(data)};
        node[1] = storeObject(node);
        if (lastHandle == -1) {
            firstHandle = node[1];
        } else {
            ((int[]) lookupObject(lastHandle))[3] = node[1];
        }
        lastHandle = node[1];
    }

    /** Runs one frame of a queued task: a dialogue box closes with fire or the left soft key. */
    private void runNode(int kind, Object data) {
        short[] box = (short[]) data;
        if ((GameCanvasBase.isKeyPressed(16) || GameCanvasBase.isKeyPressed(17)) && AnimationHelper.isFinished(box)) {
            freeObject(box[16]);
            freeObject(box[17]);
            popNode();
            runAction(nextEntry);
        }
    }

    private void drawNode(Graphics graphics, int kind, Object data) {
        animator.drawSprite(graphics, (short[]) data);
    }

    private int storeObject(Object o) {
        int handle = handles.indexOf(null);
        if (handle == -1) {
            handles.addElement(o);
            return handles.size() - 1;
        }
        handles.setElementAt(o, handle);
        return handle;
    }

    private Object lookupObject(int handle) {
        if (handle < 0 || handle >= handles.size()) {
            return null;
        }
        return handles.elementAt(handle);
    }

    private void setSlotObject(Object o, int handle) {
        handles.setElementAt(o, handle);
    }

    private void freeObject(int handle) {
        if (handle >= 0 && handle < handles.size()) {
            handles.setElementAt(null, handle);
        }
    }

    /**
     * One frame of play: every actor by its type (the hero's input among them), then the stage's
     * script. A story stage whose enemies are all gone moves on (entry 4), and a hero whose dying
     * animation has ended ends the run, where the stage's script does not do it first.
     */
    private void gamePlay() {
        if (shownEntries == -1) {
            shownEntries = 0;
            if (progress[1] != 0) {
                runAction(1);
            }
        }
        updateEntities();
        runStageScript(hero);
        if (GameCanvasBase.gameState == 1 && lastHandle == -1) {
            if (checkGameOver(hero)) {
                openTextPages(48);
            } else if (progress[1] != 0 && hero[26] != deathStateOf(hero) && countRemaining() == 0) {
                runAction(4);
            }
        }
    }

    /** The camera follows the hero and runs its shake. */
    private void updateView(short[] sprite) {
        panCamera(sprite);
    }

    /** The hero picks up the dropped items it touches. */
    private void pickUpItems(short[] sprite) {
        collectItems(sprite);
    }

    /** Applies the item value that a touched map object held. */
    private void collectItem(int kind) {
        applyItem(kind, hero);
        pickupSprite = animator.createSprite(0, 0, 27, 18, 1, 0, -1, 0);
    }

    /** True once the hero's dying animation has ended: the world stops. */
    private boolean checkGameOver(short[] sprite) {
        return sprite[26] == deathStateOf(sprite) && AnimationHelper.isFinished(sprite);
    }

    /** An enemy's dying animation has ended: it may leave an item, and the kill is counted. */
    private void onEntityDeath(short[] sprite) {
        dropItem(sprite);
        if (started) {
            counters[2]++;
        }
    }

    /**
     * Shoots the weapon of kind 2 (an arrow, type 25, as drawRef 12 makes them) or 3 (a thrown
     * weapon, type 26, as spawnThrownObject makes them) from the shooter's chest, range pixels straight.
     */
    private void spawnProjectile(short[] shooter, int range, int kind) {
        short[] shot = animator.createSprite(shooter[1], shooter[2], 27, kind == 2 ? 2 : 8 + shooter[25], 2, 0, -1, 0, 53);
        System.arraycopy(shooter, 20, shot, 20, 4);
        shot[24] = (short) (kind == 2 ? 25 : 26);
        shot[25] = shooter[25];
        shot[29] = (short) (range / 10);
        shot[31] = 10;
        shot[54] = 0;
        shot[55] = shooter[55];
        shot[61] = 1;
        shot[62] = shooter[62];
        tryMoveSprite(shot, 0, 20, false);
        shot[64] = (short) nextFreeId();
        actors.addElement(shot);
    }

    private boolean isBlockedPosition(short[] sprite) {
        return !isAirborne(sprite);
    }

    /** Opens the in-game menu. */
    private void openGameMenu() {
        menuLabels = new Vector();
        menuLabels.addElement(texts[0][0]);
        menuLabels.addElement(texts[0][2]);
        menuLabels.addElement(labelWithState(texts[0][4], soundOn));
        menuLabels.addElement(texts[0][25]);
        openChoices(true, 6);
    }

    /** Opens the title menu. */
    private void exitToTitle() {
        stopMusic();
        paused = false;
        AnimationHelper.suspended = false;
        // a dialogue left open by the run would hold up the next one
        while (lastHandle != -1) {
            popNode();
        }
        menuLabels = new Vector();
        for (int i = 0; i < TITLE_ITEMS.length; i++) {
            menuLabels.addElement(TITLE_ITEMS[i] == 4 ? labelWithState(texts[0][4], soundOn) : texts[0][TITLE_ITEMS[i]]);
        }
        openChoices(false, 2);
    }

    /** The title menu's choices, as indices of texts[0]. */
    static final int[] TITLE_ITEMS = {1, 0, 8, 7, 5, 6, 11, 4, 12};

    private void openChoices(boolean inGame, int state) {
        inGameMenu = inGame;
        menuChoice = 0;
        menuRows = 1;
        menuTop = 0;
        menuSize = menuLabels.size();
        popupSprite = animator.createSprite(0, 0, 28, inGame ? 3 : 2, 1, 0, -1, 0);
        GameCanvasBase.gameState = state;
    }

    /** Start-up: the texts come with the map file's global block. */
    private void updateState0() {
        mapManager.loadStage("/res/176x208.jMef", 0, 0);
        unlockCount = Storage.readInt(saveRecord, 51, 0);
        logoSprite = animator.createSprite(0, 0, 28, 1, 1, 0, -1, 0);
        GameCanvasBase.gameState = 11;
    }

    /** The start screen: its animation, or a key, leads to the title. */
    private void updateState11() {
        if (AnimationHelper.isFinished(logoSprite) || GameCanvasBase.isKeyPressed(16) || GameCanvasBase.isKeyPressed(17)) {
            exitToTitle();
        }
    }

    private void paintState11(Graphics graphics) {
        animator.drawSprite(graphics, logoSprite);
    }

    private void updateState2() {
        if (GameCanvasBase.isKeyPressed(12)) {
            menuChoice = (menuChoice + menuSize - 1) % menuSize;
        } else if (GameCanvasBase.isKeyPressed(13)) {
            menuChoice = (menuChoice + 1) % menuSize;
        } else if (GameCanvasBase.isKeyPressed(16) || GameCanvasBase.isKeyPressed(17)) {
            int item = TITLE_ITEMS[menuChoice];
            if (item == 1) {
                started = true;
                counters = new int[]{0, 0, 0, 0, 0};
                openDifficultySelect();
            } else if (item == 0) {
                if (loadGame()) {
                    started = true;
                    counters = new int[]{0, 0, 0, 0, 0};
                    keepHero = true;
                    nextStage();
                }
            } else if (item == 8) {
                started = true;
                counters = new int[]{0, 0, 0, 0, 0};
                progress = new int[]{0, 0, 0, 0};
                openCharacterSelect();
            } else if (item == 7) {
                openRanking();
            } else if (item == 5) {
                openTextPage();
            } else if (item == 6) {
                openHelpPage();
            } else if (item == 11) {
                openAboutPage();
            } else if (item == 4) {
                soundOn = !soundOn;
                setMusicOn(soundOn);
                saveRecord = Storage.writeFlag(saveRecord, 0, soundOn);
                Storage.commit(saveRecord);
                menuLabels.setElementAt(labelWithState(texts[0][4], soundOn), menuChoice);
            } else {
                onDestroyApp();
            }
        }
    }

    private void paintState2(Graphics graphics) {
        animator.drawSprite(graphics, popupSprite);
    }


    /** The prologue scroll (text type 16): fire skips it. */
    private void updateState16() {
        if (GameCanvasBase.isKeyPressed(16) || GameCanvasBase.isKeyPressed(17)) {
            startGameScreen();
        }
    }

    private void paintState16(Graphics graphics) {
        animator.drawSprite(graphics, panel);
    }

    /** The text page (3): the game's introduction, texts[1]. */
    private void openTextPage() {
        GameCanvasBase.gameState = 3;
        pageLayout = null;
        pageSprite = animator.createSprite(0, 0, 1, 1, 1, 0, -1, 0);
    }

    /**
     * Before a level starts: level 1's prologue (text type 16, state 16) scrolls into the stage
     * intro; level 2's story (text type 18) scrolls on the panel screen (12), whose panel then waits
     * for fire or the left soft key.
     */
    private void openStory() {
        scrollPos = -110;
        if (progress[1] == 1) {
            panel = animator.createSprite(0, 0, 1, 2, 1, 0, -1, 0);
            GameCanvasBase.gameState = 16;
        } else {
            panel = animator.createSprite(0, 0, 1, 4, 1, 0, -1, 0);
            GameCanvasBase.gameState = 12;
        }
    }

    /** Draws lines from first on, the line at highlight on a bar. */
    private void drawEntries(Graphics graphics, String[] lines, int x, int y, int width, int height, int first, int highlight, int style, int styleArg, int textColor, int backColor, int anchor) {
        if (graphics == null || lines == null) {
            return;
        }
        for (int i = first; i < lines.length && (i - first + 1) * font.getHeight() <= height; i++) {
            if (i == highlight) {
                AnimationHelper.drawHighlight(graphics, x, y + (i - first) * font.getHeight(), width, font.getHeight(), 0xFF8000);
            }
            AnimationHelper.drawText(graphics, lines[i], x, y + (i - first) * font.getHeight(), style, styleArg, textColor, backColor, Graphics.TOP | Graphics.LEFT);
        }
    }

    private String labelWithState(String label, boolean on) {
        return label + (on ? texts[0][15] : texts[0][16]);
    }

    /** The index of the title that the score earns: the last of scoreSteps that it reaches. */
    private int rankTitleIndex(int score) {
        int index = 0;
        while (index < scoreSteps.length - 1 && score >= scoreSteps[index + 1]) {
            index++;
        }
        return index;
    }

    private static String[] toStringArray(Vector lines) {
        String[] array = new String[lines.size()];
        lines.copyInto(array);
        return array;
    }

    /**
     * The result of a run (state 8), after the ending text of a level (47) or of the run (48): the
     * kill score (counters[1]) and the title it earns go into the ranking, which is stored at once.
     * The ranking's level is the story level (0 or 1, as texts[9] names them) or 3 for the arena.
     */
    private void openResult() {
        finalScore = counters[1];
        scoreLevel = rankTitleIndex(finalScore);
        if (insertScore(finalScore, progress[1] == 0 ? 3 : progress[1] - 1)) {
            saveRanking();
        }
        // A cleared level adds "to be continued" (text type 19).
        scoreSprite = animator.createSprite(0, 0, 28, textBoxLines == texts[47] ? 16 : 15, 1, 0, -1, 0);
        GameCanvasBase.gameState = 8;
    }

    /** The result stays until a key leads back to the title. */
    private void updateResult() {
        if (AnimationHelper.isFinished(scoreSprite) && (GameCanvasBase.isKeyPressed(16) || GameCanvasBase.isKeyPressed(17)
                || GameCanvasBase.isKeyPressed(18) || GameCanvasBase.isKeyPressed(19))) {
            exitToTitle();
        }
    }
}
