/*
 * Drives the real game canvas through the headless phone harness to check its frame loop, key
 * state, show/hide notifications and music player. All tests share one started MIDlet and the
 * static screen taken in start, and each test after the first calls idle so that only its own
 * presses change key state. Key indices follow the order of the codes array below, so FIRE is 16,
 * UP 12 and DOWN 13.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cylalio.mobile.sony.k700.GameCanvasBase;

public class CanvasTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // Waiting three loop frames means the game loop is running before the current displayable
        // is cast to GameScreen; the cast fails if anything else is current.
        PhoneHarness.start();
        PhoneHarness.frames(3);
        screen = (GameScreen) PhoneHarness.current();
    }

    @AfterClass
    public static void stop() throws Exception {
        PhoneHarness.stop();
    }

    // a state no screen handles: the game leaves keys and sound alone
    static void idle() throws Exception {
        GameCanvasBase.gameState = 99;
        PhoneHarness.frames(1);
        GameCanvasBase.clearKeys();
    }

    @Test
    public void gameScreenIsCurrentAndLoops() throws Exception {
        assertSame(screen, PhoneHarness.current());
        assertEquals("shown", 1, GameCanvasBase.canvasShown);
        int t = GameCanvasBase.ticks;
        PhoneHarness.frames(5);
        assertTrue(GameCanvasBase.ticks >= t + 5);
    }

    @Test
    public void phoneKeysReachTheirCodesOncePerPress() throws Exception {
        idle();
        // Position k in this array is the key index the game reports: 48 to 57 are the MIDP digit
        // codes 0 to 9, then 42 star and 35 pound, then the eight negative codes UP to CLEAR named
        // in PhoneHarness.
        int[] codes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -1, -2, -3, -4, -5, -6, -7, -8 };
        for (int k = 0; k < 20; k++) {
            PhoneHarness.press(codes[k]);
        }
        PhoneHarness.frames(1);
        for (int k = 0; k < 20; k++) {
            assertTrue("held " + k, GameCanvasBase.isKeyHeld(k));
            assertTrue("state " + k, GameCanvasBase.getKeyState(k) > 0);
            assertTrue("press " + k, GameCanvasBase.isKeyPressed(k));
            // A second read in the same frame is false because isKeyPressed uses up the press it
            // reports.
            assertFalse("press once " + k, GameCanvasBase.isKeyPressed(k));
        }
        PhoneHarness.frames(1);
        // After a further frame, FIRE (index 16) is still held but yields no new press.
        assertFalse("no new press while held", GameCanvasBase.isKeyPressed(16));
        for (int k = 0; k < 20; k++) {
            PhoneHarness.release(codes[k]);
            // Release takes effect as soon as the event is handled, with no frame needed, since
            // release returns only after the event queue has run.
            assertFalse("released " + k, GameCanvasBase.isKeyHeld(k));
            assertEquals(0, GameCanvasBase.getKeyState(k));
        }
    }

    @Test
    public void aQuickTapCountsOnceThenExpires() throws Exception {
        idle();
        // Press and release both land before the next frame, yet the loop still records one press
        // of FIRE.
        PhoneHarness.press(-5);
        PhoneHarness.release(-5);
        PhoneHarness.frames(1);
        assertTrue(GameCanvasBase.isKeyPressed(16));
        PhoneHarness.press(-5);
        PhoneHarness.release(-5);
        // Two frames pass with the second tap unread, so it is dropped.
        PhoneHarness.frames(2);
        assertFalse("an unread press lasts one frame", GameCanvasBase.isKeyPressed(16));
    }

    @Test
    public void clearKeysDropsPressesAndHeldKeys() throws Exception {
        idle();
        PhoneHarness.press(-1);
        PhoneHarness.frames(1);
        GameCanvasBase.clearKeys();
        assertFalse(GameCanvasBase.isKeyPressed(12));
        assertFalse(GameCanvasBase.isKeyHeld(12));
        // Releasing UP after the check leaves no held key behind for later tests.
        PhoneHarness.release(-1);
    }

    @Test
    public void repeatAnswersThePressThenRepeatsWhileHeld() throws Exception {
        idle();
        PhoneHarness.press(-2);
        PhoneHarness.frames(1);
        // DOWN is key 13; the first call reports the fresh press and uses it up, so the second is
        // false.
        assertTrue(GameCanvasBase.isKeyRepeat(13, 0));
        assertFalse(GameCanvasBase.isKeyRepeat(13, 0));
        // getKeyState grows while the key stays held; waiting for 10 moves the key into its repeat
        // period.
        while (GameCanvasBase.getKeyState(13) < 10) {
            PhoneHarness.frames(1);
        }
        int hits = 0;
        for (int i = 0; i < 8; i++) {
            hits += GameCanvasBase.isKeyRepeat(13, 0) ? 1 : 0;
            PhoneHarness.frames(1);
        }
        // Between 2 and 6 repeats over eight frames allows for timing slack without pinning the
        // exact rate.
        assertTrue("repeats " + hits, hits >= 2 && hits <= 6);
        PhoneHarness.release(-2);
        PhoneHarness.frames(1);
        assertFalse(GameCanvasBase.isKeyRepeat(13, 0));
    }

    @Test
    public void hidingTheCanvasReachesTheGame() throws Exception {
        idle();
        // hideNotify/showNotify may come on another thread than the event queue: allow 1 s
        PhoneHarness.display().setCurrent(new Form(""));
        // drain only proves the event queue has run, so the polls below cover notifications that
        // arrive later.
        PhoneHarness.drain();
        for (int i = 0; i < 100 && GameCanvasBase.canvasShown != 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, GameCanvasBase.canvasShown);
        PhoneHarness.display().setCurrent(screen);
        PhoneHarness.drain();
        for (int i = 0; i < 100 && GameCanvasBase.canvasShown != 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, GameCanvasBase.canvasShown);
        assertSame(screen, PhoneHarness.current());
    }

    static Player player() throws Exception {
        Field f = GameCanvasBase.class.getDeclaredField("player");
        f.setAccessible(true);
        // Reads the private player field of GameCanvasBase on the screen instance; null means no
        // player is held.
        return (Player) f.get(screen);
    }

    @Test
    public void tuneFollowsPauseAndSoundSetting() throws Exception {
        idle();
        screen.setMusicOn(true);
        screen.playTune(1);
        assertEquals(Player.STARTED, player().getState());
        screen.stopMusic();
        assertNull(player());
        // A tune asked for while music is on is dropped again when music is switched off.
        screen.playTune(2);
        screen.setMusicOn(false);
        assertNull(player());
        screen.playTune(3);
        assertNull("silent while sound is off", player());
        // Switching music back on starts a player again although the last request came while sound
        // was off.
        screen.setMusicOn(true);
        assertEquals(Player.STARTED, player().getState());
        screen.setMusicOn(false);
    }
}
