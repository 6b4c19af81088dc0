/*
 * Runs AnimationHelper against the real /res/game.jAni on a MicroEmulator device and checks both
 * the file's content and the engine's playback, callbacks and image loading. setUp builds one
 * helper with a logging Owner, loads the file once and makes an off-screen Graphics; every test
 * then shares anim, g and the calls log. Tests that read calls clear it first. Tests that set the
 * static suspended flag restore it, so they cannot freeze the others.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class AnimationHelperTest {
    /**
     * Callback log shared by all tests; each entry is one formatted call from Owner.
     */
    static final Vector calls = new Vector();
    static AnimationHelper anim;
    static Graphics g;

    /**
     * Kind letter, '+' or '-' for a Graphics or null, then the ints joined by spaces; e.g.
     * fmt("S", null, {1, 2}) gives "S- 1 2".
     */
    static String fmt(String k, Graphics gr, int[] v) {
        StringBuffer b = new StringBuffer(k).append(gr == null ? "-" : "+");
        for (int i = 0; i < v.length; i++) {
            b.append(' ').append(v[i]);
        }
        return b.toString();
    }

    // the owner writes down every callback: kind letter, graphics null or not, then the ints
    static class Owner extends GameBase {
        Owner() {
            super(null);
        }

        void log(String k, Graphics gr, int[] v) {
            calls.addElement(fmt(k, gr, v));
        }

        /**
         * The sprite array d is passed but not logged, so expected() only has to rebuild the ints.
         */
        public void drawFrame(Graphics gr, short[] d, int a, int b, int c, int e, int f, int h, int i, int j, int k, int l, int m, int n) {
            log("F", gr, new int[] { a, b, c, e, f, h, i, j, k, l, m, n });
        }

        /**
         * Logs the part index, dx, dy and part values 2 to 7, in the order paint hands them over.
         */
        public void drawLayer(Graphics gr, short[] d, int a, int b, int c, int e, int f, int h, int i, int j, int k) {
            log("L", gr, new int[] { a, b, c, e, f, h, i, j, k });
        }

        public void drawSprite(Graphics gr, short[] d, int a, int b, int c, int e, int f, int h) {
            log("S", gr, new int[] { a, b, c, e, f, h });
        }

        public boolean loadGameData(DataInputStream dis) {
            return true;
        }

        public void initialize() {}
        public void update() {}
        public void render(Graphics gr) {}
        public void paintLoading(Graphics gr) {}
        public void onPause() {}
        public void onResume() {}
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // A device is installed only when none exists yet, so a second setUp in the same JVM keeps
        // the first one.
        if (DeviceFactory.getDevice() == null) {
            // Supplies the display, font manager and input method the lcdui classes ask the
            // emulator for.
            EmulatorContext c = new EmulatorContext() {
                DeviceDisplay display = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();
                InputMethod input = new J2SEInputMethod();
                public DisplayComponent getDisplayComponent() { return null; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public java.io.InputStream getResourceAsStream(String n) { return getClass().getResourceAsStream(n); }
                public boolean platformRequest(String u) { return false; }
            };
            DeviceFactory.setDevice(DeviceImpl.create(c, AnimationHelperTest.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
        anim = new AnimationHelper(new Owner());
        anim.loadAnimation("/res/game.jAni");
        // 176 x 220 matches AnimationHelper's default clip, so no drawn part is clipped away.
        g = Image.createImage(176, 220).getGraphics();
    }

    // animation id, then its actions as from-to pairs
    static final int[][] NAMED = { { 0, 0, 1 }, { 1, 1, 1 }, { 2, 1, 1, 4, 4, 6, 6 }, { 3, 0, 24 }, { 4, 0, 24 },
            { 5, 1, 1 }, { 7, 0, 24 }, { 8, 0, 13 }, { 9, 0, 13 }, { 10, 0, 13 }, { 11, 0, 13 }, { 12, 0, 13 },
            { 13, 0, 2 }, { 20, 0, 33 }, { 24, 0, 9 }, { 25, 0, 3 }, { 26, 1, 7 }, { 27, 2, 2, 8, 13, 18, 18 },
            { 28, 4, 5, 10, 14 }, { 30, 4, 4, 11, 13 }, { 31, 0, 13 } };

    @Test
    public void fileHoldsEveryNamedAction() {
        for (int i = 0; i < NAMED.length; i++) {
            // Entries after the id are from-to pairs; e.g. {2, 1, 1, 4, 4, 6, 6} checks actions 1,
            // 4 and 6 of animation 2.
            for (int j = 1; j < NAMED[i].length; j += 2) {
                for (int a = NAMED[i][j]; a <= NAMED[i][j + 1]; a++) {
                    // lastFrame is frames - 1, so >= 0 means the action exists and has at least
                    // one frame.
                    assertTrue(NAMED[i][0] + "/" + a, anim.lastFrame(NAMED[i][0], a) >= 0);
                }
            }
        }
        // Animation 3 has actions 0-24 here; action 25 makes frames() return 0, hence -1.
        assertEquals(-1, anim.lastFrame(3, 25));
        // An unknown animation gives partCount 0, so getPart's range check returns null.
        assertNull(anim.getPart(99, 0, 0, 0));
        // map objects: an image part first, 24 x 24 blocks and 48 x 48 stairs
        for (int a = 0; a <= 13; a++) {
            short[] p = anim.getPart(31, a, 0, 0);
            assertTrue(p[0] >= 1 && p[0] <= 3);
            assertEquals(a < 6 ? 24 : 48, p[3]);
            assertEquals(a < 6 ? 24 : 48, p[4]);
        }
        // the frame indexes the code tests: sprite[13] == 4 (hero 4, state 7) and == 3 (enemy type 3)
        assertTrue(anim.lastFrame(4, 4) >= 4 && anim.lastFrame(11, 3) >= 3);
    }

    @Test
    public void actorsHaveBodyBoxesAndAttacksHitThroughABox() {
        int[] actors = { 3, 4, 7, 8, 9, 10, 11, 12 };
        for (int i = 0; i < actors.length; i++) {
            int a = actors[i], attacks = 0;
            // Action 0 is not checked; only actions from 1 must open every frame with a box.
            for (int act = 1; act <= anim.lastAction(a); act++) {
                for (int f = 0; f <= anim.lastFrame(a, act); f++) {
                    assertEquals(17, anim.getPart(a, act, f, 0)[0]);
                    for (int p = 0; p < anim.partCount(a, act, f); p++) {
                        short[] v = anim.getPart(a, act, f, p);
                        // Type 8 is a layer event, and value 6 is the layer type; for type 9,
                        // value 1 is a part index within the same frame that must be a box.
                        if (v[0] == 8 && v[6] == 9) {
                            attacks++;
                            assertEquals(17, anim.getPart(a, act, f, v[1])[0]);
                        }
                    }
                }
            }
            // both facings of the attack (actions 3 and 13 of heroes, 3 and 8 of enemies) hit
            assertTrue("anim " + a, attacks >= 2);
        }
    }

    /**
     * Draws s up to max times, stopping once it is finished, and returns the distinct run of s[13]
     * values seen. A frame shown for several ticks appears once: durations 2, 2, 2 over three
     * frames give {0, 1, 2}.
     */
    static int[] play(short[] s, int max) {
        int[] seen = new int[max];
        int n = 0;
        for (int i = 0; i < max && !AnimationHelper.isFinished(s); i++) {
            // Only a change is recorded, so a loop that wraps from last back to 0 records 0 again.
            if (n == 0 || seen[n - 1] != s[13]) {
                seen[n++] = s[13];
            }
            anim.drawSprite(g, s, 0, 0);
        }
        int[] r = new int[n];
        System.arraycopy(seen, 0, r, 0, n);
        return r;
    }

    @Test
    public void playsOnceForwardOnceBackwardOrLoops() {
        int last = anim.lastFrame(3, 2);
        assertTrue(last >= 2);
        short[] s = anim.createSprite(5, 6, 3, 2, 1, 0, -1, 0, 53);
        // 16 header shorts plus 53 extra slots.
        assertEquals(69, s.length);
        assertEquals(0, anim.animationState(s));
        int[] seen = play(s, 100);
        assertTrue(AnimationHelper.isFinished(s));
        assertEquals(1, anim.animationState(s));
        // Mode 1 visits each frame once, in order from 0.
        assertEquals(last + 1, seen.length);
        for (int i = 0; i <= last; i++) {
            assertEquals(i, seen[i]);
        }
        assertEquals(last, s[13]);
        // Once s[14] is set, drawSprite paints but returns before stepping.
        anim.drawSprite(g, s);
        assertEquals("stays on its last frame", last, s[13]);
        // slots 7 and 8 name the frame for the hit-box tables
        assertSame(anim.getPart(3, 2, last, 0), AnimationHelper.partTable[AnimationHelper.framePartStart[s[8]]]);
        assertEquals(s[7], s[8]);

        // Mode -1 starts at the last frame, steps down and finishes on frame 0.
        anim.setAnimation(s, 2, -1, 0, -1, 0);
        assertFalse(AnimationHelper.isFinished(s));
        seen = play(s, 100);
        assertEquals(last + 1, seen.length);
        assertEquals(last, seen[0]);
        assertEquals(0, s[13]);
        assertTrue(AnimationHelper.isFinished(s));

        anim.setAnimation(s, 2, 2, 0, -1, 0);
        seen = play(s, 100);
        assertFalse("a loop never finishes", AnimationHelper.isFinished(s));
        // Index last + 1 is the first entry after the loop wrapped, which must be frame 0.
        assertEquals(0, seen[last + 1]);

        anim.setAnimation(s, 2, 1, 1, -1, 0);
        // A skip of 1 starts forward plays at frame 1 and backward plays at last - 1.
        assertEquals("skips frames", 1, s[13]);
        anim.setAnimation(s, 2, -1, 1, -1, 0);
        assertEquals(last - 1, s[13]);
    }

    @Test
    public void standsStillWhileSuspendedOrPreparing() {
        short[] s = anim.createSprite(0, 0, 3, 2, 2, 0, -1, 0);
        // With g null, paint only runs the callbacks and drawSprite returns before counting a
        // tick, so s[11] and s[13] stay 0.
        anim.drawSprite(null, s);
        assertEquals(0, s[13] + s[11]);
        AnimationHelper.suspended = true;
        try {
            for (int i = 0; i < 10; i++) {
                anim.drawSprite(g, s);
            }
            assertEquals(0, s[13] + s[11]);
        } finally {
            AnimationHelper.suspended = false;
        }
        // Three draws with stepping back on must move past frame 0.
        play(s, 3);
        assertTrue(s[13] > 0);
    }

    // what the engine must hand over for the parts of the frame, s at 10, 20 drawn at dx 5, dy 7
    static Vector expected(int a, int act, Graphics gr) {
        // Rebuilds the log the Owner should get for frame 0: text and sprite parts get the drawn
        // position 10 + 5 = 15 and 20 + 7 = 27, while layer parts get the offset 5, 7. Parts of
        // any other type add no entry.
        Vector e = new Vector();
        for (int p = 0; p < anim.partCount(a, act, 0); p++) {
            short[] v = anim.getPart(a, act, 0, p);
            int[] c = null;
            if (v[0] == 4) {
                c = new int[] { 15, 27, v[1], v[2], v[3], v[4], v[5], v[6], rgb(v[7]), rgb(v[8]), v[9], v[10] };
            } else if (v[0] == 5) {
                c = new int[] { 15, 27, v[1], v[2], v[3], v[4] };
            } else if (v[0] == 6) {
                c = new int[] { v[1], 5, 7, v[2], v[3], v[4], v[5], v[6], v[7] };
            }
            if (c != null) {
                // Picks the kind letter by type: 4 gives "F", 5 gives "S", 6 gives "L".
                e.addElement(fmt("?FSL".substring(v[0] - 3, v[0] - 2), gr, c));
            }
        }
        return e;
    }

    /**
     * Same 15-bit to 0xRRGGBB conversion as the engine; e.g. 0x7FFF gives 0xF8F8F8.
     */
    static int rgb(int c) {
        return (c >> 10 & 31) << 19 | (c >> 5 & 31) << 11 | (c & 31) << 3;
    }

    @Test
    public void partsReachTheCallbacksWithTheirValues() {
        int[][] frames = { { 26, 3 }, { 28, 10 }, { 28, 5 } };
        for (int i = 0; i < frames.length; i++) {
            // Runs each frame once with a Graphics and once with null; the callbacks fire both
            // ways and only the sign in the log differs.
            for (int k = 0; k < 2; k++) {
                short[] s = anim.createSprite(10, 20, frames[i][0], frames[i][1], 1, 0, -1, 0);
                calls.removeAllElements();
                anim.drawSprite(k == 0 ? g : null, s, 5, 7);
                assertEquals(expected(frames[i][0], frames[i][1], k == 0 ? g : null), calls);
                assertFalse(calls.isEmpty());
            }
        }
        // an attack runs only while the hero's animation plays
        short[] s = anim.createSprite(0, 0, 3, 13, 1, 2, -1, 0);
        // With a skip of 2, the hero sprite starts on frame 2 of action 13.
        calls.removeAllElements();
        // Event parts are skipped with g null and again while suspended, so neither draw may log
        // anything.
        anim.drawSprite(null, s);
        AnimationHelper.suspended = true;
        anim.drawSprite(g, s);
        AnimationHelper.suspended = false;
        assertTrue(calls.isEmpty());
        anim.drawSprite(g, s);
        // The single entry is the event that runs once drawing is live and not suspended.
        assertEquals(1, calls.size());
        // the HUD carries the hero's bars: drawLayer type 2, parts 1 and 2
        int bars = 0;
        for (int p = 0; p < anim.partCount(26, 3, 0); p++) {
            short[] v = anim.getPart(26, 3, 0, p);
            // Value 6 is the layer type and value 7 the part, so parts 1 and 2 sum to 3.
            bars += v[0] == 6 && v[6] == 2 ? v[7] : 0;
        }
        assertEquals(3, bars);
    }

    @Test
    public void loadsMarkedImagesAndDrawsFrames() {
        // Bit 12 lies in byte 12 >> 3 = 1, so a null array grows to 2 bytes.
        byte[] flags = anim.setBit(null, 12, true);
        assertEquals(2, flags.length);
        flags = anim.setBit(flags, 3, true);
        flags = anim.setBit(flags, 12, false);
        // Only bit 3 is left set: 1 << 3 = 8 in byte 0, and byte 1 is cleared again.
        assertEquals(8, flags[0]);
        assertEquals(0, flags[1]);
        // Loads image 3 only; image 12 stays unloaded until something draws it.
        anim.loadImages(flags);
        assertNotNull(anim.images[3]);
        assertNull(anim.images[12]);
        int img = anim.getPart(31, 7, 0, 0)[1];
        // A null sprite is passed, and the image of part 0 is loaded on its first draw if it is
        // not loaded yet.
        anim.drawFlipped(g, null, 48, 48, 31, 7, 0);
        anim.drawFrame(g, null, 48, 48, 31, 7, 0);
        assertNotNull(anim.images[img]);
    }
}
