package cylalio.mobile.sony.k700;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: runs the game loop on its own thread, turns the phone's key events into the
 * key codes 0-19 and plays the background tunes.
 */
public abstract class GameCanvasBase extends GameCanvas implements Runnable {
    public static final int DRAWING_DOUBLE_BUFFER = 1;
    public static final int COORDINATE_ALIGNMENT = 2;
    public static final int COORDINATE_ABSOLUTE = 3;
    private static final int FRAME_MS = 60;
    // frames a key is held before isKeyRepeat starts repeating it
    private static final int REPEAT_DELAY = 8;

    public static int gameState;
    /** 1 while the canvas is on screen, 0 while hidden. */
    public static int canvasShown;
    public static int[] fontSpec = { Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL };
    /** Frames run since the MIDlet started. */
    public static int ticks;

    private static GameCanvasBase instance;
    private static volatile Thread loop;
    // presses since the last frame began; the presses the current frame may read; held keys and
    // the tick each went down
    private static final boolean[] latched = new boolean[20];
    private static final boolean[] pressed = new boolean[20];
    private static final boolean[] held = new boolean[20];
    private static final int[] since = new int[20];

    /** Resource paths of the tunes, by number (handed over by the subclass). */
    protected String[] sounds;
    private final MIDlet midlet;
    private volatile boolean ready;
    private boolean busy, musicOn = true;
    private int tune = -1;
    private Player player;

    public GameCanvasBase(MIDlet m) {
        super(false);
        setFullScreenMode(true);
        midlet = m;
        instance = this;
        ticks = 0;
        clearKeys();
    }

    public abstract void initialize();

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void paintLoading(Graphics g);

    public abstract void onPause();

    public abstract void onResume();

    /** Starts the game loop unless it runs already. */
    public static void onStartApp() {
        if (loop == null && instance != null) {
            loop = new Thread(instance);
            loop.start();
        }
    }

    /** Ends the loop, the tune and the MIDlet. */
    public void onDestroyApp() {
        loop = null;
        stopTune();
        midlet.notifyDestroyed();
    }

    public void run() {
        Thread me = Thread.currentThread();
        Graphics g = getGraphics();
        paintLoading(g);
        flushGraphics();
        initialize();
        ready = true;
        playTune(0);
        while (loop == me) {
            long start = System.currentTimeMillis();
            synchronized (held) {
                for (int k = 0; k < 20; k++) {
                    pressed[k] = latched[k];
                    latched[k] = false;
                }
                ticks++;
            }
            update();
            if (busy) {
                paintLoading(g);
            } else {
                render(g);
            }
            flushGraphics();
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void hideNotify() {
        canvasShown = 0;
        if (ready) {
            onPause();
        }
    }

    protected void showNotify() {
        canvasShown = 1;
        if (ready) {
            onResume();
        }
    }

    protected void keyPressed(int code) {
        int k = keyIndex(code);
        if (k >= 0) {
            synchronized (held) {
                if (!held[k]) {
                    held[k] = true;
                    since[k] = ticks;
                }
                latched[k] = true;
            }
        }
    }

    protected void keyReleased(int code) {
        int k = keyIndex(code);
        if (k >= 0) {
            held[k] = false;
        }
    }

    // 0-9 digits, 10 '*', 11 '#', 12-15 up down left right, 16 fire, 17/18 soft keys, 19 clear
    private int keyIndex(int code) {
        if (code >= '0' && code <= '9') {
            return code - '0';
        }
        if (code == '*') {
            return 10;
        }
        if (code == '#') {
            return 11;
        }
        if (code <= -1 && code >= -8) {
            return 11 - code;
        }
        int a;
        try {
            a = getGameAction(code);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (a) {
        case UP:
            return 12;
        case DOWN:
            return 13;
        case LEFT:
            return 14;
        case RIGHT:
            return 15;
        case FIRE:
            return 16;
        }
        return -1;
    }

    /** A press of key k since the frame before; true only for the first call that asks. */
    public static boolean isKeyPressed(int k) {
        synchronized (held) {
            boolean p = pressed[k];
            pressed[k] = false;
            return p;
        }
    }

    public static boolean isKeyHeld(int k) {
        return held[k];
    }

    /** Frames key k has been held, 0 when it is up. */
    public static int getKeyState(int k) {
        return held[k] ? ticks - since[k] + 1 : 0;
    }

    /** A press, then while held past REPEAT_DELAY frames once every n + 2 frames. */
    public static boolean isKeyRepeat(int k, int n) {
        if (isKeyPressed(k)) {
            return true;
        }
        int t = getKeyState(k) - REPEAT_DELAY;
        return t >= 0 && t % (n + 2) == 0;
    }

    public static void clearKeys() {
        synchronized (held) {
            for (int k = 0; k < 20; k++) {
                latched[k] = pressed[k] = held[k] = false;
            }
        }
    }

    /** Plays tune n looped while sound is on, stopping the one before. */
    public void playTune(int n) {
        stopTune();
        tune = n;
        if (!musicOn) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream(sounds[n]);
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // no sound on this phone: play on in silence
            stopTune();
        }
    }

    public void stopMusic() {
        stopTune();
    }

    public void setMusicOn(boolean b) {
        musicOn = b;
        if (!b) {
            stopTune();
        } else if (player == null && tune >= 0) {
            playTune(tune);
        }
    }

    private void stopTune() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public void setBusy(boolean b) {
        busy = b;
    }

    /** The off-screen buffer of a GameCanvas is the double buffer already. */
    public void setScreenMode(int mode) {
    }

    /** The game draws at absolute screen coordinates; no other layout is needed. */
    public void setLayoutMode(int mode) {
    }
}
