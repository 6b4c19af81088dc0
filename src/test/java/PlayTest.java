/*
 * Plays the real game through key taps in the headless phone to check a stage's flow, melee damage
 * and stuns, item pickup and the hero's death. Tests share one MIDlet, but each begins a fresh run
 * through openFirstStage or newGame, which return to the title and start level 1, so state from
 * earlier tests is replaced. get and call reach private GameScreen fields and no-argument methods
 * by reflection, and until advances frame by frame until a given game state.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cylalio.mobile.sony.k700.GameCanvasBase;

public class PlayTest {
    static GameScreen g;

    @BeforeClass
    public static void start() throws Exception {
        PhoneHarness.start();
        PhoneHarness.frames(3);
        g = (GameScreen) PhoneHarness.current();
    }

    @AfterClass
    public static void stop() throws Exception {
        PhoneHarness.stop();
    }

    static Object get(String f) throws Exception {
        Field x = GameScreen.class.getDeclaredField(f);
        x.setAccessible(true);
        return x.get(g);
    }

    static Object call(String m) throws Exception {
        Method x = GameScreen.class.getDeclaredMethod(m);
        x.setAccessible(true);
        return x.invoke(g);
    }

    static void tap(int code) throws Exception {
        PhoneHarness.press(code);
        PhoneHarness.release(code);
        // Two frames after the release let the loop act on the tap before the next one comes.
        PhoneHarness.frames(2);
    }

    // title -> new game -> level 1: play of its first stage (3), its opening dialogue showing
    static void openFirstStage() throws Exception {
        call("exitToTitle");
        PhoneHarness.frames(1);
        tap(PhoneHarness.FIRE);
        tap(PhoneHarness.FIRE);
        tap(PhoneHarness.FIRE); // skips the prologue
        // Up to 200 frames for the stage intro to finish and play (state 1) to begin.
        until(1, 200);
        assertEquals(3, ((int[]) get("progress"))[0]);
        // 25 frames let the opening dialogue come up before callers check it.
        PhoneHarness.frames(25);
    }

    // ... and the dialogue closed
    static short[] newGame() throws Exception {
        openFirstStage();
        tap(PhoneHarness.FIRE);
        return (short[]) get("hero");
    }

    static void until(int state, int frames) throws Exception {
        for (int i = 0; i < frames && GameCanvasBase.gameState != state; i++) {
            PhoneHarness.frames(1);
        }
        assertEquals(state, GameCanvasBase.gameState);
    }

    static Vector actors() throws Exception {
        return (Vector) get("actors");
    }

    @Test
    public void theFirstStageOpensBringsItsBandDefeatedMovesOn() throws Exception {
        openFirstStage();
        // Only the hero is on stage while the dialogue is open, and lastHandle other than -1 marks
        // it as open.
        assertEquals("the opening dialogue waits", 1, actors().size());
        assertTrue((Integer) get("lastHandle") != -1);
        tap(PhoneHarness.FIRE);
        // Closing the dialogue brings in three enemies beside the hero.
        assertEquals("group 1 came in", 4, actors().size());
        for (int i = 0; i < 600 && GameCanvasBase.gameState == 1; i++) {
            // At i = 20, 60, 100 and so on the hero walks right for 6 frames to reach the band;
            // every iteration also swings once.
            if (i % 40 == 20) {
                PhoneHarness.press(PhoneHarness.RIGHT);
                PhoneHarness.frames(6);
                PhoneHarness.release(PhoneHarness.RIGHT);
            }
            tap(PhoneHarness.FIRE);
        }
        assertEquals("the save prompt", 9, GameCanvasBase.gameState);
        assertTrue(actors().size() <= 2);
        // SOFT_RIGHT declines the save, after which play resumes on stage 4.
        tap(PhoneHarness.SOFT_RIGHT);
        until(1, 200);
        assertEquals(4, ((int[]) get("progress"))[0]);
    }

    @Test
    public void aSwingHurtsByTheAttackRow() throws Exception {
        short[] hero = newGame();
        short[] foe = hero;
        for (int i = 0; i < actors().size(); i++) {
            short[] s = (short[]) actors().elementAt(i);
            // Keeps the non-hero actor with the smallest x, the one the next loop waits to come
            // within 45 pixels of the hero.
            foe = s != hero && (foe == hero || s[1] < foe[1]) ? s : foe;
        }
        for (int i = 0; i < 300 && foe[1] - hero[1] > 45; i++) {
            PhoneHarness.frames(1);
        }
        int hp = foe[36];
        tap(PhoneHarness.FIRE);
        for (int i = 0; i < 20 && foe[36] == hp; i++) {
            PhoneHarness.frames(1);
        }
        // Integer damage is 100 × (hero[55] + 20) / (foe[56] + 20); with hero[55] = 10 and foe[56]
        // = 5 a hit takes 100 × 30 / 25 = 120.
        assertEquals(hp - 100 * (hero[55] + 20) / (foe[56] + 20), foe[36]);
        assertEquals("the enemy bars show it", foe[36], ((short[]) get("enemyStatus"))[16]);
        // every chance roll passes: the combo's finisher stuns for its row's time (column 3)
        foe[36] = 30000;
        g.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        for (int i = 0; i < 300 && foe[26] != 4; i++) {
            // Fire is pressed every third frame and released in between, so each press is a fresh
            // tap.
            if (i % 3 == 0) {
                PhoneHarness.press(PhoneHarness.FIRE);
            } else {
                PhoneHarness.release(PhoneHarness.FIRE);
            }
            PhoneHarness.frames(1);
        }
        assertEquals(4, foe[26]);
        assertEquals(GameScreen.attackTable[hero[24]][hero[54]][3], foe[35]);
    }

    @Test
    public void walkingOverADroppedItemTakesIt() throws Exception {
        short[] hero = newGame();
        // Starting from zero makes the later check hero[34] >= 200 show the gain from this item
        // alone.
        hero[34] = 0;
        Method drop = GameScreen.class.getDeclaredMethod("dropItem", short[].class);
        drop.setAccessible(true);
        Vector items = (Vector) get("droppedItems");
        // dropItem may drop nothing, so it is called until one item lies 30 pixels to the hero's
        // right.
        while (items.isEmpty()) {
            drop.invoke(g, new Object[] { new short[] { 0, (short) (hero[1] + 30), hero[2] } });
        }
        ((short[]) items.elementAt(0))[4] = 2;
        // Right is held for up to 40 frames, stopping as soon as the item is gone.
        for (int i = 0; i < 40 && !items.isEmpty(); i++) {
            PhoneHarness.press(PhoneHarness.RIGHT);
            PhoneHarness.frames(1);
        }
        PhoneHarness.release(PhoneHarness.RIGHT);
        assertTrue(items.isEmpty());
        assertTrue(hero[34] >= 200);
        assertEquals("魔法+200", get("message"));
        assertNotNull("its text shows", get("pickupSprite"));
    }

    @Test
    public void aKilledHeroEndsTheRunWithItsText() throws Exception {
        newGame();
        // stage 4's script has nothing for a death: gamePlay ends the run
        int[] progress = (int[]) get("progress");
        progress[0] = 4;
        progress[3] = 1;
        call("startGameScreen");
        until(1, 200);
        short[] hero = (short[]) get("hero");
        hero[36] = 1;
        // With hero[56] = -19 the damage divisor is 1, so any hit deals 100 × (attacker's [55] +
        // 20), far above the single health point left.
        hero[56] = -19;
        // Up to 1500 frames for an enemy to land a hit and the game to reach state 17.
        until(17, 1500);
        assertEquals(0, hero[36]);
        assertSame(GameScreen.texts[48], get("textBoxLines"));
    }
}
