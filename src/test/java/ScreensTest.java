/*
 * Drives the running MIDlet with PhoneHarness key presses and frame steps, then checks
 * GameCanvasBase.gameState and the strings a recording Graphics captures from GameScreen.render.
 * The tests run in name order and share one MIDlet started in start(), so each test before t5 ends
 * back at the title, state 2, where the next one begins. t5 ends the MIDlet, which is why stop()
 * stops the harness only when the launcher is not yet running. The helpers until, shows, choose
 * and menuToTitle poll frame by frame with bounded loops, so a stuck screen fails an assertion
 * instead of hanging.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import cylalio.mobile.Storage;
import cylalio.mobile.sony.k700.GameCanvasBase;

/** Walks the real MIDlet's screens from the title with a player's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    /**
     * Cast from the harness's current displayable after three frames; tests read and write its
     * fields directly, so values set here (unlockCount, scrollPos) carry into later tests unless
     * they are reset.
     */
    static GameScreen screen;
    static final int UP = PhoneHarness.UP, DOWN = PhoneHarness.DOWN, FIRE = PhoneHarness.FIRE,
            LSK = PhoneHarness.SOFT_LEFT, RSK = PhoneHarness.SOFT_RIGHT, CLEAR = PhoneHarness.CLEAR;

    @BeforeClass
    public static void start() throws Exception {
        PhoneHarness.start();
        PhoneHarness.frames(3);
        screen = (GameScreen) PhoneHarness.current();
        // Waits for state 11; FIRE then moves on to state 2, the title menu that choose expects.
        until(11);
        tap(FIRE);
        until(2);
    }

    @AfterClass
    public static void stop() throws Exception {
        // a MIDlet that ends starts the phone's launcher: let it settle before the next class
        // starts its MIDlet, and do not stop the launcher (that would start another)
        if (!launcher()) {
            PhoneHarness.stop();
        }
        // Polls up to 100 times at 50 ms, about five seconds, for the launcher context, then waits
        // a further 300 ms whether or not it appeared.
        for (int i = 0; i < 100 && !launcher(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    static boolean launcher() {
        MIDletContext c = MIDletBridge.getMIDletContext();
        return c != null && c.isLauncher();
    }

    static void tap(int code) throws Exception {
        // Press and release come without a frame between them, so the game sees one short press;
        // the two frames afterwards let the loop act on it (t2 holds a key across frames instead).
        PhoneHarness.press(code);
        PhoneHarness.release(code);
        PhoneHarness.frames(2);
    }

    static void until(int state) throws Exception {
        // Steps one frame at a time until gameState equals state, failing after 600 frames with
        // the state actually reached in the message.
        for (int i = 0; GameCanvasBase.gameState != state; i++) {
            assertTrue("state " + GameCanvasBase.gameState + ", not " + state, i < 600);
            PhoneHarness.frames(1);
        }
    }

    /** The strings one frame of the current screen draws. */
    static String words() {
        // Renders one frame into a Graphics that keeps only drawString text, each string followed
        // by '|'; the other overrides do nothing, so render runs without a real screen.
        final StringBuffer b = new StringBuffer();
        screen.render(new Graphics() {
            public void drawString(String s, int x, int y, int a) {
                b.append(s).append('|');
            }

            public void setColor(int c) {
            }

            public void setColor(int r, int g, int b) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void setFont(Font f) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            }
        });
        return b.toString();
    }

    /** Fails unless the screen draws every one of the strings within 60 frames. */
    static void shows(String... expected) throws Exception {
        String w = "";
        // After each frame, k counts how many expected strings, taken in order, appear in the
        // drawn text, and the loop ends only when all are found. For expected {"a","b"} and a
        // frame drawing "a|", k stops at 1 and another frame is stepped; an empty expected returns
        // at once.
        for (int i = 0, k = 0; k < expected.length; PhoneHarness.frames(1), i++) {
            assertTrue(GameCanvasBase.gameState + " shows " + expected[k] + " in " + w, i < 60);
            w = words();
            for (k = 0; k < expected.length && w.indexOf(expected[k]) >= 0; k++) {
            }
        }
    }

    /** The in-game menu's last entry leads back to the title. */
    static void menuToTitle() throws Exception {
        until(1);
        // Taps the right soft key until state 6, the in-game menu, at most 20 times; three DOWNs
        // then reach the entry showing texts[0][25], and FIRE leads back to state 2.
        for (int i = 0; GameCanvasBase.gameState != 6; i++) {
            assertTrue("in-game menu", i < 20);
            tap(RSK);
        }
        for (int i = 0; i < 3; i++) {
            tap(DOWN);
        }
        shows(t(0, 25));
        tap(FIRE);
        until(2);
    }

    /** Moves the title menu to the entry showing texts[0][item] and chooses it. */
    static void choose(int item) throws Exception {
        until(2);
        int i = 0;
        // TITLE_ITEMS holds the text index of each menu position; this finds the position whose
        // entry is item, so item must be one of them.
        while (GameScreen.TITLE_ITEMS[i] != item) {
            i++;
        }
        // Moves one tap at a time toward that position, DOWN while below it and UP while above,
        // rereading menuChoice after each tap.
        while (screen.menuChoice != i) {
            tap(screen.menuChoice < i ? DOWN : UP);
        }
        tap(FIRE);
    }

    static String t(int table, int i) {
        return GameScreen.texts[table][i];
    }

    @Test
    public void t1TitleReachesEachPageAndBack() throws Exception {
        shows(t(0, 1), "确认", "返回");
        // ranking, text page, help, about: {title entry, state}; each page's heading is its entry
        int[][] pages = {{7, 5}, {5, 3}, {6, 4}, {11, 7}};
        for (int p = 0; p < pages.length; p++) {
            choose(pages[p][0]);
            until(pages[p][1]);
            PhoneHarness.frames(2);
            tap(UP);
            tap(DOWN);
            shows(t(0, pages[p][0]), "返回");
            if (p == 0) {
                // The ranking page must also draw texts[5][0], the first word of texts[9][2], and
                // a "10." row.
                shows(t(5, 0), t(9, 2).split(" ")[0], "10.");
            }
            // Pages 0 and 2 leave with the right soft key and pages 1 and 3 with CLEAR, so both
            // exit keys are checked.
            tap(p % 2 == 0 ? RSK : CLEAR);
            until(2);
        }
    }

    @Test
    public void t2NewGameScrollsThePrologueIntoPlayWithPauseAndMenu() throws Exception {
        choose(1);
        until(14);
        shows(t(0, 9), t(9, 0), "？？？");
        tap(DOWN);
        assertEquals("level 2 locked", 0, screen.selectIndex);
        tap(LSK);
        until(16);
        shows(t(4, 0).substring(0, 5));
        tap(FIRE);
        until(10);
        shows(t(6, 0));
        until(1);
        PhoneHarness.frames(25);
        tap(FIRE); // closes the stage's opening dialogue
        // Holds the left soft key across four frames, unlike tap, to check that a held press
        // pauses once and stops the tune.
        PhoneHarness.press(LSK);
        PhoneHarness.frames(4);
        PhoneHarness.release(LSK);
        PhoneHarness.frames(3);
        assertTrue("one held press pauses", screen.paused);
        assertNull("the tune stops", player());
        shows(t(0, 10));
        tap(LSK);
        assertFalse(screen.paused);
        // After resuming, a player exists exactly when sound is on.
        assertEquals(screen.soundOn, player() != null);
        tap(RSK);
        until(6);
        shows(t(0, 0), "返回");
        tap(CLEAR);
        menuToTitle();
    }

    @Test
    public void t3UnlockedLevelTwoTellsItsStoryOnThePanel() throws Exception {
        // Opens level two for this test only; it goes back to 0 before the test returns, so later
        // tests see it locked.
        screen.unlockCount = 1;
        choose(1);
        until(14);
        shows(t(9, 1), "？？？");
        tap(DOWN);
        tap(FIRE);
        until(12);
        shows(t(35, 0).substring(0, 5));
        // A scroll position far past the story moves it to its end, so panel[4] must reach 3
        // within ten frames while the state stays 12.
        screen.scrollPos = 10000;
        for (int i = 0; screen.panel[4] != 3; i++) {
            assertTrue(i < 10);
            PhoneHarness.frames(1);
        }
        assertEquals(12, GameCanvasBase.gameState);
        shows(t(6, 6));
        tap(LSK);
        until(10);
        assertEquals(2, screen.progress[1]);
        screen.unlockCount = 0;
        menuToTitle();
    }

    @Test
    public void t4ArenaPicksAnUnlockedHero() throws Exception {
        choose(8);
        until(13);
        shows(t(0, 8), t(10, 0), "？？？？", "25", "18");
        tap(DOWN);
        tap(UP);
        assertEquals("locked heroes are skipped", 0, screen.selectIndex);
        tap(CLEAR);
        until(2);
        choose(8);
        until(13);
        tap(FIRE);
        until(10);
        shows("竞技模式");
        assertEquals(0, screen.progress[1]);
        menuToTitle();
    }

    @Test
    public void t5SoundIsKeptAndExitEndsTheMidlet() throws Exception {
        // Choosing the sound entry toggles it and stores flag 0 at once; each read passes the
        // opposite value as default, so a missing flag fails the check. FIRE toggles it back, and
        // DOWN reaches the exit entry.
        boolean on = screen.soundOn;
        choose(4);
        assertEquals(!on, Storage.readFlag(Storage.openStore(), 0, on));
        shows(t(0, 4) + t(0, on ? 16 : 15));
        tap(FIRE);
        assertEquals(on, Storage.readFlag(Storage.openStore(), 0, !on));
        tap(DOWN);
        shows(t(0, 12));
        PhoneHarness.press(FIRE);
        PhoneHarness.release(FIRE);
        Thread.sleep(300);
        // The ticks counter must not change over 300 ms once exit is chosen, showing the game loop
        // has stopped.
        int t = GameCanvasBase.ticks;
        Thread.sleep(300);
        assertEquals("the loop has ended", t, GameCanvasBase.ticks);
        assertTrue("the MIDlet is gone, the phone's launcher runs", launcher());
    }

    static Object player() throws Exception {
        // Reads GameCanvasBase's private player field by reflection; null means no tune is
        // playing.
        Field f = GameCanvasBase.class.getDeclaredField("player");
        f.setAccessible(true);
        return f.get(screen);
    }
}
