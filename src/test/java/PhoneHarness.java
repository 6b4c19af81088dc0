import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import cylalio.mobile.sony.k700.GameCanvasBase;

/** Runs the real GameMidlet in a headless MicroEmulator inside the test JVM. */
final class PhoneHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    private static Common emulator;

    /** Starts a new GameMidlet (the record store, in memory, lasts as long as the JVM). */
    static MIDlet start() throws Exception {
        if (emulator == null) {
            System.setProperty("java.awt.headless", "true");
            Headless h = new Headless();
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            emulator = (Common) f.get(h);
            emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system", "GameMidlet")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the running MIDlet as the phone does (destroyApp). */
    static void stop() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        Thread.sleep(300);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses a key as the phone does; returns once the canvas has had the event. */
    static void press(int code) throws InterruptedException {
        display().keyPressed(code);
        drain();
    }

    static void release(int code) throws InterruptedException {
        display().keyReleased(code);
        drain();
    }

    // key events go through the phone's event queue: wait until it has run up to here
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("event queue stalled");
        }
    }

    /** Waits until the game loop has run n more frames; fails after 20 s. */
    static void frames(int n) throws InterruptedException {
        int end = GameCanvasBase.ticks + n;
        for (long t = System.currentTimeMillis() + 20000; GameCanvasBase.ticks < end; Thread.sleep(5)) {
            if (System.currentTimeMillis() > t) {
                throw new AssertionError("game loop stalled at frame " + GameCanvasBase.ticks);
            }
        }
    }
}
