/*
 * Runs save, load, level-end and ranking paths of the real game across MIDlet restarts in the
 * headless phone. Each test starts its own MIDlet with start and the @After method destroys it;
 * the in-memory record store outlives a restart within the JVM, so restart shows what was written.
 * Menus are steered with choose and tap, script ops are forced with runOp while the loop is
 * parked, and await waits for a state: 10 while a stage is built, 1 in play, 17 for an ending
 * text, 8 for the result.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import cylalio.mobile.Storage;
import cylalio.mobile.sony.k700.GameCanvasBase;

/** Saving after a stage, continuing and loading, the end of a level or run, its result and the ranking. */
public class SaveTest {
    GameScreen screen;

    @After
    public void stop() throws Exception {
        PhoneHarness.stop();
    }

    /** Starts the MIDlet and waits for the title menu. */
    void start() throws Exception {
        AnimationHelper.suspended = false; // as in a new VM: a run left in play paused it
        PhoneHarness.start();
        PhoneHarness.frames(2);
        screen = (GameScreen) PhoneHarness.current();
        // Every test begins from the title menu, state 2.
        await(2);
    }

    void restart() throws Exception {
        PhoneHarness.stop();
        start();
    }

    static void await(int state) throws Exception {
        // Polls one frame at a time and fails after 30 s of wall time.
        for (long t = System.currentTimeMillis() + 30000; GameCanvasBase.gameState != state; PhoneHarness.frames(1)) {
            assertTrue("state " + GameCanvasBase.gameState + " never became " + state, System.currentTimeMillis() < t);
        }
    }

    static void tap(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            PhoneHarness.press(code);
            PhoneHarness.release(code);
            PhoneHarness.frames(2);
        }
    }

    /** Choice n of the title or in-game menu, with fire. */
    void choose(int n) throws Exception {
        // Resetting menuChoice first makes n count from the top entry, whatever the menu showed
        // last.
        screen.menuChoice = 0;
        tap(PhoneHarness.DOWN, n);
        tap(PhoneHarness.FIRE, 1);
    }

    /** Runs the first entry of the stage's script with the given op while the loop idles. */
    void runOp(int op) throws Exception {
        // State 99 parks the loop so the script entry runs alone; two frames let the loop settle
        // there.
        GameCanvasBase.gameState = 99;
        PhoneHarness.frames(2);
        int[][] script = GameScreen.actionTable[screen.progress[0]];
        // Entry 0 is never picked; the search takes the first later entry whose column 0 equals op
        // and runs past the table if there is none.
        int n = 1;
        while (script[n][0] != op) {
            n++;
        }
        Method m = GameScreen.class.getDeclaredMethod("runAction", int.class);
        m.setAccessible(true);
        m.invoke(screen, n);
    }

    void settings(int flag1, int unlocks) {
        // Stores flag1 at slot 1 and unlocks at slot 51 of the save record, commits it and mirrors
        // the unlock count on the screen, so a test starts from known values.
        GameScreen.saveRecord = Storage.writeInt(Storage.writeInt(GameScreen.saveRecord, 1, flag1), 51, unlocks);
        Storage.commit(GameScreen.saveRecord);
        screen.unlockCount = unlocks;
    }

    @Test
    public void aGameSavedAfterAStageContinuesAfterARestartAndLoadsInPlay() throws Exception {
        start();
        settings(0, 0);
        choose(0); // new game
        tap(PhoneHarness.FIRE, 1); // level 1
        await(1);
        assertEquals(3, screen.progress[0]);
        runOp(10);
        assertEquals("the save prompt", 9, GameCanvasBase.gameState);
        // The record as it was before the prompt, compared after declining.
        byte[] before = Storage.readRecord("mygame");
        tap(PhoneHarness.SOFT_RIGHT, 1); // no
        // State 10 while the next stage is built, then 1 once it plays.
        await(10);
        await(1);
        assertEquals("next stage", 4, screen.progress[0]);
        assertArrayEquals("not saved", before, Storage.readRecord("mygame"));

        // 77 marks the hero so the copy restored later can be recognised.
        screen.hero[55] = 77;
        runOp(10);
        tap(PhoneHarness.SOFT_LEFT, 1); // yes
        await(10);
        await(1);
        assertEquals(5, screen.progress[0]);
        assertTrue(Storage.readFlag(GameScreen.saveRecord, 1, false));

        restart();
        choose(1); // continue
        await(1);
        // Continue resumes at stage 5, the one after the stage where the save was made.
        assertArrayEquals("the stage after the saved one", new int[] { 5, 1, 0, 2 }, screen.progress);
        assertEquals("the saved hero", 77, screen.hero[55]);

        // Changing the mark after continuing shows that load brings back the saved value.
        screen.hero[55] = 1;
        tap(PhoneHarness.SOFT_RIGHT, 1); // the in-game menu
        assertEquals(6, GameCanvasBase.gameState);
        choose(1); // load
        await(10);
        await(1);
        assertEquals(5, screen.progress[0]);
        assertEquals(77, screen.hero[55]);
    }

    @Test
    public void aClearedLevelUnlocksAndItsScoreStaysRankedAfterARestart() throws Exception {
        start();
        settings(0, 0);
        choose(0);
        tap(PhoneHarness.FIRE, 1);
        await(1);
        screen.counters[1] = 1234;
        // Stage 22 sits at row 5, position 0; op 19 ends the level from there.
        screen.progress = new int[] { 22, 1, 5, 0 }; // the last stage of level 1
        runOp(19);
        await(17);
        assertSame("the ending text", GameScreen.texts[47], screen.textBoxLines);
        assertEquals("unlocked", 1, screen.unlockCount);
        await(8);
        assertEquals(1234, screen.finalScore);
        // 1234 falls in the step from 1000 up to 1500, score level 8.
        assertEquals("1000 <= 1234 < 1500", 8, screen.scoreLevel);
        assertEquals("with 'to be continued'", 16, screen.scoreSprite[4]);
        tap(PhoneHarness.FIRE, 1);
        assertEquals(2, GameCanvasBase.gameState);
        // Toggles sound at the title; the setting must survive the restart.
        choose(6); // sound
        boolean sound = screen.soundOn;

        restart();
        assertEquals(1, screen.unlockCount);
        assertEquals(sound, screen.soundOn);
        choose(3); // ranking
        assertEquals(5, GameCanvasBase.gameState);
        int i = Arrays.asList(screen.rankScores).indexOf("1234");
        assertTrue(i >= 0);
        // Rank numbers are one-based with a trailing period, so the row at index 0 reads "1.".
        assertEquals(i + 1 + ".", screen.rankNumbers[i]);
        // Its title is the one for score level 8 found above.
        assertEquals(GameScreen.texts[5][8], screen.rankTitles[i]);
        assertTrue(GameScreen.texts[9][0].startsWith(screen.rankLevels[i]));
        tap(PhoneHarness.SOFT_RIGHT, 1);
        choose(0);
        tap(PhoneHarness.DOWN, 1);
        // With one level unlocked, DOWN moves the selection on to level 2.
        assertEquals("level 2 can be chosen", 1, screen.selectIndex);
        tap(PhoneHarness.SOFT_RIGHT, 1);
        choose(2); // arena
        tap(PhoneHarness.DOWN, 1);
        assertEquals("the second hero can be chosen", 1, screen.selectIndex);
    }

    @Test
    public void theEndOfARunShowsItsTextThenTheResultAndRanksIt() throws Exception {
        start();
        choose(2); // arena
        tap(PhoneHarness.FIRE, 1);
        await(1);
        screen.counters[1] = 321;
        runOp(18);
        await(17);
        assertSame(GameScreen.texts[48], screen.textBoxLines);
        await(8);
        assertEquals(321, screen.finalScore);
        assertEquals(15, screen.scoreSprite[4]);
        // A high-score entry packs the score above two low bits that hold the mode: 321 × 4 + 3 =
        // 1287 for an arena run.
        assertTrue("ranked as an arena run", Arrays.stream(screen.highScores).anyMatch(v -> v == (321 << 2) + 3));
        tap(PhoneHarness.SOFT_LEFT, 1);
        assertEquals(2, GameCanvasBase.gameState);
        choose(3);
        int i = Arrays.asList(screen.rankScores).indexOf("321");
        // For an arena run the rank row's level column holds a fixed label instead of a level
        // name.
        assertEquals("\u7ade\u6280\u6a21\u5f0f", screen.rankLevels[i]);
    }
}
