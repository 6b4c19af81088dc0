import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cylalio.game.gmm.midp10.GameMapManager;
import cylalio.mobile.sony.k700.GameCanvasBase;

/** Builds every stage of the real /res/176x208.jMef through the game's own code in the real MIDlet. */
public class MapDataTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        PhoneHarness.start();
        do {
            PhoneHarness.frames(1);
        } while (GameCanvasBase.gameState == 0); // start-up reads the texts
        screen = (GameScreen) PhoneHarness.current();
    }

    @AfterClass
    public static void stop() throws Exception {
        PhoneHarness.stop();
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // a state no screen handles: the loop leaves the game alone
    static void park() throws Exception {
        GameCanvasBase.gameState = 99;
        PhoneHarness.frames(1);
    }

    // the stage intro builds it: loadLevel for a level's first stage, else initLevel
    static void build(int s, int mode, int row, int pos) throws Exception {
        park();
        screen.progress = new int[] { s, mode, row, pos };
        screen.keepHero = mode == 0;
        call("startGameScreen");
        while (GameCanvasBase.gameState == 10) {
            PhoneHarness.frames(1);
        }
        park();
    }

    // live enemies (and other AI actors) of types below 8 in v; with kill, beaten as well
    static int enemies(Vector v, boolean kill) {
        int n = 0;
        for (int i = v.size() - 1; i >= 0; i--) {
            short[] a = (short[]) v.elementAt(i);
            if (a[61] != 0 && a[24] < 8) {
                n++;
                if (kill) {
                    v.removeElementAt(i);
                }
            }
        }
        return n;
    }

    // a sprite whose cell is passable falls (state 9): one stands in the top of a solid cell
    boolean onGround(short[] a) throws Exception {
        return !(Boolean) call("isAirborne", a);
    }

    @Test
    public void everyStageBuildsAndItsScriptBringsInEveryQueuedGroup() throws Exception {
        int[] modes = { 1, 2, 0 }; // the arena needs a hero, as the character select gives it
        for (int mode : modes) {
            for (int row = 0; row < GameScreen.stageIds[mode].length; row++) {
                for (int pos = 0; pos < GameScreen.stageIds[mode][row].length; pos++) {
                    int s = GameScreen.stageIds[mode][row][pos];
                    String at = "stage " + s;
                    build(s, mode, row, pos);
                    assertTrue(at + " loads", (Boolean) field(GameMapManager.class, screen.mapManager, "loaded"));
                    short[] hero = screen.hero;
                    assertNotNull(at + " hero", hero);
                    Vector all = new Vector(screen.actors);
                    all.addAll(screen.inactiveSprites);
                    assertTrue(at + " has enemies", enemies(all, false) > 0);
                    for (Object o : all) {
                        short[] a = (short[]) o;
                        assertTrue(at + " actor of type " + a[24] + " on the ground", a[24] > 7 || onGround(a));
                        if (a[24] < 2) { // activateQueued hands their weapon companion the new id
                            assertEquals(at, a[64], ((short[]) screen.weaponSprites.elementAt(a[58]))[64]);
                        }
                    }
                    // The player beats every enemy in sight and walks to the far end: each time the
                    // script brings in a queued group (after its dialogue) or ends the stage.
                    int exit = hero[1] < screen.mapWidth / 2 ? screen.mapWidth - 10 : 10;
                    if (mode != 0) { // play opens a level's stage with entry 1
                        screen.shownEntries = 0;
                        call("runAction", 1);
                    }
                    int queued;
                    while ((queued = enemies(screen.inactiveSprites, false)) > 0 && GameCanvasBase.gameState == 99
                            && screen.progress[0] == s) {
                        enemies(screen.actors, true);
                        hero[1] = (short) exit;
                        call("runStageScript", hero);
                        while ((Integer) field(GameScreen.class, screen, "lastHandle") != -1) {
                            call("popNode");
                            call("runAction", screen.nextEntry);
                        }
                        assertTrue(at + " strands a queued group", enemies(screen.inactiveSprites, false) < queued
                                || GameCanvasBase.gameState != 99 || screen.progress[0] != s);
                    }
                }
            }
        }
        park();
    }

    @Test
    public void stairsAndFallsFollowTheCollisionGrid() throws Exception {
        build(3, 1, 0, 0); // a stage with stairs
        // the stage's own objects in the other order give the same grid: floor cells keep the
        // stair marks laid on them
        GameMapManager map = screen.mapManager;
        map.loadStage("/res/176x208.jMef", 3, 0);
        call("loadLayers");
        Object grid = field(GameScreen.class, screen, "collisionGrid");
        byte[][] objects = ((byte[][][]) field(GameMapManager.class, map, "layerData"))[1];
        Collections.reverse(Arrays.asList(objects));
        call("loadLayers");
        assertArrayEquals((int[][]) grid, (int[][]) field(GameScreen.class, screen, "collisionGrid"));
        // a fall step longer than a tile stops on the top of the floor below
        short[] a = screen.hero.clone();
        a[23]--;
        a[21] = 4;
        assertEquals(screen.tileHeight - 4, call("measureClearance", a, screen.tileHeight + 6));
        // a sub-stage past the table loads nothing
        int[] size = map.mapPixelSize.clone();
        assertFalse(map.loadStage("/res/176x208.jMef", 3, 1));
        assertArrayEquals(size, map.mapPixelSize);
    }

    @Test
    public void everyTextTheCodeReadsExists() {
        String[][] t = GameScreen.texts;
        assertTrue("menu labels up to texts[0][25]", t[0].length > 25);
        int[] tables = { 1, 2, 3, 4, 35, 47, 48 }; // pages, prologue, story, endings
        for (int i : tables) {
            assertTrue("texts[" + i + "]", t[i].length > 0);
        }
        assertEquals("a rank title per score step", screen.scoreSteps.length, t[5].length);
        assertEquals("six chapter titles per level", 12, t[6].length);
        assertTrue("level names", t[9].length >= 3);
        assertEquals("hero names", GameScreen.characterData.length, t[10].length);
        // the ending/death panel (game.jAni animation 2, action 6, type 26) draws a line a row, unwrapped
        for (int i = 47; i <= 49; i++) {
            for (String line : t[i]) {
                assertTrue("texts[" + i + "] line fits the 152 px panel: " + line, screen.font.stringWidth(line) <= 152);
            }
        }
        for (int s = 0; s < 42; s++) {
            for (int[] a : GameScreen.actionTable[s]) {
                assertTrue("dialogue of stage " + s, a[0] != 0 || t[a[1]].length > 0);
            }
        }
    }
}
